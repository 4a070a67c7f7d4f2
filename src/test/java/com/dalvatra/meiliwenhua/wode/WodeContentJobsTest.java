/*
 * Robolectric tests of a user's own account screens: subscriptions, following back a fan, their
 * topics and replies, their contests, and changing the password. Each test logs in by phone number
 * and password, starts a screen with an Intent, waits for lists or views to fill, then taps and
 * checks both what the screens show and what the server's state records. One ServerRule serves
 * every test in the class, and the follows helper reads that server directly. Taps are forgotten
 * before each test, and the expected rows, names and ids come from the server's data.
 */
package com.dalvatra.meiliwenhua.wode;

import static com.dalvatra.meiliwenhua.Screens.list;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.row;
import static com.dalvatra.meiliwenhua.Screens.rows;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.tap;
import static com.dalvatra.meiliwenhua.Screens.tapAfterGuardAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static com.dalvatra.meiliwenhua.wode.Wode.fragment;
import static com.dalvatra.meiliwenhua.wode.Wode.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.Screens;
import com.dalvatra.meiliwenhua.comm.TopicDetailActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.contribute.zwProdListActivity;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;
import com.dalvatra.meiliwenhua.home.NewsDetailActivity;
import com.dalvatra.meiliwenhua.main.LoginActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

/** Family B's "my account" jobs of my own: subscriptions, following back a fan, my topics and replies, my contests, the password. */
@RunWith(RobolectricTestRunner.class)
public class WodeContentJobsTest {
	/**
	 * As a class rule, one server instance is set up for all tests here; the tests and the follows
	 * helper reach it through server.server().
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Runs before every test, so Screens' record of taps from an earlier test is cleared before
	 * this one taps anything.
	 */
	@Before
	public void noEarlierTap() throws Exception {
		Screens.forgetTaps();
	}

	/**
	 * Asks the server, not a screen, whether userId follows friendId; the order is follower first,
	 * so follows("1", "2") is true once user 1 has followed user 2.
	 */
	private static boolean follows(String userId, String friendId) {
		return server.server().wode().isFollowing(userId, friendId);
	}

