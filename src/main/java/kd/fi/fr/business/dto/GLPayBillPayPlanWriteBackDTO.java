/*
 * Carries one write-back record that links a source payment-plan entry to its target payment
 * entry. Alongside the two entry ids and the target sequence it holds the actual amount paid, the
 * payee bank account number, the payee bank reference and the payment memo. It holds plain state
 * only: each field has an unchecked getter and setter, so any field stays null until a caller sets
 * it.
 */
package kd.fi.fr.business.dto;

import java.math.BigDecimal;

/**
 * 付款计划回填数据 dto
 * 
 */
public class GLPayBillPayPlanWriteBackDTO {
	// 付款计划分录ID（源）
	private Long sourceEntryId;
    // 对应付款分录id（目标）
    private Long targetEntryId;
    // 原始序号（问题），目标则为序号
    private String targetEntrySeq;

    // 实际付款金额
    private BigDecimal amount;

    // 原收款账号（问题），目标则为收款账号
    private String payeebanknum;
    // 原收款银行支行（问题），目标则为收款银行
    private Long payeebank;
    
    // 原付款摘要（问题），目标则为付款摘要
    private String rebackdesc;

	public Long getSourceEntryId() {
		return sourceEntryId;
	}

	public void setSourceEntryId(Long sourceEntryId) {
		this.sourceEntryId = sourceEntryId;
	}

	public Long getTargetEntryId() {
		return targetEntryId;
	}

	public void setTargetEntryId(Long targetEntryId) {
		this.targetEntryId = targetEntryId;
	}

	public String getTargetEntrySeq() {
		return targetEntrySeq;
	}

	public void setTargetEntrySeq(String targetEntrySeq) {
		this.targetEntrySeq = targetEntrySeq;
	}

	/**
	 * Amount is a BigDecimal, so callers comparing it should use compareTo, since BigDecimal
	 * equals also compares scale (1.0 is not equal to 1.00).
	 */
	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getPayeebanknum() {
		return payeebanknum;
	}

	public void setPayeebanknum(String payeebanknum) {
		this.payeebanknum = payeebanknum;
	}

	public Long getPayeebank() {
		return payeebank;
	}

	public void setPayeebank(Long payeebank) {
		this.payeebank = payeebank;
	}

	public String getRebackdesc() {
		return rebackdesc;
	}

	public void setRebackdesc(String rebackdesc) {
		this.rebackdesc = rebackdesc;
	}
	
}
