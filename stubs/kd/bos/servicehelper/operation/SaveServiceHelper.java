// Stand-in for the ERP platform's save service: writes into the in-memory store and keeps the SQL tables in step.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] bills) {
		Object[] saved = BusinessDataServiceHelper.save(bills);
		for (DynamicObject bill : bills) {
			DB.track(bill);
		}
		return saved;
	}

	public static void update(DynamicObject bill) {
		save(new DynamicObject[] {bill});
	}
}
