package kd.fi.fr.business.writeback;

/**
 * 退款/改签反写总账付款单，日志中作为来源类名
 */
public class GLPayBillWriteBackRefundRenote {
}
