/*
 * Applies write-back requests from downstream payment documents to a general-ledger payment claim
 * bill ("fr_glreim_paybill") and its payment-plan rows. invokeWrite handles each request under a
 * distributed lock keyed by the source bill id. It first sorts the plan rows into ignore, update,
 * delete or add groups by comparing the request with the live write-back records already stored.
 * It then adjusts each row's locked, unlocked, settled and unsettled amounts and appends
 * write-back sub-records. Finally it checks the bill totals and saves the bill unless the
 * operation is a validate one. For salary and insurance requests that end in the paid status, it
 * pushes a downstream receipt bill.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.util.CollectionUtils;
import kd.fi.fr.business.dto.GLPayBillPayPlanWriteBackDTO;
import kd.fi.fr.business.dto.GLPayBillWriteBackDTO;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.enums.WriteBackOperateEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.utils.CheckUtils;

/**
 * Holds no instance state beyond a static logger, so the loaded bill object passed between the
 * private methods is the only shared state during one request.
 */
public class GLPayBillWriteBack {
	private static final Log log = LogFactory.getLog(GLPayBillWriteBack.class);
	/**
	 * @Description 总账付款报账单待回写队列执行反写，并根据状态推动总账收款报账单
	 * @Param [billWriteBackDTOs]
	 * @return java.lang.String
	 **/
	public String invokeWrite(List<GLPayBillWriteBackDTO> billWriteBackDTOs) {
		
		// An empty or null list fails before any lock is taken or any bill is loaded.
		if (CollectionUtils.isEmpty(billWriteBackDTOs)) {
			throw new KDBizException(
					ResManager.loadKDString("下游单据反写总账付款报账单异常，信息为空。", "GLPayBillWriteBackTask_21", "fi-fr-business"));
		}
		log.info("总账付款报账单开始执行反写，GLPayBillWriteBackDTOs.size= " + billWriteBackDTOs.size());
		
		// Requests are handled one after another, and exceptions are not caught inside the loop. A
		// failure therefore stops every later request, while bills already saved by earlier
		// iterations stay saved.
		for(GLPayBillWriteBackDTO billWriteBackDTO : billWriteBackDTOs) {
			
			long sourceId = billWriteBackDTO.getSourceId();
			String operate = billWriteBackDTO.getOperate();
			Long targetId = billWriteBackDTO.getTargetId();
			log.info("总账付款报账单【开始执行反写】，sourceId= " + sourceId + " ，operate=" + operate);

			//代发单重付时，指定操作无需反写
			boolean notWB = checkAgentRepay(billWriteBackDTO);
			// The repay skip is decided before locking, so skipped requests never touch or load
			// the bill.
			if (notWB) {
				log.info("总账付款报账单，sourceId= " + sourceId + " ，operate=" + operate + "，【失败重付】无需反写");
				continue;
			}
			
			//逐单加锁处理
			try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
					"writeback fr_glreim_paybill, id：" + sourceId);){
				dLock.lock();
				// The bill is loaded only after the lock is held, so it already includes whatever
				// the previous lock holder saved.
				DynamicObject reimPayBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
				if (reimPayBill == null) {
					throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款单异常，未查询到总账付款报账单信息。",
							"GLPayBillWriteBackTask_22", "fi-fr-business"));
				}
				
				//判断收款信息是否在变更中
				checkPayeeInfo(billWriteBackDTO);
				
				//解析付款计划分录、封装数据到map
				DynamicObjectCollection payPlanEntry = reimPayBill.getDynamicObjectCollection("paymentplan");
				// The three totals are summed over every plan row after that row has been
				// adjusted, so they describe the bill's state after this write-back.
				BigDecimal settledAmtSum = BigDecimal.ZERO;
				BigDecimal lockedAmtSum = BigDecimal.ZERO;
				BigDecimal paymentAmtSum = BigDecimal.ZERO;
				//对数据库已反写、和本次新增反写的数据根据情况进行处理
				//幂等性处理：1. 已反写且金额一致，2. 已反写但金额不一致，3. 需删除反写记录, 4. 本次新增反写
				//key的值包括ignoreWriteBackEntryIdSet、deleteWroteBackEntryIdSet、updateWriteBackEntryIdSet
				Map<String, Set<Long>> writeBackEntryIdMap =getWriteBackEntryIdMap(billWriteBackDTO);
				// Entries that appear in none of the three sets but are named in the request are
				// treated as new write-backs through addWriteBackMap below.
				Set<Long> ignoreWriteBackEntryIdSet = writeBackEntryIdMap.get("ignoreWriteBackEntryIdSet");
				Set<Long> deleteWroteBackEntryIdSet = writeBackEntryIdMap.get("deleteWroteBackEntryIdSet");
				Set<Long> updateWriteBackEntryIdSet = writeBackEntryIdMap.get("updateWriteBackEntryIdSet");
				
				List<GLPayBillPayPlanWriteBackDTO> payplans = billWriteBackDTO.getPayplans();
				//将需要新增反写的数据放入map中
				Map<Long, GLPayBillPayPlanWriteBackDTO> addWriteBackMap = new HashMap<>(payplans.size());
				for(GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO : payplans) {
					addWriteBackMap.put(payPlanWriteBackDTO.getSourceEntryId(), payPlanWriteBackDTO);
				}

				//识别是否为校验操作
				boolean isValidate = verifyOperate(operate);
				
				// Bank mismatch messages from agent-pay rows are collected across all rows so they
				// can be reported together. They are thrown only after the total-amount check.
				StringBuilder bankErrorBuilder = new StringBuilder();
				//循环付款计划分录进行操作
				for(DynamicObject payPlan : payPlanEntry) {

					// The branches are tested in order, update first. An entry that landed in both
					// the update and ignore sets is therefore treated as an update.
					long entryId = payPlan.getLong("id");
					// An update first reverses every live record of the same target row and
					// operation, then adds a fresh record with the new amount. The net effect
					// replaces the old amount rather than adding to it.
					if (updateWriteBackEntryIdSet.contains(entryId)) {
						GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO = addWriteBackMap.get(entryId);
						// Both the request operation and each stored record's operation pass
						// through convertOp, so records match whenever their converted codes are
						// equal.
						String updateWriteBackOp = GLPayBillPayStatusJudge.convertOp(operate);
						//查找同一下游单据行相同操作且未删除的反写记录
						DynamicObjectCollection writebacks = payPlan.getDynamicObjectCollection("payplanwriteback");
						for (DynamicObject writeback : writebacks) {
							String writebackOp = GLPayBillPayStatusJudge.convertOp(writeback.getString("operate"));
							// The match uses target id, target entry id and the converted
							// operation on live records; the target entity is not compared here.
							boolean samewb = writeback.getLong("targetid") == billWriteBackDTO.getTargetId()
									&& writeback.getLong("targetentryid") == payPlanWriteBackDTO.getTargetEntryId()
									&& StringUtils.equals(writebackOp, updateWriteBackOp)
									&& !writeback.getBoolean("tombstone");
							// Example: an old record of 100 with lockedamt 100 and unlockamt 0 is
							// reversed to lockedamt 0 and unlockamt 100. A new SAVE of 80 in
							// addWriteBack then yields lockedamt 80 and unlockamt 20.
							if (samewb) {
								//找到，将该条标记删除，lockedamt & unlockamt逆向扣减
								writeback.set("tombstone", true);
								BigDecimal wbAmount = writeback.getBigDecimal("amount");
								BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
								BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
								log.info("总账付款报账单updateWriteBackMap【还原金额】， operate= " + operate + "， 【计算前金额】，"
										+ " unlockAmt= " + unlockAmt + "， lockedAmt= " + lockedAmt);
								lockedAmt = lockedAmt.subtract(wbAmount);
								unlockAmt = unlockAmt.add(wbAmount);
								payPlan.set("lockedamt", lockedAmt);
								payPlan.set("unlockamt", unlockAmt);
								log.info("总账付款报账单updateWriteBackMap【还原金额】， operate= " + operate + "， 【计算后金额】，"
										+ " unlockAmt= " + unlockAmt + "， lockedAmt= " + lockedAmt);
							}
						}
						//新增反写记录
						
						addWriteBack(billWriteBackDTO, payPlanWriteBackDTO, reimPayBill, payPlan, bankErrorBuilder);
						
					}else if (deleteWroteBackEntryIdSet.contains(entryId)) {
						//删除反写记录
						calDeletePlanAmt(payPlan, targetId, operate);
					}else if (ignoreWriteBackEntryIdSet.contains(entryId)) {
						//跳过、不处理
					}else if (addWriteBackMap.containsKey(entryId)) {
						//新增反写记录
						GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO = addWriteBackMap.get(entryId);
						
						// New rows go through the full addWriteBack path: bank check, amount
						// calculation, row status, then a new sub-record.
						addWriteBack(billWriteBackDTO, payPlanWriteBackDTO, reimPayBill, payPlan, bankErrorBuilder);
	
						//退票时记录分录退票描述
						if (StringUtils.equals(operate, WriteBackOperateEnum.CHARGEBACK.getValue())) {
							// The charge-back flag and description are set only in the new-row
							// branch, not when an existing charge-back is updated.
							payPlan.set("reback", true);
							payPlan.set("rebackdesc", payPlanWriteBackDTO.getRebackdesc());
						}
						
					}
					
					// Rows outside every set still count toward the totals, so the bill-level
					// checks always cover the whole bill.
					lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
					settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
					paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
					
				}
				//校验付款总金额是否超额
				GLPayBillPayStatusJudge.checkTotalAmtExcess(reimPayBill, operate, 
						settledAmtSum, lockedAmtSum, paymentAmtSum);
				//针对银行账号异常汇总报错
				if (bankErrorBuilder.length() > 0) {
					// Thrown after row amounts were changed in memory but before saving, so
					// nothing is persisted for this bill.
					throw new KDBizException(bankErrorBuilder.toString());
				}
				
				//校验操作不保存
				if(!isValidate) {
					//更新付款单状态
					GLPayBillPayStatusJudge.billPayStatusJudge(reimPayBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
					// Captured before the save so the SQL update after it can write back the
					// pre-save modifier and time, keeping the write-back out of the bill's
					// modification fields.
					DynamicObject modifier = reimPayBill.getDynamicObject("modifier");
					Object modifytime = reimPayBill.get("modifytime");
					// 保存数据
					Object[] result = SaveServiceHelper.save(new DynamicObject[]{ reimPayBill });
					// 还原保存前的修改人和修改时间
					String sql = "update t_fr_glrpaybill set fmodifierid = ? , fmodifytime = ? where fid = ?";
					// The direct update runs on the "fi" route, bypasses the save service, and
					// targets only this bill's id.
					DB.execute(DBRoute.of("fi"), sql, new Object[] { modifier.getLong("id"), modifytime ,reimPayBill.getLong("id")});
					afterSaveData(result, operate);

					// 判断是工资/保险报销单，如果是付款状态，需要推单
					String requestBillType = reimPayBill.getString("requestbilltype");
					// The push happens only for salary or insurance request types, and only when
					// billPayStatusJudge has left the bill in the paid status. Validate operations
					// never reach it.
					if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)
							|| StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
						// 单据是否是已付款状态
						String billStatus = reimPayBill.getString("billstatus");
						if (StringUtils.equals(billStatus, BillStatusEnum.PAYED_STATUS.getType())) {
							// 已付款推下游收款
							log.info("总账付款报账单【下推总账收款报账单开始】，sourceId= " + sourceId);
							GLReimPayBillCommonHelper.reimPayPushReimRec(reimPayBill, "pay");
							log.info("总账付款报账单【下推总账收款报账单结束】，sourceId= " + sourceId);
						}
					}
				}
			}
			log.info("总账付款报账单【结束执行反写】，sourceId= " + sourceId + " ，operate=" + operate) ;
		}
		// The method always returns null; callers learn of failures only through exceptions.
		return null;
	}

	
	/**
	 * 
	 * @Description 代发单重付时，指定操作不反写
	 * @param billWriteBackDTO
	 * @return boolean
	 */
	private boolean checkAgentRepay(GLPayBillWriteBackDTO billWriteBackDTO) {
		// Returns true only for agent-pay bills ("cas_agentpaybill") flagged as a repay whose
		// operation is in the list below.
		String targetEntity = billWriteBackDTO.getTargetEntity();
		String operate = billWriteBackDTO.getOperate();
		List<String> notWBOp = new ArrayList<>();
		notWBOp.add(WriteBackOperateEnum.SAVEVALIDATE.getValue());
		notWBOp.add(WriteBackOperateEnum.DELETEVALIDATE.getValue());
		notWBOp.add(WriteBackOperateEnum.SUBMITVALIDATE.getValue());
		notWBOp.add(WriteBackOperateEnum.UNAUDITVALIDATE.getValue());
		notWBOp.add(WriteBackOperateEnum.AUDITVALIDATE.getValue());
		notWBOp.add(WriteBackOperateEnum.UNAUDITVALIDATE.getValue());
		notWBOp.add(WriteBackOperateEnum.SAVE.getValue());
		notWBOp.add(WriteBackOperateEnum.DELETE.getValue());
		notWBOp.add(WriteBackOperateEnum.SUBMIT.getValue());
		notWBOp.add(WriteBackOperateEnum.UNSUBMIT.getValue());
		notWBOp.add(WriteBackOperateEnum.AUDIT.getValue());
		notWBOp.add(WriteBackOperateEnum.UNAUDIT.getValue());
		boolean isrepay = billWriteBackDTO.isIsrepay();
		// Example: an agent-pay repay with SAVE is skipped, but the same repay with a pay
		// operation is not in the list and is processed.
		return StringUtils.equals(targetEntity, "cas_agentpaybill") && isrepay && notWBOp.contains(operate);
	}


	/**
	 * Reverses only live records whose operation is "save" and whose target id matches. Their
	 * amount moves from locked back to unlocked, and each record is tombstoned rather than
	 * removed.
	 */
	private void calDeletePlanAmt(DynamicObject payPlan, Long targetId, String operate) {
		log.info("总账付款报账单【分录行删除】，entryid = " + payPlan.get("id"));
		
		BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
		BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
		
		DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
		//逆向循环，将待删除的反写记录标记删除
		for (int j = payPlanSubEntry.size() - 1; j >= 0; j--) {

			DynamicObject payPlanSub = payPlanSubEntry.get(j);
			// Target entity and target entry id are not compared, so every live "save" record of
			// that target id on this row is reversed.
			boolean hasWroteBack = StringUtils.equals("save", payPlanSub.getString("operate"))
					&& targetId == payPlanSub.getLong("targetid") && !payPlanSub.getBoolean("tombstone");
			if (hasWroteBack) {
				//针对保存的反写记录，还原lockedamt、unlockamt
				BigDecimal lastAmount = payPlanSub.getBigDecimal("amount");
				// Example: a record of 50 with unlockamt 0 and lockedamt 50 becomes unlockamt 50
				// and lockedamt 0.
				unlockAmt = unlockAmt.add(lastAmount);
				lockedAmt = lockedAmt.subtract(lastAmount);
				payPlan.set("unlockamt", unlockAmt);
				payPlan.set("lockedamt", lockedAmt);
				payPlanSub.set("tombstone", true);
			}
		}
		//更新付款单计划状态
		GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan);
	}


	/**
	 * The payee-change check runs only for save, submit and their validate forms. A non-empty
	 * result string from the helper is treated as the error message.
	 */
	private void checkPayeeInfo(GLPayBillWriteBackDTO billWriteBackDTO) {
		
		log.info("判断收款信息是否在变更中，sourceId：" + billWriteBackDTO.getSourceId());
		String operate = billWriteBackDTO.getOperate();
		if (StringUtils.equals(WriteBackOperateEnum.SAVE.getValue(), operate)
				|| StringUtils.equals(WriteBackOperateEnum.SAVEVALIDATE.getValue(), operate)
				|| StringUtils.equals(WriteBackOperateEnum.SUBMIT.getValue(), operate)
				|| StringUtils.equals(WriteBackOperateEnum.SUBMITVALIDATE.getValue(), operate)) {
			
			// The helper receives the single source bill id and the source entry ids named in the
			// request.
			Set<Long> sourceBillIds = new HashSet<>(16);
			sourceBillIds.add(billWriteBackDTO.getSourceId());
			Set<Long> sourceBillPlanIds = new HashSet<>(16);
			List<GLPayBillPayPlanWriteBackDTO> payplans = billWriteBackDTO.getPayplans();
			for (GLPayBillPayPlanWriteBackDTO planDto : payplans) {
				sourceBillPlanIds.add(planDto.getSourceEntryId());
			}
			String opResult = GLPayBillPayStatusJudge.checkPayeeInfo(billWriteBackDTO.getOperate(), sourceBillIds,
					sourceBillPlanIds);
			if (StringUtils.isNotEmpty(opResult)) {
				throw new KDBizException(opResult);
			}
		}

		log.info("判断收款信息是否在变更中【结束】，sourceId：" + billWriteBackDTO.getSourceId());
	}


	/**
	 * Compares the payee account and bank on the bill with those sent by the downstream row.
	 * Multi-payee bills use the per-row fields, and other bills use the header fields.
	 */
	private String validateBankInfo(String targetEntity, GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO, DynamicObject payPlan,
			DynamicObject reimPayBill) {
		
		StringBuilder errorBuilder = new StringBuilder();
		
		long sourceId = reimPayBill.getLong("id");
		log.info("开始【校验收款信息】， sourceId= " + sourceId);
		
		boolean ismultipayee = reimPayBill.getBoolean("ismultipayee");
		String payeeaccount = "";
		long payeebankId = 0L;
		String changeStatus = "";
		if(ismultipayee) {
			payeeaccount = payPlan.getString("mutilpayeeaccount");
			DynamicObject payeebank = payPlan.getDynamicObject("mutilpayeebank");
			if(payeebank != null) {
				payeebankId = payeebank.getLong("id");
			}
			changeStatus = payPlan.getString("mutilreceiptstatus");
		}else {
			payeeaccount = reimPayBill.getString("payeeaccount");
			DynamicObject payeebank = reimPayBill.getDynamicObject("payeebank");
			if(payeebank != null) {
				payeebankId = payeebank.getLong("id");
			}
			changeStatus = reimPayBill.getString("receiptstatus");
		}
		long payeebank = payPlanWriteBackDTO.getPayeebank();
		String payeebanknum = payPlanWriteBackDTO.getPayeebanknum();
		
		// Both account numbers pass through bankNumberCheck before comparison, so formatting
		// differences handled there do not cause a mismatch.
		if (StringUtils.isNotEmpty(payeeaccount)) {
			payeeaccount = CheckUtils.bankNumberCheck(payeeaccount);
		}
		if (StringUtils.isNotEmpty(payeebanknum)) {
			payeebanknum = CheckUtils.bankNumberCheck(payeebanknum);
		}
		
		// Both the account text and the bank id must match. A missing bank on the bill leaves
		// payeebankId at 0.
		boolean payeeInfoSame = StringUtils.equals(payeeaccount, payeebanknum) && payeebank == payeebankId;
		
		// A mismatch matters only when the change status equals "2"; otherwise differing payee
		// data passes silently.
		boolean hasChanged  = StringUtils.equals("2", changeStatus);

		if(hasChanged && !payeeInfoSame) {
			
			// A payment bill ("cas_paybill") fails at once. An agent-pay bill adds one line per
			// row, using the target row sequence. Other target entities return an empty string.
			if ("cas_paybill".equals(targetEntity)) {
				throw new KDBizException(ResManager.loadKDString("“收款账号”或“收款银行”与上游单对应字段值不一致，请退出并重新下推。",
						"GLPayBillWriteBackTask_19", "fi-fr-business"));
			}
			if ("cas_agentpaybill".equals(targetEntity)) {
				errorBuilder.append(String.format(ResManager.loadKDString("第%1$s行：“收款账号”或“收款银行”与上游单对应字段值不一致，请删除该行或重新下推。",
						"GLPayBillWriteBackTask_24", "fi-fr-business"),
						payPlanWriteBackDTO.getTargetEntrySeq())).append("\n");
			}
		}
		
		log.info("【校验收款信息】结束， sourceId= " + sourceId);
		return errorBuilder.toString();
	}


	/**
	 * @Description 计算付款单付款计划实付金额未付金额 + 校验
	 **/
	private void calAmtAndValidate(String operate, BigDecimal amount, DynamicObject payPlan) {

		BigDecimal payAmount = payPlan.getBigDecimal("payamount");
		BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
		BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
		BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
		BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

		log.info("总账付款报账单， operate= " + operate + "， 【计算前金额】，"
				  + " unlockAmt= " + unlockAmt
				  + "， lockedAmt= " + lockedAmt
				  + "， unsettleAmt= " + unsettleAmt
				  + "， settledAmt= " + settledAmt);

		// The direction must match the planned amount. For example, payamount 100 with amount -20
		// throws, and an amount of 0 against a nonzero plan also throws because the signs differ.
		if (payAmount.signum() != amount.signum()) {
			throw new KDBizException(
					ResManager.loadKDString("仅允许同方向金额修改，正数金额仅能修改为正数金额，负数金额仅能修改为负数金额。",
							"GLPayBillWriteBackTask_26", "fi-fr-business"));
		}


		// An operation code unknown to WriteBackOperateEnum stops the request before any amount
		// changes.
		WriteBackOperateEnum writeBackOperateEnum = WriteBackOperateEnum.getTypeByVal(operate);
		if (writeBackOperateEnum == null) {
			throw new KDBizException(
					ResManager.loadKDString("下游单据反写总账付款单异常，操作编码不正确。", "GLPayBillWriteBackTask_23", "fi-fr-business"));
		}
		// Example with payamount 100: SAVE 30 moves lockedamt 0 to 30 and unlockamt 100 to 70. PAY
		// 30 then moves lockedamt 30 to 0, settledamt 0 to 30 and unsettleamt 100 to 70. CANCELPAY
		// reverses that move, and CHARGEBACK or DELETE return locked to unlocked.
		switch (writeBackOperateEnum) {
			case SAVEVALIDATE:
			case SUBMITVALIDATE:
			case SAVE:
			case SUBMIT:
				lockedAmt = lockedAmt.add(amount);
				unlockAmt = unlockAmt.subtract(amount);
				break;
			case PAYVALIDATE:
			case PAY:
				lockedAmt = lockedAmt.subtract(amount);
				settledAmt = settledAmt.add(amount);
				unsettleAmt = unsettleAmt.subtract(amount);
				break;
			case CANCELPAYVALIDATE:
			case CANCELPAY:
				lockedAmt = lockedAmt.add(amount);
				settledAmt = settledAmt.subtract(amount);
				unsettleAmt = unsettleAmt.add(amount);
				break;
			case CHARGEBACKVALIDATE:
			case CHARGEBACK:
				lockedAmt = lockedAmt.subtract(amount);
				unlockAmt = unlockAmt.add(amount);
				break;
			case DELETEVALIDATE:
			case DELETE:
				lockedAmt = lockedAmt.subtract(amount);
				unlockAmt = unlockAmt.add(amount);
				break;
			// Operations not listed, such as audit, leave the amounts unchanged but still go
			// through the excess check below.
			default:
				break;
		}
		log.info("总账付款报账单， operate= " + operate
				  + "， 【计算后金额】， unlockAmt= " + unlockAmt
				  + "， lockedAmt= " + lockedAmt
				  + "， unsettleAmt= " + unsettleAmt
				  + "， settledAmt= " + settledAmt);
		payPlan.set("lockedamt", lockedAmt);
		payPlan.set("unlockamt", unlockAmt);
		payPlan.set("settledamt", settledAmt);
		payPlan.set("unsettleamt", unsettleAmt);

		//校验金额是否超额
		String excessResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
		if (StringUtils.isNotEmpty(excessResult)) {
			throw new KDBizException(excessResult);
		}
	}

	/**
	 * Splits the plan rows into idempotency groups. It compares the request with the live
	 * write-back records already stored for the same bill, target entity, target id and matching
	 * operation.
	 */
	private Map<String, Set<Long>> getWriteBackEntryIdMap(GLPayBillWriteBackDTO billWriteBackVo){
		Map<String, Set<Long>> map = new HashMap<>(4);
		long sourceId = billWriteBackVo.getSourceId();
		String targetEntity = billWriteBackVo.getTargetEntity();
		long targetId = billWriteBackVo.getTargetId();
		String operate = billWriteBackVo.getOperate();
		List<GLPayBillPayPlanWriteBackDTO> payplans = billWriteBackVo.getPayplans();
		Set<Long> hasWroteBackEntryIdSet = new HashSet<>(payplans.size());
		Set<Long> updateWriteBackEntryIdSet = new HashSet<>(payplans.size());
		Set<Long> deleteWroteBackEntryIdSet = new HashSet<>(payplans.size());
		Set<Long> ignoreWriteBackEntryIdSet = new HashSet<>(payplans.size());
		log.info("开始处理本次反写幂等处理，入参：" + "sourceId= " + sourceId + " ，operate= " + operate);
		
		// A request with no plan rows is rejected.
		if (CollectionUtils.isEmpty(payplans)) {
			throw new KDBizException(
					ResManager.loadKDString("下游单据反写总账付款报账单异常，分录信息为空。", "GLPayBillWriteBackTask_20", "fi-fr-business"));
		}

		
		//判断是否重复写入反写记录
		QFilter idFil = new QFilter("id", "=", sourceId);	
		QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
		QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
		// The operation filter comes from the helper, so records under related operation codes it
		// accepts are matched too.
		QFilter operateFil = GLPayBillPayStatusJudge.buildOpQFilter4WB("paymentplan.payplanwriteback.operate", operate);
		QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", "0");	
		
		// The query returns one flat row per matching write-back record, carrying its plan row id,
		// target entry id and amount.
		DynamicObjectCollection payplanwritebacks = QueryServiceHelper.query("fr_glreim_paybill", "paymentplan.payplanwriteback.targetentryid, "
				+ "paymentplan.payplanwriteback.amount, paymentplan.id", new QFilter[] {idFil, targetEntityFil, targetIdFil, operateFil, tombstoneFil});
		log.info("查询反写记录数量：" + payplanwritebacks.size());
		
		for (DynamicObject payPlanWriteBack : payplanwritebacks) {
			// 有反写记录的分录行
			hasWroteBackEntryIdSet.add(payPlanWriteBack.getLong("paymentplan.id"));
			//匹配本次反写的分录行
			for (GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo : payplans) {
				// A pair matches on both source plan row and target row. An equal amount
				// (compareTo, so 100 and 100.00 are equal) means ignore; any other amount means
				// update.
				if (payPlanWriteBack.getLong("paymentplan.id") == payPlanWriteBackVo.getSourceEntryId() && payPlanWriteBack.getLong("paymentplan.payplanwriteback.targetentryid") == payPlanWriteBackVo.getTargetEntryId()) {
					if (payPlanWriteBack.getBigDecimal("paymentplan.payplanwriteback.amount")
							.compareTo(payPlanWriteBackVo.getAmount()) == 0) {
						//忽略的分录行
						ignoreWriteBackEntryIdSet.add(payPlanWriteBackVo.getSourceEntryId());
					}else {
						//更新反写金额
						updateWriteBackEntryIdSet.add(payPlanWriteBackVo.getSourceEntryId());
					}

				}
			}

		}

		log.info("查询反写记录，hasWroteBackEntryIdSet.size= " + hasWroteBackEntryIdSet.size() + ", ignoreWriteBackEntryIdSet= " + ignoreWriteBackEntryIdSet.size() + ", updateWriteBackEntryIdSet= " + updateWriteBackEntryIdSet.size());
		//hasWroteBackEntryIdSet中剔除ignore、update分录，剩余的分录需要删除反写记录
		hasWroteBackEntryIdSet.removeAll(ignoreWriteBackEntryIdSet);
		hasWroteBackEntryIdSet.removeAll(updateWriteBackEntryIdSet);
		// Example: stored records on rows A, B and C, with a request of A at the same amount and B
		// at a new amount. This gives ignore {A}, update {B} and delete {C}.
		deleteWroteBackEntryIdSet.addAll(hasWroteBackEntryIdSet);

		log.info("处理本次反写幂等处理结束，入参：" + "sourceId= " + sourceId + " ，operate= " + operate + ", deleteWroteBackEntryIdSet = " + deleteWroteBackEntryIdSet.size());

		map.put("ignoreWriteBackEntryIdSet", ignoreWriteBackEntryIdSet);
		map.put("deleteWroteBackEntryIdSet", deleteWroteBackEntryIdSet);
		map.put("updateWriteBackEntryIdSet", updateWriteBackEntryIdSet);
		return map;
	}


	/**
	 * Validate operations run every calculation and check in invokeWrite but skip the save, the
	 * SQL update and the downstream push.
	 */
	public boolean verifyOperate(String operate) {
		ArrayList<String> operates = new ArrayList<>();
		operates.add(WriteBackOperateEnum.SAVEVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.UNSUBMITVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.AUDITVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.UNAUDITVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.PAYVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.CANCELPAYVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.REFUNDVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.RENOTEVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.DELETEVALIDATE.getValue());
		operates.add(WriteBackOperateEnum.SUBMITVALIDATE.getValue());
		return operates.contains(operate);
	}


	/**
	 * @Description 设置付款计划分录反写
	 * @Param [payPlan, billWriteBackVo, payPlanWriteBackVo]
	 * @return void
	 **/
	private void setPayPlanSubEntry(DynamicObject payPlan, GLPayBillWriteBackDTO billWriteBackVo,
			GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo) {

		// Tombstones earlier records that this operation cancels out, then always appends a new
		// live record for the current operation.
		DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");

		log.info("总账付款报账单【设置付款计划子分录（反写）】开始， entryid= " + payPlan.get("id")
				+ "， payPlanSubEntry.size= " + payPlanSubEntry.size());
		
		String thisOp = billWriteBackVo.getOperate();
		
		for (DynamicObject payPlanSub : payPlanSubEntry) {
			
			String subOp = payPlanSub.getString("operate");
			
			// Amounts are compared by absolute value, so a PAY of 100 pairs with a CANCELPAY of
			// 100 or -100 on the same target row. The tombstone flag is not checked here.
			boolean subEntryCompare = billWriteBackVo.getTargetEntity().equals(payPlanSub.getString("targetentity"))
					&& billWriteBackVo.getTargetId() == payPlanSub.getLong("targetid")
					&& payPlanWriteBackVo.getTargetEntryId() == payPlanSub.getLong("targetentryid")
					&& payPlanWriteBackVo.getAmount().abs().compareTo(payPlanSub.getBigDecimal("amount").abs()) == 0;
					
			//同一下游单据行、金额相同的付款与取消付款配对，将之前的反写记录标记删除
			if (subEntryCompare) {
				boolean subPay = WriteBackOperateEnum.PAY.getValue().equals(subOp) && WriteBackOperateEnum.CANCELPAY.getValue().equals(thisOp);
				boolean subCancelPay = WriteBackOperateEnum.CANCELPAY.getValue().equals(subOp) && WriteBackOperateEnum.PAY.getValue().equals(thisOp);
				// Only the older record is tombstoned. The current pay or cancel-pay is still
				// appended below.
				if(subPay ||subCancelPay) {
					payPlanSub.set("tombstone", true);
					log.info("总账付款报账单【设置付款计划子分录（反写）】-- 配对操作反写记录，设置 tombstone= 1，"
							+ " entryid= " + payPlan.get("id")
							+ "， payPlanSubid= " + payPlanSub.get("id")
							+ "， subOp= " + subOp);
					continue;
				}
			}
			//保存或提交时，将未删除的取消付款反写记录标记删除
			if((WriteBackOperateEnum.SAVE.getValue().equals(thisOp) || WriteBackOperateEnum.SUBMIT.getValue().equals(thisOp)) 
					&& WriteBackOperateEnum.CANCELPAY.getValue().equals(subOp) && !payPlanSub.getBoolean("tombstone")) {
				payPlanSub.set("tombstone", true);
				log.info("总账付款报账单【设置付款计划子分录（反写）】-- 逆向场景，设置 tombstone= 1，"
						+ " entryid= " + payPlan.get("id")
						+ "， payPlanSubid= " + payPlanSub.get("id")
						+ "， subOp= " + subOp);
				continue;
			}
		}
		
		// The sequence is the previous record count plus one, and tombstoned records are included
		// in that count.
		int size = payPlanSubEntry.size();
		DynamicObject payPlanSub = payPlanSubEntry.addNew();
		payPlanSub.set("targetentity", billWriteBackVo.getTargetEntity());
		payPlanSub.set("targetid", billWriteBackVo.getTargetId());
		payPlanSub.set("targetentryid", payPlanWriteBackVo.getTargetEntryId());
		payPlanSub.set("operate", billWriteBackVo.getOperate());
		payPlanSub.set("writebacktime", new Date());
		payPlanSub.set("amount", payPlanWriteBackVo.getAmount());
		payPlanSub.set("tombstone", "0");
		size = size + 1;
		payPlanSub.set("seq", size);
		log.info("总账付款报账单【设置付款计划子分录（反写）】结束， entryid= " + payPlan.get("id")
				+ "， payPlanSubEntry.size= " + payPlanSubEntry.size());
	}
	
	
	/**
	 * Runs its steps in a fixed order. The bank check comes first, so a payment-bill mismatch
	 * throws before amounts change. Next come the amount move and excess check, then the row
	 * status, which sees the new amounts, and last the new sub-record.
	 */
	private void addWriteBack(GLPayBillWriteBackDTO billWriteBackDTO, 
			GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo, DynamicObject reimPayBill, 
			DynamicObject payPlan, StringBuilder bankErrorBuilder) {
		
		long sourceId = billWriteBackDTO.getSourceId();
		String operate = billWriteBackDTO.getOperate();
		String targetEntity = billWriteBackDTO.getTargetEntity();
		long entryId = payPlan.getLong("id");
		//校验银行信息
		String bankError = validateBankInfo(targetEntity, payPlanWriteBackVo, payPlan, reimPayBill);
		//汇总银行错误消息备用
		bankErrorBuilder.append(bankError);
		
		BigDecimal amount = payPlanWriteBackVo.getAmount();
		log.info("总账付款报账单【处理金额逻辑开始】，"
				+ " sourceId= " + sourceId
				+ "， 操作=" + operate
				+ "， entryid= " + entryId
				+ "， amount= " + amount);
		//计算金额
		calAmtAndValidate(operate, amount, payPlan);
		
		log.info("总账付款报账单【处理金额逻辑结束】，"
				+ " sourceId= " + sourceId
				+ "， 操作=" + operate
				+ "， entryid= " + entryId
				+ "， amount= " + amount);
		
		//付款计划分录状态
		GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan);
		//设置付款计划子分录
		setPayPlanSubEntry(payPlan, billWriteBackDTO, payPlanWriteBackVo);
	}

	/**
	 * Builds a success message when the save returned at least one object, and a failure message
	 * otherwise.
	 */
	private String afterSaveData(Object[] saveResult, String operate) {
		if (saveResult != null && saveResult.length > 0) {
			return String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3", "fi-fr-business"), operate);
		} else {
			return String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4", "fi-fr-business"), operate);
		}

	}
}
