/*
 * Covers the mall's own screens under Robolectric against a class-wide test server: the home grid
 * with its banner and tabs, goods details, adding to and editing the cart, buying now, choosing a
 * delivery address, and the library and goods searches. Small helpers fake finger gestures with
 * MotionEvents to make the staggered grids load more rows or pull to refresh, open a goods page
 * and wait for its data, and pick rows out of lists. Results are checked on screen and, for carts
 * and orders, in the server's mall records; results from screens started for a result are handed
 * back by hand through Robolectric shadows.
 */
package com.dalvatra.meiliwenhua.shangcheng;

import static com.dalvatra.meiliwenhua.Screens.confirmDialog;
import static com.dalvatra.meiliwenhua.Screens.forgetTaps;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.rows;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.tap;
import static com.dalvatra.meiliwenhua.Screens.tapAfterGuardAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.MainActivity;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.contribute.ContributeActivity;
import com.dalvatra.meiliwenhua.data.addressDto;
import com.dalvatra.meiliwenhua.data.shopCartDto;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.dalvatra.meiliwenhua.ui.LoopViewPager;
import com.dalvatra.meiliwenhua.ui.PullToRefreshStaggeredGridView;
import com.dalvatra.meiliwenhua.wode.Web;
import com.dalvatra.meiliwenhua.wode.WodeGouwucheActivity;
import com.dalvatra.meiliwenhua.wode.WodeQuerendingdanActivity;
import com.dalvatra.meiliwenhua.wode.WodeShouHuoDiZhiActivity;
import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.ServerRule;

/** Family B's mall jobs: home, goods detail, cart, buy now, search. */
@RunWith(RobolectricTestRunner.class)
public class MallJobsTest {
	@ClassRule
	public static ServerRule server = new ServerRule();

	/** The double-tap guard's last tap is a static of the app: a test starts with none. */
	@Before
	public void noEarlierTap() throws Exception {
		forgetTaps();
	}

	// ---- little helpers ----

