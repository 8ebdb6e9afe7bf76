/*
 * Maps the two bill statuses that the pay-status rules use to the codes stored in billstatus.
 */
package kd.fi.fr.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    // 审核通过
    PASS_STATUS("C"),
    // 已付款
    PAYED_STATUS("D");

    private final String type;

    BillStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
