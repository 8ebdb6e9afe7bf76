/*
 * Holds the amount and status rules that GL pay bill write-backs apply to payment-plan rows and
 * bills. The excess, audit-status and payee checks return a message on failure and null on
 * success, while checkTotalAmtExcess throws KDBizException. The status methods only set paystatus
 * or billstatus on the object they are given and leave saving to the caller. convertOp folds
 * validate codes and submit into one operation, buildOpQFilter4WB builds on it to match earlier
 * write-back records, and the payee checks read source bills from the store by id.
 */
package kd.fi.fr.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.WriteBackOperateEnum;

/**
 * 总账付款报账单付款状态判断、超额校验及收款信息校验
 */
public class GLPayBillPayStatusJudge {

    // 付款计划分录付款状态：未付款、付款中（已锁定）、部分付款、已付款
    public static final String ENTRY_UNPAID = "A";
    public static final String ENTRY_PAYING = "B";
    public static final String ENTRY_PARTPAID = "C";
    public static final String ENTRY_PAID = "D";

    /**
     * 超额校验：各金额须与计划金额同方向且不超过计划金额，已锁定与已结算之和不超过计划金额
     *
     * @return 错误信息，通过返回null
     */
    public static String GLPayBillExcessVerify(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt,
            BigDecimal settledAmt, BigDecimal unsettleAmt, String operate) {
        // Each amount is turned into the plan's direction and must lie in 0..|plan|, and so must
        // locked + settled; a zero plan counts as positive, so only all-zero amounts pass.
        // Example: with plan -100, locked -30 and settled -80 pass one by one (30, 80), but their
        // sum gives 110 > 100 and returns a message; plan 100 with unlock -5 fails at once.
        BigDecimal plan = payAmount.abs();
        int sign = payAmount.signum() < 0 ? -1 : 1;
        for (BigDecimal amt : new BigDecimal[] {lockedAmt, unlockAmt, settledAmt, unsettleAmt, lockedAmt.add(settledAmt)}) {
            BigDecimal directed = sign < 0 ? amt.negate() : amt;
            if (directed.signum() < 0 || directed.compareTo(plan) > 0) {
                return String.format(ResManager.loadKDString("操作：%s，付款计划金额超额：计划金额%s，已锁定%s，已解锁%s，已结算%s，未结算%s。",
                        "GLPayBillPayStatusJudge_1", "fi-fr-business"), operate, payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt);
            }
        }
        return null;
    }

    /**
     * 代付单超额校验，规则同付款单
     */
    public static String GLPayBillExcessVerifyByAgentPay(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt,
            BigDecimal settledAmt, BigDecimal unsettleAmt, String operate) {
        return GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
    }

    /**
     * 按分录当前金额判断付款计划分录状态
     */
    public static void entryPayStatusJudge(DynamicObject payPlan) {
        entryPayStatusJudge(payPlan, payPlan.getBigDecimal("payamount"), payPlan.getBigDecimal("lockedamt"),
                payPlan.getBigDecimal("unlockamt"), payPlan.getBigDecimal("settledamt"));
    }

    /**
     * 判断付款计划分录状态
     */
    public static void entryPayStatusJudge(DynamicObject payPlan, BigDecimal payAmount, BigDecimal lockedAmt,
            BigDecimal unlockAmt, BigDecimal settledAmt) {
        // The first match wins: settled nonzero and equal to the plan (by compareTo, so 100 and
        // 100.00 match) gives D, any other nonzero settled gives C, otherwise nonzero locked gives
        // B, else A. For plan 100: settled 100 gives D, settled 60 gives C, and settled 0 with
        // locked 30 gives B.
        String status = ENTRY_UNPAID;
        if (settledAmt.signum() != 0 && settledAmt.compareTo(payAmount) == 0) {
            status = ENTRY_PAID;
        } else if (settledAmt.signum() != 0) {
            status = ENTRY_PARTPAID;
        } else if (lockedAmt.signum() != 0) {
            status = ENTRY_PAYING;
        }
        payPlan.set("paystatus", status);
    }

    /**
     * 判断单据状态：全部结算为已付款，撤销后回到审核通过
     */
    public static void billPayStatusJudge(DynamicObject payBill, BigDecimal settledAmtSum, BigDecimal lockedAmtSum,
            BigDecimal paymentAmtSum) {
        // A bill becomes D only when a nonzero payment total is fully settled. Otherwise only a
        // bill already at D drops back to C, and any other status is left alone; for a total of
        // 300, settled 300 sets D and a later settled 240 returns it to C.
        if (paymentAmtSum.signum() != 0 && settledAmtSum.compareTo(paymentAmtSum) == 0) {
            payBill.set("billstatus", BillStatusEnum.PAYED_STATUS.getType());
        } else if (BillStatusEnum.PAYED_STATUS.getType().equals(payBill.getString("billstatus"))) {
            payBill.set("billstatus", BillStatusEnum.PASS_STATUS.getType());
        }
    }

