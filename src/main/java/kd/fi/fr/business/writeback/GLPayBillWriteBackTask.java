/*
 * Applies a downstream document's write-back to the pay reimbursement bills (fr_glreim_paybill) it
 * stems from. It shifts each matched payment-plan row's locked, unlocked, settled and unsettled
 * amounts according to the operate code. writeBack groups the parameter maps by source bill and
 * locks each bill, then either dry-runs the change in checkIsExcessive for validate codes or
 * applies it through an invoke method that also recomputes row and bill status. Each applied
 * change appends a record to the row's write-back subentry, which hasWritedBack reads to skip
 * repeats. Changed bills are saved in one batch; writeBackValidate and writeBackOp instead reshape
 * input into DTOs for GLPayBillWriteBack.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
 * 下游单据反写执行类
 */
public class GLPayBillWriteBackTask {
    private static final Log log = LogFactory.getLog(GLPayBillWriteBackTask.class);

    /**
     * Raw input, one map per downstream entry, with keys such as sourcepk, targetpk,
     * sourceentrypk, targetentrypk, operate, amount and refundamt; several maps may share one
     * sourcepk. The check and invoke loops scan the whole list for every plan row, so maps that
     * belong to other bills in the list never match a row.
     */
    private List<Map<String, Object>> paramList = null;
    private String sourceEntity = null;
    /**
     * The fields from here down to tombstone are per-call working state, not configuration.
     * writeBack and the entry loops overwrite them before each call to hasWritedBack,
     * setPayPlanSubEntry and isNeedRemove, which read them instead of taking parameters. They must
     * therefore be assigned in that order, and one instance cannot serve two threads at once.
     */
    private Long sourceId = 0L;
    private Long sourceEntryId = 0L;
    /**
     * Taken once from the first map, so one value applies to every map of the call. It is compared
     * against every subentry record, and isNeedRemove calls equals on it, so it must not be null.
     */
    private String targetEntity = null;
    private Long targetId = 0L;
    private Long targetEntryId = 0L;
    /**
     * Written on each pass from that bill's merged map. After the loop it still holds the last
     * bill's code, which is what afterSaveData reports and what the receipt push checks.
     */
    private String operate = null;
    /**
     * Holds the map's amount for pay, cancel pay, chargeback and the validations, but refundamt
     * for renote, refund and their cancellations. The duplicate check and the new subentry record
     * therefore use whichever key that operation moved.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Always "0" in this class. It is the filter value in hasWritedBack and is written onto every
     * new subentry record, so only live records count as already written back, and each new record
     * starts live.
     */
    private String tombstone = "0";

