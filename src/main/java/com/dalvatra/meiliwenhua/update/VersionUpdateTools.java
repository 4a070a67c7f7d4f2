/*
 * Reads the running app's version name and version code from PackageManager as strings, returning
 * an empty string when the package lookup fails.
 */
package com.dalvatra.meiliwenhua.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/*
 * A tool for version update 
 */
public class VersionUpdateTools {
	/**
	 * 获取版本名称
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = manager.getPackageInfo(context.getPackageName(), 0);
			// Concatenating "" turns a null versionName into the text "null".
			versionName = packInfo.versionName + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}

		return versionName;
	}

	/**
	 * 获取版本号
	 */
	public static String getVersionCode(Context context) {
		String versionCode = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = manager.getPackageInfo(context.getPackageName(), 0);
			// versionCode is an int, so the result is its decimal text, e.g. 7 becomes "7", which
			// checkVersion parses back as a number.
			versionCode = packInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = "";
		}

		return versionCode;
	}

}
