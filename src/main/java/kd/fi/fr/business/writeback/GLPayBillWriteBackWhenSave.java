/*
 * Applies saves, submits and deletes of downstream documents to the payment plan rows of
 * "fr_glreim_paybill" bills by moving amounts between unlocked and locked and logging each change
 * as a write-back sub-record. writeBack calls parseParams, then handles each distinct source bill
 * under a distributed lock. Save or submit goes to changeStatus, which also releases entries that
 * have dropped out of the downstream document. Delete goes to changeStatusWhenDelete. Fields such
 * as sourceId, targetId, targetEntryId, operate and amount are shared cursor state that
 * hasWritedBack, setPayPlanSubEntry and isNeedRemove read, so they must be set before those calls.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.helper.OperationResultHelper;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.utils.CheckUtils;

/**
 * @Description 付款提单下游单据保存=总账付款报账单反写
 */
public class GLPayBillWriteBackWhenSave {

    private static final Log log = LogFactory.getLog(GLPayBillWriteBackWhenSave.class);

    /**
     * 前端入参集合
     */
    private List<Map<String, Object>> paramList = null;

    /**
     * 源单实体
     */
    private String sourceEntity = null;
    /**
     * 源单ID（总账付款报账单）
     */
    private Long sourceId = 0L;
    /**
     * 源单分录ID（总账付款报账单）
     */
    private Long sourceEntryId = 0L;
    /**
     * 下游单据实体
     */
    private String targetEntity = null;
    /**
     * 下游单据ID
     */
    private Long targetId = 0L;
    /**
     * 下游单据分录ID
     */
    private Long targetEntryId = 0L;
    /**
     * 操作类型
     */
    private String operate = null;
    /**
     * 反写金额
     */
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * Marker for a live write-back record: it is written on every new sub-record and used as the
     * filter value in queries. Superseded records are set to "1" by setPayPlanSubEntry.
     */
    private String tombstone = "0";

    /**
     * After parseParams, this maps each downstream entry id that had an earlier live record but is
     * absent from the current input to its recorded amount. changeStatus releases these as
     * deletions.
     */
    HashMap<Long, BigDecimal> existTargetEntryIds = new HashMap<>();

    /**
     * Maps a downstream entry id to the id of the payment plan row holding its record, so
     * changeStatus can find the row to release. Unlike existTargetEntryIds, nothing is pruned from
     * it.
     */
    HashMap<Long, Long> matchSourceEntryIds = new HashMap<>();


