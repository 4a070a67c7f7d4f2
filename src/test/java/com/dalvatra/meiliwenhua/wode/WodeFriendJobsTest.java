/*
 * Robolectric tests of what two users do to each other: viewing another user's page and feed,
 * following and unfollowing, sending and reading messages, and reading system letters. The phone
 * "13800000001" logs in as user "1" and "13800000002" as user "2"; each test starts screens with a
 * userId or friendId extra, waits for the loaded data, taps, and checks the next Intent's extras
 * and the server's follow, message and letter records. One ServerRule serves the whole class, taps
 * are forgotten before each test, and the last test checks the refusals: blank text and messaging
 * someone not followed.
 */
package com.dalvatra.meiliwenhua.wode;

import static com.dalvatra.meiliwenhua.Screens.list;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.rows;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.tap;
import static com.dalvatra.meiliwenhua.Screens.tapAfterGuardAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.wode.Wode.fragment;
import static com.dalvatra.meiliwenhua.wode.Wode.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.stub.ChattingActivity;
import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.Screens;
import com.dalvatra.meiliwenhua.comm.TopicDetailActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

/** Family B's "my account" jobs between users: their page and feed, following, messages, system letters. */
@RunWith(RobolectricTestRunner.class)
public class WodeFriendJobsTest {
	/**
	 * One server instance for every test in this class, read through server.server().
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Clears the recorded taps before each test so nothing from an earlier test carries over.
	 */
	@Before
	public void noEarlierTap() throws Exception {
		Screens.forgetTaps();
	}

	/**
	 * Reads the follow relation straight from the server; the first argument is the follower.
	 */
	private static boolean follows(String userId, String friendId) {
		return server.server().wode().isFollowing(userId, friendId);
	}

	// ---- jobs ----

	@Test
	public void anotherUsersHeaderFollowChatAndUnfollow() {
		// User 1 views user 2's page; before following, a tap on the message icon only gives the
		// "follow first" toast.
		login("13800000001", "123456");
		TadeDongtaiActivity a = start(TadeDongtaiActivity.class, new Intent().putExtra("userId", "2"));
		Await.until(() -> "漫画迷".equals(text(a, R.id.tvName)));
		assertEquals("0", text(a, R.id.tvFensi));
		assertEquals("1", text(a, R.id.tvGuanzhu));
		tapAfterGuardAndWaitForToast(a, R.id.ivLy, "关注后方可留言");

		// After following, the server has the relation and the chat icon shows; its Intent carries
		// user 2's id under ChattingActivity.EXTRA_USER_ID.
		tapAfterGuardAndWaitForToast(a, R.id.tv_btn_gz, "关注成功!");
		assertTrue(follows("1", "2"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivChat).getVisibility());
		tap(a.findViewById(R.id.ivChat));
		assertEquals("2", nextIntent(a, ChattingActivity.class).getStringExtra(ChattingActivity.EXTRA_USER_ID));
		// The fans count link opens the friends screen at pageId 1 for the viewed user, "2", not
		// the logged-in one.
		tap(a.findViewById(R.id.llfensi));
		Intent fans = nextIntent(a, WodeHaoyouActivity.class);
		assertEquals(1, fans.getIntExtra("pageId", -1));
		assertEquals("2", fans.getStringExtra("userId"));

		// Unfollowing removes the server relation and brings back the follow button tv_btn_gz.
		tapAfterGuardAndWaitForToast(a, R.id.tv_btn_yi_gz, "取关成功!");
		assertFalse(follows("1", "2"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_btn_gz).getVisibility());
	}

	@Test
	public void aUsersFeedShowsTopicsRepliesReadingAndComments() {
		login("13800000001", "123456");
		// Opened with userId "2" while user 1 is logged in, the feed's title reads TA的动态.
		WodeDongtaiActivity a = start(WodeDongtaiActivity.class, new Intent().putExtra("userId", "2"));
		assertEquals("TA的动态", text(a, R.id.tvTopTitle));
		// Topics and replies come from two fragments found by class; the lists must reach seven
		// and three rows.
		ListView topics = list(fragment(a, DongtaiZuixinFatieFragment.class));
		ListView replies = list(fragment(a, DongtaiZuixinShequPinglunFragment.class));
		Await.until(() -> rows(topics) == 7 && rows(replies) == 3);
		assertEquals("本月追的新番", text(Screens.row(topics, 0), R.id.tvTitle));
		assertEquals("配色很舒服！", text(Screens.row(replies, 0), R.id.tvContent));
		// A reply row shows both its own text and the title of the topic it answers.
		assertEquals("分享一张自己画的同人图", text(Screens.row(replies, 0), R.id.tvTopicTitle));

		topics.performItemClick(null, 1, 0);
		// The topic at position 1 opens TopicDetailActivity with topicId 14.
		assertEquals(14, nextIntent(a, TopicDetailActivity.class).getIntExtra("topicId", -1));
	}

