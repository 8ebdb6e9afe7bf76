// Stand-in for the ERP platform's string helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean equals(String a, String b) { return org.apache.commons.lang3.StringUtils.equals(a, b); }
	public static boolean isBlank(String s) { return org.apache.commons.lang3.StringUtils.isBlank(s); }
	public static boolean isEmpty(String s) { return org.apache.commons.lang3.StringUtils.isEmpty(s); }
	public static boolean isNotEmpty(String s) { return org.apache.commons.lang3.StringUtils.isNotEmpty(s); }
}