	@Test
	public void mySubscriptionsOpenAKindToUnsubscribeAndShare() {
		// Subscribing to the news kind of article 501 and to book 101 first is what gives the
		// subscriptions screen exactly one row in each of its two lists below.
		login("13800000001", "123456");
		NewsDetailActivity article = start(NewsDetailActivity.class, new Intent().putExtra("IDX", "501").putExtra("KIND", "文化资讯"));
		// The subscribe tap is made only after the article's main scroll view turns visible, that
		// is, once the article has loaded.
		Await.until(() -> article.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		tapAfterGuardAndWaitForToast(article, R.id.tvDingyue, "您已成功订阅！");
		BookReplyListActivity book = start(BookReplyListActivity.class, new Intent().putExtra("IDX", "101"));
		Await.until(() -> list(book).getAdapter() != null);
		tapAfterGuardAndWaitForToast(book, R.id.rlShoucang, "订阅成功");

		WodeDingyueActivity a = start(WodeDingyueActivity.class, new Intent());
		ListView kinds = (ListView) a.findViewById(R.id.lvQuwen);
		ListView books = (ListView) a.findViewById(R.id.lvShuji);
		// Both lists are waited on together; one row each matches the two subscriptions made
		// above.
		Await.until(() -> rows(kinds) == 1 && rows(books) == 1);
		assertEquals("文化资讯", text(row(kinds, 0), R.id.tvProdName));
		assertEquals("江南烟雨", text(row(books, 0), R.id.tvProdName));
		assertTrue(text(row(books, 0), R.id.tvLastChapter).startsWith("最新章节："));
		// A null view with position 0 clicks the single book row; the next Intent must carry the
		// same IDX "101" that was subscribed.
		books.performItemClick(null, 0, 0);
		assertEquals("101", nextIntent(a, BookReplyListActivity.class).getStringExtra("IDX"));

		// Clicking the kind row opens QuwenListActivity, whose news rows carry that kind's name in
		// tvKind.
		kinds.performItemClick(null, 0, 0);
		QuwenListActivity kind = next(a, QuwenListActivity.class);
		ListView news = list(kind);
		Await.until(() -> rows(news) > 0);
		assertEquals("文化资讯", text(row(news, 0), R.id.tvKind));

		// On the kind screen, a tap on rlguanzhu ends the subscription: the plain follow label
		// tvGuanzhu shows again, and a freshly started subscriptions screen still lists the book
		// but no kind.
		tap(kind.findViewById(R.id.rlguanzhu));
		Await.until(() -> kind.findViewById(R.id.tvGuanzhu).getVisibility() == View.VISIBLE);
		// A new WodeDingyueActivity is started instead of reusing a, so its lists are loaded again
		// from the server after the unsubscribe.
		WodeDingyueActivity after = start(WodeDingyueActivity.class, new Intent());
		Await.until(() -> rows((ListView) after.findViewById(R.id.lvShuji)) == 1);
		assertEquals(0, rows((ListView) after.findViewById(R.id.lvQuwen)));

		// A second tap subscribes again, shown by tvYiGuanzhu, and the share button then passes
		// GridShareActivity a linkURL ending in this kind's query.
		tap(kind.findViewById(R.id.rlguanzhu));
		Await.until(() -> kind.findViewById(R.id.tvYiGuanzhu).getVisibility() == View.VISIBLE);
		tap(kind.findViewById(R.id.ivTopRight));
		assertTrue(nextIntent(kind, GridShareActivity.class).getStringExtra("linkURL").endsWith("func=quwenlei&id=51"));
	}

	@Test
	public void followBackAFanFromMyFansList() {
		login("13800000001", "123456");
		// User 1 opens their own page; the fan count must read "1" before the fans link is tapped.
		WodeDongtaiActivity page = start(WodeDongtaiActivity.class, new Intent().putExtra("userId", "1"));
		Await.until(() -> "1".equals(text(page, R.id.tvFensi)));
		tap(page.findViewById(R.id.llfensi));
		WodeHaoyouActivity a = next(page, WodeHaoyouActivity.class);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// The fans link opens the friends screen on page index 1, while page 0's title shows the
		// following count, still 0.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("关注(0)", pager.getAdapter().getPageTitle(0).toString());

		ListView fans = list(fragment(a, WodeHaoyouFensiFragment.class));
		Await.until(() -> rows(fans) == 1);
		// rowWith throws an AssertionError when no row has this name, so finding the row is itself
		// a check.
		View fan = rowWith(fans, R.id.tvName, "漫画迷");
		assertEquals("+关注", text(fan, R.id.tvFaqi));
		// Following back is checked three ways: the server records it, page 0's title becomes
		// 关注(1), and the fan's button turns to 发起聊天.
		tap(fan.findViewById(R.id.tvFaqi));
		Await.until(() -> follows("1", "2"));
		Await.until(() -> "关注(1)".equals(pager.getAdapter().getPageTitle(0).toString()));
		// rowWith asks the adapter for a new row view on every poll, so the text follows the
		// adapter's current data and not the row built before the tap.
		Await.until(() -> "发起聊天".equals(text(rowWith(fans, R.id.tvName, "漫画迷"), R.id.tvFaqi)));

		// The following fragment's list must now hold the fan that was followed back.
		ListView mine = list(fragment(a, WodeHaoyouGuanzhuFragment.class));
		Await.until(() -> rows(mine) == 1);
		rowWith(mine, R.id.tvName, "漫画迷");
	}

	@Test
	public void myTopicsAndReplies() {
		login("13800000001", "123456");
		WodeTieziActivity a = start(WodeTieziActivity.class, new Intent());
		// The fragments are taken by position in the fragment manager: index 0 gives the topics
		// list and index 1 the replies list.
		ListView topics = list(a.getSupportFragmentManager().getFragments().get(0));
		ListView replies = list(a.getSupportFragmentManager().getFragments().get(1));
		Await.until(() -> rows(topics) == 7 && rows(replies) == 3);
		assertEquals("分享一张自己画的同人图", text(row(topics, 0), R.id.tvTitle));
		assertEquals("期待楼主的下一篇读后感。", text(row(replies, 0), R.id.tvContent));

		// Clicking the reply at position 1 must open TopicDetailActivity with int extra topicId 3.
		replies.performItemClick(null, 1, 0);
		assertEquals(3, nextIntent(a, TopicDetailActivity.class).getIntExtra("topicId", -1));
	}

	@Test
	public void myContestsActiveAndEnded() {
		login("13800000001", "123456");
		WodeZhengwenActivity a = start(WodeZhengwenActivity.class, new Intent());
		// The active and ended contest lists live in two fragments of the same screen and are
		// found by class.
		ListView active = list(fragment(a, WodeZhengwenActionFragment.class));
		ListView ended = list(fragment(a, WodeZhengwenCompleteFragment.class));
		Await.until(() -> rows(active) == 1 && rows(ended) == 1);
		assertEquals("春日随笔征文", text(row(active, 0), R.id.tvTitle));
		assertEquals("冬夜故事会", text(row(ended, 0), R.id.tvTitle));
		// An ended contest's tvTip shows how many works it has, here "2部作品".
		assertEquals("2部作品", text(row(ended, 0), R.id.tvTip));

		active.performItemClick(null, 1, 0);
		// The works screen is opened with string extras catId "11" and zwState "1".
		Intent works = nextIntent(a, zwProdListActivity.class);
		assertEquals("11", works.getStringExtra("catId"));
		assertEquals("1", works.getStringExtra("zwState"));
	}

	@Test
	public void contestDetailOpensItsRulesAndAnUnpaidPayment() {
		login("13800000001", "123456");
		// The contest detail is started with an empty Intent; the rule and sign-up links are
		// tapped on this instance.
		WodeZhengwenDetailActivity a = start(WodeZhengwenDetailActivity.class, new Intent());
		tap(a.findViewById(R.id.tvRule));
		WodeZhengwenRuleActivity rule = next(a, WodeZhengwenRuleActivity.class);
		assertEquals("征文详细规则", text(rule, R.id.tvTopTitle));
		// The rules WebView's last loadDataWithBaseURL call must have passed null as its data.
		assertNull(shadowOf((WebView) rule.findViewById(R.id.wvRule)).getLastLoadDataWithBaseURL().data);

		tap(a.findViewById(R.id.tvBaoming));
		FukuanActivity pay = next(a, FukuanActivity.class);
		// Paying from the sign-up payment screen must end with the toast saying the payment did
		// not complete.
		tapAfterGuardAndWaitForToast(pay, R.id.tvPay, "支付未完成：支付服务暂不可用");
	}

	@Test
	public void changeMyPassword() {
		// User 2 is the one who changes password here, so user 1's "123456" stays for the other
		// tests that log in with it.
		login("13800000002", "abc12345");
		WodeSettingsActivity settings = start(WodeSettingsActivity.class, new Intent());
		tap(settings.findViewById(R.id.llChangePasswd));
		ChangePasswdActivity a = next(settings, ChangePasswdActivity.class);
		type(a, R.id.etOldPasswd, "abc12345");
		type(a, R.id.etNewPasswd, "read2024");
		type(a, R.id.etConfirmPasswd, "read2024");
		tapAfterGuardAndWaitForToast(a, R.id.tvOK, "密码修改成功,马上试试吧");
		// The server must store the new password as typed, and the login screen opens next.
		assertEquals("read2024", server.server().state().usersById.get("2").pwd);
		nextIntent(a, LoginActivity.class);
		// Logging in with the new password proves the change took effect on the server.
		login("13800000002", "read2024");
	}
}
