/*
 * Applies agent-payment results to the payment plans of general-ledger payment reimbursement bills
 * (fr_glreim_paybill). writeBackPayPlan reads the first downstream bill from the parameter map.
 * For each source bill it names, it takes a distributed lock and then does one of two things: for
 * validation operations it checks the projected amounts, and for the other operations it moves
 * amounts among the locked, settled, unsettled and unlock fields, logs a sub-entry row and
 * recomputes pay status. Changed bills are saved together only after every bill passes.
 * writeBackValidate is a separate path that turns the same map into DTOs for GLPayBillWriteBack.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.business.dto.GLPayBillPayPlanWriteBackDTO;
import kd.fi.fr.business.dto.GLPayBillWriteBackDTO;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.enums.WriteBackOperateEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;

/**
 * 代付单反写总账付款报账单付款计划的任务类
 */
public class GLPayBillWriteBackByAgentPayTask {
    /**
     * Logger for the lock start messages, the save count and the markers around the receipt-bill
     * push.
     */
    private static final Log log = LogFactory.getLog(GLPayBillWriteBackByAgentPayTask.class);

    // 通过参数获取的字段
    private Map<String, Object> param = null;
    /**
     * Downstream bills from the "info" key of param. parseParams reads only element 0, so the
     * header, entries and target id all come from the first bill even when more are passed.
     */
    private Object[] info = null;
    /**
     * Entry rows of that first bill. Each row carries sourcebillid, sourceentryid (the payment
     * plan entry it writes back to), e_amount and e_refundamt. The row's own primary key becomes
     * the target entry id stored on sub-entry rows.
     */
    private DynamicObjectCollection infoEntry = null;
    private String sourceEntity = null;
    /**
     * Id of the source payment bill currently being processed. writeBackPayPlan reassigns it on
     * each loop pass, and hasWritedBack filters on it, so it must be set before any invoke method
     * runs.
     */
    private Long sourceId = 0L;
    private Long sourceEntryId = 0L;
    /**
     * Entity name and primary key of the downstream bill. Together with a target entry id they
     * identify which sub-entry rows belong to this caller, both for deduplication and when a
     * cancel operation retires an earlier record.
     */
    private String targetEntity = null;
    private Long targetId = 0L;
    private Long targetEntryId = 0L;
    /**
     * Operation code from param. It selects the branch in writeBackPayPlan and checkIsExcessive
     * and is stored on every new sub-entry row.
     */
    private String operate = null;
    private boolean isSuccess = false;
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Tombstone value written on new sub-entry rows and matched by the dedup query. "0" marks a
     * live record; setPayPlanSubEntry writes "1" to retire a cancelled one.
     */
    private String tombstone = "0";
    /**
     * Reason text from the downstream bill header; only the chargeback path copies it onto the
     * plan entry as rebackdesc.
     */
    private String reason = null;

