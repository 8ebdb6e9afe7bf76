// Stand-in for one row of the ERP platform's DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Map;

public class Row {
	private final Map<String, Object> values;

	Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(int index) {
		return new ArrayList<>(values.values()).get(index);
	}

	public Long getLong(String field) {
		Object v = values.get(field);
		return v == null ? null : ((Number) v).longValue();
	}
}
