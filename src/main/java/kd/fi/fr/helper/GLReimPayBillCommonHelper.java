package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 总账付款报账单公共方法
 */
public class GLReimPayBillCommonHelper {

    /**
     * 付款报账单下推总账收款报账单（暂存状态），记录来源单据
     */
    public static void reimPayPushReimRec(DynamicObject reimPayBill, String mode) {
        DynamicObject recBill = new DynamicObject("fr_glreim_recbill");
        recBill.set("billno", "REC-" + reimPayBill.getString("billno"));
        recBill.set("billstatus", "A");
        recBill.set("sourcebillid", reimPayBill.getLong("id"));
        recBill.set("sourcemode", mode);
        recBill.set("totalamount", reimPayBill.getBigDecimal("totalamount"));
        recBill.set("modifier", reimPayBill.getDynamicObject("modifier"));
        SaveServiceHelper.save(new DynamicObject[] {recBill});
    }
}
