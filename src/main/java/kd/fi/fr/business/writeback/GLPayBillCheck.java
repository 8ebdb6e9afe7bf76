/*
 * Validates a write-back of amounts from a target bill into the payment plan rows of a source
 * fr_glreim_paybill record, and returns an error message or null. The first parameter map gives
 * the source id, target id and operation. Each map then supplies an entry pair and an amount in
 * turn, held in instance fields that hasWritedBack reads. check handles save and submit, and
 * checkNew handles cancelRefund and cancelRenote. Both run their amount check under a distributed
 * lock named after the source id.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;

public class GLPayBillCheck {

	private static final Log log = LogFactory.getLog(GLPayBillWriteBackTask.class);
	/**
	 * Every map must hold sourceentrypk, targetentrypk and amount, and the first map must also
	 * hold sourcepk, targetpk and operate.
	 */
	private List<Map<String, Object>> paramList = null;
	private Long sourceId = 0L;
	/**
	 * This and the next two fields are overwritten for each parameter map in the amount loops and
	 * read by hasWritedBack.
	 */
	private Long sourceEntryId = 0L;
	private Long targetId = 0L;
	private Long targetEntryId = 0L;
	private String operate = null;
	private BigDecimal amount = BigDecimal.ZERO;

	/**
	 * 构造方法
	 *
	 * @param paramList 总账付款报账单数据
	 */
	public GLPayBillCheck(List<Map<String, Object>> paramList) {
		this.paramList = paramList;
	}

	/**
	 * 解析参数
	 *
	 */
	private void parseParams() {
		// Only the first map is read, so all maps are treated as sharing one source, target and
		// operation. An empty list fails here with an index error.
		Map<String, Object> paramMap = this.paramList.get(0);
		this.sourceId = (Long) paramMap.get("sourcepk");
		this.targetId = (Long) paramMap.get("targetpk");
		this.operate = (String) paramMap.get("operate");
	}

	/**
	 * 校验单据。判断防重复回写，单据状态，防重复回写，判断报销金额是否有误。
	 *
	 * @return 错误信息
	 */
	public String check() {
		String opResult = null;
		this.parseParams();
		// A missing source record ends the check with a localized error before any lock is taken.
		DynamicObject payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "fr_glreim_paybill");
		if (payBill == null) {
			opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillCheckByAgentPay_1", "fi-fr-business");
			return opResult;
		}
		// Any other operation skips the amount check and returns null, which means no error.
		if (("save".equals(this.operate)) || ("submit".equals(this.operate))) {
			// The key holds only the source id, and GLPayBillCheckByAgentPay uses the same prefix,
			// so checks on one source from either class run one at a time. try-with-resources
			// closes the lock when the check ends.
			try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + this.sourceId, String.format(
					ResManager.loadKDString("校验总账付款报账单：%1$s", "GLPayBillCheckByAgentPay_2", "fi-fr-business"),
					this.sourceId.toString()))) {
				dLock.lock();
				opResult = checkAmount(payBill);
			}
		}
		return opResult;
	}

	/**
	 * 校验总账付款报账单分录的累计报账金额是否有问题
	 *
	 * @param payBill 总账付款报账单
	 * @return 错误信息
	 */
	private String checkAmount(DynamicObject payBill) {
		String opResult = null;
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

		// The status check and the payee check run first, and the first non-null message is
		// returned before any amount is looked at.
		opResult = GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDoc(payBill, this.sourceId, this.operate);

		if (opResult != null) {
			return opResult;
		}
		opResult = GLPayBillPayStatusJudge.checkPayeeInfoPayBill(this.operate, this.paramList);
		if (opResult != null) {
			return opResult;
		}
		// Every payment plan row is paired with every parameter map, and hasWritedBack queries
		// once per pair, even when the entry ids differ.
		for (int i = 0, len = payPlanEntry.size(); i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			for (Map<String, Object> paramMap : this.paramList) {
				this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
				this.targetEntryId = (Long) paramMap.get("targetentrypk");
				this.amount = new BigDecimal(paramMap.get("amount").toString());
				// A pair is skipped when a write-back already exists for the same target, target
				// entry, operation group and exact amount.
				boolean hasWriteBack = hasWritedBack();
				if ((!hasWriteBack) && (entryId.equals(this.sourceEntryId))) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
					// The signs must match. payamount 100 with amount -20 fails, and so does
					// amount 0, because its signum is 0.
					if (payAmount.signum() != this.amount.signum()) {
						return ResManager.loadKDString(
								"金额有误，仅允许同方向金额修改。总账付款报账单为正数金额时，付款处理仅支持修改为正数金额；总账付款报账单为负数金额时，付款处理仅支持修改为负数金额。",
								"GLPayBillVerify_14", "fi-fr-business");
					}
					DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
					if (payPlanSubEntry.size() > 0) {
						// Only live save, submit or cancel-pay records for this same target row
						// are reversed, moving their amount from locked back to unlocked. A
						// repeated save or submit therefore replaces the earlier amount instead of
						// adding to it; all other records are skipped.
						for (DynamicObject dynObj : payPlanSubEntry) {
							if (!("save".equals(dynObj.getString("operate"))
									&& this.targetId.equals(dynObj.getLong("targetid"))
									&& this.targetEntryId.equals(dynObj.getLong("targetentryid"))
									&& dynObj.getString("tombstone").equals("false"))) {
								if (!("submit".equals(dynObj.getString("operate"))
										&& this.targetId.equals(dynObj.getLong("targetid"))
										&& this.targetEntryId.equals(dynObj.getLong("targetentryid"))
										&& dynObj.getString("tombstone").equals("false"))) {
									if (!(WriteBackOperateEnum.CANCELPAY.getValue().equals(dynObj.getString("operate"))
											&& this.targetId.equals(dynObj.getLong("targetid"))
											&& this.targetEntryId.equals(dynObj.getLong("targetentryid"))
											&& dynObj.getString("tombstone").equals("false"))) {
										continue;
									}
								}
							}
							BigDecimal lastAmount = dynObj.getBigDecimal("amount");
							unlockAmt = unlockAmt.add(lastAmount);
							lockedAmt = lockedAmt.subtract(lastAmount);
						}
					}

					// With payamount 100, lockedamt 30, unlockamt 70, one earlier save of 30 for
					// this row and a new amount of 50, unlockamt becomes 70 + 30 - 50 = 50 and
					// lockedamt becomes 30 - 30 + 50 = 50. GLPayBillExcessVerify then judges these
					// figures.
					unlockAmt = unlockAmt.subtract(this.amount);
					lockedAmt = lockedAmt.add(this.amount);
					opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt,
							unsettleAmt, this.operate);
					if (opResult != null) {
						return opResult;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 校验是否存在重复回写
	 *
	 * @return 是否存在重复回写
	 */
	private boolean hasWritedBack() {
		// This reads the source id, target id, target entry id and amount from the instance
		// fields, so the amount loop must set them before each call.
		QFilter idFil = new QFilter("id", "=", this.sourceId);
		QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", this.targetId);
		QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", this.targetEntryId);
		QFilter operateFil;
		// For save and submit, an earlier save, submit or cancel-pay all count as already written
		// back. Any other operation matches only records with the same operation.
		if ((!"save".equals(this.operate)) && (!"submit".equals(this.operate))) {
			operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", this.operate);
		} else {
			List<String> operateList = new LinkedList<>();
			operateList.add("save");
			operateList.add("submit");
			operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
			operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
		}
		QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", this.amount);

		// Only existence is asked for, with all five filters applied together.
		return QueryServiceHelper.exists("fr_glreim_paybill",
				new QFilter[] { idFil, targetIdFil, targetEntryFil, operateFil, amountFil });
	}

	/**
	 * 新增类型判断，校验是否允许退款或重报销回写总账付款报账单
	 *
	 * @return String(错误信息)
	 */
	public String checkNew() {
		String opResult = null;
		this.parseParams();
		DynamicObject payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "fr_glreim_paybill");
		if (payBill == null) {
			opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillCheckByAgentPay_1", "fi-fr-business");
			return opResult;
		}
		// Any other operation returns null without checking amounts.
		if (("cancelRefund".equals(this.operate)) || ("cancelRenote".equals(this.operate))) {
			try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + this.sourceId, String.format(
					ResManager.loadKDString("校验总账付款报账单：%1$s", "GLPayBillCheckByAgentPay_2", "fi-fr-business"),
					this.sourceId.toString()))) {
				dLock.lock();
				opResult = checkAmountNew(payBill);
			}
		}
		return opResult;
	}

	/**
	 * 校验总账付款报账单分录的累计报账金额是否有问题---退款或者重报销
	 *
	 * @param payBill 总账付款报账单
	 * @return 错误信息
	 */
	private String checkAmountNew(DynamicObject payBill) {
		String opResult = null;
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
		for (int i = 0, len = payPlanEntry.size(); i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			for (Map<String, Object> paramMap : this.paramList) {
				this.sourceEntryId = (Long) paramMap.get("sourceentrypk");
				this.targetEntryId = (Long) paramMap.get("targetentrypk");
				this.amount = new BigDecimal(paramMap.get("amount").toString());
				// Unlike checkAmount, a duplicate found for any pair ends the whole check with
				// null, leaving later rows and maps unchecked.
				boolean hasWriteBack = hasWritedBack();
				// 重复回写直接退出
				if (hasWriteBack) {
					return null;
				}
				if (entryId.equals(this.sourceEntryId)) {
					BigDecimal payAmount = payPlan.getBigDecimal("payamount");
					BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
					BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
					BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
					BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

					// Only the unlocked, settled and unsettled amounts move, and lockedamt is
					// passed on unchanged. For example, unlockamt 70, settledamt 10, unsettleamt
					// 90 and amount 20 become 50, 30 and 70.
					unlockAmt = unlockAmt.subtract(this.amount);
					settledAmt = settledAmt.add(this.amount);
					unsettleAmt = unsettleAmt.subtract(this.amount);
					opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt,
							settledAmt, unsettleAmt, this.operate);
					if (opResult != null) {
						return opResult;
					}
				}

			}
		}
		return null;
	}
}
