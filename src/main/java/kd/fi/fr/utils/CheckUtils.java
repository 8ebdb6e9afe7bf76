/*
 * Normalizes bank account numbers for comparison by dropping whitespace and hyphens, so "6222 01"
 * becomes "622201"; null stays null.
 */
package kd.fi.fr.utils;

/**
 * 校验工具
 */
public class CheckUtils {

    /**
     * 银行账号规范化：去掉空格和连字符，便于比较
     */
    public static String bankNumberCheck(String bankNumber) {
        return bankNumber == null ? null : bankNumber.replaceAll("[\\s-]", "");
    }
}
