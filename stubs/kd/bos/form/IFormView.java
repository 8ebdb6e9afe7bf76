// Stand-in for the ERP platform's form view.
package kd.bos.form;

public interface IFormView {
	Object getControl(String key);

	FormShowParameter getFormShowParameter();
}
