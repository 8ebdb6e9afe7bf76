// Stand-in for the ERP platform's operation error entry.
package kd.bos.entity.operate.result;

import java.util.Map;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
	private String entityKey;
	private String errorCode;
	private String message;
	private ErrorLevel level;

	public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
	public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
	public void setMessage(String message) { this.message = message; }
	public String getMessage() { return message; }
	public void setLevel(ErrorLevel level) { this.level = level; }
	/**
	 * This stub drops the custom infos, unlike the platform class, which keeps them.
	 */
	public void setErrorCustInfos(Map<String, Object> infos) { }
}
