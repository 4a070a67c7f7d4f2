/*
 * Robolectric tests that drive family A's shop screens the way a user does: they tap views, build
 * each next activity from the intent the current screen started, and poll with Await until
 * asynchronous loads land. One ServerRule, shared by the whole class, serves the screens' data,
 * and tests read its user state to check point balances and ticket counts. Every activity built
 * through control is recorded in opened, so closeScreens can destroy them after each test. The
 * helpers chain together: home, then shopFromHome, then goods or pointsGood reach a detail screen,
 * and enterAddress and choosePayment complete the confirm screens; LogIn.as runs first wherever a
 * screen needs a logged-in user.
 */
package com.dalvatra.meiliwenhua.activity;

import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.row;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.tapRow;
import static com.dalvatra.meiliwenhua.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.address.AreaChoose;
import com.dalvatra.meiliwenhua.entity.GoodsItemInfo;
import com.dalvatra.meiliwenhua.entity.OrderInfo;
import com.dalvatra.meiliwenhua.entity.OrderInfoTemp;
import com.dalvatra.meiliwenhua.entity.OrderInfoTemp1;
import com.dalvatra.meiliwenhua.entity.ReceiverInfo;
import com.dalvatra.meiliwenhua.fragment.ChanpingxiangqingFragment;
import com.dalvatra.meiliwenhua.fragment.DianpingFragment;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.widget.ViewFlow;
import com.google.gson.Gson;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ServerRule;

