/*
 * Runs family A's friend screens under Robolectric against a server rule that serves the app's API
 * calls, and checks each step on screen and in the server's rows. Extra members are written
 * straight into the server state by member, and friend requests are sent through the API by
 * askToBeFriends. myFriendsTab logs in as 书虫小李 (user "1") and waits for the friends list to fill.
 * friendsPhotos goes on from that list through 漫画迷's page and album grid to her photo viewer. The
 * friends list and the photo tests both start from myFriendsTab, and one test reviews a bought
 * item and finds the review on the product page.
 */
package com.dalvatra.meiliwenhua.fragment;

import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONArray;
import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.ChanpingxiangqiangActivity;
import com.dalvatra.meiliwenhua.activity.FabuActivity;
import com.dalvatra.meiliwenhua.activity.HaoYouXiangCeActivity;
import com.dalvatra.meiliwenhua.activity.HaoyouqingqiuActivity;
import com.dalvatra.meiliwenhua.activity.HaoyouzhuyeActivity;
import com.dalvatra.meiliwenhua.activity.JuBaoFabuActivity;
import com.dalvatra.meiliwenhua.activity.LogIn;
import com.dalvatra.meiliwenhua.activity.SheQuHaoyouZhaoPianInfo;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.activity.SousuoHaoyouActivity;
import com.dalvatra.meiliwenhua.activity.TianjiahaoyouActivity;
import com.dalvatra.meiliwenhua.entity.GoodsItemInfo;
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfoTemp1;
import com.google.gson.Gson;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import server.ServerRule;
import server.User;

