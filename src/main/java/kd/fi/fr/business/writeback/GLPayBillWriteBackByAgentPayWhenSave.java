/*
 * Writes an agent-pay bill's save, submit or delete back onto the general-ledger payment
 * reimbursement bills its rows came from. Each of those bills has payment plans, and the code
 * changes their locked and unlocked amounts and their status. writeBack reads the call parameters,
 * groups the agent rows by source bill and takes a distributed lock per bill. It then calls the
 * save/submit or delete routine, which moves amounts, records each move as a writeback sub-row and
 * re-judges plan and bill status. Every changed bill goes into savePayBill, and all of them are
 * saved together at the end. Instance fields carry the current operation, target bill and source
 * bill id between the methods, so a writeBack call must start with parseParams.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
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
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.utils.CheckUtils;

/**
 * 代发单保存、提交、删除时，反写总账付款报账单付款计划的锁定金额、子分录及付款状态
 */
public class GLPayBillWriteBackByAgentPayWhenSave {
    private static final Log log = LogFactory.getLog(GLPayBillWriteBackByAgentPayWhenSave.class);
    /**
     * Call parameters, with "info" holding the agent-pay bills and "operate" the operation name;
     * nothing here is read until writeBack calls parseParams.
     */
    private Map<String, Object> param = null;
    private String sourceEntity = null;
    /**
     * Id of the source payment bill being processed. writeBack reassigns it for each source bill,
     * and hasWritedBack and the log lines read it from here.
     */
    private Long sourceId = 0L;
    /**
     * Only the first element is used; parseParams casts it to DynamicObject and reads every other
     * value from it.
     */
    private Object[] info = null;
    private DynamicObjectCollection infoEntry = null;
    /**
     * Entity name and primary key of the agent-pay bill itself; they identify this bill's
     * writeback sub-rows on the payment plans.
     */
    private String targetEntity = null;
    private Long targetId = 0L;
    private String operate = null;
    /**
     * Reassigned for every agent row in changeStatusWhenSave, while the per-plan arithmetic there
     * uses a local of the same name.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Value "0" written to the tombstone of every new writeback sub-row and used by hasWritedBack
     * to find live rows; setPayPlanSubEntry retires rows by writing "1".
     */
    private String tombstone = "0";