    /**
     * Keeps the list as given. Null or an empty list fails in every entry point: parseParams reads
     * element 0, and the formatParam methods throw on null.
     */
    public GLPayBillWriteBackTask(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    /**
     * Bills changed by the invoke methods, saved together at the end of writeBack. A bill is added
     * only when its invoke method runs to the end, so a bill stopped by the duplicate check is
     * never saved. Nothing here clears the list.
     */
    private List<DynamicObject> savePayBill = new ArrayList<>(16);

    /**
     * Reads only element 0, so an empty list fails here with an index exception before anything
     * else runs. The entity names are treated as common to the whole batch.
     */
    private void parseParams() {
        Map<String, Object> paramMap = paramList.get(0);
        sourceEntity = (String) paramMap.get("sourceentity");
        targetEntity = (String) paramMap.get("targetentity");
    }

    /**
     * Returns an error text as soon as a source bill is missing or a validation fails. Otherwise
     * it returns the save message from afterSaveData, or null when nothing was queued, for example
     * when every map was a duplicate or only validations ran.
     */
    public String writeBack() {
        // 解析通用参数
        parseParams();
        String opResult = null;
        // 将一个单据下游的多笔数据进行合并
        LinkedHashMap<String, Map<String, Object>> headParams = new LinkedHashMap<>(paramList.size());
        for (Map<String, Object> map : paramList) {
            // A map without sourcepk throws here.
            headParams.put(map.get("sourcepk").toString(), map);
        }

        // Every source bill is locked before any is loaded, and the locks are held until the batch
        // save is done. A concurrent write-back of the same bill (any class using this key) waits,
        // and then loads what this one saved, so neither overwrites the other. Locking the lowest
        // id first keeps two calls over the same bills from waiting on each other in a circle.
        List<DLock> dLocks = new ArrayList<>(headParams.size());
        try {
            List<Long> lockIds = new ArrayList<>(headParams.size());
            for (Map<String, Object> map : headParams.values()) {
                lockIds.add((Long) map.get("sourcepk"));
            }
            GLReimPayBillCommonHelper.lockPayBills(lockIds, dLocks);
            // One pass per source bill, in first-seen order. The first non-null result stops the whole
            // call, and bills queued by earlier passes are then not saved.
            for (Map.Entry<String, Map<String, Object>> headParam : headParams.entrySet()) {
                Map<String, Object> paramMap = headParam.getValue();
                // 解析反写参数
                sourceId = (Long) paramMap.get("sourcepk");
                // The casts require sourcepk and targetpk to be Longs, even though the grouping above
                // used only the text form of sourcepk.
                targetId = (Long) paramMap.get("targetpk");
                operate = (String) paramMap.get("operate");
                // 获取源单对象
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
                // The loaded bill carries the plan rows and their subentries that the methods below
                // edit in memory. A missing bill ends the call at once with this message, and bills
                // already changed in earlier passes are not saved.
                if (payBill == null) {
                    opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillWriteBackTask_2",
                        "fi-fr-business");
                    return opResult;
                }
                // 校验反写参数
                List<String> verifyOperates = this.verifyOperate();

                // Validate codes only check figures and never queue the bill. A call made up only of
                // validations that all pass therefore ends with savePayBill empty and returns null.
                if (verifyOperates.contains(operate)) {
                    // 打印日志
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始执行操作：" + operate, "GLPayBillWriteBackTask_7", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
                    // 对付款计划进行关联校验
                    opResult = checkIsExcessive(payBill);
                } else if (WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                    // Pay success moves the map's amount from locked to settled on each matched row.
                    // 打印日志
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始执行操作：" + operate, "GLPayBillWriteBackTask_7", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
                    // 反写总账付款报账单 （成功）
                    opResult = invokePaySuccess(payBill);
                } else if (WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                    // Cancel pay is the reverse of pay: it moves amount from settled back to locked.
                    // 打印日志
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始执行操作：" + operate, "GLPayBillWriteBackTask_7", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
                    // 反写总账付款报账单 （撤销）
                    opResult = invokeCancelPay(payBill);
                } else if (WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
                    // Renote reads refundamt rather than amount from each map and returns that sum
                    // from settled to unsettled and unlocked.
                    // 打印日志
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始执行操作：" + operate, "GLPayBillWriteBackTask_7", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
                    // 反写总账付款报账单 （退票）
                    opResult = invokeRenote(payBill);
                } else if (WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
                    // Refund moves the same figures as renote but sets the refund flag instead of the
                    // renote flag.
                    // 打印日志
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始执行操作：" + operate, "GLPayBillWriteBackTask_7", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
                    // 反写总账付款报账单 （退款）
                    opResult = invokeRefund(payBill);
                } else if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
                    // Cancel renote reverses a renote. It clears the row flag only when no other live
                    // renote record remains.
                    // 打印日志
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始执行操作：" + operate, "GLPayBillWriteBackTask_7", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
                    // 反写总账付款报账单 （取消退票）
                    opResult = invokeCancelRenote(payBill);
                } else if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)) {
                    // Cancel refund mirrors cancel renote for the refund flag.
                    // 打印日志
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始执行操作：" + operate, "GLPayBillWriteBackTask_7", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
                    // 反写总账付款报账单 （撤销退款）
                    opResult = invokeCancelRefund(payBill);
                } else if (WriteBackOperateEnum.CHARGEBACK.getValue().equals(operate)) {
                    // Chargeback moves amount from locked to unlocked and stores the map's reason on
                    // the row.
                    // 打印日志
                    log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始执行操作：" + operate, "GLPayBillWriteBackTask_7", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
                    // 反写总账付款报账单 （驳回）
                    opResult = invokeReback(payBill);
                }
                // Only checkIsExcessive can return non-null here, because the invoke methods always
                // return null. An operate that matches no branch leaves opResult null, queues nothing
                // and lets the loop continue.
                if (opResult != null) {
                    return opResult;
                }
            }
            // Every changed bill is saved in one call, and afterSaveData turns the returned array into
            // the success or failure message.
            if (savePayBill.size() > 0) {
                Object[] result = SaveServiceHelper.save(savePayBill.toArray(new DynamicObject[0]));
                opResult = afterSaveData(result);
                // 【总账】付款报账单，下推 总账 收款报账单
                for (DynamicObject reimPayBill : savePayBill) {
                    String requestBillType = reimPayBill.getString("requestbilltype");
                    // Only salary and insurance request types push a receipt bill.
                    if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)
                            || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
                    	String billStatus = reimPayBill.getString("billstatus");
                        // The status read here is the one billPayStatusJudge set before the save. The
                        // push happens only for a pay write-back that left the bill in the paid
                        // status.
                        if (StringUtils.equals(billStatus, BillStatusEnum.PAYED_STATUS.getType())
                        		&& WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                            log.info("总账付款报账单【下推总账收款报账单开始】，sourceId= " + sourceId);
                            // The helper gets the saved object and the literal mode "pay". Any
                            // exception it raises reaches the caller after the bills are already
                            // saved.
                            GLReimPayBillCommonHelper.reimPayPushReimRec(reimPayBill,"pay");
                            log.info("总账付款报账单【下推总账收款报账单结束】，sourceId= " + sourceId);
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
     * 校验反写操作
     */
    public List<String> verifyOperate() {
        // Every code routed to checkIsExcessive. Codes absent from this list go to the branches
        // that actually change amounts.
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
        // 删除校验
        operates.add(WriteBackOperateEnum.DELETEVALIDATE.getValue());
        return operates;
    }

    /**
     * Queries the database, not the in-memory bill, for a live write-back record on this source
     * bill that matches every current field: target entity, bill id, entry id, operate and amount.
     * For example, an earlier pay of 200 for target entry 7 leaves a record (pay, 7, 200,
     * tombstone 0), so replaying the same message finds it and the caller stops, while a pay of
     * 150 for entry 7 does not match. Records added earlier in the same call are not saved yet, so
     * they are not seen.
     */
    private boolean hasWritedBack() {
        QFilter idFil = new QFilter("id", "=", sourceId);
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryId);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
        return QueryServiceHelper.exists("fr_glreim_paybill", new QFilter[]{idFil, targetEntityFil, targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil});
    }

    /**
     * True when any plan row still has its refund or renote flag set. Used after a cancellation to
     * decide whether the bill's refundornote flag may return to "0"; an empty plan gives false.
     */
    private boolean isRefundOrRenote(DynamicObjectCollection payPlanEntry) {
        for (DynamicObject payPlan : payPlanEntry) {
            if (payPlan.getBoolean("refund") || payPlan.getBoolean("renote")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a live subentry record with the literal operate "renote" and a non-zero amount.
     * The cancel-renote caller runs setPayPlanSubEntry first, which tombstones the renote record
     * of the target being cancelled, so a hit here means another downstream entry still holds a
     * renote on this row. Records with a null or zero amount do not count, matching invokeRenote,
     * which sets the flag only for non-zero amounts.
     */
    private boolean isRenote(DynamicObject payPlan) {
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        for (DynamicObject subEntry : payPlanSubEntry) {
            if (StringUtils.equals("renote", subEntry.getString("operate")) && !subEntry.getBoolean("tombstone")
                    && subEntry.get("amount") != null && BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("amount")) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test for the literal operate "refund", used by invokeCancelRefund to decide whether the
     * row's refund flag may be cleared.
     */
    private boolean isRefund(DynamicObject payPlan) {
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        for (DynamicObject subEntry : payPlanSubEntry) {
            if (StringUtils.equals("refund", subEntry.getString("operate")) && !subEntry.getBoolean("tombstone")
                    && subEntry.get("amount") != null && BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("amount")) != 0) {
                return true;
            }
        }
        return false;
    }

    // 对付款计划进行关联数据过度占用相关校验
    private String checkIsExcessive(DynamicObject payBill) {
        // 打印日志
        log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始校验：" + operate, "GLPayBillWriteBackTask_8", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
        // Dry run for the validate codes. For each plan row and each map whose sourceentrypk is
        // that row's id, it applies the change the matching real operation would make to local
        // copies, never to the row, and hands the results to GLPayBillExcessVerify. The first
        // message returned stops the scan and becomes writeBack's result; null means all matched
        // rows passed or the request was a duplicate.
        String opResult = null;
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            // Every map is tried against every row, so a duplicate query runs for each row-map
            // pair and the cost grows with rows times maps.
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("amount");
                BigDecimal refundamt = (BigDecimal) paramMap.get("refundamt");
                // 校验子单是否存在
                boolean hasWriteBack = hasWritedBack();
                // A duplicate on any pair ends the check with null, which writeBack treats as a
                // pass.
                if (hasWriteBack) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                // Maps whose sourceentrypk is another row's id, or an id from another bill, skip
                // the arithmetic but were still checked for duplicates above.
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【校验】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【校验】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【校验】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // 【校验】未结算金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // Example for PAYVALIDATE: payamount 1000, locked 600, settled 300, unsettled
                    // 700 and amount 200 become locked 400, settled 500 and unsettled 500, and
                    // those figures are what the verifier judges. The unsubmit, audit and unaudit
                    // validations match no branch and are verified with the current figures.
                    if (WriteBackOperateEnum.PAYVALIDATE.getValue().equals(operate)) {
                        lockedAmt = lockedAmt.subtract(amount);
                        settledAmt = settledAmt.add(amount);
                        unsettleAmt = unsettleAmt.subtract(amount);
                    } else if (WriteBackOperateEnum.CANCELPAYVALIDATE.getValue().equals(operate)) {
                        lockedAmt = lockedAmt.add(amount);
                        settledAmt = settledAmt.subtract(amount);
                        unsettleAmt = unsettleAmt.add(amount);
                    } else if (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate)) {
                        // Renote and refund validations use refundamt, which must be present for a
                        // matched row or the arithmetic throws. For example, settled 500 with
                        // refundamt 100 gives settled 400, with unsettled and unlocked each up by
                        // 100.
                        settledAmt = settledAmt.subtract(refundamt);
                        unsettleAmt = unsettleAmt.add(refundamt);
                        unlockAmt = unlockAmt.add(refundamt);
                    } else if (WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate)) {
                        settledAmt = settledAmt.subtract(refundamt);
                        unsettleAmt = unsettleAmt.add(refundamt);
                        unlockAmt = unlockAmt.add(refundamt);
                    } else if (WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)) {
                        // The cancellations run those steps in reverse, also using refundamt.
                        settledAmt = settledAmt.add(refundamt);
                        unsettleAmt = unsettleAmt.subtract(refundamt);
                        unlockAmt = unlockAmt.subtract(refundamt);
                    } else if (WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate)) {
                        settledAmt = settledAmt.add(refundamt);
                        unsettleAmt = unsettleAmt.subtract(refundamt);
                        unlockAmt = unlockAmt.subtract(refundamt);
                    } else if (WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue().equals(operate)) {
                        // Chargeback and delete validations move the amount from locked to
                        // unlocked and leave the settled figures unchanged.
                        lockedAmt = lockedAmt.subtract(amount);
                        unlockAmt = unlockAmt.add(amount);
                    } else if (WriteBackOperateEnum.DELETEVALIDATE.getValue().equals(operate)) {
                        lockedAmt = lockedAmt.subtract(amount);
                        unlockAmt = unlockAmt.add(amount);
                    }
                    // 校验过度占用
                    opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                    // Returns on the first failing row; later rows are not checked.
                    if (opResult != null) {
                        return opResult;
                    }
                }
            }
        }
        return null;
    }

    // 退票
    private String invokeRenote(DynamicObject payBill) {
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Renote: on every matched row, refundamt goes from settled back to unsettled and
        // unlocked. The row's status is recomputed, a subentry record is added, and the row is
        // flagged renote when the amount is non-zero. The bill totals are then summed over all
        // rows, matched or not, and the bill status and refundornote flag are set before the bill
        // is queued.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                // refundamt must be set for a matched map or the subtract below throws. It also
                // becomes the amount used by the duplicate check and by the new subentry record.
                amount = (BigDecimal) paramMap.get("refundamt");
                // 校验子单是否存在
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    // A duplicate returns before the bill is queued, so changes already made to
                    // earlier rows in this pass are dropped along with it.
                    return null;
                }
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【冻结】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【解冻】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【结算】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // 【结算】未结算金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 扣减
                    settledAmt = settledAmt.subtract(amount);
                    // Example: settled 1000, unsettled 0, unlocked 0 and refundamt 300 give
                    // settled 700, unsettled 300 and unlocked 300, while locked stays as it was.
                    payPlan.set("settledamt", settledAmt);
                    // 增加
                    unsettleAmt = unsettleAmt.add(amount);
                    payPlan.set("unsettleamt", unsettleAmt);
                    // 增加
                    unlockAmt = unlockAmt.add(amount);
                    payPlan.set("unlockamt", unlockAmt);
                    // 判断付款分录状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan,payAmount,lockedAmt,unlockAmt,settledAmt);
                    // 写入反写结果集
                    setPayPlanSubEntry(payPlan);
                    // A zero refundamt still leaves a subentry record but sets no renote flag,
                    // which keeps this flag in step with isRenote.
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        payPlan.set("renote", "1");
                    }
                }
            }
            // 计算单据维度金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            // The sums use the row values just written, so the bill status reflects this
            // write-back; rows no map touched contribute their stored figures.
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 判断单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // 是否退款/退票
        payBill.set("refundornote", "1");
        // The bill is queued even if no map matched a row; then only the recomputed status and the
        // refundornote flag change.
        savePayBill.add(payBill);
        return null;
    }

    /**
     * **   付款成功反写 ***
     * pay
     *
     * @param payBill
     * @return
     */
    private String invokePaySuccess(DynamicObject payBill) {
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Pay success: each matched row moves amount from locked into settled and cuts unsettled
        // by the same amount, and unlocked goes to the status check unchanged. Bill totals and
        // status are then recomputed over all rows, as in the other invoke methods.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("amount");
                // 校验子单是否存在
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    // As in every invoke method, a duplicate abandons the whole bill for this
                    // call.
                    return null;
                }
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【冻结】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【解冻】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【结算】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // 【结算】未结算金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 扣减
                    lockedAmt = lockedAmt.subtract(amount);
                    // Example: locked 500, settled 0, unsettled 500 and amount 500 give locked 0,
                    // settled 500 and unsettled 0, which entryPayStatusJudge then uses to set the
                    // row's status.
                    payPlan.set("lockedamt", lockedAmt);
                    // 增加
                    settledAmt = settledAmt.add(amount);
                    payPlan.set("settledamt", settledAmt);
                    // 扣减
                    unsettleAmt = unsettleAmt.subtract(amount);
                    payPlan.set("unsettleamt", unsettleAmt);
                    // 判断付款分录状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan,payAmount,lockedAmt,unlockAmt,settledAmt);
                    // 写入反写结果集
                    setPayPlanSubEntry(payPlan);
                }
            }
            // 计算单据维度金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 判断单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // The receipt push in writeBack later reads the bill status set just above.
        savePayBill.add(payBill);
        return null;
    }

    /**
     * cancelPay  撤销付款
     *
     * @param payBill
     * @return
     */
    private String invokeCancelPay(DynamicObject payBill) {
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Cancel pay reverses pay on each matched row: amount goes from settled back to locked,
        // and unsettled grows again. Its subentry record tombstones the live pay record of the
        // same target, which lets that pay be written back again later.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("amount");
                // 校验子单是否存在
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【冻结】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【解冻】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【结算】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // 【结算】未结算金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 增加
                    lockedAmt = lockedAmt.add(amount);
                    // Example: after a pay of 500 leaves locked 0, settled 500 and unsettled 0,
                    // cancelling 500 restores locked 500, settled 0 and unsettled 500.
                    payPlan.set("lockedamt", lockedAmt);
                    // 扣减
                    settledAmt = settledAmt.subtract(amount);
                    payPlan.set("settledamt", settledAmt);
                    // 增加
                    unsettleAmt = unsettleAmt.add(amount);
                    payPlan.set("unsettleamt", unsettleAmt);
                    // 判断付款分录状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan,payAmount,lockedAmt,unlockAmt,settledAmt);
                    // 写入反写结果集
                    setPayPlanSubEntry(payPlan);
                }
            }
            // 计算单据维度金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 判断单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 驳回
     *
     * @param payBill
     * @return
     */
    private String invokeReback(DynamicObject payBill) {
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Chargeback: each matched row releases amount from locked to unlocked, and the settled
        // figures stay as they are. The row is also flagged reback and given the reason from its
        // map.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("amount");
                // 校验子单是否存在
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【冻结】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【解冻】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【结算】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // reason is optional in the map, and a missing one yields null here.
                    String rebackdesc = (String) paramMap.get("reason");
                    // 扣减
                    lockedAmt = lockedAmt.subtract(amount);
                    // Example: locked 800, unlocked 0 and amount 300 give locked 500 and unlocked
                    // 300.
                    payPlan.set("lockedamt", lockedAmt);
                    // 增加
                    unlockAmt = unlockAmt.add(amount);
                    payPlan.set("unlockamt", unlockAmt);
                    // 判断付款分录状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan,payAmount,lockedAmt,unlockAmt,settledAmt);
                    // 写入反写结果集
                    setPayPlanSubEntry(payPlan);
                    // The flag and reason are set after setPayPlanSubEntry, so the new subentry
                    // record does not include them. A later chargeback on the same row overwrites
                    // the reason.
                    payPlan.set("reback", "1");
                    payPlan.set("rebackdesc",rebackdesc);
                }
            }
            // 计算单据维度金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 判断单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        savePayBill.add(payBill);
        return null;
    }

    // 对付款计划进行关联数据过度占用相关校验
    private String checkInvokeReback(DynamicObject payBill) {
        // 打印日志
        log.info(String.format(ResManager.loadKDString("总账付款报账单ID：" + sourceId + "。下游单据类型：" + targetEntity + "，对应的ID：" + targetId + "。开始校验：" + operate, "GLPayBillWriteBackTask_8", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
        // Dry run of a chargeback. Like the chargeback branch of checkIsExcessive, it applies
        // locked minus amount and unlocked plus amount to local copies, then returns the
        // verifier's first message, or null on a duplicate or when every matched row passes.
        String opResult = null;
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("amount");
                // 校验子单是否存在
                boolean hasWriteBack = hasWritedBack();
                if (hasWriteBack) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【校验】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【校验】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【校验】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // 【校验】未结算金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 扣减
                    lockedAmt = lockedAmt.subtract(amount);
                    // 增加
                    unlockAmt = unlockAmt.add(amount);
                    // 校验过度占用
                    opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                    if (opResult != null) {
                        return opResult;
                    }
                }
            }
        }
        return null;
    }

    /**
     * refund
     * 退款
     */
    private String invokeRefund(DynamicObject payBill) {
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Refund moves the same amounts as renote, taken from refundamt, but matched rows with a
        // non-zero amount get the refund flag. The bill's refundornote flag is set either way.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("refundamt");
                // 校验子单是否存在
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【冻结】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【解冻】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【结算】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // 【结算】未结算金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 扣减
                    settledAmt = settledAmt.subtract(amount);
                    // Example: settled 600 and refundamt 600 give settled 0, with unsettled and
                    // unlocked each up by 600, and the row status is then recomputed from those
                    // figures.
                    payPlan.set("settledamt", settledAmt);
                    // 增加
                    unsettleAmt = unsettleAmt.add(amount);
                    payPlan.set("unsettleamt", unsettleAmt);
                    // 增加
                    unlockAmt = unlockAmt.add(amount);
                    payPlan.set("unlockamt", unlockAmt);
                    // 判断付款分录状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan,payAmount,lockedAmt,unlockAmt,settledAmt);
                    // 写入反写结果集
                    setPayPlanSubEntry(payPlan);
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        payPlan.set("refund", "1");
                    }
                }
            }
            // 计算单据维度金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 判断单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // 是否退款/退票
        payBill.set("refundornote", "1");
        savePayBill.add(payBill);
        return null;
    }

    /**
     * cancelRenote
     * 取消退票
     * 存在一种可能，退票退款同时发生时，关联的上游单据占用分录数据重合，
     * 这个时候要看看当单据被多次占用时，还存不存在，存在不能将 是否退票 退款 标记改为 否
     *
     * @param payBill
     * @return
     */
    private String invokeCancelRenote(DynamicObject payBill) {
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Cancel renote puts refundamt back: settled grows while unsettled and unlocked shrink.
        // For example, settled 700, unsettled 300, unlocked 300 and refundamt 300 return to 1000,
        // 0 and 0. The row's renote flag is cleared only if no other live renote record remains,
        // and the bill's refundornote flag only if no row keeps a refund or renote flag.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("refundamt");
                // 校验子单是否存在
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【冻结】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【解冻】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【结算】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // 【结算】未结算金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 增加
                    settledAmt = settledAmt.add(amount);
                    payPlan.set("settledamt", settledAmt);
                    // 扣减
                    unsettleAmt = unsettleAmt.subtract(amount);
                    payPlan.set("unsettleamt", unsettleAmt);
                    // 扣减
                    unlockAmt = unlockAmt.subtract(amount);
                    payPlan.set("unlockamt", unlockAmt);
                    // 判断付款分录状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan,payAmount,lockedAmt,unlockAmt,settledAmt);
                    // 写入反写结果集
                    setPayPlanSubEntry(payPlan);
                    // 取消退票，如果isRenote函数为true，则表示存在其他上游单据还占用了此分录的退票占用，
                    // 此时不能把是否退票更新为"否"
                    if (!isRenote(payPlan)) {
                        payPlan.set("renote", "0");
                    }
                }
            }
            // 计算单据维度金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 判断单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Checked after all rows are processed, so a refund flag on any row, or a renote still
        // held for another target, keeps the bill flag at "1".
        if (!isRefundOrRenote(payPlanEntry)) {
            payBill.set("refundornote", "0");
        }
        savePayBill.add(payBill);
        return null;
    }

    /**
     * cancelRefund
     * 撤销退款
     * 存在一种可能，退票退款同时发生时，关联的上游单据占用分录数据重合，
     * 这个时候要看看当单据被多次占用时，还存不存在，存在不能将 是否退票 退款 标记改为 否
     *
     * @param payBill
     * @return
     */
    private String invokeCancelRefund(DynamicObject payBill) {
        // 单据 - 付款计划
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // The refund counterpart of invokeCancelRenote. It makes the same reversal from refundamt
        // and clears the row's refund flag only when isRefund finds no other live refund record.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            // 付款计划 - 分录id
            Long entryId = (Long) payPlan.getPkValue();
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("refundamt");
                // 校验子单是否存在
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // 【冻结】已锁定金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    // 【解冻】已解锁金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    // 【结算】已结算金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // 【结算】未结算金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 增加
                    settledAmt = settledAmt.add(amount);
                    payPlan.set("settledamt", settledAmt);
                    // 扣减
                    unsettleAmt = unsettleAmt.subtract(amount);
                    payPlan.set("unsettleamt", unsettleAmt);
                    // 扣减
                    unlockAmt = unlockAmt.subtract(amount);
                    payPlan.set("unlockamt", unlockAmt);
                    // 判断付款分录状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan,payAmount,lockedAmt,unlockAmt,settledAmt);
                    // 写入反写结果集
                    setPayPlanSubEntry(payPlan);
                    // 撤销退款，如果isRefund函数为true，则表示存在其他上游单据还占用了此分录的退款占用，
                    // 此时不能把是否退款更新为"否"
                    if (!isRefund(payPlan)) {
                        payPlan.set("refund", "0");
                    }
                }
            }
            // 计算单据维度金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 判断单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // A renote flag left on any row keeps refundornote at "1", even though this call cancelled
        // only a refund.
        if (!isRefundOrRenote(payPlanEntry)) {
            payBill.set("refundornote", "0");
        }
        savePayBill.add(payBill);
        return null;
    }

    /**
     * Records the current write-back on the row. It first marks as tombstone every existing record
     * that isNeedRemove says the current operate undoes, then appends one live record built from
     * the shared fields and the current time. Records are never removed, only tombstoned, so the
     * subentry keeps the full history. Example: pay, cancel pay, then pay for the same target
     * entry leave three records with the first two tombstoned, so hasWritedBack does not block the
     * second pay.
     */
    private void setPayPlanSubEntry(DynamicObject payPlan) {
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            if (isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"),
                    dynObj.getLong("targetentryid"), dynObj.getString("operate"),
                    dynObj.getBigDecimal("amount"))) {
                dynObj.set("tombstone", "1");
            }
        }
        // addNew attaches the record to the row's collection, so it is saved together with the
        // bill.
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        payPlanSub.set("targetentity", targetEntity);
        payPlanSub.set("targetid", targetId);
        payPlanSub.set("targetentryid", targetEntryId);
        payPlanSub.set("operate", operate);
        // Time of the in-memory change, which is taken before the batch save in writeBack.
        payPlanSub.set("writebacktime", new Date());
        payPlanSub.set("amount", amount);
        payPlanSub.set("tombstone", tombstone);
    }

    /**
     * Decides whether an existing record is undone by the current operation. The record must have
     * the same target entity, bill and entry as the current fields. Its operate must be the
     * counterpart of the current one (pay and cancel pay, renote and cancel renote, refund and
     * cancel refund, in either direction), or be a save or submit record replaced by a pay. The
     * amount argument plays no part, and a chargeback neither removes records nor is removed.
     */
    private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate, BigDecimal amount) {
        // Long.equals compares values; a null targetId or targetEntryId field throws here.
        boolean firstCompare = (this.targetEntity.equals(targetEntity)) && (this.targetId.equals(targetId)) && (this.targetEntryId.equals(targetEntryid));
        if (firstCompare) {
            if ((WriteBackOperateEnum.CANCELPAY.getValue().equals(this.operate)) && (WriteBackOperateEnum.PAY.getValue().equals(operate))) {
                // 撤销付款 将 付款记录子表中 对应的 付款记录 去除
                return true;
            } else if ((WriteBackOperateEnum.PAY.getValue().equals(this.operate)) && (WriteBackOperateEnum.CANCELPAY.getValue().equals(operate))) {
                // 付款成功 将 付款记录子表中 对应的 撤销付款记录 去除
                return true;
            } else if ((WriteBackOperateEnum.PAY.getValue().equals(this.operate)) && ("save".equals(operate))) {
                // 付款成功 将 付款记录子表中 对应的 暂存 去除
                return true;
            } else if ((WriteBackOperateEnum.PAY.getValue().equals(this.operate)) && ("submit".equals(operate))) {
                // 付款成功 将 付款记录子表中 对应的 提交 去除
                return true;
            } else if ((WriteBackOperateEnum.CANCELRENOTE.getValue().equals(this.operate)) && (WriteBackOperateEnum.RENOTE.getValue().equals(operate))) {
                // 撤销退票 将 付款记录子表中 对应的 退票 去除
                return true;
            } else if ((WriteBackOperateEnum.CANCELREFUND.getValue().equals(this.operate)) && (WriteBackOperateEnum.REFUND.getValue().equals(operate))) {
                // 撤销退款 将 付款记录子表中 对应的 退款 去除
                return true;
            } else if ((WriteBackOperateEnum.RENOTE.getValue().equals(this.operate)) && (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate))) {
                // 退票 将 付款记录子表中 对应的 取消退票 去除
                return true;
            } else if ((WriteBackOperateEnum.REFUND.getValue().equals(this.operate)) && (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate))) {
                // 退款 将 付款记录子表中 对应的 撤销退款 去除
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Reports success whenever the save returned at least one object, and failure for null or an
     * empty array. The text names the operate of the last processed bill.
     */
    private String afterSaveData(Object[] saveResult) {
        if (saveResult != null && saveResult.length > 0) {
            return String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3",
                    "fi-fr-business"), operate);
        }
        return String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4",
                "fi-fr-business"), operate);
    }
    /**
     * 通过插件反写
     */
    public String writeBackValidate() {
        // Always returns null. The outcome depends on what GLPayBillWriteBack.invokeWrite does,
        // and any KDBizException from the input checks or from the write reaches the caller.
        // 格式化新入参
        List<GLPayBillWriteBackDTO> paramList = formatParamForValidate();
        // 调用总账付款报账单反写
        GLPayBillWriteBack glPayBillWriteBack = new GLPayBillWriteBack();
        glPayBillWriteBack.invokeWrite(paramList);
        return null;
    }

    /**
     * 格式化新入参
     */
    private List<GLPayBillWriteBackDTO> formatParamForValidate() {
        // Expects each map to carry operate, targetentity and, under info, the downstream pay
        // bill: its sourcebillid names the reimbursement bill, and its entry rows point back to
        // plan rows. Maps for the same reimbursement bill merge into one DTO, where each later map
        // overwrites the head fields and the plan lines accumulate.
        List<GLPayBillWriteBackDTO> list = new ArrayList<>(10);
        if (paramList == null) {
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款报账单异常，接口入参为空。", "GLPayBillWriteBackTask_11",
                    "fi-fr-business"));
        }
        // The whole input is logged as JSON before any check beyond null, so even a rejected call
        // leaves its input in the log.
        String paramStr = SerializationUtils.toJsonString(paramList);
        log.info("下游单据反写总账付款报账单，入参param：" + paramStr);
        // Collects entry problems so that all of them are reported in one exception after the
        // loop. A missing operate, info or set of entry rows fails immediately instead.
        StringBuilder errorBuilder = new StringBuilder();
        Map<String, GLPayBillWriteBackDTO> map = new HashMap<>(16);
        for (Map<String, Object> param : paramList) {
            String operate = (String) param.get("operate");
            DynamicObject casPayBill = (DynamicObject) param.get("info");
            if (StringUtils.isEmpty(operate)) {
                throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款报账单异常，操作为空。", "GLPayBillWriteBackTask_12",
                        "fi-fr-business"));
            }
            if (casPayBill == null) {
                throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款报账单异常，付款单ID为空。", "GLPayBillWriteBackTask_25",
                        "fi-fr-business"));
            }
            // A zero sourcebillid is not rejected, so all such maps merge under the key "0".
            long reimpaybillid = casPayBill.getLong("sourcebillid");
            long paybillid = casPayBill.getLong("id");
            String targetentity = (String) param.get("targetentity");
            String payeebanknum = casPayBill.getString("payeebanknum");

            DynamicObject payeebank = casPayBill.getDynamicObject("payeebank");
            // Stays zero when the pay bill has no payee bank.
            long payeebankId = 0L;
            if (payeebank != null) {
                payeebankId = payeebank.getLong("id");
            }
            // Looked up by the text form of the reimbursement bill id, and the DTO found is
            // updated in place.
            GLPayBillWriteBackDTO billWriteBackDTO = map.get(String.valueOf(reimpaybillid));
            if (billWriteBackDTO == null) {
                billWriteBackDTO = new GLPayBillWriteBackDTO();
            }
            // When several maps share a bill, the last map wins for these head fields.
            billWriteBackDTO.setOperate(operate);
            billWriteBackDTO.setSourceId(reimpaybillid);
            billWriteBackDTO.setTargetId(paybillid);
            billWriteBackDTO.setTargetEntity(targetentity);
            DynamicObjectCollection dynamicObjectCollection = casPayBill.getDynamicObjectCollection("entry");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                throw new KDBizException(ResManager.loadKDString("付款明细分录不能为空。", "GLPayBillWriteBackTask_9",
                        "fi-fr-business"));
            }
            List<GLPayBillPayPlanWriteBackDTO> payplans = billWriteBackDTO.getPayplans();
            if (CollectionUtils.isEmpty(payplans)) {
                payplans = new ArrayList<>(10);
            }
            for (DynamicObject entry : dynamicObjectCollection) {
                // A zero source entry id or a null e_actamt is only recorded as an error. The plan
                // line is still built, but the exception after the loop discards the whole result.
                long sourceentrypk = entry.getLong("e_sourcebillentryid");
                long targetentrypk = entry.getLong("id");
                BigDecimal amount = entry.getBigDecimal("e_actamt");
                if (sourceentrypk == 0) {
                    errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款报账单异常，源单分录id为空。", "GLPayBillWriteBackTask_14",
                            "fi-fr-business")).append("\n");
                }
                if (amount == null) {
                    errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款报账单异常，金额为空。", "GLPayBillWriteBackTask_15",
                            "fi-fr-business")).append("\n");
                }
                GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO = new GLPayBillPayPlanWriteBackDTO();
                payPlanWriteBackDTO.setSourceEntryId(sourceentrypk);
                payPlanWriteBackDTO.setTargetEntryId(targetentrypk);
                payPlanWriteBackDTO.setAmount(amount);
                // The payee bank number and id come from the pay bill's head, so every line from
                // one pay bill carries the same values.
                payPlanWriteBackDTO.setPayeebanknum(payeebanknum);
                payPlanWriteBackDTO.setPayeebank(payeebankId);
                payplans.add(payPlanWriteBackDTO);
            }
            billWriteBackDTO.setPayplans(payplans);
            map.put(String.valueOf(reimpaybillid), billWriteBackDTO);
        }
        // Thrown only after every map was processed, with all messages joined by line breaks.
        if (errorBuilder.length() > 0) {
            throw new KDBizException(errorBuilder.toString());
        }
        // HashMap values come in no defined order, so the DTOs need not follow the input order.
        list.addAll(map.values());
        log.info("参数解析完成，上游单据数量= " + list.size());
        return list;
    }


    /**
     * 通过op反写
     */
    public Object writeBackOp() {
        // Same contract as writeBackValidate: it returns null and leaves the work to
        // GLPayBillWriteBack, but reads flat maps instead of pay bill objects.
        // 格式化新入参
        List<GLPayBillWriteBackDTO> paramList = formatParamForOp();
        // 调用总账付款报账单反写
        GLPayBillWriteBack glPayBillWriteBack = new GLPayBillWriteBack();
        glPayBillWriteBack.invokeWrite(paramList);
        return null;
    }

    /**
     * 格式化新入参
     */
    private List<GLPayBillWriteBackDTO> formatParamForOp() {
        // Expects one flat map per downstream entry. sourcebillid, targetpk, targetentrypk and
        // sourceentrypk must be non-null Longs and entryseq a non-null Integer, or the unboxing
        // casts throw. payeebanknum, payeebank and reason are optional and default to an empty
        // text, zero and an empty text. Unlike the validate variant, the first map for a bill
        // fixes its head fields.
        List<GLPayBillWriteBackDTO> list = new ArrayList<>(10);
        if (paramList == null) {
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款报账单异常，接口入参为空。", "GLPayBillWriteBackTask_11",
                    "fi-fr-business"));
        }
        String paramStr = SerializationUtils.toJsonString(paramList);
        log.info("下游单据反写总账付款报账单，入参param：" + paramStr);
        StringBuilder errorBuilder = new StringBuilder();
        Map<String, GLPayBillWriteBackDTO> map = new HashMap<>(16);
        for (Map<String, Object> param : paramList) {
            String operate = (String) param.get("operate");
            if (StringUtils.isEmpty(operate)) {
                throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款报账单异常，操作为空。", "GLPayBillWriteBackTask_12",
                        "fi-fr-business"));
            }
            // Grouping key: maps with the same sourcebillid become lines of one DTO.
            long sourcebillid = (Long) param.get("sourcebillid");
            long paybillid = (Long) param.get("targetpk");
            String targetentity = (String) param.get("targetentity");
            String payeebanknum = "";
            if(param.containsKey("payeebanknum") && param.get("payeebanknum") != null){
                payeebanknum = (String) param.get("payeebanknum");
            }
            long payeebankId = 0L;
            if(param.containsKey("payeebank") && param.get("payeebank") != null){
                payeebankId = (Long)param.get("payeebank");
            }
            long entryid = (Long) param.get("targetentrypk");
            long sourceentryid = (Long) param.get("sourceentrypk");
            // 获取并保存分录序号
            int seq = (Integer) param.get("entryseq");
            String reason = "";
            if(param.containsKey("reason") && param.get("reason") != null){
                reason = (String) param.get("reason");
            }
            BigDecimal amount = (BigDecimal) param.get("amount");
            GLPayBillWriteBackDTO billWriteBackDTO = map.get(String.valueOf(sourcebillid));
            if (billWriteBackDTO == null) {
                billWriteBackDTO = new GLPayBillWriteBackDTO();
                billWriteBackDTO.setOperate(operate);
                billWriteBackDTO.setSourceId(sourcebillid);
                billWriteBackDTO.setTargetId(paybillid);
                billWriteBackDTO.setTargetEntity(targetentity);

                List<GLPayBillPayPlanWriteBackDTO> payPlans = new ArrayList<>(10);
                GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo = new GLPayBillPayPlanWriteBackDTO();
                payPlanWriteBackVo.setAmount(amount);
                payPlanWriteBackVo.setSourceEntryId(sourceentryid);
                payPlanWriteBackVo.setTargetEntryId(entryid);
                payPlanWriteBackVo.setPayeebank(payeebankId);
                payPlanWriteBackVo.setPayeebanknum(payeebanknum);
                // The entry sequence is carried as text on the line DTO.
                payPlanWriteBackVo.setTargetEntrySeq(String.valueOf(seq));
                payPlanWriteBackVo.setRebackdesc(reason);
                payPlans.add(payPlanWriteBackVo);
                billWriteBackDTO.setPayplans(payPlans);
                map.put(String.valueOf(sourcebillid), billWriteBackDTO);
            } else {
                // Later maps for the same bill add a line but leave operate, target id and target
                // entity as the first map set them.
                GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo = new GLPayBillPayPlanWriteBackDTO();
                payPlanWriteBackVo.setAmount(amount);
                payPlanWriteBackVo.setSourceEntryId(sourceentryid);
                payPlanWriteBackVo.setTargetEntryId(entryid);
                payPlanWriteBackVo.setPayeebank(payeebankId);
                payPlanWriteBackVo.setPayeebanknum(payeebanknum);
                payPlanWriteBackVo.setTargetEntrySeq(String.valueOf(seq));
                payPlanWriteBackVo.setRebackdesc(reason);
                billWriteBackDTO.getPayplans().add(payPlanWriteBackVo);
            }
            map.put(String.valueOf(sourcebillid), billWriteBackDTO);
        }
        if (errorBuilder.length() > 0) {
            throw new KDBizException(errorBuilder.toString());
        }
        // As in the validate variant, the HashMap decides the order of the returned DTOs.
        list.addAll(map.values());
        return list;
    }
}
