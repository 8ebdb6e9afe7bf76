/*
 * Pairs each payment-request kind with the code string stored on a bill, read back through
 * getValue.
 */
package kd.fi.fr.enums;

/**
 * 付款申请类型
 */
public enum RequestBillTypeEnum {
    // 工资申请
    SALARYREQUEST("salary"),
    // 保险申请
    INSURANCEREQUEST("insurance");

    private final String value;

    RequestBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
