// Stand-in for the OpenIM sample's chat notification settings
// (com.taobao.openimui.sample.NotificationInitSampleHelper). No chat message arrives, so it does nothing.
package com.taobao.openimui.sample;

import android.content.Context;

public class NotificationInitSampleHelper {

	public static void init() {
	}

	public NotificationInitSampleHelper(Context context) {
	}

	public void setNeedSound(boolean needSound) {
	}

	public void setNeedVibrator(boolean needVibrator) {
	}

	public void setNeedQuiet(boolean needQuiet) {
	}
}