/**
 * Family A's shop jobs: goods, cart and orders, the points mall with its gift cart, shipping
 * addresses, exchange records, favourites and the user's submissions.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopAJobsTest {
	/**
	 * A class rule, so every test talks to the same server instance; exchange tests read a user's
	 * points just before acting and assert the difference rather than a fixed balance.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Controllers in the order their activities were built; closeScreens walks it from the end so
	 * the screens opened last are torn down first.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/**
	 * page is a static field on MainFragmentActivity, so resetting it here starts each test at 0
	 * whatever an earlier test left behind.
	 */
	@Before
	public void freshStart() {
		MainFragmentActivity.page = 0;
	}

	/** The user leaves every screen the test opened (their shared fragments are free again). */
	@After
	public void closeScreens() {
		// Destroys in reverse order of opening, newest first, like backing out of a stack of
		// screens.
		for (int i = opened.size() - 1; i >= 0; i--) {
			// Controllers already taken to destroyed by close are skipped, so no controller is
			// destroyed twice.
			if (!opened.get(i).get().isDestroyed()) {
				opened.get(i).pause().stop().destroy();
			}
		}
	}

	// ---- little helpers ----

	private <T extends Activity> ActivityController<T> control(Class<T> type, Intent it) {
		// setup() takes the new activity through create, start, post-create, resume and visible,
		// so its views exist and its first loads are started before the caller touches it.
		ActivityController<T> c = Robolectric.buildActivity(type, it).setup();
		opened.add(c);
		return c;
	}

	/**
	 * Shorthand for callers that need only the activity; the controller stays registered for
	 * cleanup.
	 */
	private <T extends Activity> T start(Class<T> type, Intent it) {
		return control(type, it).get();
	}

	/**
	 * Builds the screen that from asked to open, using the intent Screens.nextIntent returns for
	 * it, so extras the screen put in that intent reach the new activity.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		return start(type, nextIntent(from, type));
	}

	/** The user leaves the screen (back). */
	private void close(Activity screen) {
		// Matches by identity and checks every controller; only the one holding this activity is
		// paused, stopped and destroyed.
		for (ActivityController<?> c : opened) {
			if (c.get() == screen) {
				c.pause().stop().destroy();
			}
		}
	}

	/**
	 * Uses the most recently shown dialog, checks its R.id.tv_remind question, then presses
	 * btn_ok. Callers reset ShadowToast first, so the toast they then await can only come from the
	 * action the dialog confirmed.
	 */
	private static void confirmDialog(String question) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(question, ((TextView) dialog.findViewById(R.id.tv_remind)).getText().toString());
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/**
	 * Reads the user's payPoints string from the server's in-memory state and parses it; a
	 * non-numeric value throws NumberFormatException.
	 */
	private static int points(String uid) {
		return Integer.parseInt(server.server().state().usersById.get(uid).payPoints);
	}

	/** The position of the first row whose TextView id shows the text, or -1. */
	private static int find(AdapterView<?> list, int id, String shown) {
		// Asks the adapter for each position's row view and reads the TextView's text through
		// Screens.text; shown.equals(...) is false for a null text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (shown.equals(text(row(list, i), id))) {
				return i;
			}
		}
		// Callers use -1 to assert that a row is gone or, in goods, to decide whether the next
		// page must be loaded.
		return -1;
	}

	private static void waitForRow(AdapterView<?> list, int id, String shown) {
		// Checks for an adapter first, since lists filled after a network reply may have none yet;
		// the && keeps find from running until one is set.
		Await.until(() -> list.getAdapter() != null && find(list, id, shown) >= 0);
	}

	/** Scrolls the list to its last row and lets it come to rest. */
	private static void scrollToEnd(AbsListView list, AbsListView.OnScrollListener screen) {
		// Selects the last row, then measures and lays the list out at a fixed 480 by 800 so the
		// selection takes effect and the last visible position can be read.
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Proves that the layout really reached the end before the scroll listener is told about
		// it.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		// Calls the screen's own scroll listener with an idle state, as a real fling would on
		// stopping. In browseShopGoodsAndLoadMore this takes the grid from 10 to 12 rows.
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * The home grid appears only after the main screen's fragment is in place, so the method waits
	 * for R.id.sygridview before returning.
	 */
	private MainFragmentActivity home() {
		MainFragmentActivity main = start(MainFragmentActivity.class, null);
		Await.until(() -> main.findViewById(R.id.sygridview) != null);
		return main;
	}

	/** Taps a tile of the home page's grid, by its label. */
	private static void tapHomeTile(MainFragmentActivity main, String label) {
		// Each grid item is a Map whose "name" entry is the tile label; the click passes a null
		// view with position and id both set to the index.
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.sygridview);
		for (int i = 0; i < grid.getCount(); i++) {
			if (label.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("name"))) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test outright when no tile has the label, rather than tapping nothing.
		throw new AssertionError("no tile " + label);
	}

	/** Opens a row of the personal center (the 我的 tab). */
	private static void tapPersonalCenterRow(MainFragmentActivity main, int rowId) {
		// The personal center is a tab of the main screen; its rows exist only after the tab is
		// shown, hence the wait before the row click.
		main.findViewById(R.id.personal_center).performClick();
		Await.until(() -> main.findViewById(rowId) != null);
		main.findViewById(rowId).performClick();
	}

	/**
	 * Waits until the book grid has at least one row, so callers can search it straight away.
	 */
	private ShangchengActivity shopFromHome(MainFragmentActivity main) {
		tapHomeTile(main, "商城");
		ShangchengActivity shop = next(main, ShangchengActivity.class);
		Await.until(() -> ((AdapterView<?>) shop.findViewById(R.id.tushugridview)).getCount() > 0);
		return shop;
	}

	/** Opens the detail of a good shown in the shop's book grid (it may sit on the second page). */
	private ChanpingxiangqiangActivity goods(ShangchengActivity shop, String name) {
		// Only one extra page is requested: if the title is missing from the first page, the grid
		// is scrolled to its end once and the method waits until the row count grows past what it
		// was.
		AbsListView grid = (AbsListView) shop.findViewById(R.id.tushugridview);
		if (find(grid, R.id.title, name) < 0) {
			int count = grid.getCount();
			scrollToEnd(grid, shop);
			Await.until(() -> grid.getCount() > count);
		}
		tapRow(grid, find(grid, R.id.title, name));
		ChanpingxiangqiangActivity detail = next(shop, ChanpingxiangqiangActivity.class);
		// The detail screen fills its title asynchronously, so the method returns only once that
		// title equals the name tapped.
		Await.until(() -> name.equals(text(detail, R.id.title)));
		return detail;
	}

	/**
	 * Waits for the named row because the points grid is loaded after the screen starts.
	 */
	private DuihuanxiangqingActivity pointsGood(JifenduihuanActivity mall, String name) {
		AdapterView<?> grid = (AdapterView<?>) mall.findViewById(R.id.jifengridview);
		waitForRow(grid, R.id.title, name);
		tapRow(grid, find(grid, R.id.title, name));
		return next(mall, DuihuanxiangqingActivity.class);
	}

	/**
	 * Opens a fresh points mall for tests that do not come from the home tile.
	 */
	private DuihuanxiangqingActivity pointsGood(String name) {
		return pointsGood(start(JifenduihuanActivity.class, null), name);
	}

	/** Picks a region in the region picker that the address form opens from the given field. */
	private void pickRegion(XindizhiActivity form, int field, String name) {
		// The tap starts AreaChoose for a result; the test builds that chooser from the same
		// intent and hands its result back with receiveResult.
		form.findViewById(field).performClick();
		ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
		AreaChoose chooser = start(AreaChoose.class, request.intent);
		ListView list = (ListView) chooser.findViewById(R.id.address);
		waitForRow(list, R.id.address, name);
		row(list, find(list, R.id.address, name)).performClick();
		// Picking a row finishes the chooser; its result code and data are then delivered to the
		// form as onActivityResult would receive them.
		assertTrue(chooser.isFinishing());
		shadowOf(form).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// The form writes the picked region into the field that opened the picker.
		assertEquals(name, text(form, field));
	}

	private static void fill(XindizhiActivity form, String consignee, String phone, String street) {
		((EditText) form.findViewById(R.id.shouhuoren)).setText(consignee);
		((EditText) form.findViewById(R.id.telephone)).setText(phone);
		((EditText) form.findViewById(R.id.xiangxidizhi)).setText(street);
	}

	/** From a confirm screen: taps the shipping box, enters an address in Beijing and returns with it. */
	private void enterAddress(Activity screen) {
		// Works on any screen whose shipping box opens XindizhiActivity for a result, as both the
		// order confirm screen and the exchange confirm screens do.
		screen.findViewById(R.id.shouhuoxinxi).performClick();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(XindizhiActivity.class.getName(), request.intent.getComponent().getClassName());
		XindizhiActivity form = start(XindizhiActivity.class, request.intent);
		// The city list depends on the province, so the province is picked first.
		pickRegion(form, R.id.province, "北京");
		pickRegion(form, R.id.city, "北京市");
		fill(form, "王小明", "13912345678", "东长安街 1 号");
		// Waits for the form's success toast before passing its result back, so the confirm screen
		// receives the saved address.
		tapAndWaitForToast(form, R.id.quedingdizhi, "修改成功");
		shadowOf(screen).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// The consignee name on the confirm screen shows that the returned address was applied.
		assertEquals("王小明", text(screen, R.id.name));
	}

	/** In the confirm-order screen: picks a payment type in the dialog. */
	private static void choosePayment(QuerendingdanActivity confirm, String payname) {
		// The tap shows a PayTypeDialog; the loop takes its list view, and when several such
		// dialogs are shown the last one found wins.
		confirm.findViewById(R.id.zhifufangshi).performClick();
		ListView list = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof PayTypeDialog) {
				list = (ListView) dialog.findViewById(R.id.paytype_listview);
			}
		}
		waitForRow(list, R.id.paytypeName, payname);
		// Selects by position in the dialog's list, with an item id of 0; the confirm screen then
		// shows the chosen name in R.id.paytype.
		list.performItemClick(null, find(list, R.id.paytypeName, payname), 0);
		assertEquals(payname, text(confirm, R.id.paytype));
	}

	// ---- the shop ----

	@Test
	public void browseShopGoodsAndLoadMore() {
		// The first page holds 10 goods; scrolling to the end loads 2 more, and a second scroll
		// followed by 100 ms of idling checks that no third page arrives.
		ShangchengActivity shop = shopFromHome(home());
		AbsListView grid = (AbsListView) shop.findViewById(R.id.tushugridview);
		assertEquals(10, grid.getCount());
		assertEquals("书店猫日记", text(row(grid, 0), R.id.title));
		assertEquals("￥22.00", text(row(grid, 0), R.id.price));

		scrollToEnd(grid, shop);
		Await.until(() -> grid.getCount() == 12);
		scrollToEnd(grid, shop);
		Await.idleFor(100);
		assertEquals(12, grid.getCount());

		// The taozhuang tab refills the same grid with sets; the view is looked up again by id and
		// polled until it holds 3 rows.
		shop.findViewById(R.id.taozhuang).performClick();
		AbsListView sets = (AbsListView) shop.findViewById(R.id.tushugridview);
		Await.until(() -> sets.getCount() == 3);
		assertEquals("江南文学套装（全三册）", text(row(sets, 0), R.id.title));
	}

	@Test
	public void shopShowsTheServersAds() {
		ShangchengActivity shop = shopFromHome(home());
		ViewFlow ads = (ViewFlow) shop.findViewById(R.id.viewFlow);
		// The ad carousel's adapter items are maps, and ad_code holds the image path the server
		// sent.
		Await.until(() -> ads.getAdapter().getCount() == 3);
		assertEquals("data/afficheimg/9_1.png", ((Map<?, ?>) ads.getAdapter().getItem(0)).get("ad_code"));
	}

	@Test
	public void sortGoodsByPopularityNewnessAndPrice() {
		ShangchengActivity shop = shopFromHome(home());
		// shaixuan opens the sorted list screen; its default order puts 星河剑歌（上册） first, within a
		// first page of 10.
		shop.findViewById(R.id.shaixuan).performClick();
		TushuliebiaoActivity sorted = next(shop, TushuliebiaoActivity.class);
		AbsListView grid = (AbsListView) sorted.findViewById(R.id.tushugridview);
		waitForRow(grid, R.id.title, "星河剑歌（上册）");
		assertEquals(0, find(grid, R.id.title, "星河剑歌（上册）"));
		assertEquals(10, grid.getCount());

		sorted.findViewById(R.id.jiage).performClick();
		// The grid briefly empties on each reload, so the wait checks the count before reading row
		// 0.
		Await.until(() -> grid.getCount() > 0 && "城南旧事新编".equals(text(row(grid, 0), R.id.title)));
		assertEquals("￥22.00", text(row(grid, 1), R.id.price));

		sorted.findViewById(R.id.xinping).performClick();
		Await.until(() -> grid.getCount() > 0 && "书店猫日记".equals(text(row(grid, 0), R.id.title)));
		// Loading more under the new-goods order brings the list to 15 rows, with 丝路行记 last.
		scrollToEnd(grid, sorted);
		Await.until(() -> grid.getCount() == 15);
		assertEquals("丝路行记", text(row(grid, 14), R.id.title));
	}

	@Test
	public void viewGoodsDetailDescriptionAndReviews() {
		ShangchengActivity shop = shopFromHome(home());
		ChanpingxiangqiangActivity detail = goods(shop, "江南旧梦（精装典藏版）");
		assertEquals("￥38.00", text(detail, R.id.xianjia));
		assertEquals("￥48.00", text(detail, R.id.yuanjia));
		assertEquals("林清远", text(detail, R.id.author));
		assertEquals("人民文学出版社", text(detail, R.id.chubanshe));
		// The discount shown is the current price over the original: 38.00 / 48.00 ≈ 0.79, shown
		// as 7.9折.
		assertEquals("7.9折", text(detail, R.id.zhekou));
		assertEquals("9.5折", text(detail, R.id.vipzhekou));
		assertFalse(((CheckBox) detail.findViewById(R.id.xihuan)).isChecked());
		Await.until(() -> detail.findViewById(R.id.content) != null);
		assertEquals("精装典藏版，附作者手绘插图十二幅。民国苏州老书坊三代人的故事。", text(detail, R.id.content));

		// The reviews tab swaps the description fragment for the review fragment; the description
		// fragment's singleton reports that it is no longer visible.
		detail.findViewById(R.id.pinglun).performClick();
		Await.until(() -> detail.findViewById(R.id.dianpinglistview) != null);
		assertFalse(ChanpingxiangqingFragment.getInstance().isVisible());
		ListView reviews = (ListView) detail.findViewById(R.id.dianpinglistview);
		assertEquals(2, reviews.getAdapter().getCount());
		assertEquals("纸张很好，插图也很美，值得收藏。", text(row(reviews, 0), R.id.content));
		assertEquals("书虫小李", text(row(reviews, 0), R.id.name));

		// Switching back shows the description again and hides the review fragment.
		detail.findViewById(R.id.xiangqing).performClick();
		Await.until(() -> ChanpingxiangqingFragment.getInstance().isVisible());
		assertFalse(DianpingFragment.getInstance().isVisible());
	}

	@Test
	public void addToCartThenCheckOutFromTheCartTab() {
		// The main screen's controller is kept so pause and resume can make the cart tab reload
		// its list.
		LogIn.as("13800000001", "123456");
		ActivityController<MainFragmentActivity> mainCtl = control(MainFragmentActivity.class, null);
		MainFragmentActivity main = mainCtl.get();
		Await.until(() -> main.findViewById(R.id.sygridview) != null);
		ShangchengActivity shop = shopFromHome(main);
		ChanpingxiangqiangActivity other = goods(shop, "宋词里的四季");
		tapAndWaitForToast(other, R.id.addgouwuche, "已加入购物车");
		close(other);
		ChanpingxiangqiangActivity detail = goods(shop, "山居笔记");
		// The quantity starts at 1, and one tap of jiahao raises it to 2 before adding to the
		// cart.
		detail.findViewById(R.id.jiahao).performClick();
		assertEquals("2", text(detail, R.id.num));
		tapAndWaitForToast(detail, R.id.addgouwuche, "已加入购物车");

		// The cart icon finishes the detail screen instead of opening a new one; resuming the main
		// screen brings the cart list in.
		detail.findViewById(R.id.go_gouwuche_ic).performClick();
		assertTrue(detail.isFinishing());
		mainCtl.pause().resume();
		ListView cart = (ListView) main.findViewById(R.id.id_gwcListview);
		waitForRow(cart, R.id.title, "山居笔记");
		int row = find(cart, R.id.title, "山居笔记");
		assertEquals("数量：2", text(row(cart, row), R.id.count));
		tapRow(cart, row);
		mainCtl.pause().resume(); // the list reloads: nothing stays ticked
		waitForRow(cart, R.id.title, "山居笔记");
		tapRow(cart, row);
		tapRow(cart, find(cart, R.id.title, "宋词里的四季"));
		// With both goods ticked, the total is 52.00 for two 山居笔记 plus 29.80 for 宋词里的四季, giving
		// 81.80, and the settle button counts 2.
		assertEquals("￥81.80", text(main, R.id.id_yjz));
		assertEquals("结算(2)", text(main, R.id.id_jiesuanBtn));
		// each tap binds a new row view, as a re-layout does: it shows the tick, so the tap unticks
		tapRow(cart, row);
		// Unticking 山居笔记 leaves only 29.80.
		assertEquals("￥29.80", text(main, R.id.id_yjz));
		assertEquals(View.VISIBLE, main.findViewById(R.id.id_laji).getVisibility());
		// The trash button deletes the ticked row, so only 宋词里的四季 leaves the cart and the total
		// falls to 0.00.
		tapAndWaitForToast(main, R.id.id_laji, "删除成功");
		assertEquals(-1, find(cart, R.id.title, "宋词里的四季"));
		assertEquals("￥0.00", text(main, R.id.id_yjz));
		// With nothing ticked, settling starts no screen; the 100 ms idle gives any delayed start
		// time to show up.
		main.findViewById(R.id.id_jiesuanBtn).performClick();
		Await.idleFor(100);
		assertEquals(null, shadowOf(main).peekNextStartedActivity());

		tapRow(cart, find(cart, R.id.title, "山居笔记"));
		assertEquals("结算(1)", text(main, R.id.id_jiesuanBtn));
		main.findViewById(R.id.id_jiesuanBtn).performClick();

		QuerendingdanActivity confirm = next(main, QuerendingdanActivity.class);
		ListView lines = (ListView) confirm.findViewById(R.id.dingdanlistview);
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("山居笔记", text(row(lines, 0), R.id.title));
		// The confirm screen's total for the two copies is 62.00, the same total the order center
		// reports below alongside its 10.00 pay fee.
		assertEquals("￥62.00", text(confirm, R.id.id_yjz));
		enterAddress(confirm);
		choosePayment(confirm, "支付宝");
		tapAndWaitForToast(confirm, R.id.tijiao, "订单已提交，请尽快付款");
		assertTrue(confirm.isFinishing());

		// The confirm screen has finished; resuming main and waiting for the cart list ensures the
		// tabs are back before the personal center is opened.
		mainCtl.pause().resume();
		Await.until(() -> main.findViewById(R.id.id_gwcListview) != null);
		tapPersonalCenterRow(main, R.id.ddzx);
		DingdanzhongxinActivity orders = next(main, DingdanzhongxinActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.id_ddzxListview);
		Await.until(() -> orderWith(list, "山居笔记") >= 0);
		OrderInfoTemp order = (OrderInfoTemp) list.getAdapter().getItem(orderWith(list, "山居笔记"));
		// Status "0" is the state of an order that was submitted but not yet paid.
		assertEquals("0", order.getOrder_status());
		assertEquals("10.00", order.getPayfee());
		assertEquals("62.00", order.getTotal());
	}

	@Test
	public void buyingNeedsALoginAndAQuantity() {
		// A guest who taps add-to-cart or buy-now is sent to LoginActivity each time;
		// getNextStartedActivity consumes each intent, so the second assertion checks the second
		// tap.
		ShangchengActivity shop = shopFromHome(home());
		ChanpingxiangqiangActivity guest = goods(shop, "海上来信");
		guest.findViewById(R.id.addgouwuche).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
		guest.findViewById(R.id.goumai).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
		close(guest);

		LogIn.as("13800000001", "123456");
		ChanpingxiangqiangActivity detail = goods(shop, "海上来信");
		// The quantity never drops below 1: two taps of jianhao from 1 still show 1.
		detail.findViewById(R.id.jianhao).performClick();
		detail.findViewById(R.id.jianhao).performClick();
		assertEquals("1", text(detail, R.id.num));
	}

	/** The position of the order-center row (全部 or 待收货/待评价) that holds the good, or -1. */
	private static int orderWith(ListView list, String goodsName) {
		// Footer rows are left out of the count, and list rows may be OrderInfoTemp or OrderInfo
		// depending on the tab; only each order's first good is compared.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof OrderInfoTemp && goodsName.equals(((OrderInfoTemp) item).getGoodsinfo().get(0).getGoodsname())) {
				return i;
			}
			if (item instanceof OrderInfo && goodsName.equals(((OrderInfo) item).getGoods().get(0).getGoods_name())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void buyNowConfirmTheOrderAndSeeItInTheOrderCenter() {
		LogIn.as("13800000001", "123456");
		MainFragmentActivity main = home();
		ChanpingxiangqiangActivity detail = goods(shopFromHome(main), "长河落日");
		detail.findViewById(R.id.goumai).performClick();
		QuerendingdanActivity confirm = next(detail, QuerendingdanActivity.class);
		ListView lines = (ListView) confirm.findViewById(R.id.dingdanlistview);
		assertEquals("长河落日", text(row(lines, 0), R.id.title));
		assertEquals("数量：1", text(row(lines, 0), R.id.num));
		assertEquals("￥52.00", text(confirm, R.id.id_yjz));

		// Submitting before an address is set, then before a payment type is chosen, gives one
		// toast each, and the screen stays open both times.
		tapAndWaitForToast(confirm, R.id.tijiao, "请填写收货地址");
		enterAddress(confirm);
		tapAndWaitForToast(confirm, R.id.tijiao, "请选择支付方式");
		choosePayment(confirm, "微信支付");
		tapAndWaitForToast(confirm, R.id.tijiao, "订单已提交，请尽快付款");

		tapPersonalCenterRow(main, R.id.ddzx);
		DingdanzhongxinActivity orders = next(main, DingdanzhongxinActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.id_ddzxListview);
		Await.until(() -> orderWith(list, "长河落日") >= 0);
		int position = orderWith(list, "长河落日");
		assertEquals("0", ((OrderInfoTemp) list.getAdapter().getItem(position)).getOrder_status());
		// The row's total line shows the item count and the order total, here 1 item for 52.00.
		assertEquals("共1件  合计：52.00", text(row(list, position), R.id.ddzx_total));
		tapRow(list, position);
		OrderDetailActivity shown = next(orders, OrderDetailActivity.class);
		assertEquals("王小明", text(shown, R.id.name));
		// The detail joins province and city with one space.
		assertEquals("北京 北京市", text(shown, R.id.quyu));
		assertEquals("运费 10.00", text(shown, R.id.tvyunfei));
		assertEquals("总金额  52.00", text(shown, R.id.tvtotalprice));
		assertEquals("共1件", text(shown, R.id.tvCount));
		ListView goods = (ListView) shown.findViewById(R.id.listView1);
		assertEquals("长河落日", text(row(goods, 0), R.id.title));

		close(shown);
		View delete = row(list, position).findViewById(R.id.ddzx_del);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Deleting asks for confirmation first; the toast is reset after the tap but before the
		// OK, so the awaited 删除成功 can only come from the delete request itself.
		delete.performClick();
		ShadowToast.reset();
		confirmDialog("是否要删除该订单");
		Await.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, orderWith(list, "长河落日"));
	}

	@Test
	public void favouriteAndUnfavouriteGoods() {
		LogIn.as("13800000001", "123456");
		ShangchengActivity shop = shopFromHome(home());
		ChanpingxiangqiangActivity detail = goods(shop, "宋词里的四季");
		CheckBox box = (CheckBox) detail.findViewById(R.id.xihuan);
		assertFalse(box.isChecked());

		box.performClick();
		// Cancelling the dialog leaves the box unchecked, so the click alone does not change the
		// favourite state.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
		assertFalse(box.isChecked());

		box.performClick();
		ShadowToast.reset();
		// Confirming adds the favourite; the box is checked once the server's 添加成功 toast arrives,
		// and a second confirmed click removes it.
		confirmDialog("是否要添加收藏");
		Await.until(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(box.isChecked());

		box.performClick();
		ShadowToast.reset();
		confirmDialog("是否要取消收藏");
		Await.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(box.isChecked());
	}

	@Test
	public void myFavouritesBrowseOpenAndDelete() {
		// The second user is used so this test's favourite list holds only the good added here.
		LogIn.as("13800000002", "abc12345");
		MainFragmentActivity main = home();
		ChanpingxiangqiangActivity detail = goods(shopFromHome(main), "大明匠人");
		detail.findViewById(R.id.xihuan).performClick();
		ShadowToast.reset();
		confirmDialog("是否要添加收藏");
		Await.until(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));

		tapPersonalCenterRow(main, R.id.wdsc);
		WodeshoucangActivity mine = next(main, WodeshoucangActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.id_gwcListview);
		// The favourites screen opens on a tab that has no entries and shows the 暂无数据 toast; the
		// goods tab then loads the one saved good.
		Await.until(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
		mine.findViewById(R.id.goods).performClick();
		waitForRow(list, R.id.title, "大明匠人");
		assertEquals(1, list.getAdapter().getCount());

		View row = row(list, 0);
		// Clicking a row selects it for deletion, which reveals the trash button; tapping its
		// cover image instead opens that good's detail.
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.id_laji).getVisibility());
		row.findViewById(R.id.tushu_img).performClick();
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(ChanpingxiangqiangActivity.class.getName(), open.getComponent().getClassName());
		// The detail intent carries the good as a serializable goodsinfo extra, whose id is 5 for
		// 大明匠人.
		assertEquals("5", ((GoodsItemInfo) open.getSerializableExtra("goodsinfo")).getId());
		ChanpingxiangqiangActivity again = start(ChanpingxiangqiangActivity.class, open);
		Await.until(() -> "大明匠人".equals(text(again, R.id.title)));
		// The reopened detail shows the checkbox ticked, matching the saved favourite.
		assertTrue(((CheckBox) again.findViewById(R.id.xihuan)).isChecked());

		mine.findViewById(R.id.id_laji).performClick();
		ShadowToast.reset();
		confirmDialog("是否删除选定的收藏品");
		Await.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// After deletion the list is empty, and reloading the goods tab shows 暂无数据 again.
		assertEquals(0, list.getAdapter().getCount());
		mine.findViewById(R.id.goods).performClick();
		Await.until(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
	}

	// ---- the points mall ----

	@Test
	public void pointsGoodFromTheHomeTileIntoTheGiftCart() {
		LogIn.as("13800000001", "123456");
		MainFragmentActivity main = home();
		tapHomeTile(main, "积分兑换");
		JifenduihuanActivity mall = next(main, JifenduihuanActivity.class);
		AdapterView<?> grid = (AdapterView<?>) mall.findViewById(R.id.jifengridview);
		waitForRow(grid, R.id.title, "银牌打赏券");
		// The points mall grid shows 6 goods.
		assertEquals(6, grid.getCount());

		DuihuanxiangqingActivity good = pointsGood(mall, "银牌打赏券");
		assertEquals("80积分", text(good, R.id.xianjia));
		assertEquals("打赏作品时使用，一张银牌为作品增加一个苹果。", text(good, R.id.content));
		// Raising the quantity to 2 before adding puts 数量：2 into the gift cart row.
		good.findViewById(R.id.jiahao).performClick();
		tapAndWaitForToast(good, R.id.addgouwuche, "已加入礼品车");

		good.findViewById(R.id.go_gouwuche_ic).performClick();
		JiFenCartActivity cart = next(good, JiFenCartActivity.class);
		ListView rows = (ListView) cart.findViewById(R.id.id_gwcListview);
		waitForRow(rows, R.id.title, "银牌打赏券");
		assertEquals("数量：2", text(row(rows, find(rows, R.id.title, "银牌打赏券")), R.id.count));
	}

	@Test
	public void exchangeOnePointsGoodNow() {
		LogIn.as("13800000001", "123456");
		DuihuanxiangqingActivity good = pointsGood("能量打赏券");
		good.findViewById(R.id.duihuan).performClick();
		QuerenduihuanActivity confirm = next(good, QuerenduihuanActivity.class);
		// For this good the exchange screen hides the shipping box, and the cost shown is 20
		// points for one unit.
		assertEquals(View.GONE, confirm.findViewById(R.id.shouhuoxinxi).getVisibility());
		assertEquals("20", text(confirm, R.id.id_yjz));
		int before = points("1");
		int tickets = Integer.parseInt(server.server().state().usersById.get("1").normalTicketCount);
		tapAndWaitForToast(confirm, R.id.fukuan, "恭喜你兑换成功");
		assertTrue(confirm.isFinishing());
		// A successful exchange takes 20 points from user 1 on the server and adds one normal
		// ticket.
		assertEquals(before - 20, points("1"));
		assertEquals(tickets + 1, Integer.parseInt(server.server().state().usersById.get("1").normalTicketCount));
	}

	@Test
	public void giftCartSelectDeleteAndExchange() {
		LogIn.as("13800000001", "123456");
		DuihuanxiangqingActivity notebook = pointsGood("牛皮笔记本");
		tapAndWaitForToast(notebook, R.id.addgouwuche, "已加入礼品车");
		DuihuanxiangqingActivity gold = pointsGood("金牌打赏券");
		tapAndWaitForToast(gold, R.id.addgouwuche, "已加入礼品车");

		JiFenCartActivity cart = start(JiFenCartActivity.class, null);
		ListView rows = (ListView) cart.findViewById(R.id.id_gwcListview);
		waitForRow(rows, R.id.title, "金牌打赏券");
		// The row count is taken after both goods were added; one row is later deleted and one
		// exchanged, so the reopened cart holds count - 2 rows.
		int count = rows.getAdapter().getCount();
		tapRow(rows, find(rows, R.id.title, "牛皮笔记本"));
		// The ticked notebook alone costs 300 points.
		assertEquals("300", text(cart, R.id.id_yjz));
		assertEquals(View.VISIBLE, cart.findViewById(R.id.id_laji).getVisibility());
		tapAndWaitForToast(cart, R.id.id_laji, "删除成功");
		assertEquals(count - 1, rows.getAdapter().getCount());
		assertEquals(-1, find(rows, R.id.title, "牛皮笔记本"));

		// Settling with nothing ticked gives 请选择商品 and starts no screen.
		tapAndWaitForToast(cart, R.id.id_jiesuanBtn, "请选择商品");
		tapRow(rows, find(rows, R.id.title, "金牌打赏券"));
		assertEquals("结算(1)", text(cart, R.id.id_jiesuanBtn));
		cart.findViewById(R.id.id_jiesuanBtn).performClick();
		CartduihuanActivity confirm = next(cart, CartduihuanActivity.class);
		ListView lines = (ListView) confirm.findViewById(R.id.dingdanlistview);
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("200积分", text(row(lines, 0), R.id.xianjia));
		assertEquals("200", text(confirm, R.id.id_yjz));
		tapAndWaitForToast(confirm, R.id.fukuan, "请填写收货地址");
		enterAddress(confirm);
		int before = points("1");
		tapAndWaitForToast(confirm, R.id.fukuan, "恭喜你兑换成功");
		// The 200-point gold voucher is the only line, so exactly 200 points leave the balance.
		assertEquals(before - 200, points("1"));

		JiFenCartActivity after = start(JiFenCartActivity.class, null);
		ListView left = (ListView) after.findViewById(R.id.id_gwcListview);
		Await.until(() -> left.getAdapter().getCount() == count - 2);
		assertEquals(-1, find(left, R.id.title, "金牌打赏券"));
	}

	@Test
	public void pointsExchangesAreRefusedWhenPointsAreShortOrTheAddressIsMissing() {
		// User 2 is the user who lacks the points for a 400-point exchange.
		LogIn.as("13800000002", "abc12345");
		DuihuanxiangqingActivity bag = pointsGood("文艺帆布袋");
		bag.findViewById(R.id.duihuan).performClick();
		QuerenduihuanActivity confirmBag = next(bag, QuerenduihuanActivity.class);
		assertEquals(View.VISIBLE, confirmBag.findViewById(R.id.shouhuoxinxi).getVisibility());
		// This good needs a shipping address, and paying without one is refused.
		tapAndWaitForToast(confirmBag, R.id.fukuan, "请填写收货地址");

		DuihuanxiangqingActivity silver = pointsGood("银牌打赏券");
		// Four taps raise the quantity from 1 to 5, and 5 × 80 points makes the 400 shown.
		for (int i = 0; i < 4; i++) {
			silver.findViewById(R.id.jiahao).performClick();
		}
		silver.findViewById(R.id.duihuan).performClick();
		QuerenduihuanActivity confirm = next(silver, QuerenduihuanActivity.class);
		assertEquals("400", text(confirm, R.id.id_yjz));
		int before = points("2");
		ShadowToast.reset();
		confirm.findViewById(R.id.fukuan).performClick();
		// The refusal toast names the cost and the balance read just before; the screen stays open
		// and the balance on the server is unchanged.
		Await.until(() -> ("积分不足，需要400积分，当前" + before + "积分").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(confirm.isFinishing());
		assertEquals(before, points("2"));

		// The same 5 vouchers checked out from the gift cart, with an address set, meet the same
		// refusal.
		tapAndWaitForToast(silver, R.id.addgouwuche, "已加入礼品车");
		JiFenCartActivity cart = start(JiFenCartActivity.class, null);
		ListView rows = (ListView) cart.findViewById(R.id.id_gwcListview);
		waitForRow(rows, R.id.title, "银牌打赏券");
		tapRow(rows, find(rows, R.id.title, "银牌打赏券"));
		cart.findViewById(R.id.id_jiesuanBtn).performClick();
		CartduihuanActivity cartConfirm = next(cart, CartduihuanActivity.class);
		enterAddress(cartConfirm);
		ShadowToast.reset();
		cartConfirm.findViewById(R.id.fukuan).performClick();
		Await.until(() -> ("积分不足，需要400积分，当前" + before + "积分").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, points("2"));
	}

	// ---- addresses ----

	@Test
	public void enterAShippingAddressWithTheRegionPickerAndSeeIt() {
		LogIn.as("13800000001", "123456");
		// The controller is kept so the address list can be resumed after the form closes.
		ActivityController<ShouhuodizhiActivity> ctl = control(ShouhuodizhiActivity.class, null);
		ShouhuodizhiActivity stored = ctl.get();
		stored.findViewById(R.id.xindizhi).performClick();
		XindizhiActivity form = next(stored, XindizhiActivity.class);
		pickRegion(form, R.id.province, "浙江");
		pickRegion(form, R.id.city, "杭州");
		pickRegion(form, R.id.area, "西湖区");

		// A 7-digit phone is refused as malformed; an empty consignee or an empty street gives
		// 修改失败. None of the three saves a ReceiverInfo to the local database.
		fill(form, "李雨", "1391234", "文三路 90 号");
		tapAndWaitForToast(form, R.id.quedingdizhi, "请输入正确的手机号");
		fill(form, "", "13955556666", "文三路 90 号");
		tapAndWaitForToast(form, R.id.quedingdizhi, "修改失败");
		fill(form, "李雨", "13955556666", "");
		tapAndWaitForToast(form, R.id.quedingdizhi, "修改失败");
		assertEquals(0, AppApplication.instance.getFinalDb().findAll(ReceiverInfo.class).size());

		fill(form, "李雨", "13955556666", "文三路 90 号");
		tapAndWaitForToast(form, R.id.quedingdizhi, "修改成功");
		assertTrue(form.isFinishing());
		// The form closes with result code 200, and resuming the list screen shows the saved
		// address.
		assertEquals(200, shadowOf(form).getResultCode());
		ctl.pause().resume();
		assertEquals("浙江 杭州", text(stored, R.id.quyu));
		assertEquals("文三路 90 号", text(stored, R.id.address));
		assertEquals("李雨", text(stored, R.id.name));
		assertEquals("13955556666", text(stored, R.id.telephone));
	}

	// ---- exchange records and order details ----

	@Test
	public void exchangeRecordsAndARecordsDetail() {
		LogIn.as("13800000001", "123456");
		DuihuanxiangqingActivity good = pointsGood("古风书签套装");
		good.findViewById(R.id.duihuan).performClick();
		QuerenduihuanActivity confirm = next(good, QuerenduihuanActivity.class);
		enterAddress(confirm);
		int before = points("1");
		tapAndWaitForToast(confirm, R.id.fukuan, "恭喜你兑换成功");
		// 古风书签套装 costs 150 points, and the address entered above is what the record detail shows.
		assertEquals(before - 150, points("1"));

		DuihuanjiluActivity records = start(DuihuanjiluActivity.class, null);
		ListView list = (ListView) records.findViewById(R.id.id_gwcListview);
		Await.until(() -> recordWith(list, "古风书签套装") >= 0);
		int position = recordWith(list, "古风书签套装");
		// Each record row nests its goods in R.id.rldhjllist; the first child shows the first
		// good's points price.
		View goodsRow = ((android.view.ViewGroup) row(list, position).findViewById(R.id.rldhjllist)).getChildAt(0);
		assertEquals("150积分", text(goodsRow, R.id.textView2));

		tapRow(list, position);
		DuihuanjiluDetailActivity detail = next(records, DuihuanjiluDetailActivity.class);
		// Unlike the order detail, this screen joins province and city with two spaces.
		assertEquals("北京  北京市", text(detail, R.id.quyu));
		assertEquals("东长安街 1 号", text(detail, R.id.address));
		assertEquals("王小明", text(detail, R.id.name));
		assertEquals("13912345678", text(detail, R.id.telephone));
		assertEquals("400-800-1234", text(detail, R.id.shouhouinfo));
		ListView lines = (ListView) detail.findViewById(R.id.listView1);
		assertEquals("古风书签套装", text(row(lines, 0), R.id.title));

		// the order-center screens for an order awaiting receipt / review take the same OrderInfo
		OrderInfo order = (OrderInfo) list.getAdapter().getItem(position);
		// Both order-center detail screens are started straight from the record's OrderInfo passed
		// as the orderinfo extra, and show the same address, count and first good.
		for (Class<? extends Activity> screen : new Class[] { DingdangzhongxinDetailActivity.class, DaiPJOrderDetailActivity.class }) {
			Activity shown = start(screen, new Intent().putExtra("orderinfo", order));
			assertEquals("北京  北京市", text(shown, R.id.quyu));
			assertEquals("王小明", text(shown, R.id.name));
			assertEquals("共1件", text(shown, R.id.tvCount));
			assertEquals("古风书签套装", text(row((ListView) shown.findViewById(R.id.listView1), 0), R.id.title));
		}

		// Under the yishouhuo tab this record is not listed, because its receipt has not been
		// confirmed.
		records.findViewById(R.id.yishouhuo).performClick();
		Await.until(() -> recordWith(list, "古风书签套装") < 0);
	}

	@Test
	public void orderCenterTabsKeepUnpaidOrdersOutAndTheReviewedOrderDetail() {
		LogIn.as("13800000001", "123456");
		DuihuanxiangqingActivity notebook = pointsGood("牛皮笔记本");
		notebook.findViewById(R.id.duihuan).performClick();
		QuerenduihuanActivity exchange = next(notebook, QuerenduihuanActivity.class);
		enterAddress(exchange);
		tapAndWaitForToast(exchange, R.id.fukuan, "恭喜你兑换成功");

		MainFragmentActivity main = home();
		tapPersonalCenterRow(main, R.id.ddzx);
		DingdanzhongxinActivity orders = next(main, DingdanzhongxinActivity.class);
		// The to-review and reviewed tabs each answer with 暂无订单 for this user.
		for (int tab : new int[] { R.id.daipingjia, R.id.yipingjia }) {
			tapAndWaitForToast(orders, tab, "暂无订单");
		}
		// the exchange ships: it awaits receipt (待收货), and its receipt is confirmed from 全部
		ListView list = (ListView) orders.findViewById(R.id.id_ddzxListview);
		// The exchange appears under 待收货; confirming receipt from 全部 asks first, and after 确认收货成功
		// the order is no longer in the list.
		orders.findViewById(R.id.daishouhuo).performClick();
		Await.until(() -> orderWith(list, "牛皮笔记本") >= 0);
		orders.findViewById(R.id.quanbu).performClick();
		Await.until(() -> orderWith(list, "牛皮笔记本") >= 0);
		View confirm = row(list, orderWith(list, "牛皮笔记本")).findViewById(R.id.ddzx_confirm);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		confirm.performClick();
		ShadowToast.reset();
		confirmDialog("是否确认收货");
		Await.until(() -> "确认收货成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, orderWith(list, "牛皮笔记本"));

		// an order as getmallorder_pj sends it, for the 已评价 tab
		OrderInfoTemp1 reviewed = new Gson().fromJson("{provice:'北京',city:'北京市',xaddress:'东长安街 1 号',"
				+ "consignee:'王小明',mobile:'13912345678',ftime:'2015-06-01 10:00:00',info:[{goods_id:'2',"
				+ "goods_name:'山居笔记',img:'data/goods/2.png',market_price:'32.00',goods_price:'26.00',num:'2',"
				+ "pay_fee:'10.00',total_fee:'62.00'}]}", OrderInfoTemp1.class);
		// Gson reads the lenient JSON above, with unquoted names and single quotes, into an
		// OrderInfoTemp1. The screen shows pay_fee as the freight and total_fee as the total, and
		// 共2件 comes from num 2.
		PJOrderDetailActivity shown = start(PJOrderDetailActivity.class, new Intent().putExtra("orderinfo", reviewed));
		assertEquals("北京 北京市", text(shown, R.id.quyu));
		assertEquals("东长安街 1 号", text(shown, R.id.address));
		assertEquals("运费 10.00", text(shown, R.id.tvyunfei));
		assertEquals("总金额  62.00", text(shown, R.id.tvtotalprice));
		assertEquals("共2件", text(shown, R.id.tvCount));
		assertEquals("山居笔记", text(row((ListView) shown.findViewById(R.id.listView1), 0), R.id.title));
	}

	@Test
	public void theOrderDetailTotalShowsTwoDecimals() {
		// shop_price carries text around the number, and the detail screen still shows the total
		// as 12.25 with two decimals.
		OrderInfo order = new Gson().fromJson("{consignee:{province:'北京',city:'北京市'},goods:[{goods_name:'山居笔记',"
				+ "shop_price:'¥12.25元',num:'1'}]}", OrderInfo.class);
		Activity shown = start(DaiPJOrderDetailActivity.class, new Intent().putExtra("orderinfo", order));
		assertEquals("总金额  12.25", text(shown, R.id.tvtotalprice));
	}

	/**
	 * Every row is cast to OrderInfo, and only the first good's name is compared.
	 */
	private static int recordWith(ListView list, String goodsName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (goodsName.equals(((OrderInfo) list.getAdapter().getItem(i)).getGoods().get(0).getGoods_name())) {
				return i;
			}
		}
		return -1;
	}

	// ---- submissions ----

	@Test
	public void mySubmissionsAndARejectionReason() {
		// Without a login, the 投稿管理 tile starts LoginActivity instead of the submissions screen.
		MainFragmentActivity main = home();
		tapHomeTile(main, "投稿管理");
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		LogIn.as("13800000001", "123456");
		tapHomeTile(main, "投稿管理");
		TougaoguanliActivity mine = next(main, TougaoguanliActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.id_gwcListview);
		waitForRow(list, R.id.title, "秋日的银杏");
		// The default tab lists 2 submissions; button2 and button3 switch to tabs of 1 each.
		assertEquals(2, list.getAdapter().getCount());
		mine.findViewById(R.id.button2).performClick();
		waitForRow(list, R.id.title, "城市夜行记");
		assertEquals(1, list.getAdapter().getCount());
		mine.findViewById(R.id.button3).performClick();
		waitForRow(list, R.id.title, "无题");
		assertEquals(1, list.getAdapter().getCount());

		// Tapping the one submission under button3 opens the screen that shows its rejection
		// reason.
		tapRow(list, 0);
		ShibaiyuanyinActivity why = next(mine, ShibaiyuanyinActivity.class);
		assertEquals("内容过短，请补充完整后重新投稿。", text(why, R.id.reason));
	}
}
