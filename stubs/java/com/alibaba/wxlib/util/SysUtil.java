// Stand-in for the OpenIM SDK's process helper (com.alibaba.wxlib.util.SysUtil).
// There is no separate chat service process here.
package com.alibaba.wxlib.util;

import android.app.Application;
import android.content.Context;

public class SysUtil {

	public static void setApplication(Application application) {
	}

	public static boolean isTCMSServiceProcess(Context context) {
		return false;
	}
}
