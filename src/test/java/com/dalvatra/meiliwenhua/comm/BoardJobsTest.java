/*
 * Robolectric tests drive the community board's screens against a local test server. The server
 * runs once for the whole class. The static helpers build on each other: comm() opens the board,
 * topics() finds a section's list, and pickSection, sortBy and openTopic reach a section, an order
 * or a topic from there. Each test may log in first, then follows the screens it opens with next
 * or nextIntent, launches them with start, and submits with tapAndWaitForToast, which waits for
 * the reply's toast. Results are read back from row views after each step.
 */
package com.dalvatra.meiliwenhua.comm;

import static com.dalvatra.meiliwenhua.Screens.fetch;
import static com.dalvatra.meiliwenhua.Screens.list;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.picture;
import static com.dalvatra.meiliwenhua.Screens.row;
import static com.dalvatra.meiliwenhua.Screens.rows;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.tapRow;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.texts;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.ImageViewActivity;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.dalvatra.meiliwenhua.ui.Chatbar;
import com.dalvatra.meiliwenhua.ui.MyPopUpWindow;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;
import com.dalvatra.meiliwenhua.wode.WodeZhutitieActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import server.ServerRule;

/** Family B's community board: browse, like, post, read, reply, profiles, the emoji input bar. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {
	/**
	 * As a static ClassRule, one server instance spans every test in this class rather than being
	 * rebuilt per test, so a change one test makes on the server stays there for later tests.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Board rows can show this title with text before it, so the tests compare it with endsWith
	 * rather than equals.
	 */
	static final String ESSAY = "《江南烟雨》读后感：烟雨里的人间";

	// ---- little helpers ----

	/** The community screen with its sections loaded and the first section's first page shown. */
	static CommActivity comm() {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// pager and its fragments exist before the wait below.
		CommActivity a = Robolectric.buildActivity(CommActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// The wait covers two loads: the pager adapter must report all three sections, and page 0
		// must already hold rows.
		Await.until(() -> pager.getAdapter().getCount() == 3 && rows(topics(a, 0)) > 0);
		return a;
	}

	/** The topic list of the section page at this position. */
	static ListView topics(CommActivity a, int position) {
		// Pages are told apart by page_index, not by order in the fragment manager. A fragment
		// whose view is not yet built, or already gone, is passed over.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof CommFragment && ((CommFragment) f).page_index == position && f.getView() != null) {
				return list(f);
			}
		}
		// Reaching here means no live page has that index.
		throw new AssertionError("no page " + position);
	}

	static List<String> titles(ListView list) {
		// Yields the tvTitle text of each row, in list order.
		return texts(list, R.id.tvTitle);
	}

	/**
	 * Returns the first row whose title ends with the given text; a match is never an equality
	 * check.
	 */
	static int indexOf(ListView list, String title) {
		List<String> titles = titles(list);
		for (int i = 0; i < titles.size(); i++) {
			if (titles.get(i).endsWith(title)) {
				return i;
			}
		}
		throw new AssertionError(title + " not in " + titles);
	}

	/** Picks a section in the section grid the search icon opens. */
	static void pickSection(CommActivity a, int position) {
		// The search icon opens the section grid in a popup, and Robolectric's shadow application
		// keeps the most recent popup, which is how the grid is found.
		a.findViewById(R.id.ivSearch).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.gvGrid);
		// The position is passed as the id too, and no row view is given; the grid's listener only
		// needs the position here.
		grid.performItemClick(null, position, position);
		// Picking a section switches the pager, so the test waits for that page's own list, not
		// page 0.
		Await.until(() -> rows(topics(a, position)) > 0);
	}

	/** Picks a sort order in the popup under 默认 (tags 1000 + searchType). */
	static void sortBy(CommActivity a, int searchType) {
		a.findViewById(R.id.ll_SearchType).performClick();
		// Each option in the sort popup is tagged 1000 plus its search type; for example, search
		// type 2 is found under the tag "1002".
		MyPopUpWindow.Instance().getContentView().findViewWithTag("" + (1000 + searchType)).performClick();
	}

	/** Opens the topic with this title from the community screen (logged in) and waits for its replies. */
	static TopicDetailActivity openTopic(CommActivity a, int section, String title) {
		ListView list = topics(a, section);
		// The tap goes to the row where the title first appears, so a duplicate title later in the
		// list is never opened.
		tapRow(list, indexOf(list, title));
		TopicDetailActivity detail = next(a, TopicDetailActivity.class);
		// The adapter stays null until the detail screen has its replies, so callers can read rows
		// at once.
		Await.until(() -> detail.adapter != null);
		return detail;
	}

	// ---- jobs ----

	@Test
	public void browseTopicsPerSectionInThreeSortOrders() {
		CommActivity a = comm();
		ListView list = topics(a, 0);
		// The first page holds exactly 10 of the section's 12 topics.
		assertEquals(10, rows(list));
		assertEquals("今天读完了一本好书", titles(list).get(0));
		View essay = row(list, indexOf(list, ESSAY));
		assertEquals("漫画迷", text(essay, R.id.tvName));
		assertEquals("4", text(essay, R.id.tvCount));

		// the next page comes as the list's end scrolls into view: 12 topics in pages of 10
		list.setSelection(rows(list));
		Await.until(() -> rows(list) == 12);
		assertEquals("新人报到，请多关照", titles(list).get(11));

		sortBy(a, 1);
		assertEquals("最新回复排序", text(a.getWindow().getDecorView(), R.id.tvSearchType));
		// A new sort rebuilds the section pages, so the list is looked up again instead of reusing
		// the old reference.
		Await.until(() -> rows(topics(a, 0)) > 0);
		List<String> latestReply = titles(topics(a, 0));
		assertTrue(latestReply.get(0).endsWith(ESSAY));
		assertEquals("每日一读打卡帖", latestReply.get(1));

		sortBy(a, 2);
		Await.until(() -> rows(topics(a, 0)) > 0);
		List<String> essence = titles(topics(a, 0));
		// The essence order lists only the two essence topics, not all twelve.
		assertEquals(2, essence.size());
		assertTrue(essence.get(0).endsWith("【精华】经典名著书单整理"));
		assertTrue(essence.get(1).endsWith(ESSAY));

		// The order goes back to the default before picking a section, so section 1's two titles
		// below are in default order.
		sortBy(a, 0);
		pickSection(a, 1);
		// The grid pick moves the pager to the same index as the grid position.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(Arrays.asList("本月追的新番", "分享一张自己画的同人图"), titles(topics(a, 1)));
	}

	@Test
	public void likeATopicAndTakeTheLikeBack() {
		login("13800000001", "123456");
		CommActivity a = comm();
		ListView list = topics(a, 0);
		int i = indexOf(list, ESSAY);
		// The test user starts with no like on the essay, and its count is 1.
		assertFalse(row(list, i).findViewById(R.id.ivZan).isSelected());
		assertEquals("1", text(row(list, i), R.id.tvFavorCount));

		tapAndWaitForToast(row(list, i).findViewById(R.id.llZan), "操作成功！");
		assertTrue(row(list, i).findViewById(R.id.ivZan).isSelected());
		assertEquals("2", text(row(list, i), R.id.tvFavorCount));

		// the like is the server's: a fresh screen shows it too
		CommActivity again = comm();
		assertTrue(row(topics(again, 0), i).findViewById(R.id.ivZan).isSelected());

		// The tap goes to the first screen's row again, and a second tap withdraws the like. This
		// brings the count back to 1 on the shared server.
		tapAndWaitForToast(row(list, i).findViewById(R.id.llZan), "操作成功！");
		assertFalse(row(list, i).findViewById(R.id.ivZan).isSelected());
		assertEquals("1", text(row(list, i), R.id.tvFavorCount));
	}

	@Test
	public void postATopicWithPictures() throws Exception {
		login("13800000002", "abc12345");
		CommActivity a = comm();
		a.findViewById(R.id.ivNewTopic).performClick();
		NewTopicActivity post = next(a, NewTopicActivity.class);

		post.findViewById(R.id.llSectionType).performClick();
		// The shadow records the request for a result without launching anything, so the test
		// starts the section picker itself with that intent.
		ShadowActivity.IntentForResult asked = shadowOf(post).getNextStartedActivityForResult();
		SelectSectionActivity select = start(SelectSectionActivity.class, asked.intent);
		ListView sections = (ListView) select.findViewById(R.id.list);
		Await.until(() -> sections.getAdapter() != null && sections.getAdapter().getCount() == 3);
		// Position 2 is the third section. Picking it finishes the picker at once.
		sections.performItemClick(null, 2, 2);
		assertTrue(select.isFinishing());
		// The picker's result code and intent are passed back by hand, as the real framework would
		// on return.
		shadowOf(post).receiveResult(asked.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("原创写作", text(post.getWindow().getDecorView(), R.id.tvSectionType));

		type(post, R.id.etTitle, "我的第一篇连载");
		type(post, R.id.etContent, "第一章写完了，欢迎提意见。");

		// the + tile opens the picture picker, which hands back the picked files' paths
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		LinearLayout tiles = (LinearLayout) post.findViewById(R.id.liImgList);
		tiles.findViewById(R.id.ivImage).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picker is asked for at most 9 pictures.
		assertEquals(9, pick.intent.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0));
		// The two files get different colours, so their bytes differ; the server copies are
		// compared later to show both uploads kept apart.
		ArrayList<String> picked = new ArrayList<String>(Arrays.asList(
				picture("a.jpg", 0x3366CC).getAbsolutePath(), picture("b.jpg", 0xCC6633).getAbsolutePath()));
		shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, picked));
		// After two pictures are picked, the first tile row holds three children.
		assertEquals(3, ((LinearLayout) tiles.getChildAt(0)).getChildCount());

		tapAndWaitForToast(post.findViewById(R.id.tvTopRight), "发帖成功");
		assertTrue(post.isFinishing());

		// the community screen hears of it and the section lists the topic; its pictures are served
		pickSection(a, 2);
		ListView list = topics(a, 2);
		assertEquals(Arrays.asList("我的第一篇连载"), titles(list));
		TopicDetailActivity detail = openTopic(a, 2, "我的第一篇连载");
		assertEquals(2, detail.arrImg.length);
		byte[] first = fetch(detail.arrImg[0]);
		assertTrue(first.length > 0);
		// Different bytes show each URL serves its own upload, not one file twice.
		assertFalse(Arrays.equals(first, fetch(detail.arrImg[1])));
	}

	@Test
	public void readATopicWithItsRepliesOrTheAuthorsOnly() {
		login("13800000001", "123456");
		TopicDetailActivity a = openTopic(comm(), 0, ESSAY);
		ListView list = list(a);
		assertTrue(a.tvTitle_h.getText().toString().endsWith(ESSAY));
		assertEquals("漫画迷", a.tvName_h.getText().toString());
		// The essay has three top-level replies.
		assertEquals(3, rows(list));

		View first = row(list, 0);
		assertEquals("书虫小李", text(first, R.id.tvName));
		// The first reply is by someone other than the poster, so the poster badge is hidden.
		assertEquals(View.GONE, first.findViewById(R.id.tvlouzhu).getVisibility());
		assertEquals("1", text(first, R.id.tvReplyCount));
		assertEquals("更多评论", text(first, R.id.tvIsReply));
		first.findViewById(R.id.tvIsReply).performClick();
		// The row is looked up again after the toggle, since expanding redraws the list and the
		// old view can be stale.
		View opened = row(list, 0);
		assertEquals("收起评论", text(opened, R.id.tvIsReply));
		LinearLayout nested = (LinearLayout) opened.findViewById(R.id.llhuida);
		assertEquals(1, nested.getChildCount());
		assertEquals("谢谢支持！", text(nested.getChildAt(0), R.id.tvContent));
		// The nested answer and the second reply come from the poster, so both show the badge.
		assertEquals(View.VISIBLE, nested.getChildAt(0).findViewById(R.id.tvlouzhu).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tvlouzhu).getVisibility());

		// The author-only toggle leaves only the poster's one reply. Tapping it again brings back
		// all three.
		a.tvZhukanlouzhu.performClick();
		Await.until(() -> rows(list) == 1);
		assertEquals("补充一下：第五章的结尾是全书最好的一段。", text(row(list, 0), R.id.tvContent));
		a.tvZhukanlouzhu.performClick();
		Await.until(() -> rows(list) == 3);
	}

	@Test
	public void openATopicsPicturesAndShareIt() {
		login("13800000001", "123456");
		TopicDetailActivity a = openTopic(comm(), 0, ESSAY);
		LinearLayout firstLine = (LinearLayout) a.llImageList_h.getChildAt(0);
		assertEquals(2, firstLine.getChildCount());
		// The second picture of the first line maps to index 1 in the intent.
		firstLine.getChildAt(1).findViewById(R.id.ivImage).performClick();
		Intent it = nextIntent(a, ImageViewActivity.class);
		assertEquals(1, it.getIntExtra("index", -1));
		assertTrue(it.hasExtra("dynamicImages"));
		// a device copies the extras when the screen starts; Robolectric hands over the same list,
		// which goGallery empties right after, so the list is given again as it was sent
		ArrayList<String> images = new ArrayList<String>(Arrays.asList(a.arrImg));
		assertTrue(images.get(1).endsWith("/board/topic3_2.png"));
		it.putStringArrayListExtra("dynamicImages", images);
		ImageViewActivity gallery = start(ImageViewActivity.class, it);
		// Index 1 of two pictures shows as the second of two in the title.
		assertEquals("2 中 2", text(gallery.getWindow().getDecorView(), R.id.tvTopTitle));

		a.findViewById(R.id.ivTopRight).performClick();
		it = nextIntent(a, GridShareActivity.class);
		assertEquals(ESSAY, it.getStringExtra("content"));
		// The share uses the first picture of the topic.
		assertEquals(images.get(0), it.getStringExtra("imageURL"));
		assertTrue(it.getStringExtra("linkURL").endsWith("/mlwh-app/share/fenxiang.do?func=tiezi&id=3"));
		GridShareActivity share = start(GridShareActivity.class, it);
		// Clearing the recorded shares first makes get(0) the share this tap makes.
		OnekeyShare.shares.clear();
		tapAndWaitForToast(share.findViewById(R.id.btnWeixin), "分享成功！");
		assertEquals(ESSAY, OnekeyShare.shares.get(0).text);
	}

	@Test
	public void replyToATopicAndToAReply() {
		login("13800000001", "123456");
		CommActivity comm = comm();
		pickSection(comm, 1);
		TopicDetailActivity a = openTopic(comm, 1, "分享一张自己画的同人图");
		ListView list = list(a);
		// The fan-art topic starts with a single reply.
		assertEquals(1, rows(list));

		a.tvReply.performClick();
		TopicReplyActivity reply = next(a, TopicReplyActivity.class);
		type(reply, R.id.etValue, "谢谢大家的鼓励");
		tapAndWaitForToast(reply.findViewById(R.id.tvSubmit), "回复成功");
		assertTrue(reply.isFinishing());
		// The detail screen that opened the reply screen refreshes too, not only the new one.
		Await.until(() -> rows(list) == 2);
		assertEquals("谢谢大家的鼓励", text(row(list, 1), R.id.tvContent));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tvlouzhu).getVisibility());
		// Submitting also opens a fresh detail screen, which must load the same two replies.
		TopicDetailActivity reopened = next(reply, TopicDetailActivity.class);
		Await.until(() -> rows(list(reopened)) == 2);
		ListView topicRows = topics(comm, 1);
		// The board row's reply count goes from 1 to 2.
		assertEquals("2", text(row(topicRows, indexOf(topicRows, "分享一张自己画的同人图")), R.id.tvCount));

		// The pencil on a reply opens the reply screen for that reply, carrying its id as
		// parentId.
		row(list, 0).findViewById(R.id.ivEditPinglun).performClick();
		Intent it = nextIntent(a, TopicReplyActivity.class);
		assertEquals("106", it.getStringExtra("parentId"));
		TopicReplyActivity reply2 = start(TopicReplyActivity.class, it);
		type(reply2, R.id.etValue, "颜色是照着书里的描写配的");
		tapAndWaitForToast(reply2.findViewById(R.id.tvSubmit), "回复成功");
		// The answer goes under reply 106 as a nested reply, so the row count stays 2 while its
		// reply count reaches 1.
		Await.until(() -> "1".equals(text(row(list, 0), R.id.tvReplyCount)));
		TopicDetailActivity fresh = next(reply2, TopicDetailActivity.class);
		Await.until(() -> rows(list(fresh)) == 2);
		LinearLayout nested = (LinearLayout) row(list(fresh), 0).findViewById(R.id.llhuida);
		assertEquals("颜色是照着书里的描写配的", text(nested.getChildAt(0), R.id.tvContent));

		// a topic's screen takes only its own replies: topic 3 → its poster → her topic 14 → reply
		TopicDetailActivity essay = openTopic(comm, 0, ESSAY);
		essay.ivPhoto_h.performClick();
		WodeDongtaiActivity poster = next(essay, WodeDongtaiActivity.class);
		ListView posts = ((PullToRefreshListView) poster.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.lvList)).getRefreshableView();
		// The poster's own page lists her seven topics, among them topic 14.
		Await.until(() -> rows(posts) == 7);
		tapRow(posts, indexOf(posts, "本月追的新番"));
		TopicDetailActivity other = next(poster, TopicDetailActivity.class);
		other.tvReply.performClick();
		TopicReplyActivity reply3 = next(other, TopicReplyActivity.class);
		type(reply3, R.id.etValue, "我也在追这部");
		tapAndWaitForToast(reply3.findViewById(R.id.tvSubmit), "回复成功");
		Await.until(() -> rows(list(other)) == 1);
		// The essay screen, still open, keeps its three replies; the reply to topic 14 did not
		// reach it.
		assertEquals(3, rows(list(essay)));
	}

	@Test
	public void openAPostersOrARepliersPage() {
		login("13800000001", "123456");
		TopicDetailActivity a = openTopic(comm(), 0, ESSAY);
		a.ivPhoto_h.performClick();
		// The avatar in the topic header opens the poster, user 2. A replier's avatar opens that
		// replier, user 1.
		assertEquals("2", nextIntent(a, WodeDongtaiActivity.class).getStringExtra("userId"));
		row(list(a), 0).findViewById(R.id.touxiang).performClick();
		assertEquals("1", nextIntent(a, WodeDongtaiActivity.class).getStringExtra("userId"));
	}

	@Test
	public void typeWithEmojiInTheInputBar() {
		// The input bar is tried on a host screen started with an empty intent, away from the
		// board.
		WodeZhutitieActivity host = start(WodeZhutitieActivity.class, new Intent());
		Chatbar bar = (Chatbar) host.findViewById(R.id.secChatBar);
		// the topic's header row shows what the bar sends
		View header = row(list(host), -1);
		EditText input = (EditText) bar.findViewById(R.id.etContent);
		View send = bar.findViewById(R.id.tvSend);
		// Send is not highlighted while the input is empty.
		assertFalse(send.isSelected());

		bar.findViewById(R.id.ivEmoji).performClick();
		// Waiting briefly lets the emoji pane appear after the tap.
		Await.idleFor(100);
		LinearLayout pane = (LinearLayout) bar.findViewById(R.id.secEmojiPan);
		assertEquals(View.VISIBLE, pane.getVisibility());
		GridView faces = (GridView) pane.getChildAt(0);
		input.setText("好");
		// A face cell's view comes straight from the adapter, and tapping it appends that emoticon
		// after the typed text and highlights send.
		faces.getAdapter().getView(0, null, faces).performClick();
		assertEquals("好" + MyGlobal.getInstance().emoticons[0], input.getText().toString());
		assertTrue(send.isSelected());

		View delete = pane.findViewWithTag("emdt");
		// The delete key removes the whole emoticon in one tap and leaves "好".
		delete.performClick();
		assertEquals("好", input.getText().toString());
		faces.getAdapter().getView(1, null, faces).performClick();
		send.performClick();
		assertEquals("好" + MyGlobal.getInstance().emoticons[1], text(header, R.id.tvContent));
		// Sending clears the input and turns send back off.
		assertEquals("", input.getText().toString());
		assertFalse(send.isSelected());
		// A send with an empty input leaves the header as it was.
		send.performClick();
		assertEquals("好" + MyGlobal.getInstance().emoticons[1], text(header, R.id.tvContent));
	}

	// ---- rules and error paths ----

	@Test
	public void loggedOutTheBoardAsksForALogin() {
		CommActivity a = comm();
		ListView list = topics(a, 0);
		// Logged out, opening a topic goes to the login screen instead.
		tapRow(list, 0);
		nextIntent(a, LoginActivity.class);
		// The like button also sends a logged-out user to login.
		row(list, 0).findViewById(R.id.llZan).performClick();
		nextIntent(a, LoginActivity.class);

		// the reply screen does not check; the board refuses a reply without a user
		row(list, 0).findViewById(R.id.ll_reply).performClick();
		TopicReplyActivity reply = next(a, TopicReplyActivity.class);
		type(reply, R.id.etValue, "路过");
		tapAndWaitForToast(reply.findViewById(R.id.tvSubmit), "请先登录");
		// After the refusal, the reply screen stays open with the text.
		assertFalse(reply.isFinishing());
	}

	@Test
	public void switchingSortsBeforeTheListsArriveShowsNoError() {
		CommActivity a = comm();
		// Toasts from building the board are cleared, so only the sort switches below can trip the
		// check.
		ShadowToast.reset();
		// each pick rebuilds the section pages; the pages of the first pick go while still loading
		sortBy(a, 1);
		sortBy(a, 2);
		// The wait needs page 0 under the essence order with its two topics, and page 1 loaded but
		// with no rows.
		Await.until(() -> rows(topics(a, 0)) == 2 && rows(topics(a, 1)) == 0 && topics(a, 1).getAdapter() != null);
		assertEquals("按精华帖排序", text(a.getWindow().getDecorView(), R.id.tvSearchType));
		assertFalse(ShadowToast.showedToast("抱歉数据异常"));
	}

	@Test
	public void aTopicNeedsASectionATitleAndContent() {
		login("13800000001", "123456");
		CommActivity a = comm();
		a.findViewById(R.id.ivNewTopic).performClick();
		NewTopicActivity post = next(a, NewTopicActivity.class);
		View send = post.findViewById(R.id.tvTopRight);
		// With nothing filled in, the missing section is reported first.
		tapAndWaitForToast(send, "请选择板块！");
		post.findViewById(R.id.llSectionType).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(post).getNextStartedActivityForResult();
		// A result is given straight to the post screen with section id 2, skipping the picker.
		shadowOf(post).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("selId", "2").putExtra("selName", "漫画天地"));
		type(post, R.id.etContent, "只有内容没有标题");
		tapAndWaitForToast(send, "请输入帖子标题！");
		type(post, R.id.etTitle, "   ");
		// A title of spaces only counts as no title.
		tapAndWaitForToast(send, "请输入帖子标题！");
		type(post, R.id.etTitle, "只有标题");
		type(post, R.id.etContent, "");
		// With a title and empty content, the content is reported last.
		tapAndWaitForToast(send, "请输入帖子内容！");
		assertFalse(post.isFinishing());
		CommActivity again = comm();
		pickSection(again, 1);
		// Section 1 still has its two topics, so none of the refused posts reached the server.
		assertEquals(2, rows(topics(again, 1)));
	}

	@Test
	public void aReplyNeedsTextAndAnExistingTopic() {
		login("13800000001", "123456");
		TopicDetailActivity a = openTopic(comm(), 0, ESSAY);
		a.tvReply.performClick();
		TopicReplyActivity reply = next(a, TopicReplyActivity.class);
		// Submitting an empty reply is refused before anything else.
		tapAndWaitForToast(reply.findViewById(R.id.tvSubmit), "请输入回复内容！");
		type(reply, R.id.etValue, "abc");
		// The clear button empties the field.
		reply.findViewById(R.id.tvClear).performClick();
		assertEquals("", ((EditText) reply.findViewById(R.id.etValue)).getText().toString());

		// A reply screen for topic 999 is refused with "帖子不存在" and stays open.
		TopicReplyActivity gone = start(TopicReplyActivity.class, new Intent().putExtra("topicId", "999"));
		type(gone, R.id.etValue, "还在吗");
		tapAndWaitForToast(gone.findViewById(R.id.tvSubmit), "帖子不存在");
		assertFalse(gone.isFinishing());
	}
}
