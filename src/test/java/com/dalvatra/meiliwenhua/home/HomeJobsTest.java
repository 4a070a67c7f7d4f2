/*
 * Robolectric tests that drive the library home, its five channels, book lists, the older book
 * detail, comments and replies, news articles, videos, sharing and shared links against the server
 * that the class rule runs. Each test starts screens through the Screens helpers, waits on Await
 * until the loaded data shows, then checks the views and the intent the screen starts next. Tests
 * share the class-wide server, the static OnekeyShare.shares list and the shadowed
 * ConnectivityManager. Some tests set the network to none or to mobile, and the @After method sets
 * it back to Wi-Fi. Tests that like, subscribe or comment call login first.
 */
package com.dalvatra.meiliwenhua.home;

import static com.dalvatra.meiliwenhua.Screens.list;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.row;
import static com.dalvatra.meiliwenhua.Screens.rows;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.tapRow;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.MainActivity;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.WelcomToYou;
import com.dalvatra.meiliwenhua.common.FenxiangNotifyActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.data.ChapterInfo;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.dalvatra.meiliwenhua.ui.CustormHorizontalListView;
import com.dalvatra.meiliwenhua.ui.LoopViewPager;
import com.dalvatra.meiliwenhua.ui.ScalableGallery;
import com.dalvatra.meiliwenhua.video.VideoDetailActivity;
import com.dalvatra.meiliwenhua.video.VideoFragment;
import com.dalvatra.meiliwenhua.wode.Web;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import server.ServerRule;

