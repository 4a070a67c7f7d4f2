package com.dalvatra.meiliwenhua.common;

import java.math.BigDecimal;

/**
 * Text helpers of the family-B screens.
 */
public class StringUtil {

	/**
	 * null or only blanks.
	 */
	public static boolean checkEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * The number with the given count of decimals, rounded half up, e.g. 12.5 with 2 gives "12.50".
	 */
	public static String formatNumber(double number, int decimals) {
		return new BigDecimal(String.valueOf(number)).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