	@Test
	public void sendAMessageToAUserIFollow() {
		// User 2 follows user 1, so once the page shows the followed button tv_btn_yi_gz the
		// message icon opens the send screen instead of refusing.
		login("13800000002", "abc12345");
		TadeDongtaiActivity page = start(TadeDongtaiActivity.class, new Intent().putExtra("userId", "1"));
		Await.until(() -> page.findViewById(R.id.tv_btn_yi_gz).getVisibility() == View.VISIBLE);
		tap(page.findViewById(R.id.ivLy));
		WodeSendMsgActivity a = next(page, WodeSendMsgActivity.class);
		assertEquals("1", a.getIntent().getStringExtra("friendId"));

		// Sending with nothing typed gives a toast and sends nothing.
		tapAfterGuardAndWaitForToast(a, R.id.btnSend, "请输入内容！");
		// typeInto is used so the field also counts as focused in Robolectric's activity.
		Wode.typeInto(a, R.id.etContent, "周末一起去读书会吗？");
		tapAfterGuardAndWaitForToast(a, R.id.btnSend, "发送成功!");
		assertTrue(a.isFinishing());
		// A sent message is recorded for user 1 as sender>receiver, a flag and the text; the flag
		// reads 0 here and 1 once the message has been opened, as readAMessageLeftForMe checks.
		assertTrue(server.server().wode().messagesOf("1").contains("2>1 0 周末一起去读书会吗？"));
	}

	@Test
	public void readAMessageLeftForMe() {
		login("13800000001", "123456");
		WodeLiuyanActivity a = start(WodeLiuyanActivity.class, new Intent());
		ListView messages = list(a);
		Await.until(() -> rows(messages) > 0);
		// The message row shows the text in text1 and the sender's name in text2; it starts red.
		View row = rowWith(messages, R.id.text1, "你好，看了你的帖子，很有同感！");
		assertEquals("漫画迷", text(row, R.id.text2));
		assertEquals(ContextCompat.getColor(a, R.color.red), ((TextView) row.findViewById(R.id.text1)).getCurrentTextColor());

		// Clicking turns the text gray3 and opens the sender's page with userId "2", where the
		// message text is shown.
		row.performClick();
		assertEquals(ContextCompat.getColor(a, R.color.gray3), ((TextView) row.findViewById(R.id.text1)).getCurrentTextColor());
		TadeDongtaiActivity page = next(a, TadeDongtaiActivity.class);
		assertEquals("2", page.getIntent().getStringExtra("userId"));
		Await.until(() -> "你好，看了你的帖子，很有同感！".equals(text(page, R.id.tvContent)));
		// After it is read, the server's record of this message has its flag set to 1.
		assertTrue(server.server().wode().messagesOf("1").contains("2>1 1 你好，看了你的帖子，很有同感！"));
	}

	@Test
	public void readASystemLetter() {
		login("13800000001", "123456");
		WodeXiaoxiActivity a = start(WodeXiaoxiActivity.class, new Intent());
		ListView letters = (ListView) a.findViewById(R.id.list);
		// Two letters are expected, with 春季签到活动开始了 on the first row.
		Await.until(() -> rows(letters) == 2);
		assertEquals("春季签到活动开始了", text(Screens.row(letters, 0), R.id.text1));
		View welcome = rowWith(letters, R.id.text1, "欢迎加入美丽文化");
		// The welcome letter starts red before it is opened.
		assertEquals(ContextCompat.getColor(a, R.color.red), ((TextView) welcome.findViewById(R.id.text1)).getCurrentTextColor());

		// Opening it shows title, body and the sender label 系统消息 on the info screen.
		welcome.performClick();
		WodeXiaoxiInfoActivity info = next(a, WodeXiaoxiInfoActivity.class);
		Await.until(() -> "欢迎加入美丽文化".equals(text(info, R.id.text1)));
		assertTrue(text(info, R.id.text2).startsWith("欢迎加入美丽文化！在这里读书"));
		assertEquals("系统消息", text(info, R.id.text3));
		// The server's letter list for user 1 is compared as its toString, so order and text must
		// match exactly.
		assertEquals("[春季签到活动开始了 1, 欢迎加入美丽文化 1]", server.server().wode().lettersFor("1").toString());
	}

	// ---- rules and refusals ----

	@Test
	public void messagesNeedTextAndAFollow() {
		// Text of only spaces is refused with the same toast as empty text, and the screen stays
		// open.
		login("13800000002", "abc12345");
		WodeSendMsgActivity a = start(WodeSendMsgActivity.class, new Intent().putExtra("friendId", "1"));
		Wode.typeInto(a, R.id.etContent, "   ");
		tapAfterGuardAndWaitForToast(a, R.id.btnSend, "请输入内容！");
		assertFalse(a.isFinishing());

		// Switching to user 1 and messaging user 2 is refused with the follow-first toast.
		login("13800000001", "123456");
		// The count of user 2's messages is taken before sending, so the check below shows the
		// refusal stored nothing.
		int before = server.server().wode().messagesOf("2").size();
		WodeSendMsgActivity b = start(WodeSendMsgActivity.class, new Intent().putExtra("friendId", "2"));
		Wode.typeInto(b, R.id.etContent, "你好");
		tapAfterGuardAndWaitForToast(b, R.id.btnSend, "关注后方可留言");
		assertEquals(before, server.server().wode().messagesOf("2").size());
	}
}
