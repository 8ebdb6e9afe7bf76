// Stand-in for the ERP platform's query service, answering from the in-memory store of BusinessDataServiceHelper.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static boolean exists(String entity, QFilter[] filters) {
		return BusinessDataServiceHelper.all(entity).stream()
				.anyMatch(bill -> !BusinessDataServiceHelper.rows(bill, filters, java.util.List.of()).isEmpty());
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection result = new DynamicObjectCollection(entity);
		for (Map<String, Object> row : BusinessDataServiceHelper.query(entity, fields, filters, null)) {
			DynamicObject obj = result.addNew();
			row.forEach(obj::set);
		}
		return result;
	}

	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		return new DataSet(BusinessDataServiceHelper.query(entity, fields, filters, orderBy));
	}
}
