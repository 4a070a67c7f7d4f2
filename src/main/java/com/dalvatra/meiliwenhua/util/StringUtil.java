package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

	/** An 11-digit mainland mobile number. */
	public static boolean checkPhoneNumber(String phone) {
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	public static void toast(Context context, String msg) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** Unix seconds as text → "yyyy-MM-dd HH:mm"; anything that is not a number comes back unchanged. */
	public static String formatTime(String dateline) {
		if (dateline == null) {
			return null;
		}
		long seconds;
		try {
			seconds = Long.parseLong(dateline.trim());
		} catch (NumberFormatException e) {
			return dateline;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000L));
	}
}
