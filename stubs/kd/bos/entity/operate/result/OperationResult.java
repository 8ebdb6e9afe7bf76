// Stand-in for the ERP platform's operation result.
package kd.bos.entity.operate.result;

import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
	private boolean success;
	private String message;
	private List<OperateErrorInfo> allErrorInfo = List.of();
	private ValidateResultCollection validateResult = new ValidateResultCollection();

	public void setSuccess(boolean success) { this.success = success; }
	public void setMessage(String message) { this.message = message; }
	public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) { this.allErrorInfo = allErrorInfo; }
	public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
	public void setValidateResult(ValidateResultCollection validateResult) { this.validateResult = validateResult; }
}
