// Stand-in for the ERP platform's form show parameter.
package kd.bos.form;

public class FormShowParameter {
	private String appId;

	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
}
