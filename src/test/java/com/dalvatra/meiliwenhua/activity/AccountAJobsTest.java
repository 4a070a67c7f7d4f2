/*
 * Robolectric tests that drive the app's activities one click at a time against the replacement
 * server, then check what the screens show, which toasts and dialogs appear and what the server's
 * state now holds. Every test shares the one class-wide server and the static set of phones that
 * have logged in, so server-side changes outlast the test that made them. Each test follows a
 * chain of screens: start() builds and registers a screen, next() takes the intent the previous
 * screen started and opens it, and closeScreens() tears all of them down in reverse order after
 * the test.
 */
package com.dalvatra.meiliwenhua.activity;

import static com.dalvatra.meiliwenhua.Screens.fetch;
import static com.dalvatra.meiliwenhua.Screens.readAll;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.date.DatePicker;
import com.dalvatra.meiliwenhua.date.DatePickerDialog;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.FriendsInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.fragment.GerenzhongxinFragment;
import com.dalvatra.meiliwenhua.fragment.GouwucheFragment;
import com.dalvatra.meiliwenhua.fragment.HomeFragment;
import com.dalvatra.meiliwenhua.fragment.SousuoFragment;
import com.dalvatra.meiliwenhua.fragment.TushuguanFragment;
import com.dalvatra.meiliwenhua.libraries.TsgFenLei;
import com.dalvatra.meiliwenhua.libraries.TsgTuShuLieBiaoInfo;
import com.dalvatra.meiliwenhua.update.CustomDialog;
import com.dalvatra.meiliwenhua.update.UpdateDialog;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.SwitchButton;
import com.dalvatra.meiliwenhua.widget.ViewFlow;
import com.google.gson.Gson;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.ServerRule;
import server.State;
import server.User;

