/*
 * Exercises the book detail screen and what it opens (comments, likes, subscription, rating, paid
 * chapter reading, comic pages, tipping and sharing) under Robolectric against one class-wide test
 * server. Helpers start a BookReplyListActivity for a book id and wait for its data, build views
 * for its comment rows, and read a user's coin balance straight from server state, so payments are
 * checked as before-and-after differences. Tests log in when the job needs it, follow screens
 * through the intents they start, and wait on toasts or list sizes because the app loads from the
 * server asynchronously.
 */
package com.dalvatra.meiliwenhua.shangcheng;

import static com.dalvatra.meiliwenhua.Screens.confirmDialog;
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
import static com.dalvatra.meiliwenhua.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.Screens;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;
import com.dalvatra.meiliwenhua.home.ChapterListActivity;
import com.dalvatra.meiliwenhua.home.ComicsImgListActivity;
import com.dalvatra.meiliwenhua.home.DashangActivity;
import com.dalvatra.meiliwenhua.home.OtherDashangActivity;
import com.dalvatra.meiliwenhua.home.ReplyActivity;
import com.dalvatra.meiliwenhua.home.SetPingfenActivity;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;
import com.dalvatra.meiliwenhua.wode.WodeMeidouActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import server.ServerRule;
import server.User;

/** Family B's book jobs reached from the mall: detail, comments, likes, subscribe, rate, read, tip, share. */
@RunWith(RobolectricTestRunner.class)
public class MallBookJobsTest {
	@ClassRule
	public static ServerRule server = new ServerRule();

	@Before
	public void noEarlierTap() throws Exception {
		// Clears the tap guard's remembered tap, so the first guarded tap of this test is not
		// dropped as a repeat of a tap from the previous test.
		Screens.forgetTaps();
	}

	static User user(String id) {
		// Reads the server's live record, so values reflect charges made earlier in the same test.
		return server.server().state().usersById.get(id);
	}

	static int meiCoin(String id) {
		// The balance is stored as a string; parseInt turns it into a number for before-and-after
		// arithmetic and throws if it is not numeric.
		return Integer.parseInt(user(id).meiCoin);
	}

	static BookReplyListActivity book(String id) {
		// Waits for both the title view and the comment adapter, since the details and comments
		// arrive from the server after setup.
		BookReplyListActivity a = start(BookReplyListActivity.class, new Intent().putExtra("IDX", id));
		Await.until(() -> a.findViewById(R.id.tvTitle) != null && list(a).getAdapter() != null);
		return a;
	}

	/** A fresh view of comment row i (its taps work like the shown row's). */
	static View comment(Activity a, int i) {
		return row(list(a), i);
	}

	@Test
	public void bookDetailShowsTheBookAndItsComments() {
		BookReplyListActivity a = book("101");
		assertEquals("江南烟雨", text(a, R.id.tvTitle));
		assertEquals("都市言情|林静", text(a, R.id.tvKind));
		assertEquals("30-50万", text(a, R.id.tvCharCount));
		assertEquals("5魅豆/千字", text(a, R.id.tvPrice));
		assertEquals("第二章 旧宅", text(a, R.id.tvLastChapter));
		assertEquals("订阅", text(a, R.id.tvCollect));
		assertEquals(2, rows(list(a)));
		assertEquals("期待第三章。", text(comment(a, 0), R.id.tvContent));
		View withReply = comment(a, 1);
		assertEquals("漫画迷", text(withReply, R.id.tvName));
		assertEquals("1", text(withReply, R.id.tvReply));
		assertEquals("同感！", text(((LinearLayout) withReply.findViewById(R.id.llReplyList)).getChildAt(0), R.id.tvContent));

		// Book 101 is sold in the mall: its buy button opens goods 1, while book 104 shows the
		// not-for-sale panel instead.
		assertEquals(View.VISIBLE, a.findViewById(R.id.llSell).getVisibility());
		tap(a.findViewById(R.id.tvBuy));
		assertEquals("1", nextIntent(a, shangChengInfo.class).getStringExtra("id"));
		assertEquals(View.VISIBLE, book("104").findViewById(R.id.llNoSell).getVisibility());
	}