    /**
     * The list is stored as given. It must be non-empty, because parseParams reads element 0, and
     * each map is read for keys such as sourcepk, targetpk, sourceentrypk, targetentrypk, amount
     * and operate.
     */
    public GLPayBillWriteBackWhenSave(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    //需要保存的总账付款报账单
    private List<DynamicObject> savePayBill = new ArrayList<>(16);


    /**
     * 解析入参，收集下游单据已有的有效反写记录（下游分录ID -> 报账单分录ID、反写金额），
     * 本次入参中仍存在的下游分录不计入，剩余的即为本次被移除的分录
     */
    private void parseParams() {

        // A set, so several entries of one downstream document yield a single id in the query
        // filter.
        Set<Long> targetIds = new HashSet<>(paramList.size());

        for (Map<String, Object> paramMap : paramList) {
            targetIds.add((Long) paramMap.get("targetpk"));
        }

        // Entity names and the target document are taken from the first map only, which assumes
        // every map belongs to the same downstream document.
        Map<String, Object> paramMap = paramList.get(0);

        sourceEntity = (String) paramMap.get("sourceentity");
        targetEntity = (String) paramMap.get("targetentity");
        targetId = (Long) paramMap.get("targetpk");

        // These operations leave amounts locked; delete records are not collected here.
        List<String> operateList = new LinkedList<>();
        operateList.add("save");
        operateList.add("submit");
        operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());

        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "in", targetIds);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);

        // The filters match at bill level, so the loop below re-checks each sub-record's target id
        // before recording it.
        DynamicObject[] load = BusinessDataServiceHelper.load("fr_glreim_paybill", "targetid,targetentryid,operate,amount,tombstone", new QFilter[]{targetIdFil, operateFil, tombstoneFil});

        for (DynamicObject payBill : load) {
            DynamicObjectCollection paymentplans = payBill.getDynamicObjectCollection("paymentplan");
            for (DynamicObject paymentplan : paymentplans) {
                DynamicObjectCollection payplanwriteback = paymentplan.getDynamicObjectCollection("payplanwriteback");
                Iterator<DynamicObject> iterator = payplanwriteback.iterator();
                while (iterator.hasNext()) {
                    DynamicObject payPlanWriteBackObj = iterator.next();
                    if (targetIds.contains(payPlanWriteBackObj.getLong("targetid"))) {
                        // Both maps are keyed by downstream entry id, so a later record for the
                        // same entry overwrites an earlier one.
                        matchSourceEntryIds.put(payPlanWriteBackObj.getLong("targetentryid"), (Long) paymentplan.getPkValue());
                        existTargetEntryIds.put(payPlanWriteBackObj.getLong("targetentryid"), payPlanWriteBackObj.getBigDecimal("amount"));
                    }
                }
            }
        }
        // 本次入参中仍存在的分录不作为已移除分录处理
        for (Map<String, Object> paramMaps : paramList) {
            // Example: stored records cover entries 11 and 12 and the input holds only 11. After
            // this loop existTargetEntryIds holds only 12, which marks it as removed. The
            // assignment to the shared field is overwritten later.
            targetEntryId = (Long) paramMaps.get("targetentrypk");
            if (existTargetEntryIds.size() > 0 && existTargetEntryIds.containsKey(targetEntryId)) {
                existTargetEntryIds.remove(targetEntryId);
            }
        }
    }

    /**
     * 总账付款报账单反写主逻辑
     *
     * @return 成功时返回 null, 失败时返回错误描述
     */
    public String writeBack() {
        // Must run first: it fills sourceEntity, targetEntity and both maps that changeStatus
        // relies on.
        parseParams();
        String opResult = null;
        // 过滤重复的ID
        LinkedHashMap<String, Map<String, Object>> headParams = new LinkedHashMap<>(paramList.size());

        // Keyed by sourcepk, so each bill is processed once. The first-seen order is kept, but the
        // last map for a key becomes the value. Only sourcepk, targetpk and operate are read from
        // it; changeStatus still walks the whole paramList.
        for (Map<String, Object> map : paramList) {
            headParams.put(map.get("sourcepk").toString(), map);
        }

        // Every source bill is locked before any is loaded, and the locks are held until the save
        // is done, so concurrent write-backs to the same bill run one at a time and the later one
        // loads what the earlier saved. Locking the lowest id first keeps two calls over the same
        // bills from waiting on each other in a circle.
        List<DLock> dLocks = new ArrayList<>(headParams.size());
        try {
            List<Long> lockIds = new ArrayList<>(headParams.size());
            for (Map<String, Object> map : headParams.values()) {
                lockIds.add((Long) map.get("sourcepk"));
            }
            GLReimPayBillCommonHelper.lockPayBills(lockIds, dLocks);
            for (Map.Entry<String, Map<String, Object>> headParam : headParams.entrySet()) {
                Map<String, Object> paramMap = headParam.getValue();

                // These shared fields feed hasWritedBack, setPayPlanSubEntry and isNeedRemove for
                // every row of this bill.
                sourceId = (Long) paramMap.get("sourcepk");
                targetId = (Long) paramMap.get("targetpk");
                operate = (String) paramMap.get("operate");

                // 取付款提单，用于处理更新状态和保存
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId,
                        "fr_glreim_paybill");

                // Returns at the first missing bill. Bills already changed in memory are not saved,
                // because saving happens only after the loop.
                if (payBill == null) {
                    opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillWriteBackTask_2", "fi-fr-business");
                    return opResult;
                }

                // 保存、提交
                if ("save".equals(operate) || "submit".equals(operate)) {
                    // Operations other than save, submit and delete leave the bill untouched and out
                    // of the save list.
                    // 开始反写业务逻辑
                    opResult = changeStatus(payBill);
                }
                //删除
                else if ("delete".equals(operate)) {
                    // 开始反写删除业务逻辑
                    opResult = changeStatusWhenDelete(payBill);
                }

                // 失败就退出循环
                if (opResult != null) {
                    // Leaving here skips the batch save, so no bill from this call is persisted when
                    // any bill fails.
                    return opResult;
                }
            }
            // 保存所有修改过的付款提单
            if (savePayBill.size() > 0) {
                // A single save call persists every bill that changeStatus or changeStatusWhenDelete
                // appended.
                SaveServiceHelper.save(savePayBill.toArray(new DynamicObject[0]));
            }
        } finally {
            for (DLock dLock : dLocks) {
                dLock.close();
            }
        }

        // opResult等于null代表反写成功
        return opResult;
    }

    /**
     * 循环总账付款报账单分录，更新金额、状态及反写记录
     *
     * @param payBill 总账付款报账单对象
     * @return 失败原因
     */
    private String changeStatus(DynamicObject payBill) {

        // Returns null on success or a message on failure. A failure returns before the bill joins
        // savePayBill. Payee mismatches are thrown from validateBankInfo instead of returned.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

        // Totals over every plan row after this call's changes, passed to the bill-level status
        // and excess checks.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        //校验收款信息
        String opResult = GLPayBillPayStatusJudge.checkPayeeInfoPayBill(operate, paramList);
        if (opResult != null) {
            return opResult;
        }
        int len = payPlanEntry.size();
        // Every input map is checked against every row; only a map whose sourceentrypk equals the
        // row id changes that row. The shared fields are reassigned on each pass.
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : paramList) {
                //源单分录id
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                //反写源单分录ID
                targetEntryId = (Long) paramMap.get("targetentrypk");
                //反写金额
                amount = (BigDecimal) paramMap.get("amount");

                //前台参数，根据操作类型传入
                long payeebank = 0L;
                // When the caller omits the bank or account, 0 and "" are what validateBankInfo
                // compares against the bill.
                if (paramMap.containsKey("payeebank")){
                    payeebank = (Long)paramMap.get("payeebank");
                }

                String payeebanknum = "";
                if (paramMap.containsKey("payeebanknum")){
                    payeebanknum = (String)paramMap.get("payeebanknum");
                }

                //以总账付款报账单为基准进行反写统计，此处按照总账付款报账单的分录组织分组反写
                boolean hasWriteBack = hasWritedBack();
                if (hasWriteBack) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    continue;
                }
                //根据分录id，锁定未支付来源金额
                if (entryId.equals(sourceEntryId)) {

                    //反写时需校验payeebank 和 payeebanknum 与付款提单上是否一致
                    validateBankInfo(payeebank, payeebanknum, payBill, payPlan);

                    //付款金额
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    //本次操作前锁定未支付金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    //本次操作前未锁定未支付金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    //本次操作前已提单未支付金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    //本次操作前未申请窗口期金额
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
                    //同一下游分录之前的保存、提交、取消支付反写记录，先冲回其锁定金额
                    if (payPlanSubEntry.size() > 0) {
                        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
                        while (it.hasNext()) {
                            DynamicObject dynObj = it.next();
                            String subOperate = dynObj.getString("operate");
                            boolean matchOperate = "save".equals(subOperate) || "submit".equals(subOperate)
                                    || WriteBackOperateEnum.CANCELPAY.getValue().equals(subOperate);
                            // Undoes the lock of an earlier matching save, submit or cancel-pay
                            // record for this downstream document and entry before the new amount
                            // is applied. Example: locked 100 and unlocked 400 with an earlier
                            // record of 60 become locked 40 and unlocked 460.
                            if (matchOperate && targetId.equals(dynObj.getLong("targetid"))
                                    && targetEntryId.equals(dynObj.getLong("targetentryid"))
                                    && dynObj.getString("tombstone").equals("false")) {
                                BigDecimal lastAmount = dynObj.getBigDecimal("amount");
                                unlockAmt = unlockAmt.add(lastAmount);
                                lockedAmt = lockedAmt.subtract(lastAmount);
                                payPlan.set("unlockamt", unlockAmt);
                                payPlan.set("lockedamt", lockedAmt);
                            }
                        }
                    }
                    // Continuing the example with a new amount of 80: unlocked 460 becomes 380 and
                    // locked 40 becomes 120, so the entry nets +20 locked rather than +80.
                    unlockAmt = unlockAmt.subtract(amount);
                    lockedAmt = lockedAmt.add(amount);

                    payPlan.set("unlockamt", unlockAmt);
                    payPlan.set("lockedamt", lockedAmt);
                    // 校验实付金额=锁定金额+未锁定金额+已提单未解锁窗口期金额+未申请窗口期金额
                    opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                    if (opResult != null) {
                        return opResult;
                    }
                    // 更新付款提单结算状态payrecordstatus，锁定金额、解锁金额、已申请窗口期金额未申请窗口期金额、结算状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                    // Tombstones the superseded records and appends a new record from the current
                    // shared fields.
                    setPayPlanSubEntry(payPlan);
                }
            }
            //需要保存
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }

        // 下游单据中已被移除的分录，按删除处理
        if (existTargetEntryIds.size() > 0) {
            for (Map.Entry<Long, BigDecimal> matchTargetEntryId : existTargetEntryIds.entrySet()) {
                // When no source entry was recorded, the result is null and no row below matches.
                Long matchSourceEntry = matchSourceEntryIds.get(matchTargetEntryId.getKey());

                int len1 = payPlanEntry.size();
                for (int i = 0; i < len1; i++) {
                    DynamicObject payPlan = payPlanEntry.get(i);
                    Long entryId = (Long) payPlan.getPkValue();
                    if (entryId.equals(matchSourceEntry)) {
                        //设置目标单据分录
                        targetEntryId = matchTargetEntryId.getKey();
                        // From here the shared operate stays "delete" for the rest of this call.
                        // That includes the checkTotalAmtExcess call below and the isNeedRemove
                        // check, which then tombstones every record of that entry.
                        operate = "delete";
                        amount = matchTargetEntryId.getValue();
                        //以总账付款报账单为基准进行反写统计，此处按照总账付款报账单的分录组织分组反写
                        boolean hasWriteBack = hasWritedBack();
                        if (hasWriteBack) {
                            log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                        } else {
                            //付款金额
                            BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                            //本次操作前锁定未支付金额
                            BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                            //本次操作前未锁定未支付金额
                            BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                            //本次操作前已提单未支付金额
                            BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                            //本次操作前剩余提单未支付金额
                            BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                            // Example: locked 100 and unlocked 0 with a recorded amount of 30
                            // become locked 70 and unlocked 30.
                            lockedAmt = lockedAmt.subtract(amount);
                            unlockAmt = unlockAmt.add(amount);

                            // 校验实付金额=锁定金额+未锁定金额+已提单未解锁窗口期金额+未申请窗口期金额
                            opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                            if (opResult != null) {
                                return opResult;
                            }
                            payPlan.set("lockedamt", lockedAmt);
                            payPlan.set("unlockamt", unlockAmt);
                            // 更新付款提单结算状态payrecordstatus，锁定金额、解锁金额、已申请窗口期金额、剩余申请窗口期金额、结算状态
                            GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                            setPayPlanSubEntry(payPlan);

                            // The row's earlier lockedamt was already added to lockedAmtSum in the
                            // first loop, so subtracting the amount keeps the total equal to the
                            // released values (100 summed, minus 30, gives 70).
                            lockedAmtSum = lockedAmtSum.subtract(amount);
                        }
                    }
                }
            }
        }

        //状态判断
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);

        //判断总金额是否超额
        GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, operate, settledAmtSum, lockedAmtSum, paymentAmtSum);

        // The bill is only persisted if every bill in writeBack succeeds.
        savePayBill.add(payBill);

        return null;
    }


    /**
     * 校验收款信息
     * @param payeebank  收款银行
     * @param payeebanknum 收款账号
     * @param payBill 付款提单
     * @param payPlan 付款计划
     */
    private void validateBankInfo(long payeebank, String payeebanknum,  DynamicObject payBill, DynamicObject payPlan) {

        // For multi-payee bills the stored account and bank come from the plan row; otherwise they
        // come from the header.
        long sourceId = payBill.getLong("id");
        log.info("开始【校验收款信息】， sourceId= " + sourceId);
        boolean ismultipayee = payBill.getBoolean("ismultipayee");
        String payeeaccount = "";
        long payeebankId = 0L;
        String changeStatus = "";

        if (ismultipayee){
            // 多收款（根据分录-> 多收款账号）
            payeeaccount = payPlan.getString("mutilpayeeaccount");
            DynamicObject mutilpayeebank = payPlan.getDynamicObject("mutilpayeebank");
            if (mutilpayeebank != null){
                payeebankId = mutilpayeebank.getLong("id");
            }
            changeStatus = payPlan.getString("mutilreceiptstatus");
        }else {
            // 单收款（根据表头）
            payeeaccount = payBill.getString("payeeaccount");
            DynamicObject singlepayeebank = payBill.getDynamicObject("payeebank");
            if (singlepayeebank != null){
                payeebankId = singlepayeebank.getLong("id");
            }
            changeStatus = payBill.getString("receiptstatus");
        }

        //账号规范化后再比较
        if (StringUtils.isNotEmpty(payeeaccount)){
            // Both sides go through the same CheckUtils.bankNumberCheck normalisation, so they are
            // compared in the same form. Empty values are left as they are.
            payeeaccount = CheckUtils.bankNumberCheck(payeeaccount);
        }
        if (StringUtils.isNotEmpty(payeebanknum)){
            payeebanknum = CheckUtils.bankNumberCheck(payeebanknum);
        }

        // Account and bank must both match. An empty supplied account equals an empty stored one,
        // and a bank of 0 equals a missing bank.
        boolean payeeInfoSame = StringUtils.equals(payeeaccount, payeebanknum) && payeebank == payeebankId;

        // 提单收款信息已被修改，且与上游单据不同时，需重新下推
        boolean hasChanged = StringUtils.equals("2", changeStatus);
        // A mismatch fails only when the receipt status is "2"; under any other status differing
        // payee data is accepted.
        if(hasChanged && !payeeInfoSame){
            throw new KDBizException(ResManager.loadKDString("“收款账号”或“收款银行”与上游单对应字段值不一致，请退出并重新下推。", "GLPayBillWriteBackTask_19", "fi-fr-business"));
        }

        log.info("【校验收款信息】结束， sourceId= " + sourceId);
    }


    /**
     * 处理单据删除逻辑，冲回锁定金额并添加删除操作的反写记录
     *
     * @param payBill 总账付款报账单
     */
    private String changeStatusWhenDelete(DynamicObject payBill) {

        // Releases the amounts of the listed downstream entries without the excess check that
        // changeStatus performs.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        int len = payPlanEntry.size();

        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : paramList) {
                //源单分录id
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                //反写源单分录ID
                targetEntryId = (Long) paramMap.get("targetentrypk");
                //反写金额
                amount = (BigDecimal) paramMap.get("amount");

                //以总账付款报账单为基准进行反写统计，此处按照总账付款报账单的分录组织分组反写
                boolean hasWriteBack = hasWritedBack();
                // The first input map already recorded ends the whole method with null. Remaining
                // rows are skipped, and the bill is not added to savePayBill.
                if (hasWriteBack) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    // 提前结束
                    return null;
                }
                //根据分录id，释放锁定的未支付来源金额
                if (entryId.equals(sourceEntryId)) {
                    //付款金额
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    //本次操作前锁定未支付金额
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    //本次操作前未锁定未支付金额
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    //本次操作前已提单未支付金额
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");

                    // Example: locked 80 and unlocked 20 with an amount of 50 become locked 30 and
                    // unlocked 70.
                    lockedAmt = lockedAmt.subtract(amount);
                    unlockAmt = unlockAmt.add(amount);

                    payPlan.set("lockedamt", lockedAmt);
                    payPlan.set("unlockamt", unlockAmt);
                    // 更新付款提单结算状态payrecordstatus，锁定金额、解锁金额、已申请窗口期金额、剩余申请窗口期金额、结算状态
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    setPayPlanSubEntry(payPlan);
                }
            }
            //需要保存
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }

        //状态判断
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);

        savePayBill.add(payBill);
        return null;
    }


    /**
     * 将旧的同类反写记录置为无效，并新增本次反写记录
     */
    private void setPayPlanSubEntry(DynamicObject payPlan) {
        // Uses the shared targetEntity, targetId, targetEntryId, operate and amount, so callers
        // must set these before calling.
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");

        Iterator<DynamicObject> it = payPlanSubEntry.iterator();

        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            // Superseded records are marked rather than removed, so they stay on the row but drop
            // out of the live-record queries.
            if (isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"), dynObj.getLong("targetentryid"), dynObj.getString("operate"))) {
                dynObj.set("tombstone", "1");
            }
        }

        // 当前分录对应关联关系保存
        DynamicObject payPlanSub = payPlanSubEntry.addNew();

        // 目标实体
        payPlanSub.set("targetentity", targetEntity);
        // 目标单据ID
        payPlanSub.set("targetid", targetId);
        // 目标单据分录ID
        payPlanSub.set("targetentryid", targetEntryId);
        // 操作类型
        payPlanSub.set("operate", operate);
        //反写时间
        payPlanSub.set("writebacktime", new Date());
        //金额
        payPlanSub.set("amount", amount);
        //逻辑状态
        payPlanSub.set("tombstone", tombstone);
    }

    /**
     * 判断已有反写记录是否需要置为无效：同一下游单据分录，
     * 本次保存或提交时覆盖之前的保存、提交、取消支付记录，本次删除时全部置为无效
     * @param targetEntityTemp 下游单据实体
     * @param targetIdTemp 目标单据ID
     * @param targetEntryidTemp 目标单据分录ID
     * @param operateTemp 操作类型
     */
    private boolean isNeedRemove(String targetEntityTemp, Long targetIdTemp, Long targetEntryidTemp, String operateTemp) {
        // Only records for the same downstream entity, document and entry are affected. Save or
        // submit supersedes earlier save, submit or cancel-pay records, and delete supersedes
        // every operation. Example: a current submit over an earlier delete record returns false,
        // so that record stays live.
        boolean firstCompare = targetEntity.equals(targetEntityTemp) && targetId.equals(targetIdTemp) && targetEntryId.equals(targetEntryidTemp);
        if (firstCompare) {
            if ("save".equals(operate) && "save".equals(operateTemp) || "save".equals(operate) && "submit".equals(operateTemp)) {
                return true;
            } else if ("submit".equals(operate) && "save".equals(operateTemp) || "submit".equals(operate) && "submit".equals(operateTemp)) {
                return true;
            }else if ("save".equals(operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operateTemp) || "submit".equals(operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operateTemp)) {
                return true;
            } else if ("delete".equals(operate)) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }

    }

    /**
     * 判断是否已存在相同的有效反写记录
     *
     * @return 已反写则返回true，否则返回false
     */
    private boolean hasWritedBack() {
        // Checks only this bill for a live record with the same target and amount. For save or
        // submit, a record from save, submit or cancel-pay counts, so a submit after an equal save
        // is treated as done. A changed amount is not matched and is written back again.
        QFilter idFil = new QFilter("id", "=", sourceId);
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryId);
        QFilter operateFil = null;
        if ("save".equals(operate) || "submit".equals(
            operate)) {
            List<String> operateList = new LinkedList<>();
            operateList.add("save");
            operateList.add("submit");
            operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
            operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
        } else {
            operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
        }
        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);

        return QueryServiceHelper.exists("fr_glreim_paybill", new QFilter[] {idFil, targetEntityFil, targetIdFil, targetEntryFil, operateFil,amountFil, tombstoneFil});
    }

    /**
     * 保存后的反馈方法
     */
    private OperationResult afterSaveData(Object[] saveResult) {
        // A non-empty save result gives a success message naming the operation; anything else
        // gives a failure result tagged with sourceEntity.
        if (saveResult != null && saveResult.length > 0) {
            return OperationResultHelper.buildSuccessOpResult(String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3", "fi-fr-business"), operate));
        } else {
            String msg = String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4", "fi-fr-business"), operate);
            return OperationResultHelper.buildFailedOpResult(sourceEntity, "fi.fr.GLPayBillWriteBackWhenSave_3", msg);
        }
    }

}
