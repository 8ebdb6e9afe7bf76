// Stand-in for the ERP platform's validation result.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
	private boolean success = true;
	private String message;
	private List<OperateErrorInfo> allErrorInfo = List.of();

	public void setSuccess(boolean success) { this.success = success; }
	public void setMessage(String message) { this.message = message; }
	public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) { this.allErrorInfo = allErrorInfo; }
}
