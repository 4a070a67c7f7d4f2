package com.dalvatra.meiliwenhua.common;

import android.os.SystemClock;

/**
 * Guards buttons against double taps.
 */
public class ButCommonUtils {

	private static final long MIN_INTERVAL = 500;

	private static long lastClickTime = -MIN_INTERVAL;

	/**
	 * True when the previous call was less than half a second ago.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.uptimeMillis();
		if (now >= lastClickTime && now - lastClickTime < MIN_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
