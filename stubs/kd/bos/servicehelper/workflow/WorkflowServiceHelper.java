// Stand-in for the ERP platform's workflow service: a bill is in process only when the stand-in was told so.
package kd.bos.servicehelper.workflow;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WorkflowServiceHelper {
	public static final Set<String> IN_PROCESS = ConcurrentHashMap.newKeySet();

	public static boolean inProcess(String businessKey) {
		return IN_PROCESS.contains(businessKey);
	}
}
