/*
 * Shared pay-bill steps: pushing a draft receipt bill from a pay bill, and taking the per-bill
 * write-back locks that callers release themselves.
 */
package kd.fi.fr.helper;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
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
        // Copies the pay bill's number with a REC- prefix (P101 gives REC-P101), its id as source,
        // its total and its modifier, then saves at once.
        recBill.set("billno", "REC-" + reimPayBill.getString("billno"));
        recBill.set("billstatus", "A");
        recBill.set("sourcebillid", reimPayBill.getLong("id"));
        recBill.set("sourcemode", mode);
        recBill.set("totalamount", reimPayBill.getBigDecimal("totalamount"));
        recBill.set("modifier", reimPayBill.getDynamicObject("modifier"));
        SaveServiceHelper.save(new DynamicObject[] {recBill});
    }

    /**
     * 按付款报账单ID从小到大逐个加反写锁，已加的锁放入dLocks，由调用方在finally中释放
     */
    public static void lockPayBills(Collection<Long> payBillIds, List<DLock> dLocks) {
        // A TreeSet sorts and de-duplicates the ids, so callers locking overlapping bill sets take
        // locks in the same order and no bill is locked twice in one call; if a lock throws, the
        // locks already taken are still in dLocks for release.
        for (Long lockId : new TreeSet<>(payBillIds)) {
            // 反写回调锁key
            DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + lockId, String.format(ResManager.loadKDString("反写总账付款报账单：%s。", "GLPayBillWriteBackTask_5", "fi-fr-business"), lockId));
            // 锁住
            dLock.lock();
            dLocks.add(dLock);
        }
    }
}
