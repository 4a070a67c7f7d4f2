package com.dalvatra.meiliwenhua.activity;

import android.widget.EditText;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;

import org.robolectric.Robolectric;

/** Logs in through family A's login screen, as a user does before the screens that need a login. */
public final class LogIn {
	private LogIn() {
	}

	public static UserInfo as(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user)).setText(phone);
		((EditText) login.findViewById(R.id.pass)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		Await.until(() -> !AppApplication.instance.getFinalDb().findAll(UserInfo.class).isEmpty());
		return AppApplication.instance.getFinalDb().findAll(UserInfo.class).get(0);
	}
}
