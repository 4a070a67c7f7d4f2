/*
 * Tells whether an app with the given package name is installed by asking the package manager for
 * it; a null name, an empty name or a failed lookup gives false.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class GameUtil {
	private Context context;

	public GameUtil(Context context) {
		this.context = context;
	}

	public boolean isInstalled(String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
