// Stand-in for the OpenIM sample's SDK setup (com.taobao.openimui.sample.InitHelper).
// It only keeps the Application for the chat kit.
package com.taobao.openimui.sample;

import android.app.Application;

public class InitHelper {

	public static void initYWSDK(Application application) {
		LoginSampleHelper.application = application;
	}
}
