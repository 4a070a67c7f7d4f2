/*
 * Wraps android.util.Log: e, i and v all log at error level under one tag while ifOpenLog is true,
 * writing "null" for a null message; info logs only messages that start with "login=>".
 */
package com.dalvatra.meiliwenhua.util;

import android.util.Log;

public class LogUtil {

	private static boolean ifOpenLog = true;

	public static void info(String s) {
		if (s.startsWith("login=>")) {
			Log.e("LogUtil==>", s);
		}
	}

	public static void e(String string) {
		if(ifOpenLog){
			if (null != string) {
				Log.e("ttwz", string);
			} else {
				Log.e("ttwz", "null");
			}
		}
	}

	public static void i(String string) {
		if(ifOpenLog){
			if (null != string) {
				Log.e("ttwz", string);
			} else {
				Log.e("ttwz", "null");
			}
		}
	}

	public static void v(String string) {
		if(ifOpenLog){
			if (null != string) {
				Log.e("ttwz", string);
			} else {
				Log.e("ttwz", "null");
			}
		}
	}

}