	/** A finger drags the list up by 300 px and lets go, as when reading down a grid. */
	static void swipeUp(View list) {
		// All events of one gesture share down time t, and each event's time steps forward 10 ms.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// Starts 10 px above the bottom edge and moves up 15 px per step for 20 steps, so the
		// finger ends 300 px higher.
		float y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 15, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - 300, 0));
		// Idles so the scroll and any page load it starts can settle.
		Await.idleFor(500);
	}

	/** A finger drags down by 500 px and lets go: the list scrolls back, or at its top pulls to refresh. */
	static void pullDown(View pullToRefresh) {
		long t = SystemClock.uptimeMillis();
		float x = pullToRefresh.getWidth() / 2f;
		// Starts 10 px from the top and moves down 20 px per step for 25 steps, ending at 510 px.
		pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 25; i++) {
			pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 20, 0));
		}
		pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, 510, 0));
		// A longer idle than swipeUp, leaving time for the refresh request.
		Await.idleFor(1000);
	}

	/** Swipes up until the list holds this many rows (its next pages loaded). */
	static void swipeUntil(android.widget.AbsListView list, int count) {
		// At most ten swipes, stopping as soon as enough rows are there; the final wait then
		// demands the exact count, so overshooting fails the test.
		for (int i = 0; i < 10 && rows(list) < count; i++) {
			swipeUp(list);
		}
		Await.until(() -> rows(list) == count);
	}

	static shangChengInfo goods(String id) {
		shangChengInfo a = start(shangChengInfo.class, new Intent().putExtra("id", id));
		// The title is filled from the server after setup, so a non-empty title means the details
		// have arrived.
		Await.until(() -> ((TextView) a.findViewById(R.id.shuming)).getText().length() > 0);
		return a;
	}

	static StaggeredGridView grid(Activity a) {
		// The pull-to-refresh wrapper holds the real grid; rows, clicks and swipes go to that
		// inner view.
		return ((PullToRefreshStaggeredGridView) a.findViewById(R.id.gvGrid)).getRefreshableView();
	}

	// ---- jobs ----

	@Test
	public void mallHomeShowsTheBannerAndPagesTheGoods() {
		ShangchengActivity a = Robolectric.buildActivity(ShangchengActivity.class).setup().get();
		StaggeredGridView grid = grid(a);
		Await.until(() -> rows(grid) > 0);
		LoopViewPager banner = (LoopViewPager) a.findViewById(R.id.vpGallery);
		// The banner must hold two ads; the grid's first item is built here as a fresh view to
		// read its title and price.
		assertEquals(2, banner.getAdapter().getCount());
		View first = grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid);
		assertEquals("《江南烟雨》典藏版", ((TextView) first.findViewById(R.id.shuming)).getText().toString());
		assertEquals("¥48.00元", ((TextView) first.findViewById(R.id.xianjia)).getText().toString());

		assertEquals(10, rows(grid));
		// The first page holds 10 goods, and swiping loads the next page, bringing the grid to 14
		// rows.
		swipeUntil(grid, 14);
		// back at the top, a pull reloads the first page
		for (int i = 0; i < 10 && rows(grid) == 14; i++) {
			// One pull may only scroll the grid back to its top, so pulls repeat until the reload
			// drops the grid back to the first page's 10 rows.
			pullDown(a.findViewById(R.id.gvGrid));
		}
		Await.until(() -> rows(grid) == 10);

		// Item positions skip the header views: getHeaderViewsCount() + 2 is the third goods item,
		// id 3.
		grid.performItemClick(null, grid.getHeaderViewsCount() + 2, 0);
		assertEquals("3", nextIntent(a, shangChengInfo.class).getStringExtra("id"));
	}

	@Test
	public void bannerAdsOpenTheGoodsOrTheBook() {
		ShangchengActivity a = Robolectric.buildActivity(ShangchengActivity.class).setup().get();
		LoopViewPager banner = (LoopViewPager) a.findViewById(R.id.vpGallery);
		Await.until(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2);
		PagerAdapter ads = banner.getAdapter();
		// Pages are instantiated into a throwaway parent, giving each ad's view without scrolling
		// the pager: ad 0 opens goods 4 and ad 1 opens book 101.
		FrameLayout holder = new FrameLayout(a);
		((View) ads.instantiateItem(holder, 0)).performClick();
		assertEquals("4", nextIntent(a, shangChengInfo.class).getStringExtra("id"));
		((View) ads.instantiateItem(holder, 1)).performClick();
		assertEquals("101", nextIntent(a, BookReplyListActivity.class).getStringExtra("IDX"));
	}

	@Test
	public void mallTabsSwitchTheMainTabAndBackTwiceExits() {
		// MainActivity is built first; the mall's tab buttons are checked against its tab group,
		// and tab 4's screen is started from it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tabs_rg);
		ShangchengActivity a = Robolectric.buildActivity(ShangchengActivity.class).setup().get();
		assertEquals("商城", ((TextView) a.findViewById(R.id.ivTabTitle1)).getText().toString());
		// Tab 1 checks tab_rb_b and closes the mall screen; tab 2 checks tab_rb_a; tab 4 opens
		// ContributeActivity.
		a.findViewById(R.id.rlTab1).performClick();
		Await.until(() -> tabs.getCheckedRadioButtonId() == R.id.tab_rb_b);
		assertTrue(a.isFinishing());
		Robolectric.buildActivity(ShangchengActivity.class).setup().get().findViewById(R.id.rlTab2).performClick();
		Await.until(() -> tabs.getCheckedRadioButtonId() == R.id.tab_rb_a);
		Robolectric.buildActivity(ShangchengActivity.class).setup().get().findViewById(R.id.rlTab4).performClick();
		nextIntent(main, ContributeActivity.class);

		ShangchengActivity b = Robolectric.buildActivity(ShangchengActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only shows a hint toast and keeps the screen; a second Back finishes both
		// this screen and the main one.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出" + b.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		b.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Await.until(() -> main.isFinishing());
		assertTrue(b.isFinishing());
	}

	@Test
	public void goodsDetailShowsPricesAndTheBooksComments() {
		shangChengInfo a = goods("1");
		assertEquals("《江南烟雨》典藏版", ((TextView) a.findViewById(R.id.shuming)).getText().toString());
		assertEquals("¥48.00", ((TextView) a.findViewById(R.id.xianjia)).getText().toString());
		assertEquals("¥68.00", ((TextView) a.findViewById(R.id.yuanjia)).getText().toString());
		// The discount is the current price over the original on a ten-point scale with one
		// decimal: 48 / 68 × 10 = 7.06, shown as 7.1.
		assertEquals("7.1折", ((TextView) a.findViewById(R.id.zhekou)).getText().toString());
		ListView comments = (ListView) a.findViewById(R.id.mylistview);
		assertEquals(2, comments.getAdapter().getCount());
		// Row 0 of the two comments is built as a fresh view to read its text and date.
		View row = comments.getAdapter().getView(0, null, comments);
		assertEquals("期待第三章。", ((TextView) row.findViewById(R.id.nr)).getText().toString());
		assertEquals("2024-03-03", ((TextView) row.findViewById(R.id.time)).getText().toString());
	}

	@Test
	public void addToCartAsksForALoginFirst() {
		shangChengInfo a = goods("5");
		// A guest adding to the cart is sent to LoginActivity; after the login below, the same
		// page works.
		tap(a.findViewById(R.id.jiarugwc));
		nextIntent(a, LoginActivity.class);

		login("13800000001", "123456");
		tap(a.findViewById(R.id.btjia));
		// The plus button raises the quantity from 1 to 2.
		assertEquals("2", ((TextView) a.findViewById(R.id.et01)).getText().toString());
		tapAfterGuardAndWaitForToast(a, R.id.jiarugwc, "添加成功");
		tapAfterGuardAndWaitForToast(a, R.id.jiarugwc, "添加成功");
		// Two adds of 2 accumulate on the server into one entry of goods 5 with quantity 4.
		assertTrue(server.server().mall().cartOf("1").contains("5x4"));
	}

	@Test
	public void buyNowConfirmsTheOrderWhichStaysUnpaid() {
		login("13800000001", "123456");
		// Orders are counted first, so the check below looks at exactly the one new order.
		int before = server.server().mall().ordersOf("1").size();
		shangChengInfo a = goods("1");
		tap(a.findViewById(R.id.btjia));
		tap(a.findViewById(R.id.lijigm));
		Intent it = nextIntent(a, WodeQuerendingdanActivity.class);
		assertEquals("1", it.getStringExtra("goodsId"));
		assertEquals("2", it.getStringExtra("goodsCount"));
		// Buy now passes the goods id, the chosen count 2 and type 1 to the confirm screen.
		assertEquals("1", it.getStringExtra("type"));

		WodeQuerendingdanActivity order = start(WodeQuerendingdanActivity.class, it);
		TextView total = (TextView) order.findViewById(R.id.tvTotal);
		Await.until(() -> total.getText().length() > 0);
		// The total and the consignee line come from the server once the screen loads.
		assertEquals("共2件  合计：¥106.00", total.getText().toString());
		assertEquals("书虫小李  13800000001", ((TextView) order.findViewById(R.id.tvConsignee)).getText().toString());
		ShadowToast.reset();
		order.findViewById(R.id.tvSubmit).performClick();
		Await.until(() -> order.isFinishing());
		// Submitting stores the order on the server but payment does not complete, so the screen
		// closes with a not-completed toast and the new record ends with 0 and the 106.00 total;
		// the goods page stays open.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付未完成"));
		List<String> orders = server.server().mall().ordersOf("1");
		assertEquals(before + 1, orders.size());
		assertTrue(orders.get(before).endsWith(" 0 106.00"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void cartListsDeletesAndChecksOutTheChosenGoods() {
		login("13800000001", "123456");
		for (String id : new String[] {"6", "7"}) {
			tapAfterGuardAndWaitForToast(goods(id), R.id.jiarugwc, "添加成功");
		}
		shangChengInfo detail = goods("6");
		tap(detail.findViewById(R.id.shcgwc));
		WodeGouwucheActivity cart = next(detail, WodeGouwucheActivity.class);
		ListView list = (ListView) cart.findViewById(R.id.list);
		Await.until(() -> list.getAdapter() != null);
		Await.idleFor(100);
		// Compared with the server's cart size rather than a fixed number, so goods already in
		// user 1's cart do not matter; the short idle lets the rows lay out.
		assertEquals(server.server().mall().cartOf("1").size(), list.getAdapter().getCount());

		// Ticking the notebook alone makes the payable 29.00; deleting after the dialog removes
		// goods 6 from the server cart.
		tap(row(list, "四季手账本").findViewById(R.id.gouxuan));
		assertEquals("¥29.00", ((TextView) cart.findViewById(R.id.shifu)).getText().toString());
		tap(cart.findViewById(R.id.title_right_btn));
		ShadowToast.reset();
		confirmDialog("确定要删除所有选择的吗？");
		Await.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.server().mall().cartOf("1").toString().contains("6x"));

		// Idles so the list redraws after the delete before its shown rows are searched.
		Await.idleFor(100);
		View lamp = row(list, "阅读灯");
		tap(lamp.findViewById(R.id.gouxuan));
		// Ticking the lamp gives 79.00; raising its quantity to 2 doubles that to 158.00.
		assertEquals("¥79.00", ((TextView) cart.findViewById(R.id.shifu)).getText().toString());
		tap(lamp.findViewById(R.id.btjia));
		assertEquals("2", ((TextView) lamp.findViewById(R.id.et01)).getText().toString());
		assertEquals("¥158.00", ((TextView) cart.findViewById(R.id.shifu)).getText().toString());
		tap(cart.findViewById(R.id.jiarugwc));
		Intent it = nextIntent(cart, WodeQuerendingdanActivity.class);
		@SuppressWarnings("unchecked")
		List<shopCartDto> chosen = (List<shopCartDto>) it.getSerializableExtra("selectedGoods");
		// The checkout passes only the ticked goods: goods 7 with quantity 2.
		assertEquals("7 2", chosen.get(0).getGoodsId() + " " + chosen.get(0).getGoodsNum());
		WodeQuerendingdanActivity order = start(WodeQuerendingdanActivity.class, it);
		Await.until(() -> ((TextView) order.findViewById(R.id.tvTotal)).getText().length() > 0);
		assertEquals(1, ((ListView) order.findViewById(R.id.lvGoods)).getAdapter().getCount());
		tap(order.findViewById(R.id.llAddress));
		// The address picker is started for a result, which Robolectric does not deliver, so it is
		// started from the captured intent and its result handed back below.
		ShadowActivity.IntentForResult ask = shadowOf(order).getNextStartedActivityForResult();
		WodeShouHuoDiZhiActivity pick = start(WodeShouHuoDiZhiActivity.class, ask.intent);
		ListView addresses = (ListView) pick.findViewById(R.id.list);
		Await.until(() -> rows(addresses) == 2);
		// Ticks the second of the two addresses, then confirms the choice.
		tap(addresses.getAdapter().getView(1, null, addresses).findViewById(R.id.gouxuan));
		tap(pick.findViewById(R.id.ok));
		shadowOf(order).receiveResult(ask.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("广东省深圳市南山区科技园2号", ((TextView) order.findViewById(R.id.tvAddress)).getText().toString());
		order.findViewById(R.id.tvSubmit).performClick();
		Await.until(() -> order.isFinishing());
		// Placing the order removes goods 7 from the cart, and the order's address id is the one
		// the picker returned.
		assertFalse(server.server().mall().cartOf("1").toString().contains("7x"));
		List<String> shipTo = server.server().mall().orderAddressesOf("1");
		addressDto picked = (addressDto) shadowOf(pick).getResultIntent().getSerializableExtra("addressDto");
		assertEquals(picked.getId(), shipTo.get(shipTo.size() - 1));
	}

	/** The shown cart row of the goods with this name. */
	static View row(ListView list, String name) {
		// Only laid-out children are searched, so a row scrolled out of view is not found and the
		// helper fails with AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (name.equals(((TextView) v.findViewById(R.id.shuming)).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void goodsDetailOpensItsPageAndTheEBook() {
		shangChengInfo a = goods("3");
		tap(a.findViewById(R.id.shangpingxiangqing));
		// The details button opens a web page that loads the goods page for id 3.
		Web page = next(a, Web.class);
		assertEquals("http://shop.example:8080/mall/goods.html?id=3",
				shadowOf((WebView) page.findViewById(R.id.wb)).getLastLoadedUrl());
		// Goods 3 links to book 103; goods 4 has no e-book and refuses, and its cart button sends
		// a guest to login.
		tap(a.findViewById(R.id.shidu));
		assertEquals("103", nextIntent(a, BookReplyListActivity.class).getStringExtra("IDX"));

		shangChengInfo noBook = goods("4");
		tapAfterGuardAndWaitForToast(noBook, R.id.shidu, "抱歉暂无对应的电子书");
		tap(noBook.findViewById(R.id.shcgwc));
		nextIntent(noBook, LoginActivity.class);
	}

	@Test
	public void searchShowsKindsAndOpensLibraryOrShopResults() {
		sousuo a = start(sousuo.class, new Intent());
		GridView kinds = (GridView) a.findViewById(R.id.gridview);
		// The kind grid starts on the shop's three kinds; searching with an empty keyword is
		// refused.
		Await.until(() -> kinds.getAdapter() != null && kinds.getAdapter().getCount() == 3);
		assertEquals("图书", text(kinds, 0));
		tapAfterGuardAndWaitForToast(a, R.id.search, "请输入关键字");

		// The library tab swaps in four book kinds, and a search opens the book results with the
		// typed keyword.
		a.findViewById(R.id.tsg).performClick();
		assertEquals(4, kinds.getAdapter().getCount());
		assertEquals("都市言情", text(kinds, 0));
		type(a, R.id.searchEditText, "林");
		tap(a.findViewById(R.id.search));
		assertEquals("林", nextIntent(a, tuShuSouSuo.class).getStringExtra("name"));

		// Back on the shop tab the kinds return to three, and the same keyword goes to the goods
		// results.
		a.findViewById(R.id.sc).performClick();
		assertEquals(3, kinds.getAdapter().getCount());
		tap(a.findViewById(R.id.search));
		assertEquals("林", nextIntent(a, goodsSouSuo.class).getStringExtra("name"));
	}

	static String text(GridView grid, int pos) {
		// Builds a fresh item view from the adapter rather than reading a shown child, so it works
		// before the grid lays out.
		View v = grid.getAdapter().getView(pos, null, grid);
		return ((TextView) v.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void goodsSearchResultsArePaged() {
		goodsSouSuo a = start(goodsSouSuo.class, new Intent().putExtra("name", "美丽文化"));
		StaggeredGridView grid = grid(a);
		// The first page holds 10 results and the next only one; a further swipe finds nothing
		// more and shows the all-loaded toast.
		Await.until(() -> rows(grid) == 10);
		swipeUntil(grid, 11);
		ShadowToast.reset();
		swipeUp(grid);
		assertEquals("数据已加载完...", ShadowToast.getTextOfLatestToast());
		assertEquals("美丽文化", ((TextView) a.findViewById(R.id.tvTopTitle)).getText().toString());
		grid.performItemClick(null, grid.getHeaderViewsCount(), 0);
		assertEquals("4", nextIntent(a, shangChengInfo.class).getStringExtra("id"));

		// A query with no match shows the no-data toast and leaves the grid empty.
		goodsSouSuo none = start(goodsSouSuo.class, new Intent().putExtra("name", "没有这件商品"));
		Await.until(() -> ShadowToast.showedToast("暂无数据"));
		assertEquals(0, rows(grid(none)));
	}

	@Test
	public void bookSearchResultsOpenTheBook() {
		tuShuSouSuo a = start(tuShuSouSuo.class, new Intent().putExtra("name", "林"));
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
		Await.until(() -> rows(list) == 2);
		// Row positions skip the header views; the second result is book 102, and clicking the row
		// view itself opens it.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		assertEquals("星河漫游", ((TextView) row.findViewById(R.id.shuming)).getText().toString());
		assertEquals("作者：林远", ((TextView) row.findViewById(R.id.zuozhe)).getText().toString());
		assertEquals("更新时间：2023-12-01", ((TextView) row.findViewById(R.id.time)).getText().toString());
		row.performClick();
		assertEquals("102", nextIntent(a, BookReplyListActivity.class).getStringExtra("IDX"));
	}

	// ---- rules ----

	@Test
	public void ordersAreRefusedWithoutAnAddressOrGoods() {
		login("13800000002", "abc12345");
		// User 2 has no delivery address: the confirm screen shows the no-address notice,
		// submitting is refused, and no order is stored.
		assertEquals("2", MyGlobal.getInstance().user.id);
		Intent buyNow = new Intent().putExtra("goodsId", "2").putExtra("goodsCount", "1").putExtra("type", "1");
		WodeQuerendingdanActivity order = start(WodeQuerendingdanActivity.class, buyNow);
		Await.until(() -> ((TextView) order.findViewById(R.id.tvTotal)).getText().length() > 0);
		assertEquals(View.VISIBLE, order.findViewById(R.id.tvNoAddress).getVisibility());
		tapAfterGuardAndWaitForToast(order, R.id.tvSubmit, "请先添加收货地址");
		assertTrue(server.server().mall().ordersOf("2").isEmpty());

		ShadowToast.reset();
		// A buy-now intent with no goods is refused as soon as the screen starts, and the screen
		// closes.
		WodeQuerendingdanActivity empty = start(WodeQuerendingdanActivity.class, new Intent().putExtra("type", "1"));
		assertEquals("请选择您要购买的商品!", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());

		tapAfterGuardAndWaitForToast(goods("8"), R.id.jiarugwc, "添加成功");
		WodeGouwucheActivity cart = start(WodeGouwucheActivity.class, new Intent());
		Await.until(() -> ((ListView) cart.findViewById(R.id.list)).getAdapter() != null);
		// With goods in the cart but none ticked, both delete and checkout are refused.
		tapAfterGuardAndWaitForToast(cart, R.id.title_right_btn, "请勾选需要删除的项");
		tapAfterGuardAndWaitForToast(cart, R.id.jiarugwc, "请选择您要购买的商品!");
	}
}
