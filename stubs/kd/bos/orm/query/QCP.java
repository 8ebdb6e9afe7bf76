// Stand-in for the ERP platform's filter operators.
package kd.bos.orm.query;

public final class QCP {
	public static final String equals = "=";
	public static final String in = "in";

	private QCP() {
	}
}