/** Family B's library home, channels and book lists, the older book detail, comments, news and videos. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * As a class rule, one server instance serves every test in this class. The titles, ids and
	 * counts asserted below are what it answers with.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Runs after every test, because several tests leave the active network null or mobile.
	 * Without this, a later test would start offline, or on mobile where a video waits for the
	 * confirm.
	 */
	@After
	public void wifiBack() {
		connectTo(ConnectivityManager.TYPE_WIFI);
	}

	/** The device's active network becomes this type, and the system tells the app so. */
	static void connectTo(int type) {
		// The system service comes from the Robolectric application, so the shadow changed here is
		// the same one the app's screens read.
		Context app = RuntimeEnvironment.getApplication();
		// Replaces the active network with one that is CONNECTED, available and connected (the two
		// trues), of the given type with subtype 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
		// Changing the shadow alone tells no one. This broadcast is what makes receivers
		// registered for CONNECTIVITY_ACTION react to the new network.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Lets the queued broadcast receivers run before the caller continues, so the next step
		// sees the app already switched.
		Await.idleFor(0);
	}

	// ---- little helpers ----

	static HomeActivity home() {
		// The home screen needs no extras, so an empty intent starts it.
		HomeActivity a = start(HomeActivity.class, new Intent());
		// Gives the first channel's loads 100 ms of looper time before the test touches the tabs.
		Await.idleFor(100);
		return a;
	}

	/**
	 * Index i here must match tab i of the home pager. channel() picks the fragment by
	 * CHANNELS[i], so reordering the tabs without reordering this array makes that wait match
	 * nothing.
	 */
	static final Class<?>[] CHANNELS = {BookFragment.class, MagazineFragment.class, ComicsFragment.class, OriginalFragment.class,
			NewsFragment.class};

	/** The channel fragment of tab i, once the tab is tapped and its view is there. */
	static Fragment channel(HomeActivity a, int i) {
		// The tab strip's first child holds one view per tab. Clicking child i is what a user's
		// tap on tab i does.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
		tabs.getChildAt(i).performClick();
		// Tapping the tab must move the pager itself. Otherwise a fragment of the wanted class
		// could be found only because the pager had kept it alive nearby.
		assertEquals(i, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		// A one-element array, because the lambda below cannot assign a local variable.
		Fragment[] found = new Fragment[1];
		Await.until(() -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				// The pager can keep fragments whose view is not built yet, or already torn down.
				// Requiring a view means the returned fragment can be searched for widgets
				// straight away.
				if (f.getClass() == CHANNELS[i] && f.getView() != null) {
					found[0] = f;
				}
			}
			// The wait ends on the first pass that finds a fragment of the class with a view. That
			// can happen before its data has arrived, so callers wait again on their own
			// conditions.
			return found[0] != null;
		});
		// Several fragments of the same class with views would leave the last one the loop saw.
		return found[0];
	}

	/** The banner's page i as the user taps it. */
	static void tapBanner(View root, int i) {
		// Page i is built by the adapter into a throwaway FrameLayout rather than taken from the
		// pager. The click then reaches that page's listener whichever page the pager is showing.
		LoopViewPager banner = (LoopViewPager) root.findViewById(R.id.vpGallery);
		((View) banner.getAdapter().instantiateItem(new FrameLayout(root.getContext()), i)).performClick();
	}

	static int bannerPages(View root) {
		// Looked up by id under root, so the same helper serves each channel's view.
		LoopViewPager banner = (LoopViewPager) root.findViewById(R.id.vpGallery);
		// A null adapter counts as zero pages, so an Await condition can ask before the banner
		// data has loaded instead of throwing.
		return banner.getAdapter() == null ? 0 : banner.getAdapter().getCount();
	}

	static CustormHorizontalListView kinds(View root) {
		// The strip of kinds a channel offers under its banner.
		return (CustormHorizontalListView) root.findViewById(R.id.hzList);
	}

	static int kindCount(View root) {
		// As with the banner, no adapter yet means zero kinds, which keeps the polling conditions
		// from throwing.
		return kinds(root).getAdapter() == null ? 0 : kinds(root).getAdapter().getCount();
	}

	/** Taps kind i of the channel's strip. */
	static void tapKind(View root, int i) {
		((ViewGroup) kinds(root).getChildAt(0)).getChildAt(i).performClick();
	}

	static String title(GridView grid, int i) {
		// The row is built fresh with a null convertView, so it shows the adapter's data for
		// position i even when that row is not laid out on screen.
		return text(grid.getAdapter().getView(i, null, grid), R.id.tvTitle);
	}

	static GridView bookGrid(View group) {
		// Called on one group view of a channel's book area, so each group's grid is found inside
		// that group only.
		return (GridView) group.findViewById(R.id.gvGrid);
	}

	static GridView grid(Activity a, int count) {
		// List screens wrap their GridView in a pull-to-refresh view, and this unwraps it.
		GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.gvGrid)).getRefreshableView();
		// The wait needs exactly count rows. A list that loads one row more or fewer never meets
		// it, so the expected count is part of the check.
		Await.until(() -> rows(grid) == count);
		return grid;
	}

	static BookDetailActivity bookDetail(String id) {
		// The book id goes as the string extra "IDX", as the channel taps send it.
		BookDetailActivity a = start(BookDetailActivity.class, new Intent().putExtra("IDX", id));
		// svMain becoming visible is taken as the sign that the detail has been filled in, so
		// callers can read its fields right away.
		Await.until(() -> a.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		return a;
	}

	static View comment(Activity a, int i) {
		// The i-th inline comment under the detail. Asking past the last child gives null.
		return ((LinearLayout) a.findViewById(R.id.llReplyList)).getChildAt(i);
	}

	static NewsDetailActivity news(String id, String kind) {
		// News detail needs both the article id and its kind. The kind is what the subscription
		// button works on.
		NewsDetailActivity a = start(NewsDetailActivity.class, new Intent().putExtra("IDX", id).putExtra("KIND", kind));
		Await.until(() -> a.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		return a;
	}

	/** The bottom bar's comment count; its parent opens the comment list. */
	static TextView newsReplyCount(Activity a) {
		// The count sits inside the bottom bar. Tests walk up from it to reach the comment button
		// and the comment-list opener.
		return (TextView) a.findViewById(R.id.tvReplyCount);
	}

	/** Nothing in the program hosts the video list: a plain fragment activity does here. */
	static FragmentActivity videos() {
		// setup() creates, starts and resumes the bare host, so the fragment below is added to a
		// live window.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow adds the fragment at once rather than on a later looper turn, so the wait
		// below already has its list to watch.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, VideoFragment.newInstance(0, null)).commitNow();
		// Three is the number of videos the server lists. Every caller that takes rows 0 to 2
		// relies on this wait.
		Await.until(() -> rows(list(host.getWindow().getDecorView())) == 3);
		return host;
	}

	static VideoDetailActivity video(String id) {
		// Videos are opened by id alone, under the same "IDX" key as books and news.
		VideoDetailActivity a = start(VideoDetailActivity.class, new Intent().putExtra("IDX", id));
		// Both the title and the comment list's adapter must be there, so tests can check the
		// title and add comments straight away.
		Await.until(() -> text(a, R.id.tvTitle).length() > 0 && list(a.getWindow().getDecorView()).getAdapter() != null);
		return a;
	}

	static String played(Activity a) {
		// The player box's first child is taken as the VideoView that plays the clip.
		VideoView view = (VideoView) ((ViewGroup) a.findViewById(R.id.app_video_box)).getChildAt(0);
		// Reads the URI the shadow recorded. The off-Wi-Fi test expects null here while the
		// confirm is still showing.
		return shadowOf(view).getVideoURIString();
	}

	static OnekeyShare.Share share(Intent it) {
		// The intent is the one the source screen fired, so the share screen gets exactly what
		// that screen packed in.
		GridShareActivity share = start(GridShareActivity.class, it);
		// OnekeyShare.shares is static and outlives each call. Clearing it after the start and
		// before the tap makes get(0) the share from this tap, not one from an earlier call in the
		// same test.
		OnekeyShare.shares.clear();
		// Tapping the WeChat button sends the share. The success toast marks the moment the share
		// has been recorded.
		tapAndWaitForToast(share.findViewById(R.id.btnWeixin), "分享成功！");
		return OnekeyShare.shares.get(0);
	}

	// ---- jobs ----

	@Test
	public void libraryHomeHasATabPerCategory() {
		// This test only needs the tabs, so the home's short idle is enough before reading them.
		HomeActivity a = home();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		String[] titles = {"书籍", "期刊", "动漫", "原创", "资讯"};
		// One pager page per category. The loop below checks each one by index against the title
		// array.
		assertEquals(5, pager.getAdapter().getCount());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
			// Opening each tab in turn proves every channel fragment gets a view, not only the
			// first one shown.
			channel(a, i);
		}
		a.findViewById(R.id.ivSearch).performClick();
		// The search icon only shows the toast text "search" here, so that toast is what the test
		// checks.
		assertEquals("search", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void booksChannelShowsBannerKindsAndSections() {
		// The books channel is tab 0, which the home shows first.
		HomeActivity a = home();
		View v = channel(a, 0).getView();
		// Two banner pages, two kinds and three books in the first section are what the server
		// sends for books. The wait needs all three before any of them is read.
		Await.until(() -> bannerPages(v) == 2 && kindCount(v) == 2 && rows((GridView) v.findViewById(R.id.gvGrid1)) == 3);
		// Kind views sit inside the strip's first child. Child 1 is the second kind, the one
		// tapped at the end.
		assertEquals("科幻", text(((ViewGroup) kinds(v).getChildAt(0)).getChildAt(1), R.id.tvTitle));
		assertEquals("今日打榜", text(v, R.id.tvTitle1));
		assertEquals("热门推荐", text(v, R.id.tvTitle2));
		assertEquals("特价专区|1分钱", text(v, R.id.tvTitle3));
		GridView top = (GridView) v.findViewById(R.id.gvGrid1);
		assertEquals("江南烟雨", title(top, 0));
		// The second book in today's chart is a VIP book. Its row shows a price per thousand
		// characters and the VIP badge.
		View vip = top.getAdapter().getView(1, null, top);
		assertEquals("3魅豆/千字", text(vip, R.id.tvIntro));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.ivVIP).getVisibility());
		// The special-price section holds a single book.
		assertEquals(1, rows((GridView) v.findViewById(R.id.gvGrid3)));

		// Tapping a book in a section opens BookReplyListActivity, not BookDetailActivity. The
		// third book's id, 104, is what that screen gets.
		tapRow(top, 2);
		assertEquals("104", nextIntent(a, BookReplyListActivity.class).getStringExtra("IDX"));
		// Banner pages open as web pages, whose URL ends with the ad's path.
		tapBanner(v, 1);
		assertTrue(nextIntent(a, Web.class).getStringExtra("URL").endsWith("/home/ad/1102.html"));
		// A kind opens the book list with the kind's name as the title and its id as TYPE_ID. Kind
		// 1 is 科幻 with id 12.
		tapKind(v, 1);
		Intent it = nextIntent(a, BookListActivity.class);
		assertEquals("科幻", it.getStringExtra("TITLE"));
		assertEquals("12", it.getStringExtra("TYPE_ID"));
	}

	@Test
	public void magazinesChannelShowsOneGroupPerKind() {
		// The magazines channel is tab 1. Unlike books, it lays out one group per kind inside
		// llBookArea.
		HomeActivity a = home();
		View v = channel(a, 1).getView();
		LinearLayout area = (LinearLayout) v.findViewById(R.id.llBookArea);
		// One banner page, two kinds and two groups. The group count follows the kind count.
		Await.until(() -> bannerPages(v) == 1 && kindCount(v) == 2 && area.getChildCount() == 2);
		assertEquals("人文期刊", text(area.getChildAt(0), R.id.tvGroupTitle));
		assertEquals("生活期刊", text(area.getChildAt(1), R.id.tvGroupTitle));
		GridView second = bookGrid(area.getChildAt(1));
		assertEquals("慢生活·四月刊", title(second, 0));
		// Grid clicks go through performItemClick with a freshly built view. The second group's
		// first magazine has id 106.
		second.performItemClick(second.getAdapter().getView(0, null, second), 0, 0);
		assertEquals("106", nextIntent(a, BookReplyListActivity.class).getStringExtra("IDX"));

		// A group's 更多 label opens the full list for that group's kind, passing the channel's
		// CAT_ID 2 and the kind's TYPE_ID 21.
		area.getChildAt(0).findViewById(R.id.tvMore).performClick();
		Intent it = nextIntent(a, BookListActivity.class);
		assertEquals("2", it.getStringExtra("CAT_ID"));
		assertEquals("21", it.getStringExtra("TYPE_ID"));
		// Opening that list shows the one magazine of kind 21, which proves the extras select the
		// right books.
		assertEquals("山川月刊·春季号", title(grid(start(BookListActivity.class, it), 1), 0));
	}

	@Test
	public void aGroupsMoreLabelTappedWhileTheMagazinesRefreshDoesNothing() {
		// Same channel and wait as the magazines test, but the pull comes before any tap.
		HomeActivity a = home();
		View v = channel(a, 1).getView();
		LinearLayout area = (LinearLayout) v.findViewById(R.id.llBookArea);
		Await.until(() -> kindCount(v) == 2 && area.getChildCount() == 2);
		// svMain is the channel's pull-to-refresh container.
		View pull = v.findViewById(R.id.svMain); // the user pulls the channel down
		((PullToRefreshBase.OnRefreshListener) ReflectionHelpers.getField(pull, "mOnRefreshListener")).onRefresh((PullToRefreshBase) pull);
		// Tapped while the refresh is still rebuilding the groups. The test expects this tap to
		// start nothing.
		area.getChildAt(0).findViewById(R.id.tvMore).performClick();
		// The tap on the rebuilt group is only made once the kinds and groups are back at their
		// counts.
		Await.until(() -> kindCount(v) == 2 && area.getChildCount() == 2);
		area.getChildAt(0).findViewById(R.id.tvMore).performClick();
		// The intent found here comes from the tap after the refresh, and names kind 21 like the
		// first group before the pull.
		assertEquals("21", nextIntent(a, BookListActivity.class).getStringExtra("TYPE_ID"));
	}

	@Test
	public void comicsChannelShowsItsKindsAndBooks() {
		// Comics is tab 2. Its single kind gives a single group.
		HomeActivity a = home();
		View v = channel(a, 2).getView();
		LinearLayout area = (LinearLayout) v.findViewById(R.id.llBookArea);
		Await.until(() -> bannerPages(v) == 2 && kindCount(v) == 1 && area.getChildCount() == 1);
		assertEquals("漫画", text(area.getChildAt(0), R.id.tvGroupTitle));
		GridView books = bookGrid(area.getChildAt(0));
		assertEquals("青柠物语", title(books, 0));
		books.performItemClick(books.getAdapter().getView(0, null, books), 0, 0);
		// Comic 103 opens BookReplyListActivity, the same screen the books use.
		assertEquals("103", nextIntent(a, BookReplyListActivity.class).getStringExtra("IDX"));
		// The VIP entry on the comics channel opens the VIP list already on its third tab. SEL_TAB
		// 2 is that tab, whose list holds 青柠物语 in the VIP test below.
		v.findViewById(R.id.llVIP).performClick();
		assertEquals(2, nextIntent(a, VIPBookListActivity.class).getIntExtra("SEL_TAB", -1));
	}

	@Test
	public void originalsChannelShowsItsKindsAndBooks() {
		// Originals is tab 3, again with one kind and one group.
		HomeActivity a = home();
		View v = channel(a, 3).getView();
		LinearLayout area = (LinearLayout) v.findViewById(R.id.llBookArea);
		Await.until(() -> bannerPages(v) == 2 && kindCount(v) == 1 && area.getChildCount() == 1);
		assertEquals("原创", text(area.getChildAt(0), R.id.tvGroupTitle));
		assertEquals("山海夜读", title(bookGrid(area.getChildAt(0)), 0));
		// Tapping the only kind opens the list for the originals' CAT_ID 4. The list shows the
		// same book as the group.
		tapKind(v, 0);
		Intent it = nextIntent(a, BookListActivity.class);
		assertEquals("4", it.getStringExtra("CAT_ID"));
		assertEquals("山海夜读", title(grid(start(BookListActivity.class, it), 1), 0));
	}

	@Test
	public void newsFeedPagesAndOpensArticlesAndBanners() {
		// News is the last tab. Its channel is a ListView feed rather than groups of grids.
		HomeActivity a = home();
		View v = channel(a, 4).getView();
		ListView feed = list(v);
		// The first page holds ten articles. The wait needs them all before scrolling, or the end
		// would be reached early.
		Await.until(() -> bannerPages(v) == 2 && rows(feed) == 10);
		// Scrolls one list height at a time until the last row is visible. Reaching the end is
		// what asks the server for the next page.
		while (feed.getLastVisiblePosition() < feed.getCount() - 1) {
			feed.scrollListBy(feed.getHeight()); // the user scrolls to the end: the next page comes
		}
		// The second page adds one article, so 10 + 1 = 11 rows.
		Await.until(() -> rows(feed) == 11);
		View first = row(feed, 0);
		assertEquals("城市书房开到了家门口", text(first, R.id.tvTitle));
		assertEquals("文化资讯", text(first, R.id.tvKind));
		// The first article shows its strip of several images, while the third article's single
		// image is hidden.
		assertEquals(View.VISIBLE, first.findViewById(R.id.llImages).getVisibility());
		assertEquals(View.GONE, row(feed, 2).findViewById(R.id.ivImage).getVisibility());

		// Opening an article passes both its id and its kind label, here 502 and 书评.
		tapRow(feed, 1);
		Intent it = nextIntent(a, NewsDetailActivity.class);
		assertEquals("502", it.getStringExtra("IDX"));
		assertEquals("书评", it.getStringExtra("KIND"));
		tapBanner(v, 0);
		assertTrue(nextIntent(a, Web.class).getStringExtra("URL").endsWith("/home/ad/901.html"));
	}

	@Test
	public void bookListsByKindSectionPriceAndVip() {
		// Starts from the books channel, since the kind strip, sections and VIP entry used below
		// all live there.
		HomeActivity a = home();
		View v = channel(a, 0).getView();
		// The kind strip and the first section must both be filled before kinds and 更多 labels are
		// tapped.
		Await.until(() -> kindCount(v) == 2 && rows((GridView) v.findViewById(R.id.gvGrid1)) == 3);
		tapKind(v, 0);
		// The list screen is started from the intent the kind tap fired, so its extras are exactly
		// what the channel packed.
		BookListActivity kind = start(BookListActivity.class, nextIntent(a, BookListActivity.class));
		assertEquals("都市言情", text(kind, R.id.tvTopTitle));
		GridView byKind = grid(kind, 1);
		View row = byKind.getAdapter().getView(0, null, byKind);
		assertEquals("江南烟雨", text(row, R.id.tvTitle));
		assertEquals("林静", text(row, R.id.tvMaker));
		// A null view is passed, so opening book 101 depends only on the clicked position.
		byKind.performItemClick(null, 0, 0);
		assertEquals("101", nextIntent(kind, BookReplyListActivity.class).getStringExtra("IDX"));

		// Each section's 更多 opens a list titled after that section. Today's chart holds three
		// books, the third being 山海夜读.
		v.findViewById(R.id.tvMore1).performClick();
		Intent more = nextIntent(a, BookListActivity.class);
		assertEquals("今日打榜", more.getStringExtra("TITLE"));
		assertEquals("山海夜读", title(grid(start(BookListActivity.class, more), 3), 2));
		// The second section's list holds six books, first 山海夜读 and last 青柠物语.
		v.findViewById(R.id.tvMore2).performClick();
		GridView byPrice = grid(start(BookListActivity.class, nextIntent(a, BookListActivity.class)), 6);
		assertEquals("山海夜读", title(byPrice, 0));
		assertEquals("青柠物语", title(byPrice, 5));

		// The VIP list has one tab per channel kind of VIP book. Each tab is checked for its first
		// title.
		v.findViewById(R.id.llVIP).performClick();
		VIPBookListActivity vip = start(VIPBookListActivity.class, nextIntent(a, VIPBookListActivity.class));
		ViewPager pager = (ViewPager) vip.findViewById(R.id.pager);
		String[] expected = {"星河漫游", "山川月刊·春季号", "青柠物语"};
		for (int i = 0; i < 3; i++) {
			// The tab strip is looked up again each pass rather than kept from before the loop.
			ViewGroup tabs = (ViewGroup) ((ViewGroup) vip.findViewById(R.id.tabs)).getChildAt(0);
			tabs.getChildAt(i).performClick();
			assertEquals(i, pager.getCurrentItem());
			int tab = i;
			Fragment[] shown = new Fragment[1];
			Await.until(() -> {
				for (Fragment f : vip.getSupportFragmentManager().getFragments()) {
					// The pager keeps neighbouring pages alive, so several list fragments can have
					// views at once. page_index picks the one for tab i. The cast treats every
					// fragment in this manager as a BookListSingleLineFragment.
					if (f.getView() != null && ((BookListSingleLineFragment) f).page_index == tab
							&& rows(((PullToRefreshGridView) f.getView().findViewById(R.id.gvGrid)).getRefreshableView()) == 1) {
						shown[0] = f;
						return true;
					}
				}
				return false;
			});
			// The fragment the wait matched is the one read, so its single row belongs to tab i.
			GridView grid = ((PullToRefreshGridView) shown[0].getView().findViewById(R.id.gvGrid)).getRefreshableView();
			assertEquals(expected[i], title(grid, 0));
		}
	}

	@Test
	public void olderBookDetailShowsTheBookAndItsFirstComments() {
		// Book 101 is read without logging in, so the detail and its first comments are open to
		// guests.
		BookDetailActivity a = bookDetail("101");
		assertEquals("江南烟雨", text(a, R.id.tvTitle));
		// The kind and the author share one field, joined by |.
		assertEquals("都市言情|林静", text(a, R.id.tvKind));
		assertEquals("第二章 旧宅", text(a, R.id.tvLastChapter));
		// The detail shows only the first two comments inline. 更多 opens the rest on
		// BookReplyListActivity with the same id.
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.llReplyList)).getChildCount());
		assertEquals("期待第三章。", text(comment(a, 0), R.id.tvContent));
		assertEquals("漫画迷", text(comment(a, 1), R.id.tvName));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvMore).getVisibility());
		a.findViewById(R.id.tvMore).performClick();
		assertEquals("101", nextIntent(a, BookReplyListActivity.class).getStringExtra("IDX"));
	}

	@Test
	public void subscribeAndUnsubscribeFromTheBookDetail() {
		// Subscribing needs a user, so this test logs in first.
		login("13800000001", "123456");
		BookDetailActivity a = bookDetail("104");
		assertEquals("订阅", text(a, R.id.tvCollect));
		// rlShoucang toggles the subscription. Its label switches between 订阅 and 已订阅 after the
		// server answers.
		tapAndWaitForToast(a.findViewById(R.id.rlShoucang), "您已成功订阅！");
		assertEquals("已订阅", text(a, R.id.tvCollect));
		// A fresh detail for the same book reads the state back from the server, not from the
		// first screen.
		assertEquals("已订阅", text(bookDetail("104"), R.id.tvCollect));
		// Unsubscribing from the first screen, then opening a fresh one, shows the server dropped
		// the subscription.
		tapAndWaitForToast(a.findViewById(R.id.rlShoucang), "您已取消订阅！");
		assertEquals("订阅", text(bookDetail("104"), R.id.tvCollect));
	}

	@Test
	public void replyToACommentFromTheBookDetail() {
		// Replying needs a user, so this test logs in first.
		login("13800000001", "123456");
		BookDetailActivity a = bookDetail("101");
		// The first comment starts with no replies, so the reply count shows 0.
		assertEquals("0", text(comment(a, 0), R.id.tvReply));
		// llPinglun on a comment opens the reply box. write() then enters the text for the reply.
		comment(a, 0).findViewById(R.id.llPinglun).performClick();
		write(a, "第三章快来吧");
		// The reply raises that comment's reply count from 0 to 1 while its own text stays the
		// same.
		Await.until(() -> "1".equals(text(comment(a, 0), R.id.tvReply)));
		assertEquals("期待第三章。", text(comment(a, 0), R.id.tvContent));
	}

	@Test
	public void likeAndUnlikeACommentOnItsRepliesPage() {
		login("13800000001", "123456");
		BookDetailActivity a = bookDetail("101");
		comment(a, 1).findViewById(R.id.llReply).performClick();
		// The replies page is started from the intent the detail fired for the second comment.
		RereplyListActivity replies = start(RereplyListActivity.class, nextIntent(a, RereplyListActivity.class));
		Await.answered(); // a like tapped while the replies load is dropped
		// vHeader is the replies page's header, which shows the parent comment with its like
		// control.
		View parent = replies.vHeader;
		assertEquals("0", text(parent, R.id.tvZan));
		// Each tap toggles the like after the server answers: 0 to 1 with the icon selected, then
		// back to 0 and unselected.
		tapAndWaitForToast(parent.findViewById(R.id.llZan), "操作成功！");
		assertEquals("1", text(parent, R.id.tvZan));
		assertTrue(parent.findViewById(R.id.ivZan).isSelected());
		tapAndWaitForToast(parent.findViewById(R.id.llZan), "操作成功！");
		assertEquals("0", text(parent, R.id.tvZan));
		assertFalse(parent.findViewById(R.id.ivZan).isSelected());
	}

	@Test
	public void aCommentsRepliesPageListsAndTakesReplies() {
		// A second user, so this reply is added by someone other than the user in the earlier
		// tests.
		login("13800000002", "abc12345");
		BookDetailActivity a = bookDetail("101");
		comment(a, 1).findViewById(R.id.llReply).performClick();
		Intent it = nextIntent(a, RereplyListActivity.class);
		// The second comment's id is 1. The book's title becomes the page title.
		assertEquals("1", it.getStringExtra("PARENT_IDX"));
		assertEquals("江南烟雨", it.getStringExtra("PAGE_TITLE"));
		RereplyListActivity replies = start(RereplyListActivity.class, it);
		ListView list = list(replies.getWindow().getDecorView());
		// The comment has one reply before this test adds its own.
		Await.until(() -> rows(list) == 1);
		assertEquals("文字很美，像在雨里走了一遍。", text(replies.vHeader, R.id.tvContent));
		assertEquals("同感！", text(row(list, 0), R.id.tvContent));
		assertEquals("书虫小李", text(row(list, 0), R.id.tvName));

		// Replying from the header adds a reply to the parent comment itself.
		replies.vHeader.findViewById(R.id.llPinglun).performClick();
		write(replies, "谢谢大家");
		// The new reply lands at the top, so row 0 now shows it, and the parent's count shows 2.
		Await.until(() -> rows(list) == 2);
		assertEquals("2", text(replies.vHeader, R.id.tvReply));
		assertEquals("谢谢大家", text(row(list, 0), R.id.tvContent));
		// A fresh book detail shows the same count of 2 for that comment.
		assertEquals("2", text(comment(bookDetail("101"), 1), R.id.tvReply));
	}

	@Test
	public void repliesOpenedOfflineLoadOnAPullOnceTheNetworkIsBack() {
		// Logs in with the second user before the detail is opened.
		login("13800000002", "abc12345");
		BookDetailActivity a = bookDetail("101");
		comment(a, 1).findViewById(R.id.llReply).performClick();
		Intent it = nextIntent(a, RereplyListActivity.class);
		// Clearing the active network without a broadcast makes the app find no connection when
		// the replies page starts.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RereplyListActivity replies = start(RereplyListActivity.class, it);
		// The page reports the missing network with a toast.
		assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast());
		// The network comes back with its broadcast, but the list is only filled once the user
		// pulls it.
		connectTo(ConnectivityManager.TYPE_WIFI);
		View pull = replies.findViewById(R.id.lvList); // the user pulls the list down
		((PullToRefreshBase.OnRefreshListener) ReflectionHelpers.getField(pull, "mOnRefreshListener")).onRefresh((PullToRefreshBase) pull);
		ListView list = list(replies.getWindow().getDecorView());
		Await.until(() -> rows(list) == 1);
	}

	@Test
	public void readAComicChapterPageByPage() {
		// Logs in before the comic's detail is opened.
		login("13800000001", "123456");
		BookReplyListActivity book = start(BookReplyListActivity.class, new Intent().putExtra("IDX", "103"));
		// The title view may not exist until the detail's layout is in, so the wait checks for it
		// before reading its text.
		Await.until(() -> book.findViewById(R.id.tvTitle) != null && text(book, R.id.tvTitle).length() > 0);
		// Extra looper time so the read button's data is ready before it is tapped.
		Await.idleFor(600);
		// Reading opens the chapter's page list, which carries the page images as a serializable
		// IMAGE_ARR extra.
		book.findViewById(R.id.tvRead).performClick();
		Intent chapter = nextIntent(book, ComicsImgListActivity.class);
		@SuppressWarnings("unchecked")
		ArrayList<ChapterInfo.ContentImage> pages = (ArrayList<ChapterInfo.ContentImage>) chapter.getSerializableExtra("IMAGE_ARR");
		// The viewer is started by hand with those pages, the book title and index 0, so it opens
		// on the first page.
		Intent it = new Intent().putExtra("index", 0).putExtra("TITLE", "青柠物语").putExtra("IMAGE_ARR", pages);
		ComicsViewActivity a = start(ComicsViewActivity.class, it);
		ScalableGallery gallery = (ScalableGallery) a.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		// The top title is the page number over the page count: index 0 of 3 shows as 1 / 3.
		assertEquals("1 / 3", text(a, R.id.tvTopTitle));
		// a swipe lands on the next or previous page (the fling's animation itself needs a real clock)
		gallery.setSelection(1);
		Await.until(() -> "2 / 3".equals(text(a, R.id.tvTopTitle)));
		gallery.setSelection(2);
		Await.until(() -> "3 / 3".equals(text(a, R.id.tvTopTitle)));
		gallery.setSelection(1);
		Await.until(() -> "2 / 3".equals(text(a, R.id.tvTopTitle)));
	}

	@Test
	public void readANewsArticleLikeItAndSubscribeToItsKind() {
		// Liking and subscribing need a user, so the second user logs in first.
		login("13800000002", "abc12345");
		// Article 501 is opened with its kind 文化资讯, the kind the subscription below works on.
		NewsDetailActivity a = news("501", "文化资讯");
		assertEquals("城市书房开到了家门口", text(a, R.id.tvTitle));
		assertEquals("文化资讯", text(a, R.id.tvKind));
		WebView web = (WebView) a.findViewById(R.id.wvContent);
		// The article body is loaded into the WebView as data, so the test checks the HTML passed
		// to it.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("城市书房对外开放"));
		// This user has already liked the article. One tap undoes the like (1 to 0), the next
		// redoes it.
		assertEquals("1人点赞", text(a, R.id.tvZan));
		assertTrue(a.findViewById(R.id.ivZan).isSelected());
		tapAndWaitForToast(a.findViewById(R.id.llZan), "操作成功");
		assertEquals("0人点赞", text(a, R.id.tvZan));
		assertFalse(a.findViewById(R.id.ivZan).isSelected());
		tapAndWaitForToast(a.findViewById(R.id.llZan), "操作成功");
		// A fresh article screen reads the like count back from the server.
		assertEquals("1人点赞", text(news("501", "文化资讯"), R.id.tvZan));

		assertFalse(a.findViewById(R.id.tvDingyue).isSelected());
		// Subscribing works on the article's kind, not on the article itself.
		tapAndWaitForToast(a.findViewById(R.id.tvDingyue), "您已成功订阅！");
		assertTrue(a.findViewById(R.id.tvDingyue).isSelected());
		// A different article of the same kind shows as subscribed, while an article of another
		// kind does not.
		NewsDetailActivity sameKind = news("503", "文化资讯");
		assertTrue(sameKind.findViewById(R.id.tvDingyue).isSelected());
		assertFalse(news("502", "书评").findViewById(R.id.tvDingyue).isSelected());
		// Unsubscribing from the second article clears the state for the first one too, since both
		// share the kind.
		tapAndWaitForToast(sameKind.findViewById(R.id.tvDingyue), "您已取消订阅");
		assertFalse(news("501", "文化资讯").findViewById(R.id.tvDingyue).isSelected());
	}

	@Test
	public void commentOnNewsAndReplyInItsCommentList() {
		// Commenting needs a user, so the first user logs in.
		login("13800000001", "123456");
		NewsDetailActivity a = news("502", "书评");
		assertEquals("0", newsReplyCount(a).getText().toString());
		// The count's grandparent is the bottom bar. Its first child opens the comment box.
		View bar = (View) ((View) newsReplyCount(a).getParent()).getParent();
		((ViewGroup) bar).getChildAt(0).performClick();
		write(a, "雨是这本书的底色，说得好");
		// The new comment shows inline under the article, and the count goes from 0 to 1.
		Await.until(() -> ((LinearLayout) a.findViewById(R.id.llReplyList)).getChildCount() == 1);
		assertEquals("雨是这本书的底色，说得好", text(comment(a, 0), R.id.tvContent));
		assertEquals("1", newsReplyCount(a).getText().toString());

		((View) newsReplyCount(a).getParent()).performClick();
		Intent it = nextIntent(a, ReplyListActivity.class);
		assertEquals("502", it.getStringExtra("BOOK_IDX"));
		ReplyListActivity all = start(ReplyListActivity.class, it);
		ListView list = list(all.getWindow().getDecorView());
		Await.until(() -> rows(list) == 1);
		assertEquals("读《江南烟雨》：雨里的两代人", text(all, R.id.tvTopTitle));
		// On the list, llReply opens the reply box for that comment. The row count stays 1 while
		// its reply count becomes 1.
		row(list, 0).findViewById(R.id.llReply).performClick();
		write(all, "同意");
		Await.until(() -> rows(list) == 1 && "1".equals(text(row(list, 0), R.id.tvReply)));
		View opened = row(list, 0);
		// llPinglun expands the comment's replies under it, and the toggle label changes to 收起评论.
		opened.findViewById(R.id.llPinglun).performClick();
		assertEquals("同意", text(((LinearLayout) row(list, 0).findViewById(R.id.llReplyList)).getChildAt(0), R.id.tvContent));
		assertEquals("收起评论", text(row(list, 0), R.id.tvIsReply));

		// the reply refreshes the article; a refresh that finds no network keeps its comments
		Await.until(() -> comment(a, 0).findViewById(R.id.llPinglun).getVisibility() == View.VISIBLE);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network, this local broadcast asks the article to refresh as a finished reply
		// would.
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.dalvatra.meiliwenhua.replycomplete"));
		Await.idleFor(0);
		// The comment row is still there to expand, so the failed refresh kept the comments
		// already shown.
		comment(a, 0).findViewById(R.id.llPinglun).performClick();
		assertEquals("收起评论", text(comment(a, 0), R.id.tvIsReply));
	}

	@Test
	public void browseVideosAndLikeOne() {
		// Liking needs a user, so the first user logs in.
		login("13800000001", "123456");
		FragmentActivity host = videos();
		ListView list = list(host.getWindow().getDecorView());
		View first = row(list, 0);
		assertEquals("春日读书会", text(first, R.id.tvTitle));
		// tvWCount is the view count and tvFavorCount the like count. The first video starts at 12
		// views and 0 likes.
		assertEquals("12", text(first, R.id.tvWCount));
		assertEquals("0", text(first, R.id.tvFavorCount));
		assertEquals("2", text(row(list, 1), R.id.tvFavorCount));

		// Liking the first video raises its count to 1 and selects its icon.
		first.findViewById(R.id.llZan).performClick();
		Await.until(() -> "1".equals(text(row(list, 0), R.id.tvFavorCount)));
		assertTrue(row(list, 0).findViewById(R.id.ivZan).isSelected());

		// Opening video 601 from the list also counts a view.
		tapRow(list, 0);
		assertEquals("601", nextIntent(host, VideoDetailActivity.class).getStringExtra("IDX"));
		// After 2.1 s of looper time, the list row shows 13 views.
		Await.idleFor(2100);
		assertEquals("13", text(row(list, 0), R.id.tvWCount));

		// paged away and back, the new list shows the rows loaded before
		Fragment videos = host.getSupportFragmentManager().getFragments().get(0);
		host.getSupportFragmentManager().beginTransaction().detach(videos).commitNow();
		host.getSupportFragmentManager().beginTransaction().attach(videos).commitNow();
		// No wait is made here, so the three rows must come from the data already loaded, not from
		// a new request.
		assertEquals(3, rows(list(host.getWindow().getDecorView())));

		// a refresh that finds no network empties the list before the click's count is raised
		FragmentActivity again = videos();
		ListView shown = list(again.getWindow().getDecorView());
		tapRow(shown, 0);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The reply-complete broadcast for video 601 makes the list refresh with no network. That
		// refresh empties the list before the view count from the tap is raised.
		LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent("com.dalvatra.meiliwenhua.replycomplete").putExtra("prodId", "601"));
		Await.idleFor(2100);
		assertEquals(0, rows(shown));
	}

	@Test
	public void watchAVideoAndCommentOnIt() throws Exception {
		// Commenting and liking a comment need a user, so the first user logs in.
		login("13800000001", "123456");
		VideoDetailActivity a = video("603");
		assertEquals("三分钟学会修补旧书", text(a, R.id.tvTitle));
		String url = played(a);
		assertTrue(url.endsWith("/home/video/clip.mp4"));
		// Opens the played URL over the network. Reading at least one byte shows the server really
		// serves the clip.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(in.read(new byte[16]) > 0);
		}
		assertEquals("0", text(a, R.id.tvReplyCount));

		// tvReply opens the comment box. The new comment becomes the list's only row, and the
		// count goes from 0 to 1.
		a.findViewById(R.id.tvReply).performClick();
		write(a, "学会了，谢谢");
		ListView list = list(a.getWindow().getDecorView());
		Await.until(() -> rows(list) == 1);
		assertEquals("学会了，谢谢", text(row(list, 0), R.id.tvContent));
		assertEquals("1", text(a, R.id.tvReplyCount));
		// Liking one's own comment raises its count to 1 after the toast.
		tapAndWaitForToast(row(list, 0).findViewById(R.id.llZan), "操作成功！");
		assertEquals("1", text(row(list, 0), R.id.tvZan));
	}

	@Test
	public void shareABookNewsAndAVideo() {
		// Sharing needs no login. Each share screen is started from the intent its source fired,
		// so the shared text and links come from that source.
		BookDetailActivity book = bookDetail("102");
		book.findViewById(R.id.rlFenxiang).performClick();
		OnekeyShare.Share sent = share(nextIntent(book, GridShareActivity.class));
		assertEquals(Wechat.NAME, sent.platform);
		assertEquals("星河漫游", sent.text);
		// Book shares point at the share page with func=book and the book's id.
		assertTrue(sent.url.endsWith("/mlwh-app/share/fenxiang.do?func=book&id=102"));

		NewsDetailActivity news = news("505", "书评");
		// The news screen's top-right icon shares the article with its first image and a
		// func=quwen link.
		news.findViewById(R.id.ivTopRight).performClick();
		sent = share(nextIntent(news, GridShareActivity.class));
		assertEquals("科幻小说为何越来越温柔", sent.text);
		assertTrue(sent.imageUrl.endsWith("/home/news/1.png"));
		assertTrue(sent.url.endsWith("/mlwh-app/share/fenxiang.do?func=quwen&id=505"));

		FragmentActivity host = videos();
		// The third video's share icon gives a func=video link for id 603.
		row(list(host.getWindow().getDecorView()), 2).findViewById(R.id.ivShare).performClick();
		sent = share(nextIntent(host, GridShareActivity.class));
		assertEquals("三分钟学会修补旧书", sent.text);
		assertTrue(sent.url.endsWith("/mlwh-app/share/fenxiang.do?func=video&id=603"));
	}

	@Test
	public void aSharedLinkOpensItsPageEvenWhenTheAppIsClosed() throws Exception {
		// Marks the app as started before, so the splash goes on without the guide pages.
		MyApplication.getInstance().save("isLocation", true); // not the first start: no guide pages
		String page;
		// Fetches the share page the server hands out for article 505.
		try (InputStream in = new URL("http://app.example:8080/mlwh-app/share/fenxiang.do?func=quwen&id=505").openStream()) {
			// The whole page is read as UTF-8 text, so the regex below sees every attribute.
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// With (?s) the dot also matches line ends, and the greedy prefix makes the regex keep the
		// last href value. For example, a page holding href="x" reduces to x, the deep link opened
		// here.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1")));
		// The link arrives while no screen of the app is open. The notify screen goes through the
		// splash, then MainActivity, which starts the notify screen again with the link.
		FenxiangNotifyActivity closed = start(FenxiangNotifyActivity.class, link);
		WelcomToYou splash = start(WelcomToYou.class, nextIntent(closed, WelcomToYou.class));
		MainActivity main = start(MainActivity.class, nextIntent(splash, MainActivity.class));
		FenxiangNotifyActivity open = start(FenxiangNotifyActivity.class, nextIntent(main, FenxiangNotifyActivity.class));
		// The second notify screen opens article 505 and finishes itself.
		assertEquals("505", nextIntent(open, NewsDetailActivity.class).getStringExtra("IDX"));
		assertTrue(open.isFinishing());

		// The app's own scheme also opens a video or book by the id at the end of the path.
		FenxiangNotifyActivity video = start(FenxiangNotifyActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("meiliwenhua://goto/video/603")));
		assertEquals("603", nextIntent(video, VideoDetailActivity.class).getStringExtra("IDX"));
		FenxiangNotifyActivity book = start(FenxiangNotifyActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("meiliwenhua://goto/book/101")));
		assertEquals("101", nextIntent(book, BookReplyListActivity.class).getStringExtra("IDX"));
	}

	// ---- rules ----

	@Test
	public void aGuestIsSentToLoginToLikeSubscribeOrWatch() {
		// No login here, so every action below should lead to the login screen.
		NewsDetailActivity a = news("504", "文化资讯");
		// Liking and subscribing to an article each start LoginActivity.
		for (int id : new int[] {R.id.llZan, R.id.tvDingyue}) {
			a.findViewById(id).performClick();
			nextIntent(a, LoginActivity.class);
		}
		FragmentActivity host = videos();
		ListView list = list(host.getWindow().getDecorView());
		// On the video list, liking and opening a video also start LoginActivity for a guest.
		row(list, 0).findViewById(R.id.llZan).performClick();
		nextIntent(host, LoginActivity.class);
		tapRow(list, 0);
		nextIntent(host, LoginActivity.class);
	}

	@Test
	public void offWifiAVideoWaitsForTheConfirm() {
		// On mobile data, the video screen asks before playing.
		connectTo(ConnectivityManager.TYPE_MOBILE);
		VideoDetailActivity a = video("602");
		assertEquals(View.VISIBLE, a.findViewById(R.id.llConfirm).getVisibility());
		// Nothing is handed to the player until the user agrees.
		assertEquals(null, played(a));
		// OK hides the prompt and starts the clip.
		a.findViewById(R.id.tvOK).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.llConfirm).getVisibility());
		assertTrue(played(a).endsWith("/home/video/clip.mp4"));

		VideoDetailActivity no = video("602");
		// NO closes the video screen instead.
		no.findViewById(R.id.tvNO).performClick();
		assertTrue(no.isFinishing());
	}

	@Test
	public void aConfirmedVideoIsNotAskedAgainOnReturn() {
		connectTo(ConnectivityManager.TYPE_MOBILE);
		// Built through a controller so the test can pause and resume the same screen.
		ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class, new Intent().putExtra("IDX", "602")).setup();
		VideoDetailActivity a = c.get();
		Await.until(() -> a.findViewById(R.id.llConfirm).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.tvOK).performClick();
		// Pausing and resuming stands for coming back from another screen. Await.answered lets the
		// screen's requests finish, and the prompt must stay hidden.
		c.pause().resume(); // back from the share screen; the video has no comments
		Await.answered();
		assertEquals(View.GONE, a.findViewById(R.id.llConfirm).getVisibility());
	}
}