	@Test
	public void commentOnABookAndReplyToAComment() {
		login("13800000001", "123456");
		// Book 102 starts with no comments, so the new one must land in row 0.
		BookReplyListActivity a = book("102");
		assertEquals(0, rows(list(a)));
		a.findViewById(R.id.ivReply).performClick();
		write(a, "星星写得真好");
		Await.until(() -> rows(list(a)) == 1);
		assertEquals("星星写得真好", text(comment(a, 0), R.id.tvContent));
		assertEquals("书虫小李", text(comment(a, 0), R.id.tvName));

		// A reply attaches to the comment: the list keeps one row and that comment's reply count
		// becomes 1, which the wait checks together.
		comment(a, 0).findViewById(R.id.llReply).performClick();
		write(a, "我也这么觉得");
		Await.until(() -> rows(list(a)) == 1 && "1".equals(text(comment(a, 0), R.id.tvReply)));
		View row = comment(a, 0);
		assertEquals("我也这么觉得", text(((LinearLayout) row.findViewById(R.id.llReplyList)).getChildAt(0), R.id.tvContent));
	}

	@Test
	public void likeAndUnlikeACommentAndOpenTheCommentersPage() {
		login("13800000001", "123456");
		BookReplyListActivity a = book("101");
		Await.until(() -> rows(list(a)) == 2);
		// Like and unlike show the same toast, so the toast record is reset before each tap;
		// otherwise the second wait would pass on the first toast.
		ShadowToast.reset();
		comment(a, 1).findViewById(R.id.llZan).performClick();
		Await.until(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The like count goes from 0 to 1 and back, and the icon's selected state follows it.
		assertEquals("1", text(comment(a, 1), R.id.tvZan));
		assertTrue(comment(a, 1).findViewById(R.id.ivZan).isSelected());

		ShadowToast.reset();
		comment(a, 1).findViewById(R.id.llZan).performClick();
		Await.until(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", text(comment(a, 1), R.id.tvZan));
		assertFalse(comment(a, 1).findViewById(R.id.ivZan).isSelected());

		// Tapping the commenter's photo opens the page of user 2.
		comment(a, 1).findViewById(R.id.ivPhoto).performClick();
		assertEquals("2", nextIntent(a, WodeDongtaiActivity.class).getStringExtra("userId"));
	}

	@Test
	public void subscribeAndUnsubscribe() {
		login("13800000001", "123456");
		BookReplyListActivity a = book("102");
		tapAfterGuardAndWaitForToast(a, R.id.rlShoucang, "订阅成功");
		assertEquals("已订阅", text(a, R.id.tvCollect));
		// A freshly opened detail also shows the subscription, so it was stored on the server and
		// not only in this screen.
		assertEquals("已订阅", text(book("102"), R.id.tvCollect));
		tapAfterGuardAndWaitForToast(a, R.id.rlShoucang, "订阅取消成功");
		assertEquals("订阅", text(a, R.id.tvCollect));
	}

	@Test
	public void rateABook() {
		login("13800000001", "123456");
		BookReplyListActivity a = book("104");
		a.findViewById(R.id.rlPingfen).performClick();
		Intent it = nextIntent(a, SetPingfenActivity.class);
		assertEquals("104", it.getStringExtra("id"));
		SetPingfenActivity rate = start(SetPingfenActivity.class, it);
		// Submitting with no score is refused; choosing score 8 then succeeds, the screen closes,
		// and both the server average and a reopened detail read 8.
		tapAfterGuardAndWaitForToast(rate, R.id.tvSubmit, "请为本书评分");
		rate.findViewById(R.id.vScore8).performClick();
		tapAfterGuardAndWaitForToast(rate, R.id.tvSubmit, "评分成功");
		assertTrue(rate.isFinishing());
		assertEquals("8", server.server().mall().avgMarkOf("104"));
		assertEquals("8", text(book("104"), R.id.tvScore));
	}

	@Test
	public void readABookPayingForAFeeChapter() throws Exception {
		login("13800000001", "123456");
		BookReplyListActivity a = book("101");
		tap(a.findViewById(R.id.tvRead));
		Intent reader = nextIntent(a, FBReader.class);
		String path = reader.getStringExtra("epubPath");
		// The epub is saved in a folder named after the book with the chapter number as file name,
		// and the first chapter opens at position 0.
		assertTrue(path.endsWith("/meiliwenhua/江南烟雨/1.epub"));
		assertEquals(0, reader.getIntExtra("position", -1));
		ZipFile epub = new ZipFile(new File(path));
		// An EPUB archive must hold mimetype as its first entry, so this and the chapter entry
		// show that a real book was written to disk.
		assertEquals("mimetype", epub.entries().nextElement().getName());
		assertNotNull(epub.getEntry("OEBPS/chapter.xhtml"));
		epub.close();

		a.findViewById(R.id.rlChapterList).performClick();
		Intent toc = nextIntent(a, ChapterListActivity.class);
		assertEquals("101", toc.getStringExtra("IDX"));
		assertEquals("江南烟雨", toc.getStringExtra("NAME"));
		ChapterListActivity chapters = start(ChapterListActivity.class, toc);
		ListView list = ((PullToRefreshListView) chapters.findViewById(R.id.lvList)).getRefreshableView();
		Await.until(() -> rows(list) == 3);

		int before = meiCoin("1");
		// Item positions skip the list's header views: getHeaderViewsCount() + 1 is the second
		// chapter, which costs 30 coins and must be confirmed in a dialog.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		ShadowToast.reset();
		confirmDialog("当前章节需要扣费30魅豆");
		Await.until(() -> "付费成功".equals(ShadowToast.getTextOfLatestToast()));
		reader = nextIntent(chapters, FBReader.class);
		// After paying, the second chapter's 2.epub opens at position 1 and the balance drops by
		// exactly 30.
		assertTrue(reader.getStringExtra("epubPath").endsWith("/江南烟雨/2.epub"));
		assertEquals(1, reader.getIntExtra("position", -1));
		assertEquals(before - 30, meiCoin("1"));

		ShadowToast.reset();
		// The third chapter has no content yet; its toast appears at once, so no wait is needed.
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
		assertEquals("更新内容暂未上传,请等待", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readAComicChapterAndPayForTheNext() {
		login("13800000001", "123456");
		BookReplyListActivity a = book("103");
		assertEquals("20魅豆", text(a, R.id.tvPrice));
		tap(a.findViewById(R.id.tvRead));
		Intent it = nextIntent(a, ComicsImgListActivity.class);
		assertEquals("1031", it.getStringExtra("CIDX"));
		// Chapter 1031 carries its three page images in the intent, and the page list shows all of
		// them.
		assertEquals(3, ((ArrayList<?>) it.getSerializableExtra("IMAGE_ARR")).size());
		ComicsImgListActivity comic = start(ComicsImgListActivity.class, it);
		ListView pages = (ListView) comic.findViewById(R.id.lvList);
		assertEquals(3, pages.getAdapter().getCount());

		int before = meiCoin("1");
		// Moving down to the next chapter costs 20 coins after confirmation and swaps in its two
		// pages.
		comic.findViewById(R.id.tvDown).performClick();
		ShadowToast.reset();
		confirmDialog("当前章节需要扣费20魅豆");
		Await.until(() -> "付费成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(before - 20, meiCoin("1"));

		// There is no third chapter; moving up returns to the first chapter's three pages, and
		// moving up again is refused at once.
		tapAfterGuardAndWaitForToast(comic, R.id.tvDown, "亲,没有新的章节了");
		comic.findViewById(R.id.tvUp).performClick();
		Await.until(() -> pages.getAdapter().getCount() == 3);
		comic.findViewById(R.id.tvUp).performClick();
		assertEquals("亲,这已经是第一章了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tipTheAuthorAPresetOrTypedAmount() {
		login("13800000001", "123456");
		BookReplyListActivity a = book("102");
		a.findViewById(R.id.rlDashang).performClick();
		Intent it = nextIntent(a, DashangActivity.class);
		assertEquals("1", it.getStringExtra("CAT_ID"));
		DashangActivity tip = start(DashangActivity.class, it);
		GridView amounts = (GridView) tip.findViewById(R.id.gvGrid);
		Await.until(() -> amounts.getAdapter() != null);
		// The server supplies four preset amounts; submitting with none chosen is refused.
		assertEquals(4, amounts.getAdapter().getCount());
		tapAfterGuardAndWaitForToast(tip, R.id.tvTopRight, "请选择魅豆金额");
		int before = meiCoin("1");
		// Preset 1 costs 50 coins, the drop checked two lines below.
		amounts.performItemClick(null, 1, 1);
		tapAfterGuardAndWaitForToast(tip, R.id.tvTopRight, "打赏成功！");
		assertTrue(tip.isFinishing());
		assertEquals(before - 50, meiCoin("1"));

		DashangActivity again = start(DashangActivity.class, it);
		again.findViewById(R.id.tvOther).performClick();
		// Robolectric does not run the request-and-result round trip, so the request is captured,
		// the typed-amount screen is started from its intent, and its result is handed back by
		// receiveResult below.
		ShadowActivity.IntentForResult asked = shadowOf(again).getNextStartedActivityForResult();
		OtherDashangActivity other = start(OtherDashangActivity.class, asked.intent);
		// An empty amount and 0 are both refused; 5 is accepted.
		tapAfterGuardAndWaitForToast(other, R.id.tvSubmit, "请输入打赏金额");
		type(other, R.id.etCoin, "0");
		tapAfterGuardAndWaitForToast(other, R.id.tvSubmit, "输入的金额不正确！");
		type(other, R.id.etCoin, "5");
		tapAfterGuardAndWaitForToast(other, R.id.tvSubmit, "打赏成功！");
		shadowOf(again).receiveResult(asked.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		assertTrue(again.isFinishing());
		// The two tips total 50 + 5 = 55 coins, taken from the balance and added to the server's
		// tip total for book 102.
		assertEquals(before - 55, meiCoin("1"));
		assertEquals(55, server.server().mall().tipsOf("102"));
	}

	@Test
	public void shareABook() {
		BookReplyListActivity a = book("101");
		a.findViewById(R.id.rlFenxiang).performClick();
		Intent it = nextIntent(a, GridShareActivity.class);
		GridShareActivity share = start(GridShareActivity.class, it);
		// The recorded shares are cleared first, so index 0 is the share made by this tap.
		OnekeyShare.shares.clear();
		ShadowToast.reset();
		share.findViewById(R.id.btnWeixin).performClick();
		Await.until(() -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));
		OnekeyShare.Share sent = OnekeyShare.shares.get(0);
		// The share goes to WeChat friends with the book title as its text and a share link
		// carrying book id 101.
		assertEquals(Wechat.NAME, sent.platform);
		assertEquals("江南烟雨", sent.text);
		assertEquals("http://books.example:8080/mlwh-app/share/fenxiang.do?func=book&id=101", sent.url);
	}

	// ---- rules ----

	@Test
	public void aGuestIsSentToLoginAndAnEmptyCommentIsRefused() {
		BookReplyListActivity a = book("101");
		// Without a login, commenting, subscribing, reading and opening the chapter list each lead
		// to LoginActivity instead of doing the job.
		for (int id : new int[] {R.id.ivReply, R.id.rlShoucang, R.id.tvRead, R.id.rlChapterList}) {
			a.findViewById(id).performClick();
			nextIntent(a, LoginActivity.class);
		}
		// Liking a comment is login-only as well.
		comment(a, 0).findViewById(R.id.llZan).performClick();
		nextIntent(a, LoginActivity.class);

		ReplyActivity reply = start(ReplyActivity.class, new Intent());
		// Spaces alone count as empty: the reply is refused and the screen stays open.
		type(reply, R.id.etValue, "   ");
		reply.findViewById(R.id.tvSubmit).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());
	}

	@Test
	public void aChapterCutOffMidDownloadIsFetchedAgain() throws Exception {
		login("13800000001", "123456");
		ChapterListActivity chapters = start(ChapterListActivity.class,
				new Intent().putExtra("IDX", "101").putExtra("NAME", "江南烟雨"));
		ListView list = ((PullToRefreshListView) chapters.findViewById(R.id.lvList)).getRefreshableView();
		Await.until(() -> rows(list) == 3);
		// The first chapter's file, checked below first for a partial write and then for removal.
		File epub = new File(Environment.getExternalStorageDirectory(), "meiliwenhua/江南烟雨/1.epub");
		String serverPort = System.getProperty("http.proxyPort");
		// Port 0 lets the system pick a free port; the 15-second accept timeout makes the test
		// fail rather than hang if no download arrives.
		try (ServerSocket cut = new ServerSocket(0)) {
			cut.setSoTimeout(15000);
			// Points the http.proxyPort property at this socket; the test relies on the app's
			// chapter download following that property, so the download arrives here instead of at
			// the server.
			System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
			list.performItemClick(null, list.getHeaderViewsCount(), 0);
			try (Socket download = cut.accept()) {
				// Sends chunked headers and one four-byte chunk with no closing zero-size chunk,
				// so the body never ends; closing the socket when this block exits cuts the
				// download once bytes are on disk.
				download.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npart\r\n".getBytes(StandardCharsets.US_ASCII));
				Await.until(() -> epub.length() > 0);
			}
		} finally {
			// Restores the proxy port even if the cut goes wrong, so later requests reach the test
			// server again.
			System.setProperty("http.proxyPort", serverPort);
		}
		// The partial file must be removed, and a second tap must fetch a whole chapter that opens
		// as a valid zip archive.
		Await.until(() -> !epub.exists());
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		new ZipFile(new File(nextIntent(chapters, FBReader.class).getStringExtra("epubPath"))).close();
	}

	@Test
	public void aShortBalanceIsRefusedAndNothingIsCharged() {
		// User 2 has fewer coins than the 30 the paid chapter costs.
		login("13800000002", "abc12345");
		int before = meiCoin("2");
		ChapterListActivity chapters = start(ChapterListActivity.class,
				new Intent().putExtra("IDX", "101").putExtra("NAME", "江南烟雨"));
		ListView list = ((PullToRefreshListView) chapters.findViewById(R.id.lvList)).getRefreshableView();
		Await.until(() -> rows(list) == 3);
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		ShadowToast.reset();
		confirmDialog("当前章节需要扣费30魅豆");
		// The refusal toast quotes the needed 30 and the current balance, and even after idling no
		// reader has been started.
		Await.until(() -> ("您的魅豆不足，需要30魅豆，当前" + before + "魅豆").equals(ShadowToast.getTextOfLatestToast()));
		Await.idleFor(500);
		assertNull(shadowOf(chapters).getNextStartedActivity());

		Intent it = new Intent().putExtra("IDX", "104").putExtra("CAT_ID", "4");
		DashangActivity tip = start(DashangActivity.class, it);
		GridView amounts = (GridView) tip.findViewById(R.id.gvGrid);
		Await.until(() -> amounts.getAdapter() != null);
		// Tipping a preset with a short balance leads, after the dialog, to the recharge screen,
		// which shows the same balance.
		amounts.performItemClick(null, 1, 1);
		tip.findViewById(R.id.tvTopRight).performClick();
		confirmDialog("您的魅豆不足，请先充值");
		WodeMeidouActivity meidou = next(tip, WodeMeidouActivity.class);
		GridView packs = (GridView) meidou.findViewById(R.id.gvGrid);
		Await.until(() -> packs.getAdapter().getCount() == 3);
		assertEquals(String.valueOf(before), text(meidou, R.id.tvMeidou));
		// Recharge is refused with no pack chosen and fails with the payment error once one is
		// chosen.
		tapAfterGuardAndWaitForToast(meidou, R.id.tvSubmit, "请选择充值金额");
		packs.performItemClick(null, 0, 0);
		tapAfterGuardAndWaitForToast(meidou, R.id.tvSubmit, "充值未完成：支付服务暂不可用");

		// A typed tip of 100 is refused too, the screen stays open, and neither the balance nor
		// book 104's tips change.
		OtherDashangActivity other = start(OtherDashangActivity.class, it);
		type(other, R.id.etCoin, "100");
		tapAfterGuardAndWaitForToast(other, R.id.tvSubmit, "您的魅豆不足，请先充值");
		assertFalse(other.isFinishing());
		assertEquals(before, meiCoin("2"));
		assertEquals(0, server.server().mall().tipsOf("104"));
	}
}
