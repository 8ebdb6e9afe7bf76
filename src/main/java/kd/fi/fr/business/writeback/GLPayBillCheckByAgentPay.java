/*
 * Validates an agent-pay target bill's entry rows against the payment plan rows of the
 * fr_glreim_paybill record they came from, and returns an error message or null. The parameter map
 * holds the operation and an info array whose first element is the target bill. parseParams takes
 * the source id from the first entry row and the target id from the bill's key. For save and
 * submit, checkAmount runs under a distributed lock on the source id. It drops already
 * written-back rows through one batched lookup, then applies each remaining row's amount to its
 * payment plan row and checks for excess.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;

public class GLPayBillCheckByAgentPay {

	private static final Log log = LogFactory.getLog(GLPayBillWriteBackTask.class);
	private Map<String, Object> param = null;
	private Long sourceId = 0L;
	/**
	 * Set by check and parseParams; element 0 must be the target bill object.
	 */
	private Object[] info = null;
	private DynamicObjectCollection infoEntry = null;
	private Long targetId = 0L;
	private String operate = null;
	/**
	 * This is the value matched against the tombstone field in the write-back lookup.
	 */
	private String tombstone = "0";

	/**
	 * 构造方法
	 *
	 * @param param 总账付款报账单数据
	 */
	public GLPayBillCheckByAgentPay(Map<String, Object> param) {
		this.param = param;
	}

	/**
	 * 解析参数
	 *
	 */
	private void parseParams() {
		this.info = (Object[]) this.param.get("info");
		this.operate = (String) this.param.get("operate");
		// The casts assume the first info element is a bill object whose entry collection has at
		// least one row.
		DynamicObject infoDyo = (DynamicObject) this.info[0];
		DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
		this.infoEntry = entry;
		DynamicObject firstRow = entry.get(0);
		// The source bill id comes from the first entry row only, so all rows are treated as
		// coming from one source bill.
		this.sourceId = (Long) firstRow.get("sourcebillid");
		this.targetId = (Long) infoDyo.getPkValue();
	}

	/**
	 * 校验单据。判断防重复回写，单据状态，防重复回写，判断报销金额是否有误。
	 *
	 * @return 错误信息
	 */
	public String check() {
		String opResult = null;
		this.info = (Object[]) this.param.get("info");
		DynamicObject infoDyo = (DynamicObject) this.info[0];
		DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
		// An empty entry collection passes with no error. It has to be caught here, because
		// parseParams reads entry row 0.
		if (entry.size() == 0) {
			return null;
		}
		this.parseParams();
		DynamicObject payBill = BusinessDataServiceHelper.loadSingle(this.sourceId, "fr_glreim_paybill");
		if (payBill == null) {
			opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillCheckByAgentPay_1", "fi-fr-business");
			return opResult;
		}
		// Any other operation skips the amount check and returns null.
		if (("save".equals(this.operate)) || ("submit".equals(this.operate))) {
			// The key matches the one in GLPayBillCheck, so checks on the same source from both
			// classes run one at a time.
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
		log.info(
				"start kd.fi.fr.business.writeback.GLPayBillCheckByAgentPay.checkAmount,sourceId:" + this.sourceId);
		String opResult = null;
		DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

		// The first non-null message from the status check or the payee check is returned before
		// any amount is considered.
		opResult = GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDocByAgentPay(payBill, this.sourceId,
				this.operate);
		if (opResult != null) {
			return opResult;
		}
		opResult = GLPayBillPayStatusJudge.checkPayeeInfoAgentPay(this.operate, this.info);
		if (opResult != null) {
			return opResult;
		}
		// Pairs each target entry's key with its e_amount, and the write-back lookup matches on
		// these pairs.
		Set<Tuple2<Long, BigDecimal>> targetEntryAmounts = this.infoEntry.stream()
				.map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_amount")))
				.collect(Collectors.toSet());
		// The lookup returns source payment plan entry ids, so exclusion works per source entry.
		// If a record is found for one target row, every target row pointing at that entry is
		// dropped.
		Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
		Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
		// Rows are keyed by sourceentryid, so when two target rows share one, the later row
		// replaces the earlier and only it is checked.
		for (DynamicObject row : this.infoEntry) {
			Long sourceEntryId = (Long) row.get("sourceentryid");
			boolean hasWriteBack = entryIds.contains(sourceEntryId);
			if (!hasWriteBack) {
				map.put(sourceEntryId, row);
			}
		}
		for (int i = 0, len = payPlanEntry.size(); i < len; i++) {
			DynamicObject payPlan = payPlanEntry.get(i);
			Long entryId = (Long) payPlan.getPkValue();
			// A payment plan row with no remaining target row is not checked.
			if (map.containsKey(entryId)) {
				Long targetEntryId = (Long) map.get(entryId).getPkValue();
				BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
				BigDecimal payAmount = payPlan.getBigDecimal("payamount");
				BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
				BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
				BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
				BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

				DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");

				if (payPlanSubEntry.size() > 0) {
					// As in GLPayBillCheck, live save, submit or cancel-pay records for this
					// target and target entry move their amount from locked back to unlocked
					// before the new amount is applied.
					for (DynamicObject dynObj : payPlanSubEntry) {
						if (!("save".equals(dynObj.getString("operate")) && this.targetId.equals(dynObj.getLong("targetid"))
								&& targetEntryId.equals(dynObj.getLong("targetentryid"))
								&& dynObj.getString("tombstone").equals("false"))) {
							if (!("submit".equals(dynObj.getString("operate"))
									&& this.targetId.equals(dynObj.getLong("targetid"))
									&& targetEntryId.equals(dynObj.getLong("targetentryid"))
									&& dynObj.getString("tombstone").equals("false"))) {
								if (!(WriteBackOperateEnum.CANCELPAY.getValue().equals(dynObj.getString("operate"))
										&& this.targetId.equals(dynObj.getLong("targetid"))
										&& targetEntryId.equals(dynObj.getLong("targetentryid"))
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
				// With unlockamt 70, lockedamt 30, an earlier submit of 30 and a new e_amount of
				// 40, unlockamt becomes 60 and lockedamt becomes 40.
				unlockAmt = unlockAmt.subtract(amount);
				lockedAmt = lockedAmt.add(amount);
				opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerifyByAgentPay(payAmount, lockedAmt, unlockAmt,
						settledAmt, unsettleAmt, this.operate);
				if (opResult != null) {
					return opResult;
				}
			}
		}
		log.info("end kd.fi.fr.business.writeback.GLPayBillCheckByAgentPay.checkAmount,sourceId:" + this.sourceId);
		return null;
	}

	/**
	 * 查询已存在回写记录的付款计划分录ID
	 *
	 * @param set 目标分录ID与金额
	 * @return 已回写的付款计划分录ID
	 */
	private Set<Long> hasWritedBack(Set<Tuple2<Long, BigDecimal>> set) {

		// An empty input gives no chunks and so no queries, and the method returns an empty set.
		Set<Long> returnSet = new HashSet<>(set.size());
		// Chunks of 1000 pairs limit the size of each query's OR list. For example, 2500 pairs
		// make three queries of 1000, 1000 and 500.
		List<Set<Tuple2<Long, BigDecimal>>> sets = splitSet(set, 1000);
		for (Set<Tuple2<Long, BigDecimal>> chunk : sets) {
			QFilter idFil = new QFilter("id", "=", this.sourceId);
			QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", this.targetId);
			QFilter operateFil;
			if ((!"save".equals(this.operate)) && (!"submit".equals(this.operate))) {
				operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", this.operate);
			} else {
				List<String> operateList = new LinkedList<>();
				operateList.add("save");
				operateList.add("submit");
				operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
				operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
			}
			QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", this.tombstone);
			// The filter starts from a condition that never holds, so a row matches only through
			// one of the target entry and amount pairs OR-ed onto it.
			QFilter filter = new QFilter("1", "!=", 1);
			for (Tuple2<Long, BigDecimal> tuple : chunk) {
				QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", tuple.t1);

				QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", tuple.t2);
				targetEntryFil.and(amountFil);
				filter.or(targetEntryFil);
			}
			// try-with-resources closes the data set once its rows are read.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("hasWritedBack", "fr_glreim_paybill",
					"paymentplan.id", new QFilter[] { idFil, targetIdFil, filter, operateFil, tombstoneFil }, null)) {
				for (Row row : dataSet) {
					Long entryid = row.getLong("paymentplan.id");
					returnSet.add(entryid);
				}
			}
		}
		return returnSet;
	}

	/**
	 * Splits a set into chunks in its iteration order, closing a chunk each time the running count
	 * reaches a multiple of chunkSize.
	 */
	private static <T> List<Set<T>> splitSet(Set<T> originalSet, int chunkSize) {
		List<Set<T>> chunks = new ArrayList<>();

		int count = 0;
		Set<T> currentChunk = new HashSet<>(chunkSize);

		for (T element : originalSet) {
			currentChunk.add(element);
			count++;

			if (count % chunkSize == 0) {
				chunks.add(currentChunk);
				currentChunk = new HashSet<>();
			}
		}

		// This adds the last partial chunk; when the size is an exact multiple, nothing is left to
		// add.
		if (!currentChunk.isEmpty()) {
			chunks.add(currentChunk);
		}

		return chunks;
	}
}