/**
 * Family A's main screen and account jobs: tabs, the update offer, home, search, library, cart, log in,
 * register, passwords, the "me" tab, profile edits, privacy, daily tasks, goods detail tabs, a friend's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAJobsTest {
	/**
	 * One server serves the whole class, so users, points and passwords one test changes are still
	 * there in later tests; tests that change an account seed a user with a fresh id (61, 62, 63,
	 * 64) so they do not disturb the shared seed users.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Exact toast text submitLogin waits for after a phone's first login in this class.
	 */
	private static final String BONUS = "恭喜你，首次登陆加300积分";
	/** Phones that logged in already in this class: the server gives the first-login bonus once. */
	private static final Set<String> loggedIn = new HashSet<String>();

	/**
	 * Controllers of every screen built through start(), in the order they were started.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void mainScreenOpensNoTab() {
		// page is static, so it is reset before each test;
		// homeShowsTheServersAdsAndTilesOpenTheirScreens leaves it at 3.
		MainFragmentActivity.page = 0;
	}

	/** The tab fragments are singletons: each screen that hosted one is closed so the next can host it. */
	@After
	public void closeScreens() {
		// Walks backwards so screens a test opened later are closed before the screens that opened
		// them.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = screens.get(i);
			// A screen the test already ended on its own is left alone.
			if (c.get().isDestroyed()) {
				continue;
			}
			// The catch lets destroy() still run for a screen whose earlier lifecycle steps throw.
			try {
				c.pause().stop();
			} catch (RuntimeException ignored) {
				// already paused or stopped
			}
			c.destroy();
		}
	}

	// ---- helpers ----

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// With a null intent the controller uses its own default intent; setup() drives the screen
		// through create, start and resume, and the controller is kept so closeScreens can end it.
		ActivityController<T> c = (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent)).setup();
		screens.add(c);
		return c.get();
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		// Follows one navigation step: the screen must have started exactly the expected class,
		// and that intent is what the new screen receives.
		return start(type, nextIntent(from, type));
	}

	private static Intent nextIntent(Activity from, Class<?> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call checks a
		// different started screen; tests that only need to confirm a destination call nextIntent
		// without opening the screen.
		Intent it = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started, expected " + type.getSimpleName(), it);
		assertEquals(type.getName(), it.getComponent().getClassName());
		return it;
	}

	/** The screen comes back to the front (the one it started is gone). */
	private void reenter(Activity a) {
		for (ActivityController<? extends Activity> c : screens) {
			if (c.get() == a) {
				// Pausing and resuming runs the screen's onResume work again, such as picking the
				// shown tab or reloading profile texts, the same way a return from the screen it
				// started would.
				c.pause().resume();
			}
		}
		idle();
	}

	private static void idle() {
		// Runs the tasks already queued on the main looper, such as posted UI updates and fragment
		// transactions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <D extends Dialog> D shownDialog(Class<D> type) {
		// Returns the first dialog of the type that is still showing, so a dismissed dialog of the
		// same type does not count; null when none is showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (type.isInstance(d) && d.isShowing()) {
				return type.cast(d);
			}
		}
		return null;
	}

	private static <D extends Dialog> D awaitDialog(Class<D> type) {
		Await.until(() -> shownDialog(type) != null);
		// Looked up again because the condition passed to Await.until keeps no result.
		return shownDialog(type);
	}

	/** The main screen as a user meets it: the start-up update offer is turned down. */
	private MainFragmentActivity startMain() {
		// Tests that need the main screen go through here, so each of them waits for the start-up
		// update offer and cancels it before doing anything else.
		MainFragmentActivity main = start(MainFragmentActivity.class, null);
		awaitDialog(CustomDialog.class).findViewById(R.id.custom_dialog_cancel).performClick();
		return main;
	}

	private static Fragment shownTab(FragmentActivity a) {
		// Idles first so a fragment transaction queued by a tab click is committed before the
		// container fragment_layot is read.
		idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_layot);
	}

	private static void tab(Activity main, int id) {
		main.findViewById(id).performClick();
		idle();
	}

	/** Types the account into the login screen and logs in; the first login also waits for the bonus. */
	private static UserInfo submitLogin(LoginActivity login, String phone, String password) {
		// Set.add is true only the first time a phone is added, so only the first login of each
		// phone in this class waits for the bonus toast, which the server does not send again.
		boolean first = loggedIn.add(phone);
		// Cleared so the bonus check below can only match a toast raised after this click.
		ShadowToast.reset();
		type(login, R.id.user, phone);
		type(login, R.id.pass, password);
		login.findViewById(R.id.btnLogin).performClick();
		// A successful login closes the login screen; a refused one leaves it open (see
		// refusedLogin).
		Await.until(() -> login.isFinishing());
		if (first) {
			Await.until(() -> BONUS.equals(ShadowToast.getTextOfLatestToast()));
		}
		// Reads the first row of the app's local UserInfo table; logging out empties that table,
		// and the tests expect at most the one logged-in user in it.
		return AppApplication.instance.getFinalDb().findAll(UserInfo.class).get(0);
	}

	private UserInfo logIn(String phone, String password) {
		return submitLogin(start(LoginActivity.class, null), phone, password);
	}

	private static User user(String id) {
		// Reads the server's own record, so assertions see what the server stored and not what the
		// app shows or keeps locally.
		return server.server().state().usersById.get(id);
	}

	/**
	 * Adds an account whose user name and mobile number are both the phone; the nickname is "用户"
	 * plus the id, so id "61" gives "用户61", which the login test checks. payPoints is not set
	 * here.
	 */
	private static User seedUser(String id, String phone, String password) {
		User u = new User();
		u.id = id;
		u.userName = phone;
		u.mobileNo = phone;
		u.nickname = "用户" + id;
		u.pwd = password;
		server.server().state().addUser(u);
		return u;
	}

	private static JSONObject site() throws Exception {
		// a-site.json is read the same way the server reads its data, so expected ads, update text
		// and scan codes come from the same source the app is served.
		return JSON.parseObject(State.readData("a-site.json"));
	}

	private static String rowText(AdapterView<?> list, int position, int id) {
		// Builds a fresh row from the adapter, so it works for rows that are not shown, but it
		// does not reflect state held by a shown row; tapRow uses the shown child for that reason.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a shown row (a row view keeps its own state, such as a ticked box). */
	private static void tapRow(AdapterView<?> list, int position) {
		// Lets layout run so the list has child views to tap.
		Await.idleFor(100);
		// Children are numbered from the first visible row: with row 3 first visible, position 5
		// is child 2; a row scrolled out of view gives null and fails the assertion.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position + " is not shown", row);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	private static void tapTile(Activity main, String label) {
		GridView tiles = (GridView) main.findViewById(R.id.sygridview);
		for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
			// Tiles are matched by the "name" value of the map the adapter holds for each tile,
			// not by the label text of the row view.
			if (label.equals(((Map<?, ?>) tiles.getAdapter().getItem(i)).get("name"))) {
				tapRow(tiles, i);
				return;
			}
		}
		throw new AssertionError("no tile " + label);
	}

	/** Whether a privacy switch is on: the flag it draws itself from. */
	private static boolean isOn(Activity a, int id) throws Exception {
		// Reads the private field state by reflection, since the switch's drawing follows that
		// flag.
		Field state = SwitchButton.class.getDeclaredField("state");
		state.setAccessible(true);
		return state.getBoolean(a.findViewById(id));
	}

	private static void sendAndCheckCode(Activity a, String phone) {
		type(a, R.id.EphoneNum, phone);
		tapAndWaitForToast(a, R.id.fsyzm, "已发送验证码，请注意查收");
		String code = server.server().smsCode(phone);
		// First types a code sure to differ from the real one: "111111" when the real code is
		// "000000", "000000" otherwise, so the wrong-code toast is always reached before the real
		// code is entered.
		type(a, R.id.Eyzm, code.equals("000000") ? "111111" : "000000");
		tapAndWaitForToast(a, R.id.xiayibu, "错误的验证码");
		type(a, R.id.Eyzm, code);
		// With the right code the screen finishes; the caller then opens the screen it started.
		a.findViewById(R.id.xiayibu).performClick();
		Await.until(() -> a.isFinishing());
	}

	private static void setPassword(Activity a, String password) {
		type(a, R.id.Epass, password);
		// The confirmation gets an extra "x" (newpass62 becomes newpass62x) so the two fields
		// differ.
		type(a, R.id.Enewpass, password + "x");
		ShadowToast.reset();
		a.findViewById(R.id.resBtn).performClick();
		// Checked at once after the click with no wait, while the success toast below is waited
		// for after the server replies.
		assertTrue(ShadowToast.showedToast("两次密码输入不一致"));
		type(a, R.id.Enewpass, password);
		tapAndWaitForToast(a, R.id.resBtn, "修改成功");
		assertTrue(a.isFinishing());
	}

	private static void refusedLogin(LoginActivity login, String phone, String password, String toast) {
		type(login, R.id.user, phone);
		type(login, R.id.pass, password);
		tapAndWaitForToast(login, R.id.btnLogin, toast);
		// A refused login keeps the screen open so the caller can try again on it.
		assertFalse(login.isFinishing());
	}

	// ---- main screen ----

	@Test
	public void tabsSwitchAndCartAndMeAskForALoginFirst() {
		// Cart and "me" need a login: tapping cart logged out opens the login screen while the
		// library tab stays in place, and backing out of the login brings the main screen back on
		// home. After logging in through the "me" tab, both tabs open.
		MainFragmentActivity main = startMain();
		assertTrue(shownTab(main) instanceof HomeFragment);
		tab(main, R.id.sousuo);
		assertTrue(shownTab(main) instanceof SousuoFragment);
		// Picking the search tab gives the label text2 the colour 0xFFFE6599.
		assertEquals(0xFFFE6599, ((TextView) main.findViewById(R.id.text2)).getCurrentTextColor());
		tab(main, R.id.tushuguan);
		assertTrue(shownTab(main) instanceof TushuguanFragment);

		tab(main, R.id.gouwuche);
		assertTrue(shownTab(main) instanceof TushuguanFragment);
		LoginActivity login = next(main, LoginActivity.class);
		login.findViewById(R.id.back).performClick();
		assertTrue(login.isFinishing());
		reenter(main);
		assertTrue(shownTab(main) instanceof HomeFragment);

		tab(main, R.id.personal_center);
		submitLogin(next(main, LoginActivity.class), "13800000001", "123456");
		reenter(main);
		assertTrue(shownTab(main) instanceof GerenzhongxinFragment);
		tab(main, R.id.gouwuche);
		assertTrue(shownTab(main) instanceof GouwucheFragment);
	}

	@Test
	public void startOffersTheUpdateAndDownloadsThePackageFromTheServer() {
		// Reports external storage as mounted so the offer's download has somewhere to write the
		// package.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainFragmentActivity main = start(MainFragmentActivity.class, null);
		CustomDialog offer = awaitDialog(CustomDialog.class);
		assertTrue(text(offer, R.id.custom_dialog_message).contains("最新版本：2"));
		offer.findViewById(R.id.custom_dialog_ok).performClick();
		UpdateDialog download = awaitDialog(UpdateDialog.class);
		// The download dialog closes once the transfer ends; its percentage is read after it
		// closes.
		Await.until(() -> !download.isShowing());
		assertEquals("100%", text(download, R.id.precent));
		// the served package is not signed like the app: it is deleted, never installed
		assertEquals("更新失败，网络异常，请检查网络是否连接超时", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "temp/sampleapp.apk").exists());
		// No install screen was started for the deleted package.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void checkForAnUpdateOnDemand() throws Exception {
		// The main screen runs first so its start-up offer is already dismissed before settings
		// asks for one on demand.
		startMain();
		ShezhiActivity settings = start(ShezhiActivity.class, null);
		settings.findViewById(R.id.jcgx).performClick();
		GengxinjiancheActivity check = next(settings, GengxinjiancheActivity.class);
		// The check screen shows the installed version "1.0" and the description from the update
		// entry of a-site.json.
		assertEquals("1.0", text(check, R.id.tvredoldverson));
		assertEquals(site().getJSONObject("update").getString("description"), text(check, R.id.gengxineirong));

		check.findViewById(R.id.btnupdate).performClick();
		CustomDialog offer = awaitDialog(CustomDialog.class);
		assertTrue(text(offer, R.id.custom_dialog_message).contains("最新版本：2"));
		offer.findViewById(R.id.custom_dialog_cancel).performClick();
		assertFalse(offer.isShowing());
		// Cancelling the offer closes it without starting a download dialog.
		assertNull(shownDialog(UpdateDialog.class));
	}

	@Test
	public void homeShowsTheServersAdsAndTilesOpenTheirScreens() throws Exception {
		MainFragmentActivity main = startMain();
		ViewFlow ads = (ViewFlow) main.findViewById(R.id.viewFlow);
		// The home ads are the three under key "7" in a-site.json, compared by ad_code in the
		// order served.
		Await.until(() -> ads.getAdapter().getCount() == 3);
		JSONArray served = site().getJSONObject("ads").getJSONArray("7");
		for (int i = 0; i < 3; i++) {
			assertEquals(served.getJSONObject(i).getString("ad_code"), ((Map<?, ?>) ads.getAdapter().getItem(i)).get("ad_code"));
		}
		GridView tiles = (GridView) main.findViewById(R.id.sygridview);
		assertEquals(8, tiles.getAdapter().getCount());
		assertEquals("积分兑换", rowText(tiles, 4, R.id.text_name));
		// The eighth tile (position 7) has its label hidden.
		assertEquals(View.INVISIBLE, tiles.getAdapter().getView(7, null, tiles).findViewById(R.id.text_name).getVisibility());

		tapTile(main, "娱乐");
		nextIntent(main, YuleActivity.class);
		tapTile(main, "积分兑换");
		nextIntent(main, JifenduihuanActivity.class);
		tapTile(main, "商城");
		nextIntent(main, ShangchengActivity.class);
		// Before a login each of these tiles opens the login screen; nextIntent drains each
		// started intent so the next check sees only the next tap.
		for (String needsLogin : Arrays.asList("投稿管理", "签到", "社区")) {
			tapTile(main, needsLogin);
			nextIntent(main, LoginActivity.class);
		}

		// Logging in through a separate login screen is enough: the same main screen then opens
		// the tiles' own screens, as it reads the login state when a tile is tapped.
		logIn("13800000001", "123456");
		tapTile(main, "投稿管理");
		nextIntent(main, TougaoguanliActivity.class);
		tapTile(main, "签到");
		nextIntent(main, QiandaoActivity.class);
		tapTile(main, "社区");
		nextIntent(main, SheQuHomeActivity.class);

		// The library tile switches the main screen's tab instead of starting a screen, and
		// records it as page 3.
		tapTile(main, "图书馆");
		assertTrue(shownTab(main) instanceof TushuguanFragment);
		assertEquals(3, MainFragmentActivity.page);
	}

	@Test
	public void libraryListsBooksByCategoryPageByPage() {
		MainFragmentActivity main = startMain();
		tab(main, R.id.tushuguan);
		TushuguanFragment library = (TushuguanFragment) shownTab(main);
		GridView grid = (GridView) main.findViewById(R.id.tushugridview);
		// The first page of category 图书 holds 9 books.
		Await.until(() -> grid.getAdapter().getCount() == 9);
		assertEquals("江南旧梦", ((BookInfo) grid.getAdapter().getItem(0)).getName());
		assertEquals("林清远", text(grid.getChildAt(0), R.id.author));

		// scrolled to the end: the next page (category 图书 holds 10 books)
		grid.setSelection(8);
		Await.idleFor(100);
		library.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Await.until(() -> grid.getAdapter().getCount() == 10);
		assertEquals("书店猫日记", ((BookInfo) grid.getAdapter().getItem(9)).getName());

		main.findViewById(R.id.manhua).performClick();
		// The 漫画 category holds 2 books; choosing it also colours text2.
		Await.until(() -> grid.getAdapter().getCount() == 2);
		assertEquals(0xFFFE6599, ((TextView) main.findViewById(R.id.text2)).getCurrentTextColor());
		tapRow(grid, 0);
		Intent book = nextIntent(main, TsgTuShuLieBiaoInfo.class);
		assertEquals(((BookInfo) grid.getAdapter().getItem(0)).getName(), ((BookInfo) book.getSerializableExtra("bookinfo")).getName());
		// Tapping a book opens its detail screen with the book under "bookinfo" and the category
		// id "17" under "type".
		assertEquals("17", book.getStringExtra("type"));

		main.findViewById(R.id.shaixuanbtn).performClick();
		nextIntent(main, TsgFenLei.class);
	}

	@Test
	public void libraryShowsItsOwnAds() throws Exception {
		MainFragmentActivity main = startMain();
		tab(main, R.id.tushuguan);
		ViewFlow ads = (ViewFlow) main.findViewById(R.id.viewFlow);
		// The library tab loads the two ads under key "8", a different list from the home ads.
		Await.until(() -> ads.getAdapter().getCount() == 2);
		JSONArray served = site().getJSONObject("ads").getJSONArray("8");
		assertEquals(served.getJSONObject(1).getString("ad_code"), ((Map<?, ?>) ads.getAdapter().getItem(1)).get("ad_code"));
	}

	// ---- account ----

	@Test
	public void logInRefusesEmptyFieldsAndAWrongPasswordThenGivesTheFirstLoginBonus() {
		User u = seedUser("61", "13900000061", "secret61");
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.user, "13900000061");
		// With the password empty, the click raises no toast and no dialog.
		login.findViewById(R.id.btnLogin).performClick();
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shownDialog(Dialog.class));
		refusedLogin(login, "13900000061", "wrong61", "用户名或密码错误");
		// A refused login stores nothing in the local user table.
		assertTrue(AppApplication.instance.getFinalDb().findAll(UserInfo.class).isEmpty());

		UserInfo stored = submitLogin(login, "13900000061", "secret61");
		assertEquals("61", stored.getUserId());
		assertEquals("用户61", stored.getName());
		assertTrue(AppApplication.instance.mPreferences.getBoolean("isLogin", false));
		// The seeded user had no points set, so after the first-login bonus the server holds
		// exactly "300".
		assertEquals("300", u.payPoints);
	}

	@Test
	public void registerWithPhoneCodeAndPassword() {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.btnregister).performClick();
		Zc1Activity step1 = next(login, Zc1Activity.class);
		type(step1, R.id.EphoneNum, "12345");
		step1.findViewById(R.id.fsyzm).performClick();
		// "12345" is refused as not a phone number before any code is sent.
		assertEquals("不是手机号码", ShadowToast.getTextOfLatestToast());
		sendAndCheckCode(step1, "13900000009");

		Zc2Activity step2 = next(step1, Zc2Activity.class);
		// Step two receives the verified phone under "userName".
		assertEquals("13900000009", step2.getIntent().getStringExtra("userName"));
		type(step2, R.id.Epass, "newuser9");
		type(step2, R.id.Enewpass, "newuser8");
		tapAndWaitForToast(step2, R.id.resBtn, "两次密码输入不一致");
		type(step2, R.id.Enewpass, "newuser9");
		step2.findViewById(R.id.resBtn).performClick();
		Await.until(() -> step2.isFinishing());
		// The server stores the new password for the phone, and the login below proves it works.
		assertEquals("newuser9", server.server().state().usersByPhone.get("13900000009").pwd);

		assertEquals("13900000009", logIn("13900000009", "newuser9").getLoginName());
	}

	@Test
	public void registeringAPhoneTwiceIsRefused() {
		Zc1Activity step1 = start(Zc1Activity.class, null);
		// 13800000002 belongs to seed user "2", whose password is "abc12345".
		type(step1, R.id.EphoneNum, "13800000002");
		tapAndWaitForToast(step1, R.id.fsyzm, "已发送验证码，请注意查收");
		type(step1, R.id.Eyzm, server.server().smsCode("13800000002"));
		step1.findViewById(R.id.xiayibu).performClick();
		Await.until(() -> step1.isFinishing());
		Zc2Activity step2 = next(step1, Zc2Activity.class);
		type(step2, R.id.Epass, "another2");
		type(step2, R.id.Enewpass, "another2");
		// Sending and checking the code succeed; the server refuses the registration at step two,
		// and the screen stays open.
		tapAndWaitForToast(step2, R.id.resBtn, "该手机号已注册");
		assertFalse(step2.isFinishing());
		// The existing account's password is unchanged.
		assertEquals("abc12345", user("2").pwd);
	}

	@Test
	public void resetAForgottenPassword() {
		seedUser("62", "13900000062", "oldpass62");
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.tvfindPass).performClick();
		Zhmm1Activity step1 = next(login, Zhmm1Activity.class);
		sendAndCheckCode(step1, "13900000062");
		ShezhimimaActivity step2 = next(step1, ShezhimimaActivity.class);
		setPassword(step2, "newpass62");

		// After the reset the old password is refused and the new one logs in as the same user.
		refusedLogin(start(LoginActivity.class, null), "13900000062", "oldpass62", "用户名或密码错误");
		assertEquals("62", logIn("13900000062", "newpass62").getUserId());
	}

	@Test
	public void changeThePasswordFromSettings() {
		seedUser("63", "13900000063", "oldpass63");
		logIn("13900000063", "oldpass63");
		ShezhiActivity settings = start(ShezhiActivity.class, null);
		settings.findViewById(R.id.xgmm).performClick();
		ChangePwdActivity step1 = next(settings, ChangePwdActivity.class);
		assertEquals("修改密码", text(step1, R.id.center));
		sendAndCheckCode(step1, "13900000063");
		ShezhimimaActivity step2 = next(step1, ShezhimimaActivity.class);
		// characters that mean something in a query string arrive as typed
		setPassword(step2, "a&b+c 63#");

		// The server stores the password as typed, so the ampersand, plus, space and hash all
		// survive the request unchanged.
		assertEquals("a&b+c 63#", user("63").pwd);
		assertEquals("63", logIn("13900000063", "a&b+c 63#").getUserId());
	}

	// ---- the "me" tab ----

	private MainFragmentActivity meTab(String phone, String password) {
		// Logging in before the main screen starts means the "me" tab opens directly instead of
		// asking for a login; the wait is for the profile data to fill the name field.
		logIn(phone, password);
		MainFragmentActivity main = startMain();
		tab(main, R.id.personal_center);
		Await.until(() -> text(main, R.id.tvname).length() > 0);
		return main;
	}

	@Test
	public void meShowsNameLevelPointsAndTheVipBadge() {
		MainFragmentActivity main = meTab("13800000002", "abc12345");
		// Seed user "2" shows as 漫画迷 with level 课代表, the server's current points and 200
		// experience points; the VIP badge appears once loaded.
		assertEquals("漫画迷", text(main, R.id.tvname));
		assertEquals("LV:课代表", text(main, R.id.tvlv));
		assertEquals("积分：" + user("2").payPoints, text(main, R.id.balance));
		assertEquals("经验值：200", text(main, R.id.jifen));
		Await.until(() -> main.findViewById(R.id.ivlevel).getVisibility() == View.VISIBLE);
	}

	@Test
	public void scanACodeForPointsOncePerCode() throws Exception {
		MainFragmentActivity main = meTab("13800000001", "123456");
		int before = Integer.parseInt(user("1").payPoints);
		// The first entry of scanCodes in a-site.json is a valid code.
		String code = site().getJSONArray("scanCodes").getString(0);

		scan(main, code, "已加30积分");
		assertEquals(before + 30, Integer.parseInt(user("1").payPoints));
		scan(main, code, "你已参加相同活动");
		scan(main, "NOT-A-CODE", "条形码不正确");
		// The repeated and unknown codes add nothing: the balance is still the one after the first
		// scan.
		assertEquals(before + 30, Integer.parseInt(user("1").payPoints));
	}

	private static void scan(Activity main, String code, String toast) {
		// The scan button starts CaptureActivity for a result; the test answers it with the code
		// under "result" as if the scanner had read it.
		main.findViewById(R.id.saomiao).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
		ShadowToast.reset();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
		Await.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logOutForgetsTheUserEverywhere() {
		// Before logging out, the login-only tiles open their own screens; afterwards the same
		// tiles and the cart tab each lead to the login screen.
		MainFragmentActivity main = meTab("13800000001", "123456");
		tab(main, R.id.home);
		tapTile(main, "签到");
		nextIntent(main, QiandaoActivity.class);
		tapTile(main, "社区");
		nextIntent(main, SheQuHomeActivity.class);
		tab(main, R.id.personal_center);

		main.findViewById(R.id.aqtc).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定要注销？", text(confirm, R.id.tv_remind));
		confirm.findViewById(R.id.btn_ok).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(AppApplication.instance.getFinalDb().findAll(UserInfo.class).isEmpty());
		// The default passed is true, so this passes only when false was stored explicitly.
		assertFalse(AppApplication.instance.mPreferences.getBoolean("isLogin", true));
		nextIntent(main, LoginActivity.class);

		tab(main, R.id.home);
		tapTile(main, "签到");
		nextIntent(main, LoginActivity.class);
		tapTile(main, "社区");
		nextIntent(main, LoginActivity.class);
		tab(main, R.id.gouwuche);
		nextIntent(main, LoginActivity.class);
	}

	@Test
	public void editBasicInfo() {
		logIn("13800000001", "123456");
		GerenziliaoActivity profile = start(GerenziliaoActivity.class, null);
		profile.findViewById(R.id.jbxx).performClick();
		JibenxinxiActivity edit = next(profile, JibenxinxiActivity.class);
		assertEquals("书虫小李", text(edit, R.id.tvnichenginfo));
		assertTrue(((android.widget.RadioButton) edit.findViewById(R.id.rb_male_userinfo)).isChecked());
		assertTrue(((android.widget.RadioButton) edit.findViewById(R.id.rb_dansheng)).isChecked());

		// An empty nickname is refused and the server keeps the old one.
		type(edit, R.id.tvnichenginfo, "");
		tapAndWaitForToast(edit, R.id.imageView1, "修改失败");
		assertEquals("书虫小李", user("1").nickname);

		type(edit, R.id.tvnichenginfo, "小李读书");
		edit.findViewById(R.id.tvshengriinfo).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
		// Month 7 given to the picker shows as 08 in the birthday field.
		picker.updateDate(1992, 7, 20);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1992-08-20", text(edit, R.id.tvshengriinfo));
		edit.findViewById(R.id.rb_love).performClick();
		tapAndWaitForToast(edit, R.id.imageView1, "修改成功");
		assertTrue(edit.isFinishing());

		User u = user("1");
		// The server receives the new nickname, birthday and relationship status; sex stays "1"
		// with the male button still checked.
		assertEquals(Arrays.asList("小李读书", "1992-08-20", "恋爱", "1"), Arrays.asList(u.nickname, u.birthday, u.relationship, u.sex));
		UserInfo stored = AppApplication.instance.getFinalDb().findAll(UserInfo.class).get(0);
		assertEquals("小李读书", stored.getName());
		// Back on the profile screen its resume shows the new name and birthday.
		reenter(profile);
		assertEquals("小李读书", text(profile, R.id.tvname));
		assertEquals("1992-08-20", text(profile, R.id.tvTime));
	}

	/**
	 * Depth-first search that returns the first view of the type, the root included, or null when
	 * none is found.
	 */
	private static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void editTheSchool() {
		logIn("13800000001", "123456");
		GerenziliaoActivity profile = start(GerenziliaoActivity.class, null);
		profile.findViewById(R.id.xxxx).performClick();
		XuexiaoxinxiActivity edit = next(profile, XuexiaoxinxiActivity.class);
		// The school field starts with the school the server holds for user "1".
		assertEquals(user("1").school, text(edit, R.id.etxuexiaoinfo));
		type(edit, R.id.etxuexiaoinfo, "第二实验中学");
		tapAndWaitForToast(edit, R.id.imageView1, "修改成功");
		assertTrue(edit.isFinishing());
		assertEquals("第二实验中学", user("1").school);
		reenter(profile);
		// The profile screen shows the new school once it comes back to the front.
		assertEquals("第二实验中学", text(profile, R.id.tvxuexiao));
	}

	@Test
	public void changeTheAvatarWithACameraPhoto() throws Exception {
		logIn("13800000001", "123456");
		GerenziliaoActivity profile = start(GerenziliaoActivity.class, null);

		// a cancelled camera changes nothing
		ShadowActivity.IntentForResult camera = takePhoto(profile);
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		idle();
		// A cancelled capture leaves the server's avatar path empty.
		assertEquals("", user("1").headImgUrl);

		// the camera saves its photo where the media store row it was given points
		camera = takePhoto(profile);
		// The camera intent carries a media store Uri for the photo, and the same Uri is saved in
		// the preference "imagePath" so it can be found when the result comes back.
		Uri saved = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(saved.toString(), AppApplication.instance.mPreferences.getString("imagePath", ""));
		// The media store row's DATA column gives the file path behind the Uri; the test writes
		// photo1.png's bytes there, acting as the camera.
		Cursor row = profile.getContentResolver().query(saved, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		row.moveToNext();
		File photo = new File(row.getString(0));
		row.close();
		photo.getParentFile().mkdirs();
		byte[] image;
		InputStream in = getClass().getClassLoader().getResourceAsStream("server-data/files/profile/images/photo1.png");
		try {
			image = readAll(in);
		} finally {
			in.close();
		}
		OutputStream out = new FileOutputStream(photo);
		out.write(image);
		out.close();
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// The upload is done once the server has an avatar path and the local user row holds the
		// same path.
		Await.until(() -> !user("1").headImgUrl.isEmpty()
				&& user("1").headImgUrl.equals(AppApplication.instance.getFinalDb().findAll(UserInfo.class).get(0).getImage()));
		// The file the server now serves under that path has exactly the bytes written.
		assertTrue(Arrays.equals(image, fetch("http://www.demo-site.example/" + user("1").headImgUrl)));
	}

	private static ShadowActivity.IntentForResult takePhoto(GerenziliaoActivity profile) {
		// Tapping the avatar opens a chooser dialog; its camera option starts an image capture for
		// a result.
		profile.findViewById(R.id.touxinag).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		return camera;
	}

	@Test
	public void privacySwitchesAreSavedAndShownAgain() throws Exception {
		logIn("13800000001", "123456");
		ShezhiActivity settings = start(ShezhiActivity.class, null);
		settings.findViewById(R.id.qxysz).performClick();
		Intent open = nextIntent(settings, QxytxActivity.class);
		QxytxActivity privacy = start(QxytxActivity.class, open);
		// QQ showing as on means the saved settings have loaded from the server.
		Await.until(() -> isOn(privacy, R.id.QQswitchButton1));
		privacy.findViewById(R.id.QQswitchButton1).performClick();
		privacy.findViewById(R.id.dhswitchButton1).performClick();
		assertFalse(isOn(privacy, R.id.QQswitchButton1));
		// QQ and phone switches were turned off before saving.
		tapAndWaitForToast(privacy, R.id.imageSave, "设置成功!");

		// A second screen opened with the same intent reloads the settings from the server: the
		// two switches stay off and the other five stay on.
		QxytxActivity again = start(QxytxActivity.class, open);
		Await.until(() -> isOn(again, R.id.xxtsswitchButton1));
		assertFalse(isOn(again, R.id.QQswitchButton1));
		assertFalse(isOn(again, R.id.dhswitchButton1));
		for (int on : new int[] { R.id.msrxxswitchButton1, R.id.wdzyswitchButton1, R.id.jbxxswitchButton1,
				R.id.xxxxswitchButton1, R.id.xqahswitchButton1 }) {
			assertTrue(isOn(again, on));
		}
	}

	@Test
	public void dailyTasksShowWhatIsDoneToday() throws Exception {
		MainFragmentActivity main = meTab("13800000001", "123456");
		GridView grid = dailyTasks(main);
		// Seven tasks, each with its own picture, in the order listed.
		assertEquals(7, grid.getAdapter().getCount());
		int[] pictures = { R.drawable.rcrw_mrdl, R.drawable.rcrw_mrqd, R.drawable.rcrw_ltft, R.drawable.rcrw_fbdt,
				R.drawable.rcrw_hfdt, R.drawable.rcrw_fxapp, R.drawable.rcrw_jhy };
		for (int i = 0; i < 7; i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			assertEquals(pictures[i], shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		}
		assertEquals("每日登陆", rowText(grid, 0, R.id.textView1));
		// Daily login is already done by logging in; adding a friend is not.
		assertEquals("已完成", rowText(grid, 0, R.id.textView2));
		assertEquals("加好友", rowText(grid, 6, R.id.textView1));
		assertEquals("赶快去完成吧!", rowText(grid, 6, R.id.textView2));

		tab(main, R.id.home);
		tapTile(main, "签到");
		QiandaoActivity signIn = next(main, QiandaoActivity.class);
		signIn.findViewById(R.id.button).performClick();
		Await.until(() -> signIn.isFinishing());
		// the other tasks, as the board and community screens send them
		seedUser("64", "13900000064", "secret64");
		fetch("http://bbs.example:8080/mlwh-app/addbbs/newTopic.do?userId=1&sectionId=1&title=t&content=c");
		String api = "http://www.shequ-service.example/profile/api/";
		fetch(api + "add_ecs_home_dynamic.php?user_id=1&message=m");
		// The newest feed entry of user "1" is the post just made; its feedid is used for the
		// comment and the feed request that follow.
		String post = JSON.parseObject(new String(fetch(api + "get_ecs_home_feed.php?user_id=1"), "UTF-8"))
				.getJSONArray("data").getJSONObject(0).getString("feedid");
		fetch(api + "add_ecs_home_comment.php?user_id=1&idtype=feedid&id=" + post + "&message=m");
		fetch(api + "add_ecs_home_feed.php?user_id=1&idtype=feedid&id=" + post + "&depict=d");
		fetch(api + "add_ecs_home_friend.php?user_id=1&fuser_id=64");
		tab(main, R.id.personal_center);
		GridView done = dailyTasks(main);
		for (int i = 0; i < 7; i++) {
			// After the sign-in and these requests, all seven tasks show as done; each row's task
			// name is the failure message.
			assertEquals(rowText(done, i, R.id.textView1), "已完成", rowText(done, i, R.id.textView2));
		}
	}

	private GridView dailyTasks(MainFragmentActivity main) {
		main.findViewById(R.id.rcrw).performClick();
		RcrwActivity tasks = next(main, RcrwActivity.class);
		GridView grid = (GridView) tasks.findViewById(R.id.menuGridVeiw);
		// The task grid gets its adapter only once the server's reply arrives.
		Await.until(() -> grid.getAdapter() != null);
		return grid;
	}

	@Test
	public void aFriendsProfileShowsTheirDetails() throws Exception {
		JSONObject found = JSON.parseObject(new String(fetch(
				"http://www.bookshop.example/profile/api/get_ecs_common_member.php?user_id=1&searchusername=%E6%BC%AB%E7%94%BB%E8%BF%B7&currentPage=1&pageSize=10"),
				"UTF-8"));
		// The first member the server's search returns, parsed with Gson into the type the friend
		// screen expects under "friendinfo".
		FriendsInfo friend = new Gson().fromJson(found.getJSONArray("data").getJSONObject(0).toJSONString(), FriendsInfo.class);
		HaoYouZiLiaoActivity profile = start(HaoYouZiLiaoActivity.class, new Intent().putExtra("friendinfo", friend));
		assertEquals("漫画迷", text(profile, R.id.tvname));
		// Rank and senior middle school are shown exactly as the server's member record gives
		// them.
		assertEquals(friend.getRank_name(), text(profile, R.id.tvlv));
		assertEquals(friend.getSeniormiddle(), text(profile, R.id.tvxuexiao));
		profile.findViewById(R.id.back).performClick();
		assertTrue(profile.isFinishing());
	}
}