/** Family A's friends: my page, friend requests, member search, my friends, a friend's albums and photos; and a review of a bought item. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAFriendJobsTest extends CommunityA {
	/**
	 * One server for the whole class, reached by the static helpers through server.server().
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/** A new member of the site, `age` years old this year. */
	private static User member(String phone, String nickname, String sex, int age) {
		User user = new User();
		// The id comes from the server state, so askToBeFriends and friendsOf can use user.id
		// right away.
		user.id = server.server().state().newUserId();
		user.userName = phone;
		user.mobileNo = phone;
		user.nickname = nickname;
		user.pwd = "pass1234";
		user.sex = sex;
		// Only the year depends on age, and the day is always March 1. With age 20 this is the
		// current year minus 20, and listAndAcceptAFriendRequest expects the request row to show
		// "20".
		user.birthday = (Calendar.getInstance().get(Calendar.YEAR) - age) + "-03-01";
		// Puts the user into the server state, so later API calls and logins find it.
		server.server().state().addUser(user);
		return user;
	}

	private static void askToBeFriends(User from, String to) throws Exception {
		// The asker's id goes in user_id and the target's id in fuser_id, as the app's own request
		// would send them.
		call("/profile/api/add_ecs_home_friend.php", "user_id", from.id, "fuser_id", to);
	}

	private static JSONArray friendsOf(String userId) throws Exception {
		// Reads a single page of 100, which the tests treat as the whole friend list.
		return rows(call("/profile/api/get_ecs_home_friend.php", "user_id", userId, "currentPage", "1", "pageSize", "100"));
	}

	/** The row of `list` whose `id` text is `name`. */
	private static View rowNamed(ListView list, int id, String name) {
		// Scans every adapter position in order, so with duplicate names the first matching row
		// wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (name.equals(text(row, id))) {
				return row;
			}
		}
		// Fails the test instead of returning null, so callers can click the result directly.
		throw new AssertionError("no row " + name);
	}

	/** Taps a row's add button and confirms. */
	private static void addAndConfirm(View row, String toast) {
		// imageView1 is the add button on both the request and the search rows. The click opens a
		// dialog, and its btn_ok is tapped until the given toast shows.
		row.findViewById(R.id.imageView1).performClick();
		tapAndWaitForToast(latestDialog().findViewById(R.id.btn_ok), toast);
	}

	private SheQuHomeActivity myFriendsTab() {
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = openCommunity();
		tap(home, R.id.wodehaoyou);
		ListView list = (ListView) home.findViewById(R.id.lv_haoyou);
		// The list fills only after the server answers, so rows may be read only once this wait is
		// over.
		Await.until(() -> list.getAdapter().getCount() > 0);
		return home;
	}

	/** 书虫小李's friend 漫画迷's photos in 旅行, reached through my friends, her page and her albums. */
	private SheQuHaoyouZhaoPianInfo friendsPhotos() {
		SheQuHomeActivity home = myFriendsTab();
		ListView list = (ListView) home.findViewById(R.id.lv_haoyou);
		View row = rowNamed(list, R.id.tvname, "漫画迷");
		// rowNamed gives a view, not an index, so the position is looked up before the item click.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		HaoyouzhuyeActivity page = next(home, HaoyouzhuyeActivity.class);
		tap(page, R.id.wdxc);
		HaoYouXiangCeActivity albums = next(page, HaoYouXiangCeActivity.class);
		GridView grid = (GridView) albums.findViewById(R.id.lv_wodexiangce);
		// 漫画迷 must have exactly one album, 旅行, and the viewer then titles its first and only photo
		// "旅行（1/1）".
		Await.until(() -> grid.getAdapter().getCount() == 1);
		assertEquals("旅行", text(row(grid, 0), R.id.name));
		row(grid, 0).performClick();
		SheQuHaoyouZhaoPianInfo viewer = next(albums, SheQuHaoyouZhaoPianInfo.class);
		Await.until(() -> "旅行（1/1）".equals(text(viewer, R.id.xcxp_num)));
		return viewer;
	}

	@Test
	public void myPageWithItsCounts() throws Exception {
		// A fresh member aged 19 asks user "1", so there is at least one pending request for the
		// counter to show.
		askToBeFriends(member("13800000003", "新同学", "1", 19), "1");
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = openCommunity();
		tap(home, R.id.gerenzhuye);
		assertEquals("书虫小李", text(home, R.id.tvname));
		assertEquals("LV:团支书", text(home, R.id.tvlv));
		assertEquals("1990-05-01", text(home, R.id.tvTime));
		assertEquals("北京", text(home, R.id.tvaddress));
		// The expected count is the totalPage field the request API returns, not a row count.
		String requests = call("/profile/api/get_ecs_home_friend_request.php", "user_id", "1").getString("totalPage");
		Await.until(() -> ("(" + requests + ")").equals(text(home, R.id.friendsNum)));
		String albums = String.valueOf(albumsOf("1").size());
		Await.until(() -> ("(" + albums + ")").equals(text(home, R.id.xiangceNum)));
		tap(home, R.id.hyqq);
		// Only checks that the tap starts the request screen.
		nextIntent(home, HaoyouqingqiuActivity.class);
	}

	@Test
	public void listAndAcceptAFriendRequest() throws Exception {
		User newcomer = member("13800000004", "新朋友", "2", 20);
		askToBeFriends(newcomer, "1");
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = openCommunity();
		tap(home, R.id.gerenzhuye);
		tap(home, R.id.hyqq);
		HaoyouqingqiuActivity requests = next(home, HaoyouqingqiuActivity.class);
		ListView list = (ListView) requests.findViewById(R.id.id_gwcListview);
		Await.until(() -> list.getAdapter().getCount() > 0);
		View row = rowNamed(list, R.id.title, "新朋友");
		// textView1 holds the age that follows from member's birthday: 20.
		assertEquals("20", text(row, R.id.textView1));
		addAndConfirm(row, "添加成功");
		// Acceptance must show up on both sides: each member now lists the other.
		assertTrue(friendsOf("1").toString().contains("新朋友"));
		assertTrue(friendsOf(newcomer.id).toString().contains("书虫小李"));
	}

	@Test
	public void searchMembersAndAskOneToBeAFriend() throws Exception {
		User wang = member("13800000005", "同学小王", "1", 19);
		SheQuHomeActivity home = myFriendsTab();
		tap(home, R.id.tianjia);
		TianjiahaoyouActivity search = next(home, TianjiahaoyouActivity.class);
		type(search, R.id.etfind, "小王");
		((RadioButton) search.findViewById(R.id.rb_male_userinfo)).setChecked(true);
		((RadioButton) search.findViewById(R.id.rb12)).setChecked(true);
		tap(search, R.id.btnsearch);
		SousuoHaoyouActivity none = next(search, SousuoHaoyouActivity.class);
		// An empty result is announced by this toast, and the list stays at zero rows.
		Await.until(() -> "暂无数据".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) none.findViewById(R.id.id_gwcListview)).getAdapter().getCount());

		((RadioButton) search.findViewById(R.id.rb17)).setChecked(true);
		tap(search, R.id.btnsearch);
		SousuoHaoyouActivity found = next(search, SousuoHaoyouActivity.class);
		ListView list = (ListView) found.findViewById(R.id.id_gwcListview);
		Await.until(() -> list.getAdapter().getCount() == 1);
		View row = row(list, 0);
		assertEquals("同学小王", text(row, R.id.title));
		// The first confirm sends the request. Confirming again on the same row gives "已发送请求"
		// instead of a second request.
		addAndConfirm(row, "请求成功");
		addAndConfirm(row, "已发送请求");
		JSONArray asked = rows(call("/profile/api/get_ecs_home_friend_request.php", "user_id", wang.id));
		// The request stored for 同学小王 names user "1" as the asker.
		assertEquals("1", asked.getJSONObject(0).getString("user_id"));
	}

	@Test
	public void searchFindsAMemberWhoGaveNoAgeAndAFriendIsNotAskedAgain() throws Exception {
		SheQuHomeActivity home = myFriendsTab();
		tap(home, R.id.tianjia);
		TianjiahaoyouActivity search = next(home, TianjiahaoyouActivity.class);
		type(search, R.id.etfind, "漫画");
		// rb_secret_userinfo and rb23 are checked by default, and this search keeps them.
		assertTrue(((RadioButton) search.findViewById(R.id.rb_secret_userinfo)).isChecked());
		assertTrue(((RadioButton) search.findViewById(R.id.rb23)).isChecked());
		tap(search, R.id.btnsearch);
		SousuoHaoyouActivity found = next(search, SousuoHaoyouActivity.class);
		ListView list = (ListView) found.findViewById(R.id.id_gwcListview);
		Await.until(() -> list.getAdapter().getCount() == 1);
		View row = row(list, 0);
		assertEquals("漫画迷", text(row, R.id.title));
		// 漫画迷 is already user "1"'s friend, so the confirm is answered with "已经是好友".
		addAndConfirm(row, "已经是好友");
	}

	@Test
	public void myFriendsLeadToAFriendsPage() throws Exception {
		SheQuHomeActivity home = myFriendsTab();
		ListView list = (ListView) home.findViewById(R.id.lv_haoyou);
		// The screen shows as many friends as the server's page of 100 holds.
		assertEquals(friendsOf("1").size(), list.getAdapter().getCount());
		View row = rowNamed(list, R.id.tvname, "漫画迷");
		// The two trailing spaces are part of the expected text.
		assertEquals("LV4  ", text(row, R.id.tvinfo));
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		HaoyouzhuyeActivity page = next(home, HaoyouzhuyeActivity.class);
		assertEquals("漫画迷", text(page, R.id.tvname));
		// The friend's page shows her single album.
		Await.until(() -> "(1)".equals(text(page, R.id.xiangceNum)));
	}

	@Test
	public void visitAFriendsAlbumsAndLikeAndCommentAPhoto() throws Exception {
		SheQuHaoyouZhaoPianInfo viewer = friendsPhotos();
		// Reads the count before the tap, so the wait below passes on any change, whatever the
		// starting value.
		String likes = text(viewer, R.id.ding_num);
		tap(viewer, R.id.ding);
		Await.until(() -> !likes.equals(text(viewer, R.id.ding_num)));
		String albumId = albumsOf("2").getJSONObject(0).getString("albumid");
		// The new count must match zannum of the first photo in user "2"'s first album, the photo
		// being viewed.
		assertEquals(text(viewer, R.id.ding_num), photosIn("2", albumId).getJSONObject(0).getString("zannum"));

		tap(viewer, R.id.pinglun);
		Dialog box = latestDialog();
		((EditText) box.findViewById(R.id.pinglun_content)).setText("拍得真好");
		tapAndWaitForToast(box.findViewById(R.id.fasong), "评论成功");
		// Expects "1", so the viewed photo must have had no comments before.
		Await.until(() -> "1".equals(text(viewer, R.id.pinglun_num)));
	}

	@Test
	public void reportAFriendsPhoto() throws Exception {
		SheQuHaoyouZhaoPianInfo viewer = friendsPhotos();
		tap(viewer, R.id.title_more);
		Dialog menu = latestDialog();
		// On a friend's photo the menu hides shanchuzhaopian; on one's own photo jubao is hidden
		// instead.
		assertEquals(View.GONE, menu.findViewById(R.id.shanchuzhaopian).getVisibility());
		menu.findViewById(R.id.jubao).performClick();
		JuBaoFabuActivity report = next(viewer, JuBaoFabuActivity.class);
		// An empty reason is refused with a toast, and the screen stays open.
		tapAndWaitForToast(report, R.id.wancheng, "请填写举报原因");
		type(report, R.id.info, "不是本人拍的");
		tapAndWaitForToast(report, R.id.wancheng, "举报成功");
		assertTrue(report.isFinishing());
	}

	@Test
	public void reviewABoughtItemButNotWithNothing() throws Exception {
		LogIn.as("13800000001", "123456");
		// Only goods_id and goods_name are filled, and that is all this review flow is given.
		OrderGoodsInfoTemp1 goods = new Gson().fromJson("{\"goods_id\":\"2\",\"goods_name\":\"山居笔记\"}", OrderGoodsInfoTemp1.class);
		FabuActivity review = start(FabuActivity.class, new Intent().putExtra("goods", goods));
		assertEquals("评价", text(review, R.id.center));
		// An empty review is refused with "评论失败".
		tapAndWaitForToast(review, R.id.wancheng, "评论失败");
		type(review, R.id.info, "物流快&包装好100%");
		// 物流快 (3) + & (1) + 包装好 (3) + 100% (4) makes 11 characters, out of a limit of 200.
		assertEquals("11/200", text(review, R.id.fontNum));
		tapAndWaitForToast(review, R.id.wancheng, "评论成功");
		assertTrue(review.isFinishing());

		GoodsItemInfo item = new Gson().fromJson("{\"id\":\"2\"}", GoodsItemInfo.class);
		// Opens the product page for goods "2", the item just reviewed.
		ChanpingxiangqiangActivity page = start(ChanpingxiangqiangActivity.class, new Intent().putExtra("goodsinfo", item).putExtra("zan", "3"));
		Await.until(() -> "山居笔记".equals(text(page, R.id.title)));
		tap(page, R.id.pinglun);
		// Row 0 of the review list must be the new review, with its text and its author's
		// nickname.
		View shown = row((ListView) page.findViewById(R.id.dianpinglistview), 0);
		assertEquals(text(review, R.id.info), text(shown, R.id.content));
		assertEquals("书虫小李", text(shown, R.id.name));
	}
}
