/*
 * Runs family A's community feed under Robolectric: paging and pull-to-refresh, likes, comments
 * with emoji, the post detail screen, sharing and publishing. Most tests first create a post as
 * user "2", log in as user "1" and check that the post is on top through feedShowing. They then
 * act on row 0 and compare the screen with the rows feedOf reads back from the server. feed waits
 * for the list to hold data, and drag turns a pair of heights into a finger gesture that the list
 * handles as a scroll or a pull.
 */
package com.dalvatra.meiliwenhua.fragment;

import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.picture;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.FenXiangActivity;
import com.dalvatra.meiliwenhua.activity.LogIn;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.activity.SheQuxiangqingActivity;
import com.dalvatra.meiliwenhua.entity.DynamicInfo;
import com.dalvatra.meiliwenhua.imagechoose.ImageChooser;
import com.dalvatra.meiliwenhua.imagechoose.ImageItem;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.StringUtil;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ServerRule;

/** Family A's community feed: browse it page by page, like, comment, read a post, share it, publish one. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAJobsTest extends CommunityA {
	@ClassRule
	public static ServerRule server = new ServerRule();

	private static ListView feed(Activity home) {
		ListView list = (ListView) home.findViewById(R.id.shequlist);
		// Before the first load the adapter can be null, so the wait checks that before counting
		// rows.
		Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** The feed with the newest post on top, once it shows `newest`. */
	private SheQuHomeActivity feedShowing(String newest) {
		SheQuHomeActivity home = openCommunity();
		ListView list = feed(home);
		// Confirms the newest post is row 0 before the test acts on that row.
		assertEquals(newest, text(row(list, 0), R.id.rizhi));
		return home;
	}

	private static void drag(ListView list, float fromY, float toY) {
		// Every event shares one down time, so the list sees a single gesture.
		long down = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten even steps. For example, dragging from 700 to 300 moves to 660, 620 and so on,
			// down to 300, 20 ms apart, then lifts at 400 ms.
			float y = fromY + (toY - fromY) * i / 10;
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x, toY, 0));
		// Lets the list act on the gesture before the caller checks the adapter.
		Await.idleFor(500);
	}

	@Test
	public void browseTheFeedPageByPage() throws Exception {
		// Eleven posts fill the first page of 10 and push the oldest, 第1篇, onto the second page.
		for (int i = 1; i <= 11; i++) {
			post("2", "读书笔记第" + i + "篇");
		}
		// The server's feed for user "1" may hold other posts too, so the second load expects at
		// most 20 rows.
		int total = feedOf("1").size();
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = feedShowing("读书笔记第11篇");
		ListView list = feed(home);
		Await.until(() -> list.getAdapter().getCount() == 10);
		assertEquals("漫画迷", text(row(list, 0), R.id.name));

		// Scrolls to the tenth row so that the upward drag happens at the end of the list.
		list.setSelection(9);
		row(list, 9);
		drag(list, list.getHeight() * 0.7f, list.getHeight() * 0.3f);
		Await.until(() -> list.getAdapter().getCount() == Math.min(total, 20));
		// Position 10 is the first row of page two: the oldest of the eleven new posts.
		assertEquals("读书笔记第1篇", ((DynamicInfo) list.getAdapter().getItem(10)).getBody_data());

		post("2", "读书笔记第12篇");
		list.setSelection(0);
		row(list, 0);
		// Dragging down from the top of the list reloads it. It goes back to one page of 10, with
		// the post added just before on top.
		drag(list, list.getHeight() * 0.1f, list.getHeight() * 0.9f);
		Await.until(() -> list.getAdapter().getCount() == 10);
		assertEquals("读书笔记第12篇", text(row(list, 0), R.id.rizhi));
	}

	@Test
	public void likeAndUnlikeAPost() throws Exception {
		post("2", "点赞的一篇");
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = feedShowing("点赞的一篇");
		View row = row(feed(home), 0);
		// A new post starts with no likes.
		assertEquals("0", text(row, R.id.dingnum));

		row.findViewById(R.id.ding).performClick();
		Await.until(() -> "1".equals(text(row, R.id.dingnum)));
		assertEquals("1", feedOf("2").getJSONObject(0).getString("zannum"));

		resume(home); // the feed reloads on coming back, and still shows the like
		// Takes a fresh row after the reload instead of reusing the row from before.
		View again = row(feed(home), 0);
		Await.until(() -> "点赞的一篇".equals(text(again, R.id.rizhi)));
		assertEquals("1", text(again, R.id.dingnum));
		again.findViewById(R.id.ding).performClick();
		// A second tap takes the like back, on screen and on the server.
		Await.until(() -> "0".equals(text(again, R.id.dingnum)));
		assertEquals("0", feedOf("2").getJSONObject(0).getString("zannum"));
	}

	@Test
	public void commentWithAnEmojiButNotAnEmptyComment() throws Exception {
		post("2", "评论的一篇");
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = feedShowing("评论的一篇");
		ListView list = feed(home);
		row(list, 0).findViewById(R.id.xinxi).performClick();
		Dialog box = latestDialog();
		// Sending an empty comment gives "评论失败" and leaves the dialog open.
		tapAndWaitForToast(box.findViewById(R.id.fasong), "评论失败");
		assertTrue(box.isShowing());

		EditText content = (EditText) box.findViewById(R.id.pinglun_content);
		content.setText("写得好");
		box.findViewById(R.id.biaoqing).performClick();
		pickEmoji(0);
		// pickEmoji(0) adds "[微笑]" to the text in the box.
		assertEquals("写得好[微笑]", content.getText().toString());
		tapAndWaitForToast(box.findViewById(R.id.fasong), "评论成功");
		assertFalse(box.isShowing());

		LinearLayout comments = (LinearLayout) row(list, 0).findViewById(R.id.pinglunlist);
		assertEquals(1, comments.getChildCount());
		assertEquals("书虫小李：", text(comments.getChildAt(0), R.id.pinglunname));
		// In the feed the emoji is drawn as an image span, so the text reads as U+FFFC after 写得好.
		assertEquals("写得好\uFFFC", text(comments.getChildAt(0), R.id.pingluncontent));
		JSONObject saved = feedOf("2").getJSONObject(0).getJSONArray("pinglun").getJSONObject(0);
		// The server stores the same emoji as the code #001#.
		assertEquals("写得好#001#", saved.getString("message"));
		assertEquals("书虫小李", saved.getString("nickname"));

		row(list, 0).findViewById(R.id.gengduo).performClick();
		ListView echoed = (ListView) next(home, SheQuxiangqingActivity.class).findViewById(R.id.pinglunlist);
		// Only the first ten characters of the formatted dateline are compared. The detail row is
		// built directly with getView and a null convertView.
		String day = StringUtil.formatTime(saved.getString("dateline")).substring(0, 10);
		assertEquals(day, text(echoed.getAdapter().getView(0, null, echoed), R.id.pingluntime).substring(0, 10));
	}

	@Test
	public void readAPostWithItsCommentsThenLikeAndCommentThere() throws Exception {
		post("2", "详情的一篇");
		String id = feedOf("2").getJSONObject(0).getString("id");
		// Seeds a comment by user "2", with idtype albumid, icon ecs_home_dynamic and the emoji
		// code #002#.
		call("/profile/api/add_ecs_home_comment.php", "id", id, "idtype", "albumid", "icon", "ecs_home_dynamic",
				"message", "同感#002#", "user_id", "2");
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = feedShowing("详情的一篇");
		row(feed(home), 0).findViewById(R.id.gengduo).performClick();
		SheQuxiangqingActivity detail = next(home, SheQuxiangqingActivity.class);
		assertEquals("漫画迷", text(detail, R.id.name));
		assertEquals("详情的一篇", text(detail, R.id.rizhi));
		// The one seeded comment shows as "1条评论".
		assertEquals("1条评论", text(detail, R.id.pingluntiaoshu));
		ListView comments = (ListView) detail.findViewById(R.id.pinglunlist);
		assertEquals(1, comments.getAdapter().getCount());

		tap(detail, R.id.dinglayou);
		Await.until(() -> "1人赞过".equals(text(detail, R.id.zanrenshu)));
		assertEquals("1", text(detail, R.id.dingnum));

		tap(detail, R.id.xinxi);
		Dialog box = latestDialog();
		((EditText) box.findViewById(R.id.pinglun_content)).setText("说得对");
		tapAndWaitForToast(box.findViewById(R.id.fasong), "评论成功");
		// The new comment joins the list at once, next to the seeded one.
		assertEquals(2, comments.getAdapter().getCount());
		JSONObject post = feedOf("2").getJSONObject(0);
		assertEquals("1", post.getString("zannum"));
		// The server keeps comments in order, so the new comment is the second entry.
		assertEquals("说得对", post.getJSONArray("pinglun").getJSONObject(1).getString("message"));
	}

	@Test
	public void shareAPostToMyFeed() throws Exception {
		post("2", "分享的一篇");
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = feedShowing("分享的一篇");
		row(feed(home), 0).findViewById(R.id.fenxiang).performClick();
		FenXiangActivity share = next(home, FenXiangActivity.class);
		type(share, R.id.fenxianginfo, "推荐&收藏");
		tap(share, R.id.biaoqing);
		pickEmoji(1);
		// 推荐&收藏 is 5 characters, and the picked emoji adds 4 more, for 9 out of 500.
		assertEquals("9/500", text(share, R.id.fontNum));
		tapAndWaitForToast(share, R.id.wancheng, "分享成功");
		assertTrue(share.isFinishing());

		JSONObject mine = feedOf("1").getJSONObject(0);
		// The shared copy belongs to user "1", with fuser_id pointing to the author "2". The
		// depict field holds the typed text plus the emoji code, and body_data holds the original
		// post.
		assertEquals("1", mine.getString("user_id"));
		assertEquals("2", mine.getString("fuser_id"));
		assertEquals("推荐&收藏#002#", mine.getString("depict"));
		assertEquals("分享的一篇", mine.getString("body_data"));

		resume(home);
		ListView list = feed(home);
		// After the reload the top row is the share, credited "转自漫画迷", with 书虫小李 as its name.
		Await.until(() -> "转自漫画迷".equals(text(row(list, 0), R.id.where)));
		assertEquals("书虫小李", text(row(list, 0), R.id.name));
		assertEquals("推荐&收藏\uFFFC", text(row(list, 0), R.id.miaoshu));
	}

	@Test
	public void publishAPostWithTextAnEmojiAndTwoPictures() throws Exception {
		// External storage is reported as mounted for the picture steps below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LogIn.as("13800000001", "123456");
		SheQuHomeActivity home = openCommunity();
		tap(home, R.id.fabudongtai);
		// With nothing typed, publishing is refused at once.
		tapAndWaitForToast(home, R.id.wancheng, "请输入动态内容");

		// Spaces alone get past the first check, but publishing then fails with "发布失败!" after a
		// delay.
		type(home, R.id.et_zhaopianmiaoshu, "  ");
		home.findViewById(R.id.wancheng).performClick();
		Await.idleFor(1100);
		Await.until(() -> "发布失败!".equals(ShadowToast.getTextOfLatestToast()));

		type(home, R.id.et_zhaopianmiaoshu, "春游");
		tap(home, R.id.btn_biaoqing);
		pickEmoji(2);
		tap(home, R.id.btn_touxiang);
		Intent pick = nextIntent(home, ImageChooser.class);
		choose(picture("spring1.png", 0x66aa33), picture("spring2.png", 0x3366aa));
		// choose sets up the two pictures, and the RESULT_OK result makes the screen add one
		// thumbnail for each.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, null);
		LinearLayout thumbs = (LinearLayout) home.findViewById(R.id.chuantupiananniu);
		assertEquals(2, thumbs.getChildCount());

		home.findViewById(R.id.wancheng).performClick();
		Await.idleFor(1100);
		Await.until(() -> "发布成功!".equals(ShadowToast.getTextOfLatestToast()));
		// A successful publish clears the thumbnails, the text field and the ImageItem rows in the
		// local FinalDb.
		assertEquals(0, thumbs.getChildCount());
		assertEquals("", text(home, R.id.et_zhaopianmiaoshu));
		assertTrue(AppApplication.instance.getFinalDb().findAll(ImageItem.class).isEmpty());

		JSONObject mine = feedOf("1").getJSONObject(0);
		// The emoji from pickEmoji(2) is stored as #003#. morepic holds the two picture paths,
		// joined by "##".
		assertEquals("春游#003#", mine.getString("body_data"));
		assertEquals("2", mine.getString("picnum"));
		assertEquals(2, mine.getString("morepic").split("##").length);

		// Back on the home tab, the new post shows with both pictures in its grid.
		tap(home, R.id.home);
		View row = row(feed(home), 0);
		Await.until(() -> text(row, R.id.rizhi).startsWith("春游"));
		assertEquals(2, ((GridView) row.findViewById(R.id.rizhitupian)).getAdapter().getCount());
	}
}
