// Stand-in for the ERP platform's ORM: paged id queries over the in-memory store.
package kd.bos.orm;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
		List<Map<String, Object>> rows = BusinessDataServiceHelper.query(entity, fields, filters, orderBy);
		return new DataSet(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
	}
}
