/*
 * Lists the operation codes a downstream bill can send in a write-back, each plain code beside its
 * Validate form. getTypeByVal scans the constants in order and returns null when none matches,
 * including for null input. Matching is case-sensitive, so "cancelPay" matches and "cancelpay"
 * does not.
 */
package kd.fi.fr.enums;

/**
 * 下游单据反写操作编码
 */
public enum WriteBackOperateEnum {
    /**
     * convertOp relies on each Validate code being exactly its plain code followed by "Validate".
     */
    SAVE("save"), SAVEVALIDATE("saveValidate"),
    SUBMIT("submit"), SUBMITVALIDATE("submitValidate"),
    UNSUBMIT("unsubmit"), UNSUBMITVALIDATE("unsubmitValidate"),
    AUDIT("audit"), AUDITVALIDATE("auditValidate"),
    UNAUDIT("unaudit"), UNAUDITVALIDATE("unauditValidate"),
    DELETE("delete"), DELETEVALIDATE("deleteValidate"),
    PAY("pay"), PAYVALIDATE("payValidate"),
    CANCELPAY("cancelPay"), CANCELPAYVALIDATE("cancelPayValidate"),
    RENOTE("renote"), RENOTEVALIDATE("renoteValidate"),
    CANCELRENOTE("cancelRenote"), CANCELRENOTEVALIDATE("cancelRenoteValidate"),
    REFUND("refund"), REFUNDVALIDATE("refundValidate"),
    CANCELREFUND("cancelRefund"), CANCELREFUNDVALIDATE("cancelRefundValidate"),
    CHARGEBACK("chargeback"), CHARGEBACKVALIDATE("chargebackValidate");

    private final String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按操作编码取枚举，未知编码返回null
     */
    public static WriteBackOperateEnum getTypeByVal(String value) {
        for (WriteBackOperateEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
