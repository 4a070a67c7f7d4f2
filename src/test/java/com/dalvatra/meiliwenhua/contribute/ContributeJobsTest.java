/*
 * Exercises the contribute screens under Robolectric against one server shared by the whole class,
 * going from "我的原创" through chapter editing, contests, entries, comments, ratings and submissions.
 * Every screen a test opens goes through start, next or contribute, which record its controller in
 * a static list that closeScreens tears down after each test. nextIntent, nextForResult and
 * deliver stand in for the framework's hand-offs: they read the intent a screen started, open the
 * target with it, and pass a finished screen's result back to the one that asked. Most checks wait
 * with Await.until, because the screens fill in from server replies after setup returns.
 */
package com.dalvatra.meiliwenhua.contribute;

import static com.dalvatra.meiliwenhua.Screens.fetch;
import static com.dalvatra.meiliwenhua.Screens.list;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.nextForResult;
import static com.dalvatra.meiliwenhua.Screens.picture;
import static com.dalvatra.meiliwenhua.Screens.readAll;
import static com.dalvatra.meiliwenhua.Screens.row;
import static com.dalvatra.meiliwenhua.Screens.rows;
import static com.dalvatra.meiliwenhua.Screens.tapAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.tapRow;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.texts;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.crop.CropImage;
import com.dalvatra.meiliwenhua.flicking.FancyCoverFlow;
import com.dalvatra.meiliwenhua.home.ReplyActivity;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.dalvatra.meiliwenhua.wode.Web;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import server.ServerRule;

/** Family B's original works and writing contest: works and chapters, contests, entries, ratings, comments, submitting. */
@RunWith(RobolectricTestRunner.class)
public class ContributeJobsTest {
	@ClassRule
	public static ServerRule server = new ServerRule();

	// ---- little helpers ----

	/** The screen started last (each start is seen once, whether or not a result was asked). */
	static Intent nextIntent(Activity from, Class<?> type) {
		// Screens often start the next screen from a server callback, so the start may come after
		// the tap returns; peek waits for it without consuming it.
		Await.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		// This call consumes the start, so a later nextIntent on the same screen sees the
		// following one.
		Intent it = shadowOf(from).getNextStartedActivity();
		// The matching entry in the for-result queue is popped and discarded, so a start is never
		// found twice through the two queues.
		shadowOf(from).getNextStartedActivityForResult();
		// An implicit intent has no component, so getComponent returns null and this line throws;
		// the check only works for explicit screen starts.
		assertEquals(type.getName(), it.getComponent().getClassName());
		return it;
	}

	static <T extends Activity> T start(Class<T> type, Intent it) {
		// setup() drives the screen through create, start and resume, and started() registers its
		// controller so closeScreens can tear it down after the test.
		return started(Robolectric.buildActivity(type, it).setup()).get();
	}

	/**
	 * Static and shared by every test; it is emptied only by closeScreens, so a screen built
	 * outside start, started or contribute is never torn down.
	 */
	static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	static <C extends ActivityController<?>> C started(C controller) {
		screens.add(controller);
		return controller;
	}

	/** Closes the screens, so their receivers hear no broadcast of the next test. */
	@After
	public void closeScreens() {
		// Runs newest first, so a screen opened over another is torn down before the one beneath
		// it, as a back stack unwinds.
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				// A screen that already finished can throw when driven through pause, stop and
				// destroy again; the exception is swallowed so the remaining screens still close.
				screens.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		// Without this the next test would try to destroy controllers that are already gone.
		screens.clear();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		return start(type, nextIntent(from, type));
	}

	/** Hands the started screen's result back to the screen that asked for it. */
	static void deliver(Activity to, ShadowActivity.IntentForResult asked, Activity from) {
		// The result is only final once the started screen has called finish; handing it over
		// earlier would pass a code it may still change.
		assertTrue(from.isFinishing());
		// The request is matched through the intent originally asked with, and the code and data
		// come from what the finished screen recorded.
		shadowOf(to).receiveResult(asked.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The chapter rows of "我的原创": title and state. */
	static List<String> chapters(Activity a) {
		// Each child of loZhangjie is one chapter row, in the order the screen added them.
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.loZhangjie);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Title and state are joined by one space, e.g. "初入长安 已发布"; pickWork relies on that
			// separator.
			list.add(text(rows.getChildAt(i), R.id.tvTitle) + " " + text(rows.getChildAt(i), R.id.tvState));
		}
		return list;
	}

	/** "我的原创" with its works loaded and the first one's chapters shown. */
	static ActivityController<ContributeActivity> contribute(int works) {
		// Registered through started so the screen is torn down even though the caller receives
		// the controller, not the activity.
		ActivityController<ContributeActivity> c = started(Robolectric.buildActivity(ContributeActivity.class).setup());
		ContributeActivity a = c.get();
		// Both conditions are needed: the works list can arrive before the first work's chapter
		// rows are drawn. works is how many works the logged-in user owns, e.g. 4 for the first
		// test account.
		Await.until(() -> a.arrayList.size() == works && ((LinearLayout) a.findViewById(R.id.loZhangjie)).getChildCount() > 0);
		return c;
	}

