// Stand-in for the OpenIM sample's login helper (com.taobao.openimui.sample.LoginSampleHelper).
// Chat sign-in always succeeds; the kit is never null.
package com.taobao.openimui.sample;

import android.app.Application;

import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.login.YWLoginState;

public class LoginSampleHelper {

	public static String APP_KEY = "IM_APP_KEY_PLACEHOLDER";

	private static final LoginSampleHelper instance = new LoginSampleHelper();

	/** Set by InitHelper.initYWSDK; the kit builds its chat Intent with it. */
	static Application application;

	private YWIMKit imKit;

	public static LoginSampleHelper getInstance() {
		return instance;
	}

	public void initIMKit(String userId, String appKey) {
		imKit = new YWIMKit(application);
	}

	public YWIMKit getIMKit() {
		if (imKit == null) {
			imKit = new YWIMKit(application);
		}
		return imKit;
	}

	public void login_Sample(String userId, String password, String appKey, IWxCallback callback) {
		getIMKit().succeed(callback);
	}

	/** There is no automatic chat sign-in here. */
	public void setAutoLoginState(YWLoginState state) {
	}
}
