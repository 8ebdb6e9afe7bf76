// Stand-in for the ERP platform's approval record control.
package kd.bos.workflow.component;

import java.util.HashMap;
import java.util.Map;

public class ApprovalRecord {
	private final Map<String, Object> parameters = new HashMap<>();

	public void setParameters(Map<String, Object> parameters) { this.parameters.putAll(parameters); }
	public Map<String, Object> getParameters() { return parameters; }
}