	/** Scrolls the cover flow to a work and waits for its chapters. */
	static void pickWork(ContributeActivity a, int index, String firstChapter) {
		FancyCoverFlow flow = (FancyCoverFlow) a.findViewById(R.id.fancyCoverFlow);
		// Selecting another cover makes the screen fetch that work's chapters; the old rows stay
		// until the reply replaces them.
		flow.setSelection(index);
		// The trailing space means a chapter whose title only begins with firstChapter does not
		// end the wait, and an empty row list never does.
		Await.until(() -> !chapters(a).isEmpty() && chapters(a).get(0).startsWith(firstChapter + " "));
	}

	/** Taps OK (or the other button) of the app's custom confirm dialog. */
	static void confirm(String message, boolean ok) {
		// The latest alert dialog is taken to be the one just opened; a dialog shown later by a
		// server reply would be picked up instead.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, text(dlg.getWindow().getDecorView(), R.id.info));
		// The dialog's own R.id.ok and R.id.cancel buttons are clicked, not the standard
		// AlertDialog buttons.
		dlg.getWindow().findViewById(ok ? R.id.ok : R.id.cancel).performClick();
	}

	/** Picks a row of the action sheet the screen opened and hands its choice back. */
	static void pickAction(Activity from, String title) {
		ShadowActivity.IntentForResult asked = nextForResult(from, ActionSheetActivity.class);
		// The sheet is opened with the exact intent the screen asked with, so its result matches
		// that request.
		ActionSheetActivity sheet = start(ActionSheetActivity.class, asked.intent);
		LinearLayout actions = (LinearLayout) sheet.findViewById(R.id.llActions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			View v = actions.getChildAt(i);
			// Titles must match exactly, spaces included, e.g. "提 交". Only TextView children are
			// tested; any other child is skipped.
			if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		// If no row matched, nothing was clicked, the sheet is still open and deliver's
		// isFinishing check fails.
		deliver(from, asked, sheet);
	}

	/** The entries of a contest, as its list shows them. */
	static zwProdListActivity entries(String catId, int zwState, int count) {
		// zwState 0 lists an open contest and 1 a completed one, as openAndCompletedContests
		// shows; catId picks the contest.
		Intent it = new Intent().putExtra("zwState", zwState).putExtra("catId", catId);
		zwProdListActivity a = start(zwProdListActivity.class, it);
		// The row count alone is not enough: with count 0 it holds before any reply, so the wait
		// also needs getThread_flag to be false.
		Await.until(() -> rows(list(a)) == count && !a.getThread_flag());
		return a;
	}

	/** An entry's detail with its comments loaded. */
	static zwProdDetailActivity detail(String id, int comments) {
		zwProdDetailActivity a = start(zwProdDetailActivity.class, new Intent().putExtra("IDX", id));
		// The list must have more than one header, meaning the entry's own header has been added,
		// and arrItems must hold exactly the expected number of comments.
		Await.until(() -> list(a).getHeaderViewsCount() > 1 && a.arrItems.size() == comments);
		return a;
	}

	// ---- jobs ----

	@Test
	public void seeMyWorksAndTheirChapters() throws Exception {
		login("13800000001", "123456");
		// The first account owns four works; the first is shown with its chapters.
		ContributeActivity a = contribute(4).get();
		assertEquals(Arrays.asList("长安旧梦", "雨巷来信", "夜航船", "山城雾"),
				Arrays.asList(a.arrayList.get(0).title, a.arrayList.get(1).title, a.arrayList.get(2).title, a.arrayList.get(3).title));
		// The first work is still 进行中, so its chapters cover every state: published, rejected, in
		// review and draft.
		assertEquals("进行中", text(a, R.id.tvStatus));
		assertEquals(Arrays.asList("初入长安 已发布", "西市夜雨 不通过", "曲江相逢 审核中", "未完的信 草稿"), chapters(a));
		assertEquals("(共4章/141字)", text(a, R.id.tvZhangjie));

		// Index 1 is "雨巷来信", whose first chapter is "第一封信".
		pickWork(a, 1, "第一封信");
		assertEquals("已完成", text(a, R.id.tvStatus));
		// A finished work hides both the finish button and the new-chapter button, leaving
		// INVISIBLE rows that still take their space.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tvbtnComplete).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.lobtnXinjian).getVisibility());
		assertEquals(Arrays.asList("第一封信 已发布", "最后一封信 已发布"), chapters(a));

		a.findViewById(R.id.lobtnXinshu).performClick();
		Intent page = nextIntent(a, Web.class);
		// Web is told which page it shows through the "xieyi" extra, and the URL extra carries the
		// terms address from ServerUrl.
		assertEquals("xieyi", page.getStringExtra("xieyi"));
		assertEquals(ServerUrl.xieyi, page.getStringExtra("URL"));
		// The terms are fetched straight from the server and checked for their heading and the
		// three open contests.
		String terms = new String(fetch(ServerUrl.xieyi), StandardCharsets.UTF_8);
		assertTrue(terms.contains("用户服务使用条例") && terms.contains("春日随笔征文、城市微小说大赛、校园诗歌征集"));
	}

	@Test
	public void markAWorkFinished() {
		login("13800000002", "abc12345");
		ContributeActivity a = contribute(1).get();
		assertEquals("进行中", text(a, R.id.tvStatus));
		a.findViewById(R.id.tvbtnComplete).performClick();
		// The status changes only after the server confirms, so the test waits for it.
		Await.until(() -> "已完成".equals(text(a, R.id.tvStatus)));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tvbtnComplete).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.lobtnXinjian).getVisibility());

		// the server keeps it: opened again the work is finished, and takes no new chapter
		ContributeActivity again = contribute(1).get();
		assertEquals("已完成", text(again, R.id.tvStatus));
		again.findViewById(R.id.lobtnZhangjie).performClick();
		ZhangjieLiebiaoActivity toc = next(again, ZhangjieLiebiaoActivity.class);
		Await.until(() -> rows(list(toc)) == 1);
		toc.findViewById(R.id.btnAdd).performClick();
		// btnAdd asks for the editor with a result, so nextForResult supplies the intent to open
		// it with.
		ZhangjieBianjiActivity editor = start(ZhangjieBianjiActivity.class, nextForResult(toc, ZhangjieBianjiActivity.class).intent);
		type(editor, R.id.etTitle, "番外");
		type(editor, R.id.etContent, "截稿以后，大家去吃了火锅。");
		// The editor refuses the chapter because the work is finished, and stays open.
		tapAndWaitForToast(editor, R.id.btnSave, "作品已完结，不能新增章节");
		assertTrue(!editor.isFinishing());
	}

	@Test
	public void writePreviewSaveAndSubmitAChapter() {
		login("13800000001", "123456");
		ActivityController<ContributeActivity> c = contribute(4);
		ContributeActivity a = c.get();
		// Index 2 is the work whose chapters begin with "启程"; it has one published and one
		// rejected chapter.
		pickWork(a, 2, "启程");
		assertEquals(Arrays.asList("启程 已发布", "风浪 不通过"), chapters(a));

		// a new chapter: previewed, then saved as a draft
		a.findViewById(R.id.lobtnXinjian).performClick();
		Intent it = nextIntent(a, ZhangjieBianjiActivity.class);
		// prodId is the picked work's id, 304 for index 2, and zjId "0" is what the screen sends
		// for a chapter that is not saved yet.
		assertEquals("304", it.getStringExtra("prodId"));
		assertEquals("0", it.getStringExtra("zjId"));
		ZhangjieBianjiActivity editor = start(ZhangjieBianjiActivity.class, it);
		type(editor, R.id.etTitle, "靠岸");
		type(editor, R.id.etContent, "天亮的时候，船靠了岸。");
		// tvTopRight opens a preview dialog showing the typed title and text.
		editor.findViewById(R.id.tvTopRight).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview.isShowing());
		assertTrue(texts((ViewGroup) preview.getWindow().getDecorView()).containsAll(Arrays.asList("靠岸", "天亮的时候，船靠了岸。")));
		// Cancel only closes the preview; nothing has been saved yet.
		preview.findViewById(R.id.btnCancel).performClick();
		assertTrue(!preview.isShowing());
		// Saving stores a draft and finishes the editor.
		tapAndWaitForToast(editor, R.id.btnSave, "保存成功!");
		assertTrue(editor.isFinishing());

		// Pausing and resuming stands in for returning from the editor, which is when the chapter
		// list reloads; it grows from 2 to 3 rows.
		c.pause().resume();
		Await.until(() -> chapters(a).size() == 3);
		assertEquals(Arrays.asList("启程 已发布", "风浪 不通过", "靠岸 草稿"), chapters(a));
		assertEquals("(共3章/61字)", text(a, R.id.tvZhangjie));

		// the rejected chapter: its reason is shown, the text loaded from the server, mended and sent for review
		((LinearLayout) a.findViewById(R.id.loZhangjie)).getChildAt(1).performClick();
		editor = next(a, ZhangjieBianjiActivity.class);
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("情节与上一章重复，请修改。", text(reason.getWindow().getDecorView(), R.id.info));
		reason.getWindow().findViewById(R.id.ok).performClick();
		// editor is reassigned above, so the lambda needs this separate variable, which never
		// changes.
		ZhangjieBianjiActivity loaded = editor;
		Await.until(() -> "半夜起了风，船晃得厉害。".equals(text(loaded, R.id.etContent)));
		type(editor, R.id.etContent, "半夜起了风，船晃得厉害。有人开始唱歌。");
		// btnSend sends the chapter for review, so its state becomes 审核中 rather than 草稿.
		tapAndWaitForToast(editor, R.id.btnSend, "保存成功!");

		c.pause().resume();
		Await.until(() -> chapters(a).contains("风浪 审核中"));
		assertEquals(Arrays.asList("启程 已发布", "风浪 审核中", "靠岸 草稿"), chapters(a));
	}

	@Test
	public void editTheTextOfAContestEntry() {
		login("13800000001", "123456");
		// call_type 1 opens the editor on a contest entry's text; prodId 11 is the entry and zjId
		// is empty because entries have no chapters.
		Intent it = new Intent().putExtra("call_type", 1).putExtra("prodId", "11").putExtra("zjId", "");
		ZhangjieBianjiActivity editor = start(ZhangjieBianjiActivity.class, it);
		Await.until(() -> "春日书单".equals(text(editor, R.id.etTitle)));
		assertEquals("春天适合读诗。", text(editor, R.id.etContent));
		type(editor, R.id.etContent, "春天适合读诗，也适合读信。");
		tapAndWaitForToast(editor, R.id.btnSave, "保存成功!");
		assertTrue(editor.isFinishing());

		// A fresh editor with the same intent loads the text again from the server, proving the
		// save was stored.
		ZhangjieBianjiActivity again = start(ZhangjieBianjiActivity.class, it);
		Await.until(() -> "春天适合读诗，也适合读信。".equals(text(again, R.id.etContent)));
	}

	@Test
	public void chapterListEditSubmitAndDelete() {
		login("13800000001", "123456");
		ContributeActivity a = contribute(4).get();
		pickWork(a, 3, "雾起");
		a.findViewById(R.id.lobtnZhangjie).performClick();
		// The fourth work, index 3, has id 305.
		Intent it = nextIntent(a, ZhangjieLiebiaoActivity.class);
		assertEquals("305", it.getStringExtra("prodId"));
		ZhangjieLiebiaoActivity toc = start(ZhangjieLiebiaoActivity.class, it);
		ListView list = list(toc);
		Await.until(() -> rows(list) == 4);
		// tvTitle shows the chapter number and tvContent the chapter's own title.
		assertEquals(Arrays.asList("第一章", "第二章", "第三章", "第四章"), texts(list, R.id.tvTitle));
		assertEquals(Arrays.asList("雾起", "石阶", "茶馆", "旧照片"), texts(list, R.id.tvContent));

		// a chapter in review cannot be touched
		ShadowToast.reset();
		tapRow(list, 1);
		assertEquals("审核中", ShadowToast.getTextOfLatestToast());
		// A chapter in review opens no action sheet: nothing was started for a result.
		assertEquals(null, shadowOf(toc).peekNextStartedActivityForResult());

		// the draft is sent for review
		tapRow(list, 2);
		// Row 2 is the draft; its sheet offers 提 交, which asks for confirmation first.
		pickAction(toc, "提 交");
		ShadowToast.reset();
		confirm("确认要提交吗？", true);
		Await.until(() -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		// After the submit the row's okState is "2", the same value the reopened list shows below.
		assertEquals("2", toc.arrItems.get(2).okState);

		// the rejected chapter is deleted
		tapRow(list, 3);
		// Row 3 is the rejected chapter; after deletion the list has three rows.
		pickAction(toc, "删 除");
		ShadowToast.reset();
		confirm("确认要删掉吗？", true);
		Await.until(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("雾起", "石阶", "茶馆"), texts(list, R.id.tvContent));

		// the published chapter opens in the editor
		tapRow(list, 0);
		pickAction(toc, "编 辑");
		ShadowActivity.IntentForResult edit = nextForResult(toc, ZhangjieBianjiActivity.class);
		// The published chapter's edit request uses code 300 and passes chapter id 3051 and its
		// title.
		assertEquals(300, edit.requestCode);
		assertEquals("3051", edit.intent.getStringExtra("zjId"));
		assertEquals("雾起", edit.intent.getStringExtra("zjTitle"));

		// the server kept both changes: the list reloads the same
		ZhangjieLiebiaoActivity reopened = start(ZhangjieLiebiaoActivity.class, it);
		Await.until(() -> rows(list(reopened)) == 3);
		assertEquals("2", reopened.arrItems.get(2).okState);
	}

	@Test
	public void chapterListReloadsWhenTheEditorReturns() {
		login("13800000001", "123456");
		ZhangjieLiebiaoActivity toc = start(ZhangjieLiebiaoActivity.class, new Intent().putExtra("prodId", "305"));
		ListView list = list(toc);
		Await.until(() -> rows(list) > 0);
		// The count is taken before the editor round trip, so the reload must end with the same
		// number of rows.
		int chapters = rows(list);
		toc.findViewById(R.id.btnAdd).performClick();
		// Returning RESULT_OK without data is enough to make the list reload.
		shadowOf(toc).receiveResult(nextForResult(toc, ZhangjieBianjiActivity.class).intent, Activity.RESULT_OK, null);
		// the list lays out again (say, the keyboard halves it) while the reload is pending
		list.layout(0, 0, list.getWidth(), list.getHeight() / 2);
		Await.until(() -> rows(list) == chapters);
	}

	@Test
	public void pickAWorkCategory() {
		// No login: the category list loads without one.
		ZuopinFenleiActivity a = start(ZuopinFenleiActivity.class, new Intent());
		ListView list = list(a);
		Await.until(() -> rows(list) == 1);
		assertEquals("原创", text(row(list, 0), R.id.tvContent));
		tapRow(list, 0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The single category "原创" comes back as selId "14" along with its name.
		assertEquals("14", shadowOf(a).getResultIntent().getStringExtra("selId"));
		assertEquals("原创", shadowOf(a).getResultIntent().getStringExtra("content"));
	}

	@Test
	public void openAndCompletedContests() {
		login("13800000001", "123456");
		ContributeActivity a = contribute(4).get();
		a.findViewById(R.id.lobtnDasai).performClick();
		ZhengwenDasaiActivity dasai = next(a, ZhengwenDasaiActivity.class);
		ViewPager pager = (ViewPager) dasai.findViewById(R.id.pager);
		// Fragment 0 is taken to be the open contests and fragment 1 the completed ones, in the
		// order the manager holds them.
		zwActionFragment open = (zwActionFragment) dasai.getSupportFragmentManager().getFragments().get(0);
		zwCompleteFragment done = (zwCompleteFragment) dasai.getSupportFragmentManager().getFragments().get(1);
		// Three open contests and one completed; both lists load on their own, so the test waits
		// for both.
		Await.until(() -> open.arrayList.size() == 3 && done.arrayList.size() == 1);
		ListView openList = open.actualListView;
		assertEquals(Arrays.asList("春日随笔征文", "城市微小说大赛", "校园诗歌征集"), texts(openList, R.id.tvTitle));
		assertEquals("1部作品", text(row(openList, 0), R.id.tvTip));
		// Open rows hide tvState; completed rows show whether the user took part, e.g. 已参加.
		assertEquals(View.GONE, row(openList, 0).findViewById(R.id.tvState).getVisibility());
		ListView doneList = done.actualListView;
		assertEquals("冬夜故事会", text(row(doneList, 0), R.id.tvTitle));
		assertEquals("2部作品", text(row(doneList, 0), R.id.tvTip));
		assertEquals("已参加", text(row(doneList, 0), R.id.tvState));

		// an open contest offers 投稿 over its entries
		tapRow(openList, 0);
		Intent it = nextIntent(dasai, zwProdListActivity.class);
		// Tapping an open contest passes zwState 0 and its catId, here "11".
		assertEquals(0, it.getIntExtra("zwState", -1));
		assertEquals("11", it.getStringExtra("catId"));
		zwProdListActivity entries = start(zwProdListActivity.class, it);
		Await.until(() -> rows(list(entries)) == 1);
		assertEquals("樱花落在漫画稿上", text(row(list(entries), 0), R.id.tvTitle));
		assertEquals("作者：漫画迷", text(row(list(entries), 0), R.id.tvTip));
		// tvTopRight, the 投稿 button, shows only for an open contest and leads to the first
		// submission step with the same catId.
		assertEquals(View.VISIBLE, entries.findViewById(R.id.tvTopRight).getVisibility());
		entries.findViewById(R.id.tvTopRight).performClick();
		assertEquals("11", nextIntent(entries, zwTougao1Activity.class).getStringExtra("catId"));

		// a completed one lists its entries only
		pager.setCurrentItem(1);
		tapRow(doneList, 0);
		it = nextIntent(dasai, zwProdListActivity.class);
		assertEquals(1, it.getIntExtra("zwState", -1));
		zwProdListActivity closed = start(zwProdListActivity.class, it);
		Await.until(() -> rows(list(closed)) == 2);
		// A completed contest takes no more entries, so 投稿 is GONE, and each row shows its score
		// as tvTag.
		assertEquals(View.GONE, closed.findViewById(R.id.tvTopRight).getVisibility());
		assertEquals(Arrays.asList("雪夜的便利店", "炉火边的外婆"), texts(list(closed), R.id.tvTitle));
		assertEquals(Arrays.asList("7分", "8分"), texts(list(closed), R.id.tvTag));
		tapRow(list(closed), 1);
		// Row 1 is entry 503, which the detail screen receives as IDX.
		assertEquals("503", nextIntent(closed, zwProdDetailActivity.class).getStringExtra("IDX"));
	}

	@Test
	public void anEntrysDetailWithCommentsLikesAndItsEpub() throws Exception {
		login("13800000001", "123456");
		zwProdDetailActivity a = detail("503", 2);
		ListView list = list(a);
		// The entry's own info is the last header view; it is built through the adapter at that
		// position rather than found among the visible rows.
		View header = list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
		assertEquals("炉火边的外婆", text(header, R.id.tvTitle));
		assertEquals("8", text(header, R.id.tvScore));
		// One person rated entry 503, with a score of 8.
		assertEquals("(1人评分)", text(header, R.id.tvScoreCount));
		assertEquals(Arrays.asList("自己的作品也来留个言。", "读到外婆烤橘子皮那段，想家了。"), texts(list, R.id.tvContent));

		// the comment with replies: liked by me, its two replies shown when expanded
		View commented = row(list, 1);
		assertEquals("2", text(commented, R.id.tvReply));
		assertEquals("1", text(commented, R.id.tvZan));
		assertTrue(commented.findViewById(R.id.ivZan).isSelected());
		assertEquals(View.GONE, commented.findViewById(R.id.llReplyList).getVisibility());
		commented.findViewById(R.id.llPinglun).performClick();
		// Expanding rebuilds the list's rows, so the row is looked up again before its reply list
		// is checked.
		commented = row(list, 1);
		assertEquals(View.VISIBLE, commented.findViewById(R.id.llReplyList).getVisibility());
		assertEquals(2, ((LinearLayout) commented.findViewById(R.id.llReplyList)).getChildCount());

		// like the other one, reply to it, and comment on the entry
		tapAndWaitForToast(row(list, 0).findViewById(R.id.llZan), "操作成功！");
		assertEquals("1", text(row(list, 0), R.id.tvZan));
		assertTrue(row(list, 0).findViewById(R.id.ivZan).isSelected());
		row(list, 0).findViewById(R.id.llReply).performClick();
		ShadowActivity.IntentForResult asked = nextForResult(a, ReplyActivity.class);
		// Replying to a comment asks ReplyActivity for text under GET_REPLY_CONT; the typed text
		// comes back as RESULT_TEXT.
		assertEquals(zwProdDetailActivity.GET_REPLY_CONT, asked.requestCode);
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_TEXT", "自己回复自己。"));
		// A reply to a comment adds no top-level row: rows stay at 2 while the comment's
		// replayCount becomes "1".
		Await.until(() -> rows(list) == 2 && "1".equals(a.arrItems.get(0).replayCount));
		// ivReply comments on the entry itself; the new comment becomes row 0, so the list grows
		// to 3.
		a.findViewById(R.id.ivReply).performClick();
		asked = nextForResult(a, ReplyActivity.class);
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_TEXT", "外婆的故事真暖。"));
		Await.until(() -> rows(list) == 3);
		assertEquals("外婆的故事真暖。", text(row(list, 0), R.id.tvContent));
		assertEquals("书虫小李", text(row(list, 0), R.id.tvName));

		// read it: the entry's EPUB is downloaded and handed to the reader
		a.findViewById(R.id.tvRead).performClick();
		// Tapping read downloads the entry as an EPUB and starts FBReader with its local path.
		Intent reader = nextIntent(a, FBReader.class);
		String path = reader.getStringExtra("epubPath");
		assertTrue(path, path.endsWith("/meiliwenhua/sentence503/sentence503.epub"));
		try (ZipFile epub = new ZipFile(new File(path))) {
			// The EPUB container format requires "mimetype" to be the first entry in the archive.
			assertEquals("mimetype", epub.entries().nextElement().getName());
			assertNotNull(epub.getEntry("META-INF/container.xml"));
			assertNotNull(epub.getEntry("OEBPS/content.opf"));
			String xhtml = new String(readAll(epub.getInputStream(epub.getEntry("OEBPS/chapter.xhtml"))), StandardCharsets.UTF_8);
			// The chapter's text must appear as an XHTML paragraph.
			assertTrue(xhtml.contains("<p>冬夜里，外婆把橘子皮放在炉子上烤，屋子里都是香味。</p>"));
		}
	}

	@Test
	public void aCommentsReplies() {
		login("13800000001", "123456");
		zwProdDetailActivity a = detail("504", 1);
		// The replies screen is given the comment itself as PARENT_INFO, plus its id 705 and the
		// entry 504.
		Intent it = new Intent().putExtra("PAGE_TITLE", "评论详情").putExtra("BOOK_IDX", "504")
				.putExtra("PARENT_IDX", "705").putExtra("PARENT_INFO", a.arrItems.get(0))
				.putExtra("USER_IDX", "1").putExtra("IS_ZAN", "0");
		zwRereplyListActivity replies = start(zwRereplyListActivity.class, it);
		ListView list = list(replies);
		// The adapter must exist and loading must have ended before an empty list means there are
		// no replies.
		Await.until(() -> replies.adapter != null && !replies.getThread_flag());
		assertEquals(0, rows(list));
		// As on the detail screen, the comment is shown in the last header view.
		View header = list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
		assertEquals("热可可那一下很暖。", text(header, R.id.tvContent));
		assertEquals("1", text(header, R.id.tvZan));

		// like it, then reply twice; the entry's page hears of it
		tapAndWaitForToast(header.findViewById(R.id.llZan), "操作成功！");
		// The like raises the comment's count from 1 to 2.
		assertEquals("2", text(header, R.id.tvZan));
		assertTrue(header.findViewById(R.id.ivZan).isSelected());
		for (String reply : new String[] {"我也这么觉得。", "想喝热可可了。"}) {
			// Each pass waits for exactly one more row than before, so the second reply cannot be
			// mistaken for the first.
			int before = rows(list);
			header.findViewById(R.id.llPinglun).performClick();
			ShadowActivity.IntentForResult asked = nextForResult(replies, ReplyActivity.class);
			assertEquals(zwRereplyListActivity.GET_REPLY_CONT, asked.requestCode);
			shadowOf(replies).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_TEXT", reply));
			Await.until(() -> rows(list) == before + 1 && !replies.getThread_flag());
		}
		// Replies are listed newest first.
		assertEquals(Arrays.asList("想喝热可可了。", "我也这么觉得。"), texts(list, R.id.tvContent));
		assertEquals("2", text(header, R.id.tvReply));
		// The detail screen still open underneath updates its comment: 2 replies, both kept in
		// rereplyList.
		assertEquals("2", a.arrItems.get(0).replayCount);
		assertEquals(2, a.arrItems.get(0).rereplyList.size());
		// A fresh detail screen reads the like count from the server.
		assertEquals("2", detail("504", 1).arrItems.get(0).goodNum);
	}

	@Test
	public void rateAnEntry() {
		login("13800000001", "123456");
		zwProdDetailActivity a = detail("501", 0);
		ListView list = list(a);
		View header = list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
		assertEquals("0", text(header, R.id.tvScore));
		header.findViewById(R.id.rlPingfen).performClick();
		Intent it = nextIntent(a, zwSetPingfenActivity.class);
		assertEquals("501", it.getStringExtra("id"));
		// userMark "0" means this user has not rated entry 501.
		assertEquals("0", it.getStringExtra("userMark"));
		zwSetPingfenActivity rate = start(zwSetPingfenActivity.class, it);
		// Submitting with no score chosen is refused and the screen stays open.
		tapAndWaitForToast(rate, R.id.tvSubmit, "请为本书评分");
		rate.findViewById(R.id.vScore8).performClick();
		tapAndWaitForToast(rate, R.id.tvSubmit, "评分成功");
		assertTrue(rate.isFinishing());

		// the entry's page reloads its score; a second rating replaces the first
		Await.until(() -> "8".equals(text(header, R.id.tvScore)));
		assertEquals("(1人评分)", text(header, R.id.tvScoreCount));
		// The second rating screen receives the detail screen's current userMark and avgMark, so
		// it opens at 8.
		it = new Intent(it).putExtra("userMark", a.userMark).putExtra("avgMark", a.avgMark);
		assertEquals("8", it.getStringExtra("userMark"));
		rate = start(zwSetPingfenActivity.class, it);
		rate.findViewById(R.id.vScore10).performClick();
		tapAndWaitForToast(rate, R.id.tvSubmit, "评分成功");
		Await.until(() -> "10".equals(text(header, R.id.tvScore)));
		// Still one rater after rating 10: the second rating replaced the first instead of being
		// added.
		assertEquals("(1人评分)", text(header, R.id.tvScoreCount));
	}

	@Test
	public void submitAnEntryWithACover() throws Exception {
		login("13800000001", "123456");
		// Contest 14 is open and has no entries yet.
		zwProdListActivity entries = entries("14", 0, 0);
		entries.findViewById(R.id.tvTopRight).performClick();
		zwTougao1Activity step1 = next(entries, zwTougao1Activity.class);
		type(step1, R.id.etTitle, "校园的钟声");
		type(step1, R.id.etSummary, "一首写给母校的短诗。");

		// cover: the action sheet, the gallery, then the crop screen
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		step1.findViewById(R.id.ivImage).performClick();
		pickAction(step1, "选择本地图片");
		// The gallery request is implicit, so no screen class is given to nextForResult.
		ShadowActivity.IntentForResult pick = nextForResult(step1, null);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// The gallery returns a 200×260 picture file.
		shadowOf(step1).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("cover.jpg", 0x3366CC, 200, 260))));
		ShadowActivity.IntentForResult crop = nextForResult(step1, CropImage.class);
		// The crop screen is asked for the picture's own proportions, 200 by 260.
		assertEquals(200, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(260, crop.intent.getIntExtra("aspectY", 0));
		CropImage cropper = start(CropImage.class, crop.intent);
		cropper.findViewById(R.id.tvTopRight).performClick();
		deliver(step1, crop, cropper);

		// once uploaded, 下一步 carries the stored picture's address
		Await.until(() -> {
			step1.findViewById(R.id.btnNext).performClick();
			return shadowOf(step1).peekNextStartedActivityForResult() != null;
		});
		ShadowActivity.IntentForResult asked = nextForResult(step1, zwTougao2Activity.class);
		String cover = asked.intent.getStringExtra("filePath");
		byte[] image = fetch(cover);
		// The stored cover is a JPEG, which always begins with the bytes 0xFF 0xD8.
		assertEquals(0xFF, image[0] & 0xff);
		assertEquals(0xD8, image[1] & 0xff);

		zwTougao2Activity step2 = start(zwTougao2Activity.class, asked.intent);
		type(step2, R.id.etContent, "钟声响起的时候，\n我们都还年轻。");
		// Saving in step 2 finishes it; its result, handed back, makes step 1 finish as well.
		tapAndWaitForToast(step2, R.id.btnSend, "保存成功！");
		deliver(step1, asked, step2);
		assertTrue(step1.isFinishing());

		// the contest lists it, with the cover
		zwProdListActivity list = entries("14", 0, 1);
		assertEquals("校园的钟声", text(row(list(list), 0), R.id.tvTitle));
		assertEquals("作者：书虫小李", text(row(list(list), 0), R.id.tvTip));
		tapRow(list(list), 0);
		Intent it = nextIntent(list, zwProdDetailActivity.class);
		zwProdDetailActivity detail = detail(it.getStringExtra("IDX"), 0);
		// The entry keeps the exact cover address that step 2 received.
		assertEquals(cover, detail.headImgUrl);
		assertEquals("钟声响起的时候，\n我们都还年轻。", detail.content);
	}

	// ---- rules ----

	@Test
	public void chapterEditorRefusesEmptyFieldsAndChaptersInReview() {
		login("13800000001", "123456");
		ContributeActivity a = contribute(4).get();
		((LinearLayout) a.findViewById(R.id.loZhangjie)).getChildAt(2).performClick();
		ZhangjieBianjiActivity editor = next(a, ZhangjieBianjiActivity.class);
		Await.until(() -> "曲江相逢".equals(text(editor, R.id.etTitle)));
		// A chapter in review cannot be saved even unchanged.
		tapAndWaitForToast(editor, R.id.btnSave, "章节审核中，不能修改");
		// With the title empty, sending and previewing are both refused; then, with an empty text,
		// saving and previewing are.
		type(editor, R.id.etTitle, "");
		tapAndWaitForToast(editor, R.id.btnSend, "请输入标题！");
		tapAndWaitForToast(editor, R.id.tvTopRight, "请输入标题！");
		type(editor, R.id.etTitle, "曲江相逢");
		type(editor, R.id.etContent, "");
		tapAndWaitForToast(editor, R.id.btnSave, "请输入内容！");
		tapAndWaitForToast(editor, R.id.tvTopRight, "请输入内容！");
		assertTrue(!editor.isFinishing());
	}

	@Test
	public void contestEntriesNeedEveryFieldAndLockOnceSubmitted() {
		// The second account's contest entry 11 has already been submitted.
		login("13800000002", "abc12345");
		// the submitted entry loads but stays as it was
		Intent it = new Intent().putExtra("call_type", 1).putExtra("prodId", "11").putExtra("zjId", "");
		ZhangjieBianjiActivity editor = start(ZhangjieBianjiActivity.class, it);
		Await.until(() -> "樱花落在漫画稿上".equals(text(editor, R.id.etTitle)));
		tapAndWaitForToast(editor, R.id.btnSave, "作品已投稿，不能修改");

		// a new entry goes through both steps with every field
		zwTougao1Activity step1 = start(zwTougao1Activity.class, new Intent().putExtra("catId", "12").putExtra("tgId", ""));
		// The first step checks title, then summary, then picture, so each tap shows the next
		// missing field.
		tapAndWaitForToast(step1, R.id.btnNext, "请输入标题！");
		type(step1, R.id.etTitle, "地铁末班车");
		tapAndWaitForToast(step1, R.id.btnNext, "请输入简介！");
		type(step1, R.id.etSummary, "末班车上的三个人。");
		tapAndWaitForToast(step1, R.id.btnNext, "请上传图片！");
		// Step 2 is opened directly with a cover address, so only its empty text is refused.
		Intent step2Intent = new Intent().putExtra("call_type", 1).putExtra("catId", "12").putExtra("tgId", "")
				.putExtra("tgTitle", "地铁末班车").putExtra("tgSummary", "末班车上的三个人。")
				.putExtra("filePath", "http://write.example:8080/contribute/entry/501.png");
		zwTougao2Activity step2 = start(zwTougao2Activity.class, step2Intent);
		tapAndWaitForToast(step2, R.id.btnSend, "请输入内容！");
		// the text editor alone cannot start an entry: it has no summary or cover
		ZhangjieBianjiActivity textOnly = start(ZhangjieBianjiActivity.class, new Intent(it).putExtra("prodId", "12"));
		type(textOnly, R.id.etTitle, "地铁末班车");
		type(textOnly, R.id.etContent, "车厢里只剩三个人。");
		tapAndWaitForToast(textOnly, R.id.btnSend, "请输入简介！");
	}

	@Test
	public void aLoggedOutReaderIsSentToLogIn() {
		// No login here: the works screen stays empty and hides its chapter block.
		ContributeActivity works = start(ContributeActivity.class, new Intent());
		// There is nothing to wait for, so the test idles a fixed 500 ms before checking that
		// nothing loaded.
		Await.idleFor(500);
		assertTrue(works.arrayList.isEmpty());
		assertEquals(View.GONE, works.findViewById(R.id.loZhangjie).getVisibility());

		zwProdDetailActivity a = detail("504", 1);
		// Reading, commenting and liking each send a logged-out reader to LoginActivity.
		a.findViewById(R.id.tvRead).performClick();
		nextIntent(a, LoginActivity.class);
		a.findViewById(R.id.ivReply).performClick();
		nextIntent(a, LoginActivity.class);
		row(list(a), 0).findViewById(R.id.llZan).performClick();
		nextIntent(a, LoginActivity.class);

		zwProdListActivity entries = entries("11", 0, 1);
		// 投稿 on an open contest does the same.
		entries.findViewById(R.id.tvTopRight).performClick();
		nextIntent(entries, LoginActivity.class);
	}
}