    /**
     * 校验单据维度已锁定与已结算金额之和不超过付款总额
     */
    public static void checkTotalAmtExcess(DynamicObject payBill, String operate, BigDecimal settledAmtSum,
            BigDecimal lockedAmtSum, BigDecimal paymentAmtSum) {
        // Compares the magnitude of the signed sum: settled 100 plus locked 250 against a total of
        // 300 gives 350 and throws, while opposite signs offset each other.
        if (settledAmtSum.add(lockedAmtSum).abs().compareTo(paymentAmtSum.abs()) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("操作：%s，总账付款报账单%s已锁定与已结算金额之和超过付款总额。",
                    "GLPayBillPayStatusJudge_2", "fi-fr-business"), operate, payBill.getString("billno")));
        }
    }

    /**
     * 校验类操作转为对应的操作，提交与保存视为同一操作
     */
    public static String convertOp(String operate) {
        // Every "Validate" is removed, so "payValidate" gives "pay" and "submitValidate" gives
        // "submit", which then maps to "save"; null stays null.
        String op = operate == null ? null : operate.replace("Validate", "");
        return WriteBackOperateEnum.SUBMIT.getValue().equals(op) ? WriteBackOperateEnum.SAVE.getValue() : op;
    }

    /**
     * 构造反写记录的操作过滤条件，匹配与本次操作对应的所有操作编码
     */
    public static QFilter buildOpQFilter4WB(String property, String operate) {
        String op = convertOp(operate);
        List<String> ops = new ArrayList<>();
        ops.add(op);
        // Save and submit records both match a save or submit request: "submitValidate" yields in
        // (save, submit), while "pay" yields in (pay).
        if (WriteBackOperateEnum.SAVE.getValue().equals(op)) {
            ops.add(WriteBackOperateEnum.SUBMIT.getValue());
        }
        return new QFilter(property, "in", ops);
    }

    /**
     * 上游总账付款报账单须为审核通过状态
     */
    public static String GLPayBillStatusVerifyUpDoc(DynamicObject payBill, Long sourceId, String operate) {
        // Only status C passes; the message shows the sourceId argument, not a value read from the
        // bill.
        if (!BillStatusEnum.PASS_STATUS.getType().equals(payBill.getString("billstatus"))) {
            return String.format(ResManager.loadKDString("总账付款报账单（ID：%s）未审核通过，不允许执行操作：%s。",
                    "GLPayBillPayStatusJudge_3", "fi-fr-business"), sourceId, operate);
        }
        return null;
    }

    /**
     * 代付单：上游总账付款报账单须为审核通过状态
     */
    public static String GLPayBillStatusVerifyUpDocByAgentPay(DynamicObject payBill, Long sourceId, String operate) {
        return GLPayBillStatusVerifyUpDoc(payBill, sourceId, operate);
    }

    /**
     * 判断收款信息是否在变更中（收款状态为"1"）
     */
    public static String checkPayeeInfo(String operate, Set<Long> sourceBillIds, Set<Long> sourceBillPlanIds) {
        for (Long sourceId : sourceBillIds) {
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
            // A source id with no bill in the store is skipped, not reported.
            if (payBill == null) {
                continue;
            }
            // A single-payee bill is judged by its header receiptstatus, and a multi-payee bill by
            // the plan rows whose ids were passed in. The first changing bill ends the loop;
            // because the ids come from a HashSet, which bill is reported is not fixed when
            // several are changing.
            boolean changing = !payBill.getBoolean("ismultipayee") && "1".equals(payBill.getString("receiptstatus"));
            for (DynamicObject payPlan : payBill.getDynamicObjectCollection("paymentplan")) {
                changing = changing || payBill.getBoolean("ismultipayee") && sourceBillPlanIds.contains(payPlan.getLong("id"))
                        && "1".equals(payPlan.getString("mutilreceiptstatus"));
            }
            if (changing) {
                return String.format(ResManager.loadKDString("总账付款报账单%s收款信息变更中，不允许执行操作：%s。",
                        "GLPayBillPayStatusJudge_4", "fi-fr-business"), payBill.getString("billno"), operate);
            }
        }
        return null;
    }

    /**
     * 付款单：按反写参数判断收款信息是否在变更中
     */
    public static String checkPayeeInfoPayBill(String operate, List<Map<String, Object>> paramList) {
        Set<Long> sourceBillIds = new HashSet<>();
        Set<Long> sourceBillPlanIds = new HashSet<>();
        for (Map<String, Object> paramMap : paramList) {
            // The casts need Long values, such as a mapper reading integers as Long gives;
            // repeated ids collapse in the sets.
            sourceBillIds.add((Long) paramMap.get("sourcepk"));
            sourceBillPlanIds.add((Long) paramMap.get("sourceentrypk"));
        }
        return checkPayeeInfo(operate, sourceBillIds, sourceBillPlanIds);
    }

    /**
     * 代付单：按代付单分录判断收款信息是否在变更中
     */
    public static String checkPayeeInfoAgentPay(String operate, Object[] info) {
        Set<Long> sourceBillIds = new HashSet<>();
        Set<Long> sourceBillPlanIds = new HashSet<>();
        for (Object agentPay : info) {
            // Each info element must be an agent bill whose entry rows carry sourcebillid and
            // sourceentryid.
            for (DynamicObject entry : ((DynamicObject) agentPay).getDynamicObjectCollection("entry")) {
                sourceBillIds.add(entry.getLong("sourcebillid"));
                sourceBillPlanIds.add(entry.getLong("sourceentryid"));
            }
        }
        return checkPayeeInfo(operate, sourceBillIds, sourceBillPlanIds);
    }
}