    /**
     * Only stores the map; parsing is deferred to writeBack.
     */
    public GLPayBillWriteBackByAgentPayWhenSave(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * Bills changed by the change routines, saved in one batch at the end of writeBack; nothing
     * clears it.
     */
    private List<DynamicObject> savePayBill = new ArrayList<>(16);


    private void parseParams() {
        info = (Object[]) this.param.get("info");
        operate = (String) this.param.get("operate");
        // Any info array element after the first is ignored, and an empty array fails here.
        DynamicObject infoDyo = (DynamicObject) info[0];
        DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
        infoEntry = entry;
        sourceEntity = (String) infoDyo.get("sourcebilltype");
        // The entity name and primary key of the agent-pay bill become the target that every
        // writeback sub-row refers to.
        targetEntity = infoDyo.getDataEntityType().getName();
        targetId = (Long) infoDyo.getPkValue();
    }

    /**
     * 按源单逐张反写付款报账单并保存
     *
     * @return 错误信息或反写结果信息
     */
    public String writeBack() {
        // Must run first, because every later step reads the fields it fills.
        parseParams();
        String opResult = null;
        // 按源单id分组
        LinkedHashMap<Long, DynamicObject> sourceHeadParams = new LinkedHashMap<>(info.length);
        for (DynamicObject targetEntryRow : infoEntry) {
            sourceHeadParams.put(targetEntryRow.getLong("sourcebillid"), targetEntryRow);
        }
        // Every source bill is locked before any is loaded, and the locks are held until the save
        // is done, so two writebacks on the same payment bill run one after the other and the
        // second loads what the first saved. try/finally releases them even when validateBankInfo
        // throws KDBizException. Locking the lowest id first keeps two calls over the same bills
        // from waiting on each other in a circle.
        List<DLock> dLocks = new ArrayList<>(sourceHeadParams.size());
        try {
            GLReimPayBillCommonHelper.lockPayBills(sourceHeadParams.keySet(), dLocks);
            for (Map.Entry<Long, DynamicObject> headParam : sourceHeadParams.entrySet()) {
                DynamicObject paramRow = headParam.getValue();
                sourceId = paramRow.getLong("sourcebillid");
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
                // A missing source bill stops the whole call with a message, before any bill collected
                // so far is saved.
                if (payBill == null) {
                    opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillWriteBackTask_2", "fi-fr-business");
                    return opResult;
                }
                // Save and submit share one routine and delete has its own; any other operate value
                // changes nothing and leaves opResult null.
                if (!"save".equals(operate) && !"submit".equals(operate)) {
                    //删除
                    if ("delete".equals(operate)) {
                        opResult = changeStatusWhenDelete(payBill);
                    }
                } else {
                    //保存调用改变付款单状态
                    opResult = changeStatusWhenSave(payBill);

                }
                // 有错误信息时直接返回
                if (opResult != null) {
                    return opResult;
                }
            }
            if (savePayBill.size() > 0) {
                // Reads each bill's modifier id and modify time before saving; every collected bill
                // needs a modifier here, since its id is read without a null check.
                List<Object[]> params = new ArrayList<>(savePayBill.size());
                for (DynamicObject dyn : savePayBill) {
                    Object[] paramArr = new Object[3];
                    DynamicObject modifier = dyn.getDynamicObject("modifier");
                    Object modifytime = dyn.get("modifytime");
                    paramArr[0] = modifier.getLong("id");
                    paramArr[1] = modifytime;
                    paramArr[2] = dyn.getLong("id");
                    params.add(paramArr);
                }
                // All changed payment bills are saved in one call.
                Object[] result = SaveServiceHelper.save(savePayBill.toArray(new DynamicObject[0]));
                // 还原字段值
                log.info("update fmodifytime，params.size = " + params.size());
                String sql =
                    "update t_fr_glrpaybill set fmodifierid = ? , fmodifytime = ? where fid = ?";
                // Writes the modifier and modify time read before the save back to the payment bill
                // table by fid. The save therefore does not leave this writeback showing as a user
                // edit on those columns.
                DB.executeBatch(DBRoute.of("fi"), sql, params);
                // A non-empty save result gives the success message, and anything else gives the
                // failure message.
                opResult = afterSaveData(result);
            }
        } finally {
            for (DLock dLock : dLocks) {
                dLock.close();
            }
        }
        return opResult;
    }

    //保存时修改付款报账单状态
    private String changeStatusWhenSave(DynamicObject payBill) {
        log.info(
            "start kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave.changeStatusWhenSave,sourceId:"
                + sourceId);
        // Checks the payee data on the agent bill against the operation before any amount is
        // touched; a message aborts this bill.
        String opResult = GLPayBillPayStatusJudge.checkPayeeInfoAgentPay(operate, info);
        if (opResult != null) {
            return opResult;
        }
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        // Pairs each agent row's own id with its amount, which is the key used to find writebacks
        // already done with the same amount.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts = infoEntry.stream().map(
            row -> new Tuple2<>((Long) row.getPkValue(),
                (BigDecimal) row.get("e_amount"))).collect(Collectors.toSet());

        //DataSet 返回回写过的付款计划id
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);

        // Plans that hold a live save or submit writeback from any target bill, minus those
        // already written back with an unchanged amount. What remains are plans this save must
        // reverse if the agent bill no longer feeds them.
        Set<Long> hasWroteBackEntryIds = new HashSet<>(payPlanEntry.size());
        if (StringUtils.equals("save", operate) || StringUtils.equals("submit",
            operate)) {
            // 返回保存、提交操作已回写的付款计划id
            hasWroteBackEntryIds = getHasWroteBackById(payBill.getLong("id"));
        }
        // 删除本次传入中已存在的行id
        hasWroteBackEntryIds.removeAll(entryIds);

