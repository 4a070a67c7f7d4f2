/*
 * Walks the login, registration and forgotten-password screens under Robolectric against a local
 * test server, checking toasts, the MyGlobal user and the server's stored state. Each test either
 * builds an activity directly with the extras that screen expects, or follows the intent the
 * previous screen started, using the Screens helpers. Server-side values such as the SMS code and
 * the terms text are read back from the server object, so the tests never hard-code them.
 */
package com.dalvatra.meiliwenhua.main;

import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.wode.WebFromStringActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

/** Family B's account jobs: log in, register, reset a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void logInWithPhoneAndPassword() {
		// Logs in as the seeded user with id 1; the third argument is the toast this attempt must
		// show.
		LoginActivity a = login("13800000001", "123456", "登录成功！");
		assertEquals("1", MyGlobal.getInstance().user.id);
		// Idles before the finishing check, so a finish that follows the toast asynchronously has
		// already happened.
		Await.idleFor(600);
		assertTrue(a.isFinishing());
		// Reading the nickname after initVariable checks what that reinitialisation yields, not
		// just the user object set during login.
		MyGlobal.getInstance().initVariable(); // as the next start does
		assertEquals("书虫小李", MyGlobal.getInstance().user.nickname);
	}

	@Test
	public void logInRefusesEmptyFieldsAndAWrongPassword() {
		// Each refused attempt is checked by its toast alone: an empty phone, a five-digit phone,
		// an empty password, then a wrong password.
		login("", "123456", "请输入手机号！");
		login("12345", "123456", "输入的手机号不正确！");
		login("13800000001", "", "请输入密码！");
		LoginActivity a = login("13800000001", "654321", "用户名或密码错误");
		assertFalse(a.isFinishing());
		// A refused login leaves the activity open and the global user id empty.
		assertEquals("", MyGlobal.getInstance().user.id);
	}

	@Test
	public void registerWithSmsCodeThenLogIn() {
		Reg1Activity reg1 = Robolectric.buildActivity(Reg1Activity.class).setup().get();
		reg1.findViewById(R.id.tvConfirmView).performClick();
		// The terms page is started asynchronously, so the test waits until an intent is queued
		// before taking it.
		Await.until(() -> shadowOf(reg1).peekNextStartedActivity() != null);
		Intent terms = shadowOf(reg1).getNextStartedActivity();
		assertEquals(WebFromStringActivity.class.getName(), terms.getComponent().getClassName());
		WebFromStringActivity page = Robolectric.buildActivity(WebFromStringActivity.class, terms).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wvRule);
		// The WebView must show the server's registerClause text exactly as passed to
		// loadDataWithBaseURL.
		assertEquals(server.server().state().systemData.get("registerClause"), shadowOf(web).getLastLoadDataWithBaseURL().data);

		type(reg1, R.id.etPhone, "13900000009");
		type(reg1, R.id.etPwd, "abc123");
		// The agreement box starts ticked: one click unticks it so Next is refused, a second click
		// ticks it again and Next opens the second step.
		reg1.findViewById(R.id.ivSetConfirm).performClick();
		tapAndWaitForToast(reg1, R.id.tvNext, "请您先阅读并勾选同意《试用条款和隐私政策》。");
		reg1.findViewById(R.id.ivSetConfirm).performClick();
		reg1.findViewById(R.id.tvNext).performClick();
		Reg2Activity reg2 = next(reg1, Reg2Activity.class);

		tapAndWaitForToast(reg2, R.id.tvGetConfirm, "验证码已发送");
		String code = server.server().smsCode("13900000009");
		// The wrong code is chosen to differ from the real one: if the server's code is 111111 the
		// test types 222222, otherwise 111111.
		type(reg2, R.id.etConfirm, code.equals("111111") ? "222222" : "111111");
		tapAndWaitForToast(reg2, R.id.tvReg, "验证码错误");
		type(reg2, R.id.etConfirm, code);
		tapAndWaitForToast(reg2, R.id.tvReg, "注册成功");
		assertTrue(reg2.isFinishing());
		assertEquals("13900000009", MyGlobal.getInstance().user.userName);

		login("13900000009", "abc123", "登录成功！");
	}

	@Test
	public void theTermsPageShowsItsTitle() {
		Reg1Activity reg1 = Robolectric.buildActivity(Reg1Activity.class).setup().get();
		reg1.findViewById(R.id.tvConfirmView).performClick();
		WebFromStringActivity page = next(reg1, WebFromStringActivity.class);
		assertEquals("使用条款和隐私政策", text(page, R.id.tvTopTitle));
	}

	@Test
	public void registerAndResetRefuseTheWrongPhone() {
		// Starts the second step directly with the extras the first step would pass, using an
		// already registered phone, so asking for a code is refused.
		Intent it = new Intent().putExtra("PHONE_NUMBER", "13800000001").putExtra("REG_PWD", "abc123");
		Reg2Activity reg2 = Robolectric.buildActivity(Reg2Activity.class, it).setup().get();
		tapAndWaitForToast(reg2, R.id.tvGetConfirm, "该手机号已注册");

		// The reset flow needs a registered number, so asking for a code for this unused one is
		// refused.
		it = new Intent().putExtra("PHONE_NUMBER", "13911112222");
		ResetPwd2Activity reset2 = Robolectric.buildActivity(ResetPwd2Activity.class, it).setup().get();
		tapAndWaitForToast(reset2, R.id.tvGetConfirm, "该手机号未注册");
	}

	@Test
	public void resetAForgottenPassword() {
		ResetPwd1Activity reset1 = Robolectric.buildActivity(ResetPwd1Activity.class).setup().get();
		type(reset1, R.id.etPhone, "13800000002");
		reset1.findViewById(R.id.tvNext).performClick();
		ResetPwd2Activity reset2 = next(reset1, ResetPwd2Activity.class);
		tapAndWaitForToast(reset2, R.id.tvGetConfirm, "验证码已发送");
		type(reset2, R.id.etConfirm, server.server().smsCode("13800000002"));
		reset2.findViewById(R.id.tvNext).performClick();
		ResetPwd3Activity reset3 = next(reset2, ResetPwd3Activity.class);
		type(reset3, R.id.etPwd, "newpass1");
		type(reset3, R.id.etPwdConfirm, "newpass2");
		// A mismatched confirmation is refused; matching values then succeed and lead on to
		// LoginActivity.
		tapAndWaitForToast(reset3, R.id.tvLogin, "次输入的密码错了！");
		type(reset3, R.id.etPwdConfirm, "newpass1");
		tapAndWaitForToast(reset3, R.id.tvLogin, "密码更改成功,马上试试吧");
		next(reset3, LoginActivity.class);

		// The old password no longer works and the new one does, which shows the change reached
		// the server.
		login("13800000002", "abc12345", "用户名或密码错误");
		login("13800000002", "newpass1", "登录成功！");
	}
}
