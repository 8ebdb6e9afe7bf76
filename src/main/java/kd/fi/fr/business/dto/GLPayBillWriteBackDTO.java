/*
 * Carries one write-back request from a downstream bill to a GL pay bill: the operation code, the
 * source pay bill and target bill ids, the target entity, a repay flag and per-plan-row details.
 * Example's invokeWrite job fills it from JSON through these setters and hands a list of them to
 * GLPayBillWriteBack.
 */
package kd.fi.fr.business.dto;

import java.util.List;

/**
 * 总账付款报账单反写数据 dto
 */
public class GLPayBillWriteBackDTO {
    // 操作编码
    private String operate;
    // 总账付款报账单ID（源）
    private Long sourceId;
    // 下游单据ID（目标）
    private Long targetId;
    // 下游单据类型
    private String targetEntity;
    // 是否重付
    private boolean isrepay;
    // 付款计划反写明细
    private List<GLPayBillPayPlanWriteBackDTO> payplans;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    /**
     * The is/set pair makes the JSON property "isrepay", which stays false when unset.
     */
    public boolean isIsrepay() {
        return isrepay;
    }

    public void setIsrepay(boolean isrepay) {
        this.isrepay = isrepay;
    }

    public List<GLPayBillPayPlanWriteBackDTO> getPayplans() {
        return payplans;
    }

    public void setPayplans(List<GLPayBillPayPlanWriteBackDTO> payplans) {
        this.payplans = payplans;
    }
}
