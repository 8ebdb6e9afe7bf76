// Stand-in for the ERP platform's query result set: rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final List<Row> rows = new ArrayList<>();

	public DataSet(List<Map<String, Object>> rows) {
		rows.forEach(r -> this.rows.add(new Row(r)));
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	@Override
	public void close() {
	}
}