    /**
     * Only stores the map. Parsing happens at the start of writeBackPayPlan, so a map missing
     * "info" or holding an empty array fails there, not here.
     */
    public GLPayBillWriteBackByAgentPayTask(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * Bills changed by the invoke methods during one writeBackPayPlan call. They are saved in a
     * single batch only after every source bill has been processed without an error message, so a
     * failure on a later bill leaves earlier changes unsaved. Validation operations never add to
     * this list, and nothing clears it, so each instance serves one call.
     */
    private List<DynamicObject> savePayBill = new ArrayList<>(16);

    // 从外部传参中取出信息
    private void parseParams() {
        // The casts assume "info" is an Object[] of DynamicObject and "operate" is a String. A
        // missing "info" key gives null, and the index below then throws.
        info = (Object[]) param.get("info");
        operate = (String) param.get("operate");
        DynamicObject infoDyo = (DynamicObject) info[0];
        DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
        infoEntry = entry;
        sourceEntity = (String) infoDyo.get("sourcebilltype");
        // The target entity is the runtime entity type name of the downstream bill, not a value
        // passed in the map.
        targetEntity = infoDyo.getDataEntityType().getName();
        // The primary key is cast to Long, so the downstream bill must use a long id.
        targetId = (Long) infoDyo.getPkValue();
        reason = infoDyo.getString("reason");
    }

    /**
     * 总账付款单反写接口
     */
    public String writeBackPayPlan() {
        // Returns one of three things: null when every bill passes and nothing is saved (the
        // validation case), a localized message from the first bill that fails or is missing, or
        // the save outcome message after a save. Shared fields such as sourceId and savePayBill
        // carry state between this loop and the invoke methods.
        parseParams();
        String opResult = null;
        // Keyed by sourcebillid, so several rows for the same bill collapse to one key and each
        // bill is loaded and locked once. The row kept is the last one for that id, but only its
        // id is used afterwards. LinkedHashMap keeps the bills in first-seen order.
        LinkedHashMap<Long, DynamicObject> sourceHeadParams = new LinkedHashMap<>(info.length);
        for (DynamicObject infoRow : infoEntry) {
            sourceHeadParams.put(infoRow.getLong("sourcebillid"), infoRow);
        }
        // Every source bill is locked before any is loaded, and the locks are held until the batch
        // save is done, so two writers on the same bill run one after the other and the second
        // loads what the first saved. Locking the lowest id first keeps two calls over the same
        // bills from waiting on each other in a circle.
        List<DLock> dLocks = new ArrayList<>(sourceHeadParams.size());
        try {
            GLReimPayBillCommonHelper.lockPayBills(sourceHeadParams.keySet(), dLocks);
            // 遍历字典中的每个总账付款单
            for(Map.Entry<Long, DynamicObject> sourceEntry:sourceHeadParams.entrySet()){
                DynamicObject paramRow = sourceEntry.getValue();
                // Written to the shared field because hasWritedBack and the logs read it. The invoke
                // methods then work against this bill.
                sourceId = paramRow.getLong("sourcebillid");

                // 查询总账付款单信息
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
                // A missing bill stops the whole call before any save, including bills already changed
                // earlier in the loop.
                if (payBill == null) {
                    opResult = ResManager.loadKDString("源单数据不存在。",
                            "GLPayBillWriteBackTask_2", "fi-fr-business");
                    return opResult;
                }

                // Codes in this list only check amounts; they never change or queue the bill.
                List<String> verifyOperates = verifyOperate();
                // An operation that matches no branch leaves opResult null and changes nothing for
                // this bill.
                if (verifyOperates.contains(operate)) {
                    // 校验类操作，检查反写后的金额是否超出付款计划金额
                    // Only validation operations log a start line with the source id, target
                    // entity, target id and operation.
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID："+sourceId+"。下游单据类型："
                            +targetEntity+"，对应的ID："+targetId+"。开始执行操作："+operate,
                            "GLPayBillWriteBackTask_7", "fi-fr-business"),
                            sourceId, targetEntity, targetId, operate));
                    // Null when every touched plan entry stays within limits; otherwise the
                    // rejection message, which ends the loop below.
                    opResult = checkIsExcessive(payBill);
                } else if (WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                    // 付款，金额从占用金额转入已付款金额
                    // The invoke methods always return null after queueing the bill in
                    // savePayBill. The actual outcome is reported after the batch save.
                    opResult = invokePaySuccess(payBill);
                } else if (WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                    // 取消付款，金额从已付款金额转回占用金额
                    opResult = invokeCancelPay(payBill);
                } else if (WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
                    // 改签，退款金额从已付款金额转入回退金额
                    opResult = invokeRenote(payBill);
                } else if (WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
                    // 退款，退款金额从已付款金额转入回退金额
                    opResult = invokeRefund(payBill);
                } else if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
                    // 取消改签，退款金额从回退金额转回已付款金额
                    opResult = invokeCancelRenote(payBill);
                } else if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)) {
                    // 取消退款，退款金额从回退金额转回已付款金额
                    opResult = invokeCancelRefund(payBill);
                } else if (WriteBackOperateEnum.CHARGEBACK.getValue().equals(operate)) {
                    // 回退，金额从占用金额转入回退金额
                    opResult = invokeReback(payBill);
                }

                // The first non-null result returns at once, skipping the remaining bills and the
                // save.
                if(opResult!=null){
                    return opResult;
                }
            }

            // Runs only when some mutating operation queued bills.
            if(savePayBill.size()>0){
                // Modifier id, modify time and bill id are captured before the save, in the order the
                // update statement's placeholders expect: modifier, then time, then id.
                List<Object[]> params = new ArrayList<>(savePayBill.size());
                for(DynamicObject dyn: savePayBill){
                    Object[] paramArr = new Object[3];
                    DynamicObject modifier = dyn.getDynamicObject("modifier");
                    Object modifytime = dyn.get("modifytime");
                    // Assumes every queued bill has a modifier; a null modifier throws here, before
                    // anything is saved.
                    paramArr[0] = modifier.getLong("id");
                    paramArr[1] = modifytime;
                    paramArr[2] = dyn.getLong("id");
                    params.add(paramArr);
                }
                // Saves all queued bills, including their payment plan and sub-entry changes, in one
                // call. The returned array feeds afterSaveData.
                Object[] result = SaveServiceHelper.save(savePayBill.toArray(new DynamicObject[0]));
                log.info("update fmodifytime，params.size = "+params.size());

                String sql = "update t_fr_glrpaybill set fmodifierid = ? , fmodifytime = ? where fid = ?";
                // Rewrites the modifier and modify time columns with the values read before the save.
                // After this call those columns hold the pre-save values, whatever the save wrote to
                // them.
                DB.executeBatch(DBRoute.of("fi"), sql, params);
                // The message reports success when the save returned at least one result.
                opResult = afterSaveData(result);

                // Only salary and insurance request bills can push a GL receipt bill, and only after
                // the save. Other request types never push.
                for (DynamicObject reimPayBill : savePayBill) {
                    String requestBillType = reimPayBill.getString("requestbilltype");
                    if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType) || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
                        String billStatus = reimPayBill.getString("billstatus");
                        // The status is read from the in-memory bill after billPayStatusJudge set it,
                        // so this is the post-operation status. Only a PAY operation that leaves the
                        // bill in paid status triggers the push.
                        if (StringUtils.equals(billStatus, BillStatusEnum.PAYED_STATUS.getType()) && WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                            log.info("总账付款报账单【下推总账收款报账单开始】，sourceId= "+sourceId);
                            // 付款成功，下推总账收款报账单
                            GLReimPayBillCommonHelper.reimPayPushReimRec(reimPayBill, "pay");
                            log.info("总账付款报账单【下推总账收款报账单结束】，sourceId= "+sourceId);
                        }
                    }
                }
            }
        } finally {
            for (DLock dLock : dLocks) {
                dLock.close();
            }
        }
        return opResult;
    }


    /**
     * 返回需要做金额校验的反写操作
     * @return 操作集合
     */
    public List<String> verifyOperate() {
        // A fresh list is built on each call. Membership in it decides whether writeBackPayPlan
        // only validates or actually writes back.
        ArrayList<String> operates = new ArrayList<>();
        operates.add(WriteBackOperateEnum.UNSUBMITVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.AUDITVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.UNAUDITVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.PAYVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELPAYVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.REFUNDVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.RENOTEVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELPAYVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.DELETEVALIDATE.getValue());
        return operates;
    }


    /**
     * 校验类操作前检查反写后的各项金额是否超出付款计划中的金额
     */
    private String checkIsExcessive(DynamicObject payBill) {
        // Projects what each touched plan entry would hold after the matching mutating operation,
        // without setting anything on the bill. Returns the first rejection from
        // GLPayBillExcessVerify, or null when all entries pass. Entries that the input does not
        // reference, or that were already written back, are not checked.
        String opResult= null;
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Pairs each input row's own primary key (the target entry id) with its e_amount. These
        // pairs are the dedup keys that hasWritedBack matches against live sub-entry rows.
        Set<Tuple2<Long,BigDecimal>> targetEntryAmounts = infoEntry.stream().
                map(entryRow -> new Tuple2<>((Long) entryRow.getPkValue(), (BigDecimal) entryRow.get("e_amount"))) .
                collect(Collectors.toSet());
        // Ids of payment plan entries that already hold a live sub-entry row for this target, this
        // operation and one of these entry and amount pairs.
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        // 保留未反写的分录
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long)row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if(!hasWriteBack){
                map.put(sourceEntryId, row);
            }
        }

        // 逐条校验付款计划分录
        int len = payPlanEntry.size();
        for(int i=0;i<len;i++){
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            // 只校验有反写的分录
            if(map.containsKey(entryId)){
                // e_amount drives the pay, cancel pay, chargeback and delete checks. e_refundamt
                // drives refund, renote and their cancellations.
                BigDecimal amount = (BigDecimal)map.get(entryId).get("e_amount");
                BigDecimal refundamt = (BigDecimal)map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // Example for PAYVALIDATE with amount 100 and a plan holding lockedamt 300,
                // settledamt 200 and unsettleamt 500: the projection is lockedamt 200, settledamt
                // 300 and unsettleamt 400. The verifier then checks these against payamount. The
                // unsubmit, audit and unaudit validation codes have no branch here, so they are
                // checked on the current amounts unchanged.
                if (WriteBackOperateEnum.PAYVALIDATE.getValue().equals(operate)) {
                    lockedAmt = lockedAmt.subtract(amount);
                    settledAmt = settledAmt.add(amount);
                    unsettleAmt = unsettleAmt.subtract(amount);
                } else if (WriteBackOperateEnum.CANCELPAYVALIDATE.getValue().equals(operate)) {
                    lockedAmt = lockedAmt.add(amount);
                    settledAmt = settledAmt.subtract(amount);
                    unsettleAmt = unsettleAmt.add(amount);
                } else if (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate)) {
                    settledAmt = settledAmt.subtract(refundamt);
                    unsettleAmt = unsettleAmt.add(refundamt);
                    unlockAmt = unlockAmt.add(refundamt);
                } else if (WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate)) {
                    settledAmt = settledAmt.subtract(refundamt);
                    unsettleAmt = unsettleAmt.add(refundamt);
                    unlockAmt = unlockAmt.add(refundamt);
                } else if (WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)) {
                    settledAmt = settledAmt.add(refundamt);
                    unsettleAmt = unsettleAmt.subtract(refundamt);
                    unlockAmt = unlockAmt.subtract(refundamt);
                } else if (WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate)) {
                    settledAmt = settledAmt.add(refundamt);
                    unsettleAmt = unsettleAmt.subtract(refundamt);
                    unlockAmt = unlockAmt.subtract(refundamt);
                } else if (WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue().equals(operate)) {
                    lockedAmt = lockedAmt.subtract(amount);
                    unlockAmt = unlockAmt.add(amount);
                } else if (WriteBackOperateEnum.DELETEVALIDATE.getValue().equals(operate)) {
                    lockedAmt = lockedAmt.subtract(amount);
                    unlockAmt = unlockAmt.add(amount);
                }

                // 校验反写后的金额是否超额
                opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                if(opResult!= null){
                    return opResult;
                }
            }
        }
        return null;
    }

    /**
     * 付款
     */
    private String invokePaySuccess(DynamicObject payBill) {
        // Moves each referenced amount from locked to settled on its plan entry, records the
        // operation in the entry's sub-entry, then recomputes entry and bill pay status. Example:
        // a plan with lockedamt 300, settledamt 0 and unsettleamt 300 and an input row of 100 ends
        // at 200, 100 and 200.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        // Same dedup as in checkIsExcessive. Rows already recorded with this target, operation and
        // amount are left out, so a retried pay does not move the money twice.
        Set<Tuple2<Long,BigDecimal>> targetEntryAmounts = infoEntry.stream().
                map(entryRow -> new Tuple2<>((Long) entryRow.getPkValue(), (BigDecimal) entryRow.get("e_amount"))) .
                collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        // 保留未反写的分录
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long)row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if(!hasWriteBack){
                map.put(sourceEntryId, row);
            }
        }

        int len = payPlanEntry.size();
        for(int i=0;i<len;i++){
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            if(map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // All three fields change by the same amount (locked down, settled up, unsettled
                // down), so locked plus settled stays constant.
                lockedAmt = lockedAmt.subtract(amount); //减去占用金额
                payPlan.set("lockedamt", lockedAmt);
                settledAmt = settledAmt.add(amount); //加上已付款金额
                payPlan.set("settledamt", settledAmt);
                payPlan.set("unsettleamt", unsettleAmt.subtract(amount));
                //判断单据付款状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // The sub-entry row keeps the downstream entry id and amount. A later cancel uses
                // them to find and retire this record.
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
            }
            // Totals run over every plan entry, touched or not, so the bill status below reflects
            // the whole plan.
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }

        // Bill-level status is set from the settled, locked and planned totals.
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Queued, not saved; writeBackPayPlan saves every queued bill after the loop.
        savePayBill.add(payBill);
        // 修改成功，返回null
        return null;
    }

    /**
     * 取消付款
     */
    private String invokeCancelPay(DynamicObject payBill) {
        // Reverse of invokePaySuccess: each referenced amount goes back from settled to locked,
        // and unsettled grows. Example: settledamt 100, lockedamt 200 and unsettleamt 200 with a
        // row of 100 become 0, 300 and 300.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        Set<Tuple2<Long,BigDecimal>> targetEntryAmounts = infoEntry.stream().
                map(entryRow -> new Tuple2<>((Long) entryRow.getPkValue(), (BigDecimal) entryRow.get("e_amount"))) .
                collect(Collectors.toSet());
        // A retried cancel finds its own earlier live record and skips that entry.
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        // 保留未反写的分录
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long)row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if(!hasWriteBack){
                map.put(sourceEntryId, row);
            }
        }
        int len = payPlanEntry.size();
        for(int i=0;i<len;i++){
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            if(map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                lockedAmt = lockedAmt.add(amount); //加回占用金额
                payPlan.set("lockedamt", lockedAmt);
                settledAmt = settledAmt.subtract(amount); //减去已付款金额
                payPlan.set("settledamt", settledAmt);
                payPlan.set("unsettleamt", unsettleAmt.add(amount));
                //判断单据付款状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // setPayPlanSubEntry also retires the live PAY record for the same target entry. A
                // later pay of the same amount is then no longer blocked by the dedup query, which
                // only matches live records.
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }


        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        savePayBill.add(payBill);
        // 修改成功，返回null
        return null;
    }

    /**
     * 改签
     */
    private String invokeRenote(DynamicObject payBill) {
        // Uses each row's e_refundamt: the amount leaves settled and is added to both unsettled
        // and unlock, while locked stays. Example: settledamt 300, unsettleamt 0 and unlockamt 0
        // with a refund of 120 become 180, 120 and 120.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        Set<Tuple2<Long,BigDecimal>> targetEntryAmounts = infoEntry.stream().
                map(entryRow -> new Tuple2<>((Long) entryRow.getPkValue(), (BigDecimal) entryRow.get("e_refundamt"))) .
                collect(Collectors.toSet());
        // The dedup key pairs the target entry with e_refundamt, the amount this path moves and
        // records.
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        // 保留未反写的分录
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long)row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if(!hasWriteBack){
                map.put(sourceEntryId, row);
            }
        }
        int len = payPlanEntry.size();
        for(int i=0;i<len;i++){
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            if(map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                // A null e_refundamt on a referenced row throws in the subtract below.
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                settledAmt = settledAmt.subtract(amount); //扣去已付款金额
                payPlan.set("settledamt", settledAmt);
                unsettleAmt = unsettleAmt.add(amount);
                payPlan.set("unsettleamt", unsettleAmt);
                unlockAmt = unlockAmt.add(amount);
                payPlan.set("unlockamt", unlockAmt);
                //判断单据付款状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
                // Only a non-zero amount flags the entry as renoted. A zero amount still writes a
                // sub-entry row but leaves the flag as it was.
                if (amount.compareTo(BigDecimal.ZERO)!=0) {
                    payPlan.set("renote", "1");
                }
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // The bill-level flag is set whenever this path runs, whatever the amounts.
        payBill.set("refundornote", "1");
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 回退
     */
    private String invokeReback(DynamicObject payBill) {
        // Chargeback releases the reserved amount: e_amount leaves locked and goes to unlock, with
        // settled untouched. Example: lockedamt 300 and unlockamt 0 with a row of 100 become 200
        // and 100.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        Set<Tuple2<Long,BigDecimal>> targetEntryAmounts = infoEntry.stream().
                map(entryRow -> new Tuple2<>((Long) entryRow.getPkValue(), (BigDecimal) entryRow.get("e_amount"))) .
                collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        // 保留未反写的分录
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long)row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if(!hasWriteBack){
                map.put(sourceEntryId, row);
            }
        }
        int len = payPlanEntry.size();
        for(int i=0;i<len;i++){
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            if(map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");

                lockedAmt = lockedAmt.subtract(amount);
                payPlan.set("lockedamt", lockedAmt);
                unlockAmt = unlockAmt.add(amount);
                payPlan.set("unlockamt", unlockAmt);
                //判断单据付款状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
                // The flag and the header reason are written on every referenced entry, replacing
                // any earlier reason.
                payPlan.set("reback", "1");
                payPlan.set("rebackdesc", reason);
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 退款
     */
    private String invokeRefund(DynamicObject payBill) {
        // Same amount movement as invokeRenote, using e_refundamt. The difference is that it sets
        // the refund flag rather than renote, and that flag is the one invokeCancelRefund later
        // clears.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        Set<Tuple2<Long,BigDecimal>> targetEntryAmounts = infoEntry.stream().
                map(entryRow -> new Tuple2<>((Long) entryRow.getPkValue(), (BigDecimal) entryRow.get("e_refundamt"))) .
                collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        // 保留未反写的分录
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long)row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if(!hasWriteBack){
                map.put(sourceEntryId, row);
            }
        }
        int len = payPlanEntry.size();
        for(int i=0;i<len;i++){
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            if(map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                settledAmt = settledAmt.subtract(amount); //扣去已付款金额
                payPlan.set("settledamt", settledAmt);
                unsettleAmt = unsettleAmt.add(amount);
                payPlan.set("unsettleamt", unsettleAmt);
                unlockAmt = unlockAmt.add(amount);
                payPlan.set("unlockamt", unlockAmt);

                //判断单据付款状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
                // A non-zero refund marks the entry; a zero amount leaves the flag as it was.
                if (amount.compareTo(BigDecimal.ZERO)!=0) {
                    payPlan.set("refund", "1");
                }
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        payBill.set("refundornote", "1");
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 取消改签
     */
    private String invokeCancelRenote(DynamicObject payBill) {
        // Undoes a renote: e_refundamt goes back from unsettled and unlock into settled. Example:
        // 180 settled, 120 unsettled and 120 unlock with an amount of 120 become 300, 0 and 0.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        Set<Tuple2<Long,BigDecimal>> targetEntryAmounts = infoEntry.stream().
                map(entryRow -> new Tuple2<>((Long) entryRow.getPkValue(), (BigDecimal) entryRow.get("e_refundamt"))) .
                collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        // 保留未反写的分录
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long)row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if(!hasWriteBack){
                map.put(sourceEntryId, row);
            }
        }
        int len = payPlanEntry.size();
        for(int i=0;i<len;i++){
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            if(map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                settledAmt = settledAmt.add(amount); //加回已付款金额
                payPlan.set("settledamt", settledAmt);
                unsettleAmt = unsettleAmt.subtract(amount);
                payPlan.set("unsettleamt", unsettleAmt);
                unlockAmt = unlockAmt.subtract(amount); //取消改签或退款回退在付款计划上的回退金额
                payPlan.set("unlockamt", unlockAmt);
                //判断单据付款状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // Runs before isRenote, so the renote record for this same target entry is already
                // tombstoned. isRenote then only sees live renote records from other downstream
                // entries.
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
                // The flag is cleared only when no other live, non-zero renote record remains on
                // the entry.
                if (!isRenote(payPlan)) {
                    payPlan.set("renote", "0");
                }
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // The bill flag drops to "0" only when no plan entry still carries a refund or renote
        // flag.
        if (!isRefundOrRenote(payPlanEntry)) {
            payBill.set("refundornote", "0");
        }
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 取消退款
     */
    private String invokeCancelRefund(DynamicObject payBill) {
        // Mirror of invokeCancelRenote for refunds: amounts return to settled, and the refund flag
        // is cleared when no live refund record remains.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        Set<Tuple2<Long,BigDecimal>> targetEntryAmounts = infoEntry.stream().
                map(entryRow -> new Tuple2<>((Long) entryRow.getPkValue(), (BigDecimal) entryRow.get("e_refundamt"))) .
                collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        // 保留未反写的分录
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long)row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if(!hasWriteBack){
                map.put(sourceEntryId, row);
            }
        }
        int len = payPlanEntry.size();
        for(int i=0;i<len;i++){
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long)payPlan.getPkValue();
            if(map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                settledAmt = settledAmt.add(amount); //加回已付款金额
                payPlan.set("settledamt", settledAmt);
                unsettleAmt = unsettleAmt.subtract(amount);
                payPlan.set("unsettleamt", unsettleAmt);
                unlockAmt = unlockAmt.subtract(amount); //取消改签或退款回退在付款计划上的回退金额
                payPlan.set("unlockamt", unlockAmt);
                //判断单据付款状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // Same ordering as in cancel renote: this target's refund record is retired first,
                // so isRefund only looks at records from other downstream entries.
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
                if (!isRefund(payPlan)) {
                    payPlan.set("refund", "0");
                }
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        if (!isRefundOrRenote(payPlanEntry)) {
            payBill.set("refundornote", "0");
        }
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 设置分录下的子分录数据
     */
    private void setPayPlanSubEntry(DynamicObject payPlan, Long targetEntryId, BigDecimal amount) {
        // 设置付款计划下的子分录
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        // 根据目标单据id、目标分录id标记删除原来的分录（和操作编号）
        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
        // Appends one audit row per call to the plan entry's payplanwriteback sub-entry, after
        // retiring the records this operation cancels. Rows are tombstoned rather than removed, so
        // history stays and seq keeps counting them. isNeedRemove compares each row's target
        // fields with the current target and the given entry, and its stored operation with the
        // current one.
        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            if (isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"),
                    dynObj.getLong("targetentryid"), dynObj.getString("operate"), targetEntryId)) {
                dynObj.set("tombstone", "1");
            }
        }
        // 新增操作反写的分录
        int size = payPlanSubEntry.size();
        // Size is read before addNew, so the new row's seq is one past the existing count,
        // tombstoned rows included. With 3 existing rows the new one gets seq 4.
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        payPlanSub.set("targetentity", targetEntity);
        payPlanSub.set("targetid", targetId);
        payPlanSub.set("targetentryid", targetEntryId);
        payPlanSub.set("operate", operate);
        // Server time of the write-back.
        payPlanSub.set("writebacktime", new Date());
        payPlanSub.set("amount", amount);
        // Takes the tombstone field, so the new record is always written live.
        payPlanSub.set("tombstone", tombstone);
        payPlanSub.set("seq", ++size);
    }

    /**
     * Returns true only when the stored record is for the same target bill and entry and its
     * operation is the opposite of the current one. The pairs are PAY and CANCELPAY, RENOTE and
     * CANCELRENOTE, REFUND and CANCELREFUND, in either direction. Records of the same operation,
     * and any record during chargeback, stay live. The field targetEntity and the argument
     * inputTargetEntryid are dereferenced, so both must be non-null.
     */
    private boolean isNeedRemove (String targetEntity, Long targetId, Long targetEntryid, String operate, Long inputTargetEntryid) {
        boolean firstCompare = this.targetEntity.equals(targetEntity) && this.targetId.equals(targetId) && inputTargetEntryid.equals(targetEntryid);
        if (firstCompare) {
            if (WriteBackOperateEnum.CANCELPAY.getValue().equals(this.operate) && WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(this.operate) && WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(this.operate) && WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.RENOTE.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.REFUND.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 判断当前是否有反写过
     */
    private boolean hasWritedBack () {
        QFilter idFil = new QFilter("id", "=", sourceId);
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryId);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
        return QueryServiceHelper.exists("fr_glreim_paybill", new QFilter[]{idFil,
                targetEntityFil, targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil});
    }

    /**
     * 分批查询已按相同目标分录和金额反写过的付款计划分录id
     */
    private Set<Long> hasWritedBack(Set<Tuple2<Long,BigDecimal>> set){
        // Builds the query in chunks of 1000 pairs; each pair becomes (targetentryid = id AND
        // amount = value), and the pairs are ORed together. Shared filters limit the match to this
        // source bill, target entity and id, operation and live tombstone. Returns payment plan
        // entry ids that have at least one matching sub-entry row. An empty input gives no chunks,
        // no query and an empty result.
        Set<Long> returnSet = new HashSet<>(set.size());
        List<Set<Tuple2<Long,BigDecimal>>> sets = splitSet(set, 1000);
        for(Set<Tuple2<Long,BigDecimal>> chunk : sets){
            QFilter idFil = new QFilter("id", "=", sourceId);
            QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
            QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
            QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
            QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
            // "1 != 1" is always false, so the OR chain is true only where one of the pairs
            // matches.
            QFilter filter = new QFilter("1","!=",1);
            for(Tuple2<Long,BigDecimal> tuple :chunk){
                QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", tuple.t1);
                QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", tuple.t2);
                targetEntryFil.and(amountFil);
                filter.or(targetEntryFil);
            }

            // The DataSet is closed by try-with-resources. There is one row per matching sub-entry
            // row, and the set keeps one id per plan entry.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("hasWritedBack", "fr_glreim_paybill",
                    "paymentplan.id", new QFilter[]{idFil,targetEntityFil,targetIdFil,filter,operateFil,tombstoneFil}, null)) {
                for (Row row : dataSet) {
                    Long entryid = row.getLong("paymentplan.id");
                    returnSet.add(entryid);
                }
            }
        }
        return returnSet;
    }

    /**
     * Partitions in the source set's iteration order. With 2500 elements and size 1000 the chunks
     * are 1000, 1000 and 500. With 2000 elements there are exactly two chunks and no empty third,
     * because the leftover chunk is added only when non-empty. A chunkSize of 0 would divide by
     * zero in the modulus.
     */
    private static <T> List<Set<T>> splitSet(Set<T> originalSet, int chunkSize) {
        List<Set<T>> chunks = new ArrayList<>();
        int count = 0;
        Set<T> currentChunk = new HashSet<>(chunkSize); // Initialize with initial capacity

        for (T element : originalSet) {
            currentChunk.add(element);
            count++;
            if (count % chunkSize == 0) {
                chunks.add(currentChunk);
                currentChunk = new HashSet<>(); // Reset for the next chunk
            }
        }

        // Add any remaining elements as the last chunk
        if (!currentChunk.isEmpty()) {
            chunks.add(currentChunk);
        }

        return chunks;
    }

    /**
     * 判断是否有全部退款和全额改签
     */
    private boolean isRefundOrRenote(DynamicObjectCollection payPlanEntry) {
        // 判断有无存在退款或改签操作
        for (DynamicObject payPlan : payPlanEntry) {
            // One flagged entry is enough to keep the bill-level refundornote flag.
            if (payPlan.getBoolean("refund") || payPlan.getBoolean("renote")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否有全额改签操作
     */
    private boolean isRenote(DynamicObject payPlan) {
        // Scans the sub-entry for a live record with operation "renote" and a non-zero amount. A
        // record with a null amount never counts.
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        // 判断有无未作废且金额不为0的改签记录
        for (DynamicObject subEntry : payPlanSubEntry) {
            if (StringUtils.equals("renote",subEntry.getString("operate")) && !subEntry.getBoolean("tombstone") &&
                    subEntry.get("amount") != null && BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("amount")) !=0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否有全部退款操作
     */
    private boolean isRefund(DynamicObject payPlan) {
        // Same scan as isRenote, but for operation "refund".
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        // 判断有无未作废且金额不为0的退款记录
        for (DynamicObject subEntry : payPlanSubEntry) {
            if (StringUtils.equals("refund",subEntry.getString("operate")) && !subEntry.getBoolean("tombstone") &&
                    subEntry.get("amount") != null && BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("amount")) !=0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据保存结果返回反写结果信息
     */
    private String afterSaveData(Object[] saveResult) {
        // Any non-empty save result counts as success; a null or empty one reports failure. Both
        // messages include the operation code.
        if (saveResult != null && saveResult.length > 0) {
            return String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3",
                    "fi-fr-business"), operate);
        }
        return String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4",
                "fi-fr-business"), operate);
    }
    /**
     * 总账付款单反写接口
     *
     * @return 反写结果字符串对象
     */
    public String writeBackValidate() {
        // A separate entry point that bypasses this class's own write-back: param is turned into
        // DTOs and passed to GLPayBillWriteBack.invokeWrite. Nothing from invokeWrite is read, so
        // callers get null unless an exception is thrown.
        List<GLPayBillWriteBackDTO> paramList = formatParam();
        // 调用付款单反写
        GLPayBillWriteBack glPayBillWriteBack = new GLPayBillWriteBack();
        glPayBillWriteBack.invokeWrite(paramList);
        return null;
    }

    /**
     * 代付单反写参数格式化
     *
     * @return 格式化后的付款单反写参数
     */
    private List<GLPayBillWriteBackDTO> formatParam() {
        // Validates the map and groups every entry of every downstream bill by source bill id, one
        // GLPayBillWriteBackDTO per source bill and one plan DTO per entry. Problems with
        // individual entries are collected and thrown together at the end. A bill with no entries
        // throws at once.
        List<GLPayBillWriteBackDTO> list = new ArrayList<>(10);
        // A null map throws immediately, before anything is logged.
        if (param == null) {
            log.error(new StringBuilder().append(GLPayBillWriteBackRefundRenote.class)
                    .append(".writeBackPayPlan4RefundRenote() exception, param == null").toString());
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款单异常，接口入参为空。",
                    "GLPayBillWriteBackByAgentPayTask_1", "fi-fr-business"));
        }
        // The whole input is serialized into the info log.
        String paramStr = SerializationUtils.toJsonString(param);
        log.info("下游单据反写总账付款报账单，入参param："+paramStr);
        StringBuilder errorBuilder = new StringBuilder();

        Map<String,GLPayBillWriteBackDTO> map = new HashMap<>(16);
        // These locals hide the fields of the same names; this path does not call parseParams.
        String operate = (String)param.get("operate");
        Object[] info = (Object[])param.get("info");
        // An empty operation or no bills throws the same message as a null map.
        if (StringUtils.isEmpty(operate) || info == null || info.length == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("下游单据反写总账付款单异常，接口入参为空。",
                            "GLPayBillWriteBackByAgentPayTask_1", "fi-fr-business"));
        }
        // Unlike parseParams, this loop reads every element of info.
        for (Object infoObj : info) {
            DynamicObject agentPay = (DynamicObject)infoObj;
            long agentPayId = agentPay.getLong("id");
            DynamicObjectCollection entrys = agentPay.getDynamicObjectCollection("entry");
            if(CollectionUtils.isEmpty(entrys)){
                throw new KDBizException(ResManager.loadKDString("分录不能为空。",
                        "GLPayBillWriteBackTask_10", "fi-fr-business"));
            }
            for(DynamicObject entry: entrys){
                long entryid = entry.getLong("id");
                long sourceentryid = entry.getLong("sourceentryid");
                BigDecimal amount = entry.getBigDecimal("e_amount");
                long sourcebillid = entry.getLong("sourcebillid");
                String payeeacctbank = entry.getString("payeeacctbank");
                // isrepay comes from the bill header, so every entry of one bill carries the same
                // value.
                boolean isrepay = agentPay.getBoolean("isrepay");
                int seq = entry.getInt("seq");
                // 取收款银行id
                long payeeBankId = 0L;
                DynamicObject payeebank = entry.getDynamicObject("payeebank");
                if(payeebank != null) {
                    payeeBankId = payeebank.getLong("id");
                }
                // A missing source entry id or amount only records an error; the entry is still
                // grouped, but the exception at the end discards the result.
                if(sourceentryid==0L){
                    errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款报账单异常，源单分录id为空。",
                            "GLPayBillWriteBackByAgentPayTask_2", "fi-fr-business")).append("\n");
                }
                if(amount==null){
                    errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款报账单异常，金额为空。",
                            "GLPayBillWriteBackByAgentPayTask_3", "fi-fr-business")).append("\n");
                }
                // A missing source bill id records an error and skips the entry, since there is no
                // key to group it under.
                if(sourcebillid == 0L){
                    errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款报账单异常，源单id为空。",
                            "GLPayBillWriteBackByAgentPayTask_4", "fi-fr-business")).append("\n");
                    continue;
                }

                // The grouping key is the source bill id as a string. The first entry for a bill
                // creates the DTO, taking operation, target id and isrepay from the agent-pay bill
                // it came from. Entries from later agent-pay bills with the same source only add
                // plan rows and keep the first target id.
                GLPayBillWriteBackDTO billWriteBackDTO = map.get(String.valueOf(sourcebillid));
                if(billWriteBackDTO == null){
                    billWriteBackDTO = new GLPayBillWriteBackDTO();
                    billWriteBackDTO.setOperate(operate);
                    billWriteBackDTO.setSourceId(sourcebillid);
                    billWriteBackDTO.setTargetId(agentPayId);
                    // The target entity is fixed to the agent-pay bill entity here, while
                    // writeBackPayPlan takes it from the runtime entity type.
                    billWriteBackDTO.setTargetEntity("cas_agentpaybill");
                    billWriteBackDTO.setIsrepay(isrepay);
                    List<GLPayBillPayPlanWriteBackDTO> payPlans = new ArrayList<>(10);
                    GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo = new GLPayBillPayPlanWriteBackDTO();
                    payPlanWriteBackVo.setAmount(amount);
                    payPlanWriteBackVo.setSourceEntryId(sourceentryid);
                    payPlanWriteBackVo.setTargetEntryId(entryid);
                    payPlanWriteBackVo.setPayeebank(payeeBankId);
                    payPlanWriteBackVo.setPayeebanknum(payeeacctbank);
                    // The entry seq is carried as a string.
                    payPlanWriteBackVo.setTargetEntrySeq(String.valueOf(seq));
                    payPlans.add(payPlanWriteBackVo);
                    billWriteBackDTO.setPayplans(payPlans);
                    map.put(String.valueOf(sourcebillid),billWriteBackDTO);
                    continue;
                }
                // Later entries for an existing source bill only append a plan row.
                GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo = new GLPayBillPayPlanWriteBackDTO();
                payPlanWriteBackVo.setAmount(amount);
                payPlanWriteBackVo.setSourceEntryId(sourceentryid);
                payPlanWriteBackVo.setTargetEntryId(entryid);
                payPlanWriteBackVo.setPayeebank(payeeBankId);
                payPlanWriteBackVo.setPayeebanknum(payeeacctbank);
                payPlanWriteBackVo.setTargetEntrySeq(String.valueOf(seq));
                billWriteBackDTO.getPayplans().add(payPlanWriteBackVo);
            }
        }

        // All collected errors are thrown together as one message, one per line, so no partial
        // list is ever returned.
        if(errorBuilder.length()>0){
            throw new KDBizException(errorBuilder.toString());
        }

        // Values come out in HashMap order, so the list order does not follow the input order.
        list.addAll(map.values());
        return list;
    }


}
