/*
 * Robolectric tests that drive the app's start screens against a server held by a class rule. A
 * test can read and change that server's state directly. Each test builds activities, taps views,
 * and uses Await to wait for replies and toasts before checking texts, started intents and server
 * state. The tests cover the guide pages and main window tabs, gift exchange for M-coins and
 * points ending in the order confirmation screen, daily sign-in, a post's photo viewer, and push
 * notifications that open their pages.
 */
package com.dalvatra.meiliwenhua;

import static com.dalvatra.meiliwenhua.Screens.fetch;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.activity.LogIn;
import com.dalvatra.meiliwenhua.activity.PhotosDetailHttpActivity;
import com.dalvatra.meiliwenhua.activity.QiandaoActivity;
import com.dalvatra.meiliwenhua.activity.WelcomToYou;
import com.dalvatra.meiliwenhua.push.NotifyActionActivity;
import com.dalvatra.meiliwenhua.wode.LiPinGouWuCheActivity;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;
import com.dalvatra.meiliwenhua.wode.WodeJifenLipinInfoActivity;
import com.dalvatra.meiliwenhua.wode.WodeQuerendingdanActivity;
import com.igexin.sdk.PushManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import server.ServerRule;
import server.User;

/** The start: guide pages, the main window's five tabs, its exchange tabs, sign-in, photos, push. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * A class rule is created once for the class, so every test here shares this same server
	 * object.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/** The latest toast's text, plain or drawn by view.ToastUtil's own layout. */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return null;
		// Toasts built with a custom view keep their text in the toastvalue view rather than as
		// plain toast text, so that view is read first. A null result means no toast has been
		// shown yet.
		View v = t.getView() == null ? null : t.getView().findViewById(R.id.toastvalue);
		return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	private static void awaitToast(String text) {
		// Fails the test through Await if the toast text never matches within its time limit.
		Await.until(() -> text.equals(toast()));
	}

	/**
	 * Opens MainActivity and clicks the given tab button at once, without waiting for the tab's
	 * content.
	 */
	private static MainActivity mainOnTab(int tab) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(tab).performClick();
		return main;
	}

	/**
	 * Walks the touchable views and keeps the parent of the last shown one whose parent is an
	 * AbsListView. It returns null while no such list is shown, which is why callers wrap it in
	 * Await.until.
	 */
	private static AbsListView grid(Activity a) {
		AbsListView grid = null;
		for (View v : a.getWindow().getDecorView().getTouchables()) {
			if (v.getParent() instanceof AbsListView && v.isShown())
				grid = (AbsListView) v.getParent();
		}
		return grid;
	}

	/**
	 * True while the latest dialog is open; used to wait until a loading dialog has closed.
	 */
	private static boolean LoadingDialogShowing() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void firstRunShowsTheGuideThenTheMainWindow_andLaterStartsGoStraightIn() {
		WelcomToYou guide = Robolectric.buildActivity(WelcomToYou.class).setup().get();
		ViewPager pages = guide.findViewById(R.id.vp_pages);
		assertEquals(3, pages.getAdapter().getCount());
		// Index 2 is the last of the three guide pages; the idle lets the page change settle
		// before start is tapped.
		pages.setCurrentItem(2);
		Await.idleFor(500);
		guide.findViewById(R.id.start).performClick();
		MainActivity main = next(guide, MainActivity.class);
		assertTrue(guide.isFinishing());
		assertTrue(main.findViewById(R.id.tab_content) != null);

		// The second launch opens MainActivity and closes the guide on its own, with no tap on
		// start.
		WelcomToYou again = Robolectric.buildActivity(WelcomToYou.class).setup().get();
		next(again, MainActivity.class);
		assertTrue(again.isFinishing());
	}

	@Test
	public void theTabsShowTheServersContent_andBackTwiceExits() {
		MainActivity main = mainOnTab(R.id.tab_rb_a);
		Await.until(() -> main.findViewById(R.id.viewFlow) != null && ((android.widget.AdapterView<?>) main.findViewById(R.id.viewFlow)).getAdapter().getCount() == 3);
		main.findViewById(R.id.mdou).performClick();
		Await.until(() -> grid(main) != null && grid(main).getAdapter().getCount() > 0);
		main.findViewById(R.id.tab_rb_d).performClick();
		Await.until(() -> grid(main) != null && grid(main).getAdapter().getCount() > 0);

		// The first back press only shows a warning toast. The second, sent with no idle in
		// between, finishes the window.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void exchangeAGiftForMCoins_refusedWhenTheBalanceIsShort() {
		login("13800000001", "123456");
		MainActivity main = mainOnTab(R.id.mdou);
		Await.until(() -> grid(main) != null && grid(main).getAdapter().getCount() > 0);
		tapRow(grid(main), 0);
		// btn_ok confirms the dialog opened by tapping the gift. The cart button then opens the
		// gift cart with type "2", holding the one gift added.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		awaitToast("已加入兑换车");
		main.findViewById(R.id.rightimage).performClick();
		LiPinGouWuCheActivity cart = next(main, LiPinGouWuCheActivity.class);
		assertEquals("2", cart.getIntent().getStringExtra("type"));
		Await.until(() -> grid(cart) != null && grid(cart).getAdapter().getCount() == 1);

		// Logging in as the second user, who has 10 M-coins, makes the same exchange fail with a
		// shortage toast. The main window opened for the first user stays in use.
		login("13800000002", "abc12345"); // 10 M-coins
		tapRow(grid(main), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Await.until(() -> toast() != null && toast().contains("M豆不足"));
	}

	@Test
	public void openAPointsGiftAndPutItInTheGiftCart() throws Exception {
		login("13800000001", "123456");
		MainActivity main = mainOnTab(R.id.tab_rb_d);
		Await.until(() -> grid(main) != null && grid(main).getAdapter().getCount() > 0);
		tapRow(grid(main), 0);
		WodeJifenLipinInfoActivity gift = next(main, WodeJifenLipinInfoActivity.class);
		// Tapping row 0 opens the detail screen with pos 1.
		assertEquals(1, gift.getIntent().getIntExtra("pos", 0));
		Await.until(() -> "美丽文化笔记本".equals(((TextView) gift.findViewById(R.id.shuming)).getText().toString()));
		assertEquals("100积分", ((TextView) gift.findViewById(R.id.xianjia)).getText().toString());
		assertEquals(View.VISIBLE, gift.findViewById(R.id.lplayout).getVisibility());
		// Each half-second idle before a tap lets the app's double-tap guard pass, so the click is
		// not dropped.
		Await.idleFor(500);
		ShadowToast.reset();
		gift.findViewById(R.id.jiarugwc).performClick();
		awaitToast("添加成功");

		Await.idleFor(500);
		gift.findViewById(R.id.shcgwc).performClick();
		LiPinGouWuCheActivity cart = next(gift, LiPinGouWuCheActivity.class);
		Await.until(() -> grid(cart) != null && grid(cart).getAdapter().getCount() == 1);
		View row = grid(cart).getAdapter().getView(0, null, grid(cart));
		assertEquals("美丽文化笔记本", ((TextView) row.findViewById(R.id.shuming)).getText().toString());

		Await.idleFor(500);
		// btjia raises the count to 2 before the buy-at-once tap. The confirm screen therefore
		// gets goodsId 201, goodsCount 2 and type 2, and no cart list.
		gift.findViewById(R.id.btjia).performClick();
		gift.findViewById(R.id.lijigm).performClick();
		Intent order = shadowOf(gift).getNextStartedActivity();
		assertEquals(WodeQuerendingdanActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("201", order.getStringExtra("goodsId"));
		assertEquals("2", order.getStringExtra("goodsCount"));
		assertEquals("2", order.getStringExtra("type"));

		// The points are set directly on the server's state. 150 is short of the 200 needed (2 ×
		// 100), so the first submit is refused, and the checks after it show that neither points
		// nor stock were taken.
		User user = server.server().state().usersById.get("1");
		user.payPoints = "150";
		WodeQuerendingdanActivity confirm = start(WodeQuerendingdanActivity.class, order);
		TextView total = (TextView) confirm.findViewById(R.id.tvTotal);
		// The total stays empty until the confirm reply fills it.
		Await.until(() -> total.getText().length() > 0);
		assertEquals("共2件  合计：200积分", total.getText().toString());
		tapAndWaitForToast(confirm, R.id.tvSubmit, "积分不足，需要200积分，当前150积分");
		assertEquals("150", user.payPoints);
		assertEquals("100", gift("redeemGiftInfo.do?id=201").getJSONObject("data").getString("storenNum"));
		// With 500 points the exchange succeeds: 500 − 200 leaves 300, stock falls from 100 to 98
		// by the 2 items, and the gift cart keeps the one item added earlier.
		user.payPoints = "500";
		tapAndWaitForToast(confirm, R.id.tvSubmit, "兑换成功");
		assertEquals("300", user.payPoints);
		assertEquals("98", gift("redeemGiftInfo.do?id=201").getJSONObject("data").getString("storenNum"));
		assertEquals(1, gift("redeemCart.do?userId=1").getJSONArray("data").size());
	}

	private static JSONObject gift(String query) throws Exception {
		// Reads a JSON answer from the redeem endpoints through Screens.fetch, which also asserts
		// an HTTP 200 status.
		return JSON.parseObject(new String(fetch("http://shop.example:8080/mlwh-app/redeem/" + query), StandardCharsets.UTF_8));
	}

	@Test
	public void signInFromTheHomeTileOnceADay() {
		LogIn.as("13800000001", "123456");
		MainActivity main = mainOnTab(R.id.tab_rb_a);
		Await.until(() -> main.findViewById(R.id.sygridview) != null);
		AbsListView tiles = main.findViewById(R.id.sygridview);
		// The sign-in tile is found by the name in each tile's map item rather than by a fixed
		// position; signIn stays -1 if no tile matches.
		int signIn = -1;
		for (int i = 0; i < tiles.getAdapter().getCount(); i++)
			if ("签到".equals(((java.util.Map<?, ?>) tiles.getAdapter().getItem(i)).get("name")))
				signIn = i;
		tapRow(tiles, signIn);
		QiandaoActivity qiandao = next(main, QiandaoActivity.class);
		View button = qiandao.findViewById(R.id.button);
		// The button gets its click listener only after the server's reply, so the test waits for
		// the listener before clicking.
		Await.until(() -> shadowOf(button).getOnClickListener() != null);
		button.performClick();
		awaitToast("签到成功");

		// Opening sign-in again that day shows the button with no click listener once loading
		// ends.
		QiandaoActivity again = Robolectric.buildActivity(QiandaoActivity.class).setup().get();
		View signed = again.findViewById(R.id.button);
		Await.until(() -> !LoadingDialogShowing());
		assertEquals(null, shadowOf(signed).getOnClickListener());
	}

	@Test
	public void aPostsPhotoOpensFullScreenFromTheCommunityTab() {
		LogIn.as("13800000001", "123456");
		MainActivity main = mainOnTab(R.id.tab_rb_c);
		Await.until(() -> main.findViewById(R.id.iamge) != null);
		((View) main.findViewById(R.id.iamge).getParent()).performClick();
		PhotosDetailHttpActivity photos = next(main, PhotosDetailHttpActivity.class);
		assertEquals(1, ((java.util.List<?>) photos.getIntent().getSerializableExtra("allImages")).size());
	}

	@Test
	public void aPushShowsANotificationThatOpensItsPage() {
		MainActivity main = mainOnTab(R.id.tab_rb_a);
		Context app = RuntimeEnvironment.getApplication();
		// The media provider gives the push sound a 200 ms length, so the shadow player can play
		// it.
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the device plays the push sound
		// The broadcast has the shape of a push delivery: action 10001, task and message ids, and
		// a JSON payload. Its type GUANZHU and fromId 2 decide which page and user the
		// notification opens.
		Intent push = new Intent(PushManager.ACTION).setPackage(app.getPackageName()).putExtra("action", 10001)
				.putExtra("taskid", "task1").putExtra("messageid", "msg1")
				.putExtra("payload", "{\"name\":\"有人关注了你\",\"message\":\"漫画迷关注了你\",\"type\":\"GUANZHU\",\"fromId\":\"2\"}".getBytes(StandardCharsets.UTF_8));
		app.sendBroadcast(push); // what the push service sends to push.PushReceiver
		Await.idleFor(500);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("有人关注了你", shadowOf(shown).getContentTitle());
		// The notification's saved intent is started by hand in NotifyActionActivity, which must
		// start WodeDongtaiActivity for user 2.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		NotifyActionActivity action = Robolectric.buildActivity(NotifyActionActivity.class, tap).setup().get();
		Intent page = shadowOf(action).getNextStartedActivity();
		assertEquals(WodeDongtaiActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("2", page.getStringExtra("userId"));
		assertNotNull(main);
	}

	@Test
	public void anOlderPushStillOpensItsOwnPage() {
		mainOnTab(R.id.tab_rb_a);
		Context app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// Two pushes with the same task and message ids arrive in turn. The test then finds the
		// first push's notification and checks that it still opens user 2, not the later push's
		// user 3.
		for (String payload : new String[] {"{\"name\":\"有人关注了你\",\"message\":\"漫画迷关注了你\",\"type\":\"GUANZHU\",\"fromId\":\"2\"}",
				"{\"name\":\"有人打赏了你\",\"message\":\"书友打赏了你\",\"type\":\"DASHANG\",\"fromId\":\"3\"}"}) {
			app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName()).putExtra("action", 10001)
					.putExtra("taskid", "task1").putExtra("messageid", "msg1").putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
			Await.idleFor(500);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification shown : shadowOf(nm).getAllNotifications()) {
			if ("有人关注了你".equals(shadowOf(shown).getContentTitle())) {
				Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
				NotifyActionActivity action = Robolectric.buildActivity(NotifyActionActivity.class, tap).setup().get();
				assertEquals("2", shadowOf(action).getNextStartedActivity().getStringExtra("userId"));
				return;
			}
		}
		// Reached only when no shown notification carries the first push's title.
		throw new AssertionError("no notification for the older push");
	}
}