        // Maps payment plan id to agent row; an agent row's sourceentryid is the payment plan id.
        // A row whose plan already has an identical live writeback is left out, so re-saving an
        // unchanged row does not lock its amount twice.
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            amount = (BigDecimal) row.get("e_amount");
            //分录已回写过，则对应的付款计划无需再回写
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                // 剔除已回写过的分录
                map.put(sourceEntryId, row);
            }
        }
        // Each plan takes at most one branch. It is re-locked when a new or changed agent row
        // points at it, or released when an earlier save from this bill no longer has a row. A
        // plan in neither case is only added to the totals.
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            BigDecimal payAmount = payPlan.getBigDecimal("payamount");
            BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
            BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
            BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
            BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
            if (map.containsKey(entryId)) {
                // The agent row's own id, stored as targetentryid on the sub-rows and used to find
                // this row's earlier writebacks.
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                DynamicObject agentEntry = map.get(entryId);
                // 校验是否修改“收款方”
                validateBankInfo(agentEntry, payBill, payPlan);
                DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection(
                    "payplanwriteback");

                if (payPlanSubEntry.size() > 0) {
                    Iterator<DynamicObject> it = payPlanSubEntry.iterator();
                    while (it.hasNext()) {
                        DynamicObject dynObj = it.next();
                        // A live earlier save, submit or cancel-pay writeback from this same agent
                        // row is reversed before the new amount is applied. Example: payamount
                        // 100, locked 30 from a previous save of 30, unlocked 70, new amount 50.
                        // Reversal gives locked 0 and unlocked 100, then the apply step below
                        // gives locked 50 and unlocked 50.
                        if (("save".equals(dynObj.getString("operate"))
                            && targetId.equals(dynObj.getLong("targetid"))
                            && targetEntryId.equals(dynObj.getLong("targetentryid"))
                            && dynObj.getString("tombstone").equals("false"))
                            || ("submit".equals(dynObj.getString("operate"))
                            && targetId.equals(dynObj.getLong("targetid"))
                            && targetEntryId.equals(dynObj.getLong("targetentryid"))
                            && dynObj.getString("tombstone").equals("false"))
                            || (WriteBackOperateEnum.CANCELPAY.getValue().equals(
                            dynObj.getString("operate"))
                            && targetId.equals(dynObj.getLong("targetid"))
                            && targetEntryId.equals(dynObj.getLong("targetentryid"))
                            && dynObj.getString("tombstone").equals("false"))) {
                            //回退上次回写金额
                            BigDecimal lastAmount = dynObj.getBigDecimal("amount");
                            unlockAmt = unlockAmt.add(lastAmount);
                            // 已锁定金额逻辑
                            lockedAmt = lockedAmt.subtract(lastAmount);
                            // 已解锁金额逻辑
                            payPlan.set("unlockamt", unlockAmt);
                            // 已锁定金额逻辑
                            payPlan.set("lockedamt", lockedAmt);
                        }
                    }
                }
                // 已解锁金额逻辑
                unlockAmt = unlockAmt.subtract(amount);
                // 已锁定金额逻辑
                lockedAmt = lockedAmt.add(amount);
                // 已解锁金额逻辑
                payPlan.set("unlockamt", unlockAmt);
                // 已锁定金额逻辑
                payPlan.set("lockedamt", lockedAmt);

                //校验超付金额
                opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt,
                    unlockAmt, settledAmt, unsettleAmt, operate);
                // The excess check runs after the new amounts are in place; a message returns at
                // once and this bill is not queued for save.
                if (opResult != null) {
                    return opResult;
                }
                // 对付款计划进一步判定，修改付款计划状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // Retires the older sub-rows of this agent row and appends one with the current
                // operation and amount.
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
            } else if (hasWroteBackEntryIds.contains(entryId)) {
                // The plan has a live save writeback from this bill but no current row, so the row
                // was removed from the agent bill and its lock must be released.
                DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection(
                    "payplanwriteback");
                int size = payPlanSubEntry.size();
                // Walks backward from the last existing sub-row, so the "delete" rows appended
                // inside the loop are never visited.
                for (int j = payPlanSubEntry.size() - 1; j >= 0; j--) {
                    DynamicObject payPlanSub = payPlanSubEntry.get(j);
                    // Only live save rows of this target bill match here, whatever target entry
                    // they carry; each one is retired and its amount moved back from locked to
                    // unlocked.
                    boolean hasWroteBack = StringUtils.equals("save",
                        payPlanSub.getString("operate"))
                        && targetId == payPlanSub.getLong("targetid")
                        && !payPlanSub.getBoolean("tombstone");
                    if (hasWroteBack) {
                        payPlanSub.set("tombstone", true);
                        BigDecimal lastAmount = payPlanSub.getBigDecimal("amount");
                        unlockAmt = unlockAmt.add(lastAmount);
                        // 已锁定金额逻辑
                        lockedAmt = lockedAmt.subtract(lastAmount);
                        // 已解锁金额逻辑
                        payPlan.set("unlockamt", unlockAmt);
                        // 已锁定金额逻辑
                        payPlan.set("lockedamt", lockedAmt);
                        // The release is recorded as a new live "delete" sub-row with the same
                        // target entry and amount.
                        DynamicObject addNew = payPlanSubEntry.addNew();
                        addNew.set("targetentity", targetEntity);
                        addNew.set("targetid", targetId);
                        addNew.set("targetentryid", payPlanSub.get("targetentryid"));
                        addNew.set("operate", "delete");
                        addNew.set("writebacktime", new Date());
                        addNew.set("amount", lastAmount);
                        addNew.set("tombstone", tombstone);
                        // New sub-rows are numbered after the count taken before the loop, so two
                        // releases on a plan with 4 sub-rows get seq 5 and 6.
                        ++size;
                        addNew.set("seq", size);
                        // 判断付款情况尝试修改单据状态
                        //校验超付金额
                        opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt,
                            unlockAmt, settledAmt, unsettleAmt, operate);
                        if (opResult != null) {
                            return opResult;
                        }
                        // 对付款计划进一步判定，修改付款计划状态
                        GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    }
                }
            }
            // Totals cover every plan of the bill, changed or not, and feed the bill-level status
            // and the total excess check below.
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        //修改单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        //校验总金额是否超付
        GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, operate, settledAmtSum, lockedAmtSum, paymentAmtSum);

        // Reaching this point means every check passed, so the bill is queued for the batch save
        // in writeBack.
        log.info(
            "end kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave.changeStatusWhenSave,sourceId:"
                + sourceId);
        //保存修改的单据
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 返回单据id对应的已回写的付款计划
     *
     * @param id 付款报账单id
     * @return 付款计划id集合
     */
    private Set<Long> getHasWroteBackById(long id) {
        Set<Long> wroteBackEntryIds = new HashSet<>(16);
        // Filters are on the bill id and on its plans' writeback sub-rows, so one plan id can come
        // back once for each matching sub-row; the Set removes duplicates.
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter opFilter = new QFilter("paymentplan.payplanwriteback.operate", "in",
            Arrays.asList("save", "submit"));
        QFilter tombstoneFilter = new QFilter("paymentplan.payplanwriteback.tombstone", "=",
            false);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            "getHasWroteBackById", "fr_glreim_paybill",
            "paymentplan.id", new QFilter[] {idFilter, opFilter, tombstoneFilter}, null)) {
            for (Row row : dataSet) {
                Long entryid = row.getLong("paymentplan.id");
                wroteBackEntryIds.add(entryid);
            }
        }
        return wroteBackEntryIds;
    }

    /**
     * 收款银行信息校验
     */
    private void validateBankInfo(DynamicObject agentEntry, DynamicObject payBill, DynamicObject payPlan) {
        log.info("开始【校验收款信息】， sourceId= " + sourceId);
        // A missing bank on either side counts as id 0, so two missing banks compare as equal.
        long payeeBankId = 0L;
        DynamicObject payeebank = agentEntry.getDynamicObject("payeebank");
        if (payeebank != null) {
            payeeBankId = payeebank.getLong("id");
        }

        String payeebanknum = agentEntry.getString("payeeacctbank");
        boolean ismultipayee = payBill.getBoolean("ismultipayee");

        String payeeaccount = "";
        long srcpayeebankId = 0L;
        String changeStatus = "";
        // With multiple payees the expected payee comes from the payment plan itself, otherwise
        // from the payment bill header.
        if (ismultipayee) {
            payeeaccount = payPlan.getString("mutilpayeeaccount");
            DynamicObject mutilpayeebank = payPlan.getDynamicObject("mutilpayeebank");
            if (mutilpayeebank != null) {
                srcpayeebankId = mutilpayeebank.getLong("id");
            }
            changeStatus = payPlan.getString("mutilreceiptstatus");
        } else {
            payeeaccount = payBill.getString("payeeaccount");
            DynamicObject singlepayeebank = payBill.getDynamicObject("payeebank");
            if (singlepayeebank != null) {
                srcpayeebankId = singlepayeebank.getLong("id");
            }
            changeStatus = payBill.getString("receiptstatus");
        }
        // Both account numbers go through CheckUtils.bankNumberCheck before they are compared, so
        // they are compared in the same form; empty values are compared unchanged.
        if (StringUtils.isNotEmpty(payeeaccount)) {
            payeeaccount = CheckUtils.bankNumberCheck(payeeaccount);
        }
        if (StringUtils.isNotEmpty(payeebanknum)) {
            payeebanknum = CheckUtils.bankNumberCheck(payeebanknum);
        }
        //相等：没有变更，
        boolean payeeInfoSame = StringUtils.equals(payeeaccount, payeebanknum)
            && payeeBankId == srcpayeebankId;
        //收款信息是否已变更
        boolean hasChanged = StringUtils.equals("2", changeStatus);
        // Only throws when the source receipt status is "2", which the code treats as changed, and
        // the account or bank differs. In any other status a mismatch is let through.
        if (hasChanged && !payeeInfoSame) {
            //收款信息与付款报账单不一致，无法保存
            String msg = String.format(ResManager.loadKDString(
                "第%1$s行：“收款账号”或“收款银行”与上游单对应字段值不一致，"
                    + "请删除该行或重新下推。", "GLPayBillWriteBackTask_24",
                "fi-fr-business"), agentEntry.get("seq"));
            // The exception leaves writeBack before anything is saved; the message names the agent
            // row's seq.
            throw new KDBizException(msg);
        }
        log.info("【校验收款信息】结束， sourceId= " + sourceId);
    }

    /**
     * 删除时回退付款计划的锁定金额并修改付款状态
     *
     * @param payBill 报账单
     */
    private String changeStatusWhenDelete(DynamicObject payBill) {
        log.info(
            "start kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave.changeStatusWhenDelete,sourceId:"
                + sourceId);
        // Unlike save, there is no payee check and no excess check here; the amounts only move
        // back from locked to unlocked.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        // Since operate is "delete", hasWritedBack only finds plans that already have a live
        // "delete" sub-row for the same agent row and amount.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts = infoEntry.stream().map(
            row -> new Tuple2<>((Long) row.getPkValue(),
                (BigDecimal) row.get("e_amount"))).collect(Collectors.toSet());
        //DataSet 返回回写过的付款计划id
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);

        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            //分录已回写过，则对应的付款计划无需再回写
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                // 剔除已回写过的分录
                map.put(sourceEntryId, row);
            } else {
                // If any agent row was already written back as deleted, the whole bill is skipped:
                // nothing is changed and the bill is not queued for save.
                return null;
            }
        }
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            // Example: payamount 100, locked 50, unlocked 50, agent row amount 50. After the
            // release, locked is 0 and unlocked is 100, and the status is judged again.
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                lockedAmt = lockedAmt.subtract(amount);
                unlockAmt = unlockAmt.add(amount);
                payPlan.set("lockedamt", lockedAmt);
                payPlan.set("unlockamt", unlockAmt);
                //修改付款计划状态
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // With operate "delete", isNeedRemove retires every earlier sub-row of this agent
                // row before the delete row is appended.
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
            }
            // Totals again cover every plan, changed or not, and feed the bill status judgement.
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        //修改单据状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        log.info(
            "end kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave.changeStatusWhenDelete,sourceId:"
                + sourceId);
        // Queued for the batch save in writeBack.
        savePayBill.add(payBill);
        return null;
    }

    /**
     * Used by both change routines, after the plan amounts have been updated.
     */
    private void setPayPlanSubEntry(DynamicObject payPlan, Long targetEntryId, BigDecimal amount) {
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
        // Earlier sub-rows are only marked "1" and kept, never removed, so the plan keeps the full
        // history of its writebacks.
        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            if (isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"), dynObj.getLong("targetentryid"),
                dynObj.getString("operate"), targetEntryId)) {
                dynObj.set("tombstone", "1");//标记tombstone字段
            }
        }
        // The new sub-row's seq is the count before it was appended plus one, e.g. 3 existing rows
        // give seq 4.
        int size = payPlanSubEntry.size();
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        payPlanSub.set("targetentity", targetEntity);
        payPlanSub.set("targetid", targetId);
        payPlanSub.set("targetentryid", targetEntryId);
        payPlanSub.set("operate", operate);
        payPlanSub.set("writebacktime", new Date());
        payPlanSub.set("amount", amount);
        payPlanSub.set("tombstone", tombstone);
        ++size;
        payPlanSub.set("seq", size);
    }

    /**
     * 判断是否需要剔除该行
     * targetEntity, targetId, targetEntryid, operate  已回写行的目标单据类型、id、分录id、操作
     *
     * @return 是否需要标记tombstone
     */
    private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate, Long inputTargetEntryid) {
        //已回写行的目标单据类型、id及分录id与当前行相同
        boolean firstCompare =
            this.targetEntity.equals(targetEntity)
                && this.targetId.equals(targetId)
                && inputTargetEntryid.equals(targetEntryid);
        // Beyond a match on target entity, bill and entry, a current save or submit retires
        // earlier save, submit and cancel-pay rows, and a current delete retires every row.
        if (firstCompare) {
            if ("save".equals(this.operate) && "save".equals(operate)) {
                return true;
            } else if ("save".equals(this.operate) && "submit".equals(operate)) {
                return true;
            } else if ("submit".equals(this.operate) && "save".equals(operate)) {
                return true;
            } else if ("submit".equals(this.operate) && "submit".equals(operate)) {
                return true;
            } else if ("save".equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(
                operate)) {
                return true;
            } else if ("submit".equals(this.operate)
                && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                return true;
            } else if ("delete".equals(this.operate)) {
                return true;
            } else {
                // For example, an earlier "delete" row stays live when this agent row is saved
                // again.
                return false;
            }
        }
        return false;
    }

    /**
     * 返回已按相同目标分录及金额回写过的付款计划id
     *
     * @param set 目标分录id与金额
     * @return 付款计划id集合
     */
    private Set<Long> hasWritedBack(Set<Tuple2<Long, BigDecimal>> set) {
        // An empty input set gives no chunks and so returns an empty set without querying.
        Set<Long> returnSet = new HashSet<>(set.size());
        //拆分集合，每次最多处理1000行
        List<Set<Tuple2<Long, BigDecimal>>> sets = splitSet(set, 1000);
        for (Set<Tuple2<Long, BigDecimal>> chunk : sets) {
            QFilter idFil = new QFilter("id", "=", this.sourceId);
            QFilter targetEntityFil = new QFilter(
                "paymentplan.payplanwriteback.targetentity", "=", this.targetEntity);
            QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=",
                this.targetId);
            QFilter operateFil;
            // Save and submit count an earlier save, submit or cancel-pay as done already; any
            // other operation counts only earlier sub-rows with that same operation.
            if ("save".equals(operate) || "submit".equals(operate)) {
                List<String> operateList = new LinkedList<>();
                operateList.add("save");
                operateList.add("submit");
                operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
                operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in",
                    operateList);
            } else {
                operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=",
                    operate);
            }
            QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone",
                "=",
                tombstone);
            // Starts from a condition that never holds, so the per-pair conditions ORed onto it
            // decide the match alone.
            QFilter filter = new QFilter("1", "!=", 1);
            for (Tuple2<Long, BigDecimal> tuple : chunk) {
                QFilter targetEntryFil = new QFilter(
                    "paymentplan.payplanwriteback.targetentryid", "=",
                    tuple.t1);
                QFilter amountFil = new QFilter(
                    "paymentplan.payplanwriteback.amount",
                    "=", tuple.t2);
                // A pair matches only when both the target entry id and the recorded amount are
                // the same, so a changed amount is not treated as written back.
                targetEntryFil.and(amountFil);
                filter.or(targetEntryFil);
            }
            // Returns the ids of the plans that hold a matching live sub-row from this same target
            // bill; one query is run per chunk.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "hasWritedBack", "fr_glreim_paybill",
                "paymentplan.id",
                new QFilter[] {idFil, targetEntityFil, targetIdFil, filter, operateFil,
                    tombstoneFil}, null)) {
                for (Row row : dataSet) {
                    Long entryid = row.getLong("paymentplan.id");
                    returnSet.add(entryid);
                }
            }
        }
        return returnSet;
    }

    /**
     * Keeps the iteration order of the input set; every chunk holds chunkSize elements except
     * possibly the last.
     */
    private static <T> List<Set<T>> splitSet(Set<T> originalSet, int chunkSize) {
        List<Set<T>> chunks = new ArrayList<>();
        int count = 0;
        Set<T> currentChunk = new HashSet<>(chunkSize);
        for (T element : originalSet) {
            currentChunk.add(element);
            count++;
            // When the count is an exact multiple, e.g. 2000 with size 1000, the chunk is closed
            // here and the check below adds no empty third chunk.
            if (count % chunkSize == 0) {
                chunks.add(currentChunk);
                currentChunk = new HashSet<>();
            }
        }

        // 处理最后一批元素
        if (!currentChunk.isEmpty()) {
            // Adds the remaining partial chunk, e.g. the last 500 of 2500.
            chunks.add(currentChunk);
        }

        return chunks;
    }


    private String afterSaveData(Object[] saveResult) {
        // Only the length of the save result is checked; its contents are not inspected.
        if (saveResult != null && saveResult.length > 0) {
            return String.format(
                ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3",
                    "fi-fr-business"), operate);
        } else {
            return String.format(
                ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4",
                    "fi-fr-business"), operate);
        }
    }

}
