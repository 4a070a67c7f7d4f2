/*
 * Robolectric tests that drive the app's library, novel reader, comic reader, tip and games
 * screens against a test server held in a class rule, checking on-screen text, toasts, dialogs,
 * started intents and the server's user records. Each test starts from the statics reset in
 * @Before and then chains the helpers below. library() opens the library tab, openFromLibrary taps
 * a grid row to reach TsgTuShuLieBiaoInfo, and readOnline moves on to BookActivity. In the reader,
 * page() reads back what it draws, turn() taps a page half, and chooseChapter goes through the
 * catalogue and hands its result back. Paid steps are checked by reading a user's payPoints on the
 * server before and after.
 */
package com.dalvatra.meiliwenhua.libraries;

import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.tapRow;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.DaShangDialog;
import com.dalvatra.meiliwenhua.activity.LogIn;
import com.dalvatra.meiliwenhua.activity.LoginActivity;
import com.dalvatra.meiliwenhua.activity.MainFragmentActivity;
import com.dalvatra.meiliwenhua.activity.SousuoListActivity;
import com.dalvatra.meiliwenhua.activity.YuleActivity;
import com.dalvatra.meiliwenhua.activity.YulexiangqingActivity;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.BookTypeInfo;
import com.dalvatra.meiliwenhua.entity.MarkInfo;
import com.dalvatra.meiliwenhua.entity.ReadSectionInfo;
import com.dalvatra.meiliwenhua.fragment.HomeFragment;
import com.dalvatra.meiliwenhua.fragment.SousuoFragment;
import com.dalvatra.meiliwenhua.fragment.TushuguanFragment;
import com.dalvatra.meiliwenhua.manhua.ImageDetailsActivity;
import com.dalvatra.meiliwenhua.textreader.BookActivity;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BookSectionDBHelper;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.ServerRule;
import server.User;

/**
 * Family A's library and reading jobs: books by category and by keyword, a book's detail and
 * favourite, the novel reader (pages, font size, progress, chapters, catalogue, bookmarks, paid
 * chapters), the comic reader, tips, and the games pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingAJobsTest {
	/**
	 * Built once for the whole class rather than once per test; the static welcomed set below
	 * follows the same class-wide lifetime.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/** First and last paragraphs of 江南旧梦's first chapter (two pages at the reader's first font size). */
	private static final String CH1_FIRST = "苏州城西的巷子很窄";
	private static final String CH1_LAST = "那一夜，雪下得很大";
	/**
	 * Phones that have logged in during this class run. It is static because JUnit makes a new
	 * instance for every test, and logIn needs to know across tests whether the first-login toast
	 * has already been shown.
	 */
	private static final Set<String> welcomed = new HashSet<String>();

	@Before
	public void startLikeANewProcess() {
		// Robolectric keeps the app's statics from test to test; a fresh start of the app has none
		ReflectionHelpers.setStaticField(HomeFragment.class, "instance", null);
		// Each fragment keeps a static instance field; clearing them makes the next
		// MainFragmentActivity build its fragments from scratch.
		ReflectionHelpers.setStaticField(SousuoFragment.class, "instance", null);
		ReflectionHelpers.setStaticField(TushuguanFragment.class, "instance", null);
		// The section database helper is a static singleton too, so it is dropped here and rebuilt
		// on first use.
		ReflectionHelpers.setStaticField(BookSectionDBHelper.class, "mInstance", null);
		// MainFragmentActivity.page is a static that a previous test may have changed; it goes
		// back to 0.
		MainFragmentActivity.page = 0;
		// The HTTP client hangs off the application instance, which outlives each test, so its
		// cache is cleared along with the statics.
		AppApplication.instance.getFinalHttp().clearCache();
		// Toasts left over from earlier tests would otherwise satisfy the toast() waits in this
		// one.
		ShadowToast.reset();
	}

	// ---- little helpers ----

	private static AdapterView<?> rows(Activity a, int id, int count) {
		// List adapters fill only after the server answers, so this waits until the adapter holds
		// at least count rows, not exactly count. The view is then looked up again for the caller.
		Await.until(() -> {
			AdapterView<?> list = (AdapterView<?>) a.findViewById(id);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= count;
		});
		return (AdapterView<?>) a.findViewById(id);
	}

	/**
	 * Waits for a toast with exactly this text and then clears the record. A later toast() with
	 * the same text therefore needs a new toast; aPaidChapterIsRefusedWhenThePointsAreShort relies
	 * on this for its second refusal.
	 */
	private static void toast(String expected) {
		Await.until(() -> ShadowToast.showedToast(expected));
		ShadowToast.reset();
	}

	/** The confirm dialog (DialogTools) showing the given text. */
	private static Dialog dialog(String remind) {
		// Only a showing dialog whose tv_remind view holds the exact text counts. A plain
		// AlertDialog, such as the font-size list, has no tv_remind and never matches.
		Await.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			View view = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_remind);
			return view != null && remind.equals(((TextView) view).getText().toString());
		});
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Checks once without waiting, so callers idle first to give any dialog time to appear.
	 */
	private static boolean confirmShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.tv_remind) != null;
	}

	/**
	 * Clicks one of the confirm dialog's buttons by id; the tests use btn_ok and btn_cancle.
	 */
	private static void answer(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
	}

	/** Logs in; a user's first login on this server adds bonus points, awaited so point counts are settled. */
	private static void logIn(String phone, String password) {
		LogIn.as(phone, password);
		// Set.add returns false for a phone already in the set, so only that phone's first login
		// in this run waits for the 300-point bonus toast.
		if (welcomed.add(phone)) {
			toast("恭喜你，首次登陆加300积分");
		}
	}

	/**
	 * Returns the server's live record for the user, so a test can read a balance and also
	 * overwrite it, as with payPoints = "50".
	 */
	private static User user(String id) {
		return server.server().state().usersById.get(id);
	}

	/**
	 * Builds and sets up a fresh main activity, then switches it to the library tab.
	 */
	private static MainFragmentActivity library() {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		main.findViewById(R.id.tushuguan).performClick();
		// The grid exists only once the library fragment's layout is in place; the wait after it
		// is for the fragment's requests.
		Await.until(() -> main.findViewById(R.id.tushugridview) != null);
		Await.answered(); // the 图书 tab's books are in before another tab is tapped
		return main;
	}

	/** Opens a book of the library's 图书 tab (or of the tab tapped before) as the grid does. */
	private static TsgTuShuLieBiaoInfo openFromLibrary(MainFragmentActivity main, String name) {
		// Waits first for any row and then for the wanted title, so indexOf below never returns
		// -1. The row is tapped at that index.
		AdapterView<?> grid = rows(main, R.id.tushugridview, 1);
		Await.until(() -> texts(grid, R.id.title).contains(name));
		tapRow(grid, texts(grid, R.id.title).indexOf(name));
		return next(main, TsgTuShuLieBiaoInfo.class);
	}

	/**
	 * When no one is logged in, this button opens LoginActivity instead, as
	 * aBookAsksForALoginBeforeReadingTippingOrCollecting shows, so next() here expects a login to
	 * have happened.
	 */
	private static BookActivity readOnline(TsgTuShuLieBiaoInfo detail) {
		detail.findViewById(R.id.tsg_tslbinfo_zaixianyuedu).performClick();
		return next(detail, BookActivity.class);
	}

	private static BookActivity openNovel(String name) {
		return readOnline(openFromLibrary(library(), name));
	}

	/** The texts the reader draws for its current page: its lines, then the progress and the book's name. */
	private static List<String> page(BookActivity reader) {
		// ShadowCanvas records each drawText call in order, so drawing into a blank Canvas gives
		// the page's texts in the order the reader draws them.
		Canvas canvas = new Canvas();
		reader.pagefactory.onDraw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	/**
	 * True when any drawn text contains the fragment, so a paragraph can be matched by a short
	 * piece of it.
	 */
	private static boolean shows(BookActivity reader, String fragment) {
		for (String line : page(reader)) {
			if (line.contains(fragment)) {
				return true;
			}
		}
		return false;
	}

	private static String progress(BookActivity reader) {
		List<String> texts = page(reader);
		// The book's name is drawn last and the progress just before it. For a list ending in
		// "100.0%", "江南旧梦", size() - 2 picks "100.0%".
		return texts.get(texts.size() - 2);
	}

	/** A tap on the right half of the page turns forward, on the left half back. */
	private static void turn(BookActivity reader, boolean forward) {
		// The first child of the content frame is the reader's page widget, which receives the
		// touches.
		View widget = ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
		// Each tap lands 20 pixels in from the right or left edge, well inside the chosen half.
		float x = forward ? widget.getWidth() - 20 : 20;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 80 ms apart make a tap rather than a drag.
		widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, 200, 0));
		// Gives the turn and its redraw time to finish before the page is read.
		Await.idleFor(100);
	}

	/** Picks a chapter in the reader's catalogue (menu 目录) and comes back with it. */
	private static void chooseChapter(BookActivity reader, int number) {
		// Robolectric records the catalogue request instead of starting it. The test builds
		// TsgTuShuMulu from the recorded intent, taps row number - 1 because chapters are counted
		// from 1, and hands the catalogue's result back to the reader.
		ShadowActivity shadow = shadowOf(reader);
		shadow.clickMenuItem(R.id.exitto);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		// 200 is the request code under which the reader expects the catalogue's answer.
		assertEquals(200, request.requestCode);
		TsgTuShuMulu catalogue = Robolectric.buildActivity(TsgTuShuMulu.class, request.intent).setup().get();
		// Waits for at least number rows so the row being picked exists.
		AdapterView<?> chapters = rows(catalogue, R.id.lv_tsg_mulu_fenye, number);
		((ListAdapter) chapters.getAdapter()).getView(number - 1, null, chapters).performClick();
		// A finishing catalogue has set its result by now; receiveResult then hands that code and
		// intent to the reader's onActivityResult.
		assertTrue(catalogue.isFinishing());
		shadow.receiveResult(request.intent, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
	}

	private static void back(BookActivity reader) {
		// Only the key-down event is sent; that alone finishes the reader. The font test shows the
		// font size and the reading mark are stored by this point.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
	}

	// ---- the library ----

	@Test
	public void listTheBooksOfACategory() {
		// Starts from the library tab; the shaixuanbtn button opens the category list.
		MainFragmentActivity main = library();
		main.findViewById(R.id.shaixuanbtn).performClick();
		TsgFenLei categories = next(main, TsgFenLei.class);
		// Waits for at least 8 categories, then taps the row titled 历史人文.
		AdapterView<?> types = rows(categories, R.id.lv_tsg_fenlei, 8);
		int row = texts(types, R.id.fenlei_name).indexOf("历史人文");
		tapRow(types, row);
		// peek leaves the intent in place so next() can still start the list; the category carries
		// cat_id "22".
		Intent it = shadowOf(categories).peekNextStartedActivity();
		assertEquals("22", ((BookTypeInfo) it.getSerializableExtra("booktype")).getCat_id());

		TushuLieBiao books = next(categories, TushuLieBiao.class);
		AdapterView<?> list = rows(books, R.id.lv_tushuliebiao, 4);
		assertEquals(List.of("长河落日", "大明匠人", "宋词里的四季", "丝路行记"), texts(list, R.id.book_name));
		assertEquals("韩东岳", texts(list, R.id.book_author).get(0));

		((ListAdapter) list.getAdapter()).getView(1, null, list).performClick();
		// Tapping the second row's view opens the detail for 大明匠人, matching the order asserted
		// above.
		TsgTuShuLieBiaoInfo detail = next(books, TsgTuShuLieBiaoInfo.class);
		assertEquals("大明匠人", text(detail, R.id.title));
	}

	/**
	 * A keyword of only spaces counts as empty: a toast is shown and no screen is started. The
	 * search icon sends the text untrimmed, while the keyboard's search action trims it.
	 */
	@Test
	public void searchBooksByKeyword() {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		main.findViewById(R.id.sousuo).performClick();
		Await.until(() -> main.findViewById(R.id.sousuo_edit) != null);
		EditText box = (EditText) main.findViewById(R.id.sousuo_edit);
		box.setText("   ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		toast("关键词不能为空!");
		// getNextStartedActivity consumes the intent, so after the icon click below, next() sees
		// only the one started by the editor action.
		assertNull(shadowOf(main).getNextStartedActivity());
		box.setText(" 剑 ");
		main.findViewById(R.id.sousuo_img).performClick(); // the icon sends the text as typed
		assertEquals(" 剑 ", shadowOf(main).getNextStartedActivity().getStringExtra("keywords"));
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SousuoListActivity search = next(main, SousuoListActivity.class);
		assertEquals("剑", search.getIntent().getStringExtra("keywords"));
		AdapterView<?> list = rows(search, R.id.lv_tushuliebiao, 2);
		assertEquals(List.of("星河剑歌", "少年剑客"), texts(list, R.id.book_name));

		((ListAdapter) list.getAdapter()).getView(1, null, list).performClick();
		// The second search hit carries type "17" and book id "301" to its detail screen.
		Intent it = shadowOf(search).peekNextStartedActivity();
		assertEquals("17", it.getStringExtra("type"));
		assertEquals("301", ((BookInfo) it.getSerializableExtra("bookinfo")).getId());

		// A keyword the server knows nothing about still builds the screen. It shows the 暂无数据
		// toast and an empty adapter.
		search = Robolectric.buildActivity(SousuoListActivity.class, new Intent().putExtra("keywords", "没有这本书"))
				.setup().get();
		toast("暂无数据");
		assertEquals(0, ((AdapterView<?>) search.findViewById(R.id.lv_tushuliebiao)).getAdapter().getCount());
	}

	/**
	 * The user logs in first because collecting while logged out shows no dialog (see the next
	 * test). The server answers the second collect of the same book differently from the first.
	 */
	@Test
	public void seeABookAndCollectIt() {
		logIn("13800000001", "123456");
		MainFragmentActivity main = library();
		TsgTuShuLieBiaoInfo detail = openFromLibrary(main, "山居笔记");
		assertEquals("15", detail.getIntent().getStringExtra("type"));
		assertEquals("作者：周慕白", text(detail, R.id.auther));
		assertEquals("类型：文学小说", text(detail, R.id.typeName));
		assertEquals("热度：1860", text(detail, R.id.hot));

		detail.findViewById(R.id.tsg_tslbinfo_shoucang).performClick();
		answer(dialog("是否收藏该商品"), R.id.btn_ok);
		toast("添加成功");
		detail.findViewById(R.id.tsg_tslbinfo_shoucang).performClick();
		answer(dialog("是否收藏该商品"), R.id.btn_ok);
		toast("已经收藏过了");
	}

	/**
	 * Logged out, the read and tip buttons each open LoginActivity, and the collect button opens
	 * nothing.
	 */
	@Test
	public void aBookAsksForALoginBeforeReadingTippingOrCollecting() {
		TsgTuShuLieBiaoInfo detail = openFromLibrary(library(), "山居笔记");
		detail.findViewById(R.id.tsg_tslbinfo_zaixianyuedu).performClick();
		next(detail, LoginActivity.class);
		detail.findViewById(R.id.tsg_tslbinfo_toupiaodashang).performClick();
		next(detail, LoginActivity.class);
		detail.findViewById(R.id.tsg_tslbinfo_shoucang).performClick();
		// confirmShown does not wait, so the test idles 200 ms first.
		Await.idleFor(200);
		assertFalse(confirmShown());
	}

	// ---- the novel reader ----

	@Test
	public void readANovelPageByPageAndOnToTheNextChapter() {
		// At the first font size chapter 1 fills two pages. The second page reads 100.0%, a
		// forward turn from there opens chapter 2, and a backward turn from its first page shows a
		// toast and stays put.
		logIn("13800000001", "123456");
		BookActivity reader = openNovel("江南旧梦");
		assertTrue(shows(reader, "第1章"));
		assertTrue(shows(reader, CH1_FIRST));
		assertFalse(shows(reader, CH1_LAST));
		// The book's name is one of the drawn texts, drawn after the progress (see progress()).
		assertTrue(page(reader).contains("江南旧梦"));
		String firstPage = progress(reader);

		turn(reader, true);
		assertTrue(shows(reader, CH1_LAST));
		assertFalse(shows(reader, CH1_FIRST));
		assertEquals("100.0%", progress(reader));
		assertFalse(firstPage.equals(progress(reader)));

		turn(reader, true);
		assertTrue(shows(reader, "第2章"));
		assertTrue(shows(reader, "那年秋天，书坊来了一位穿灰布长衫的客人"));

		turn(reader, false);
		assertTrue(shows(reader, CH1_LAST));
		turn(reader, false);
		assertTrue(shows(reader, CH1_FIRST));
		turn(reader, false);
		toast("已经是第一页");
		assertTrue(shows(reader, CH1_FIRST));
	}

	/**
	 * The size count here is the number of drawn texts. A larger font fits fewer lines, so the
	 * list gets shorter.
	 */
	@Test
	public void theFontSizeAndThePlaceAreKeptForTheNextReading() {
		logIn("13800000001", "123456");
		TsgTuShuLieBiaoInfo detail = openFromLibrary(library(), "江南旧梦");
		BookActivity reader = readOnline(detail);
		int linesAt26 = page(reader).size();
		shadowOf(reader).clickMenuItem(R.id.fontsize);
		ShadowAlertDialog sizes = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The font list is a plain AlertDialog, so the "40" item is found by its position among
		// the dialog's items.
		sizes.clickOnItem(List.of(sizes.getItems()).indexOf("40"));
		assertEquals(40, reader.pagefactory.getFontSize());
		assertTrue(shows(reader, CH1_FIRST));
		assertTrue(page(reader).size() < linesAt26);

		turn(reader, true);
		List<String> secondPage = page(reader);
		assertFalse(shows(reader, CH1_FIRST));
		// Leaving the reader stores "40" under fontSize and one MarkInfo row for user 1 and book
		// 101. After one forward turn that row's bookposition is 1.
		back(reader);
		assertEquals("40", AppApplication.instance.mPreferences.getString("fontSize", ""));
		List<MarkInfo> marks = AppApplication.instance.getFinalDb().findAllByWhere(MarkInfo.class,
				"user_id='1' and book_id='101'");
		assertEquals(1, marks.size());
		assertEquals(1, marks.get(0).getBookposition());

		// A new reader from the same detail screen restores both the size and the exact page, so
		// its drawn texts equal secondPage.
		reader = readOnline(detail);
		assertEquals(40, reader.pagefactory.getFontSize());
		assertEquals(secondPage, page(reader));
	}

	/**
	 * Chapters are listed as number, two spaces, title. With no saved mark the 书签 tab shows 暂无书签.
	 */
	@Test
	public void jumpToAChapterFromTheCatalogueAndBackToTheBookmark() {
		logIn("13800000001", "123456");
		TsgTuShuLieBiaoInfo detail = openFromLibrary(library(), "江南旧梦");
		BookActivity reader = readOnline(detail);
		shadowOf(reader).clickMenuItem(R.id.exitto);
		Intent it = shadowOf(reader).getNextStartedActivityForResult().intent;
		TsgTuShuMulu catalogue = Robolectric.buildActivity(TsgTuShuMulu.class, it).setup().get();
		assertEquals("江南旧梦", text(catalogue, R.id.title));
		AdapterView<?> chapters = rows(catalogue, R.id.lv_tsg_mulu_fenye, 6);
		assertEquals("1  第一章 老书坊", texts(chapters, R.id.mulu_item_name).get(0));
		assertEquals("6  第六章 归来", texts(chapters, R.id.mulu_item_name).get(5));
		catalogue.findViewById(R.id.tsg_shuqian).performClick();
		toast("暂无书签");

		// Jumping to chapter 3 and leaving saves the mark there, so the next reading resumes on
		// chapter 3. A backward turn from its first page reaches the end of chapter 2.
		chooseChapter(reader, 3);
		assertTrue(shows(reader, "第3章"));
		assertTrue(shows(reader, "祖父听完，沉默了很久"));
		back(reader);

		reader = readOnline(detail);
		assertTrue(shows(reader, "祖父听完，沉默了很久"));
		turn(reader, false);
		assertTrue(shows(reader, "第2章"));
		shadowOf(reader).clickMenuItem(R.id.exitto);
		ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
		catalogue = Robolectric.buildActivity(TsgTuShuMulu.class, request.intent).setup().get();
		catalogue.findViewById(R.id.tsg_shuqian).performClick();
		AdapterView<?> marks = (AdapterView<?>) catalogue.findViewById(R.id.lv_tsg_shuqian_fenye);
		// Only the mark saved when the reader was left is listed; the later move back to chapter 2
		// was not saved because the reader was not left.
		assertEquals(List.of("第3章"), texts(marks, R.id.mulu_item_name));
		((ListAdapter) marks.getAdapter()).getView(0, null, marks).performClick();
		// A picked bookmark answers with code 150, while a picked chapter answers with 100 (see
		// the next test). The reader, given 150, returns to chapter 3.
		assertEquals(150, shadowOf(catalogue).getResultCode());
		shadowOf(reader).receiveResult(request.intent, 150, shadowOf(catalogue).getResultIntent());
		assertTrue(shows(reader, "祖父听完，沉默了很久"));
	}

	/**
	 * The chapter list screen gets only the bookinfo extra from the detail screen's intent.
	 */
	@Test
	public void theChapterListScreenOpensFreeChaptersAndSellsPaidOnes() {
		logIn("13800000001", "123456");
		TsgTuShuLieBiaoInfo detail = openFromLibrary(library(), "山居笔记");
		readOnline(detail).finish();
		Intent it = new Intent().putExtra("bookinfo", detail.getIntent().getSerializableExtra("bookinfo"));
		TuShuMuluActivity chapters = Robolectric.buildActivity(TuShuMuluActivity.class, it).setup().get();
		AdapterView<?> list = rows(chapters, R.id.lv_tsg_mulu_fenye, 3);
		assertEquals(List.of("1  春", "2  夏", "3  秋冬"), texts(list, R.id.mulu_item_name));
		((ListAdapter) list.getAdapter()).getView(1, null, list).performClick();
		// Free chapter 2 finishes the screen at once with code 100 and its section, article id
		// "1008".
		assertEquals(100, shadowOf(chapters).getResultCode());
		assertEquals("1008", ((ReadSectionInfo) shadowOf(chapters).getResultIntent()
				.getSerializableExtra("bookSectionInfo")).getArticle_id());

		// A new screen is built because the first one has finished. Paid chapter 3 waits for the
		// confirm dialog and only then finishes, with position "3" and a 10-point charge on the
		// server.
		TuShuMuluActivity again = Robolectric.buildActivity(TuShuMuluActivity.class, it).setup().get();
		list = rows(again, R.id.lv_tsg_mulu_fenye, 3);
		int points = Integer.parseInt(user("1").payPoints);
		((ListAdapter) list.getAdapter()).getView(2, null, list).performClick();
		assertFalse(again.isFinishing());
		answer(dialog("要阅读下章需要扣除 10积分"), R.id.btn_ok);
		Await.until(again::isFinishing);
		assertEquals(100, shadowOf(again).getResultCode());
		assertEquals("3", shadowOf(again).getResultIntent().getStringExtra("position"));
		assertEquals(points - 10, Integer.parseInt(user("1").payPoints));
	}

	/**
	 * After jumping to chapter 3, the first forward turn asks for 20 points. Once they are paid
	 * the reader still shows 第3章, and the next turn reaches 第4章.
	 */
	@Test
	public void unlockAPaidChapterWithPoints() {
		logIn("13800000001", "123456");
		BookActivity reader = openNovel("江南旧梦");
		chooseChapter(reader, 3);
		int points = Integer.parseInt(user("1").payPoints);
		turn(reader, true);
		answer(dialog("要阅读下章需要扣除 20积分"), R.id.btn_ok);
		toast("已扣除20积分，请继续阅读");
		assertEquals(points - 20, Integer.parseInt(user("1").payPoints));
		assertTrue(shows(reader, "第3章"));
		turn(reader, true);
		assertTrue(shows(reader, "第4章"));
		assertTrue(shows(reader, "消息是从城外传来的"));
	}

	/**
	 * Worked balance: 50 points less the 20 charge leaves 30, which is short of the 40 asked next.
	 * Refusal keeps "30" and the reader stays on 第4章, and so does cancelling.
	 */
	@Test
	public void aPaidChapterIsRefusedWhenThePointsAreShort() {
		logIn("13800000002", "abc12345");
		user("2").payPoints = "50"; // the bonus spent elsewhere: the account's own 50 points are left
		BookActivity reader = openNovel("江南旧梦");
		chooseChapter(reader, 3);
		turn(reader, true);
		answer(dialog("要阅读下章需要扣除 20积分"), R.id.btn_ok);
		toast("已扣除20积分，请继续阅读");
		turn(reader, true);
		assertTrue(shows(reader, "第4章"));

		turn(reader, true);
		answer(dialog("要阅读下章需要扣除 40积分"), R.id.btn_ok);
		toast("积分不足，本章需要40积分");
		assertEquals("30", user("2").payPoints);
		assertTrue(shows(reader, "第4章"));
		turn(reader, true);
		answer(dialog("要阅读下章需要扣除 40积分"), R.id.btn_cancle);
		assertTrue(shows(reader, "第4章"));

		// Choosing chapter 5 from the catalogue goes through the same 40-point check and is
		// refused the same way.
		chooseChapter(reader, 5);
		answer(dialog("要阅读下章需要扣除 40积分"), R.id.btn_ok);
		toast("积分不足，本章需要40积分");
		assertTrue(shows(reader, "第4章"));
		assertEquals("30", user("2").payPoints);
	}

	// ---- comics, tips, games ----

	/** Drags the comic pager one page on, as a finger swipe from right to left does. */
	private static void swipeToNextPage(ViewPager pager) {
		// Starts at x = 280 and makes ten moves of 25 px, 20 ms apart, ending at x = 30. The
		// finger-up at 220 ms completes a 250 px leftward drag.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 280 - i * 25, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 30, y, 0));
		// Lets the pager's settle animation run before the scroll is computed.
		Await.idleFor(1000);
		pager.computeScroll(); // the frames a screen draws: the settle reaches its end, then stops
		pager.computeScroll();
		Await.idleFor(100);
	}

	/**
	 * The manhua tab is tapped before openFromLibrary so that the grid lists that tab's books.
	 */
	@Test
	public void readAComicPageByPageAndUnlockAPaidChapter() {
		logIn("13800000001", "123456");
		MainFragmentActivity main = library();
		main.findViewById(R.id.manhua).performClick();
		TsgTuShuLieBiaoInfo detail = openFromLibrary(main, "少年剑客");
		detail.findViewById(R.id.tsg_tslbinfo_zaixianyuedu).performClick();
		ImageDetailsActivity comic = next(detail, ImageDetailsActivity.class);
		ViewPager pager = (ViewPager) comic.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("第1话", text(comic, R.id.page_text));

		swipeToNextPage(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("第2话", text(comic, R.id.page_text));

		int points = Integer.parseInt(user("1").payPoints);
		// Setting the balance to 10, below the 15-point cost, makes the swipe to page 3 end in
		// refusal on 第2话.
		user("1").payPoints = "10";
		swipeToNextPage(pager);
		answer(dialog("要阅读下章需要扣除积分"), R.id.btn_ok);
		toast("积分不足，本章需要15积分");
		assertEquals("第2话", text(comic, R.id.page_text));
		// With the balance restored, the page stays at index 1 while the dialog is up and moves
		// only after payment and another swipe.
		user("1").payPoints = "" + points;
		swipeToNextPage(pager);
		Dialog pay = dialog("要阅读下章需要扣除积分");
		assertEquals(1, pager.getCurrentItem());
		assertEquals("第2话", text(comic, R.id.page_text));
		answer(pay, R.id.btn_ok);
		toast("已扣除15积分，请继续阅读");
		assertEquals(points - 15, Integer.parseInt(user("1").payPoints));

		swipeToNextPage(pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("第3话", text(comic, R.id.page_text));
	}

	/**
	 * gold_num starts at "1" for this user, and confirming at that count is refused with a toast.
	 * After two decrements it reads "0", and confirming then leaves gold and silver at "0" and
	 * normal at "2".
	 */
	@Test
	public void tipABookWithTheUsersTickets() {
		logIn("13800000001", "123456");
		TsgTuShuLieBiaoInfo detail = openFromLibrary(library(), "长河落日");
		detail.findViewById(R.id.tsg_tslbinfo_toupiaodashang).performClick();
		DaShangDialog tip = next(detail, DaShangDialog.class);
		assertEquals("103", tip.getIntent().getStringExtra("bookid"));
		assertEquals("1", text(tip, R.id.gold_num));
		tip.findViewById(R.id.ok).performClick();
		toast("道具不足，可到积分商城兑换");
		assertTrue(tip.isFinishing());
		assertEquals("1", user("1").silverTicketCount);

		detail.findViewById(R.id.tsg_tslbinfo_toupiaodashang).performClick();
		tip = next(detail, DaShangDialog.class);
		tip.findViewById(R.id.gold_jianhao).performClick();
		tip.findViewById(R.id.gold_jianhao).performClick();
		assertEquals("0", text(tip, R.id.gold_num));
		tip.findViewById(R.id.ok).performClick();
		toast("打賞成功");
		assertTrue(tip.isFinishing());
		assertEquals("0", user("1").goldTicketCount);
		assertEquals("0", user("1").silverTicketCount);
		assertEquals("2", user("1").normalTicketCount);

		SousuoListActivity search = Robolectric.buildActivity(SousuoListActivity.class,
				new Intent().putExtra("keywords", "长河落日")).setup().get();
		AdapterView<?> list = rows(search, R.id.lv_tushuliebiao, 1);
		((ListAdapter) list.getAdapter()).getView(0, null, list).performClick();
		// The detail is reopened through search, so its apple, bear and crown counters are loaded
		// again after the tip.
		detail = next(search, TsgTuShuLieBiaoInfo.class);
		assertEquals("19", text(detail, R.id.apple));
		assertEquals("7", text(detail, R.id.bear));
		assertEquals("2", text(detail, R.id.crown));
	}

	private static YuleActivity games() {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// The home grid must hold at least 8 tiles; the tile at index 2 opens YuleActivity.
		AdapterView<?> tiles = rows(main, R.id.sygridview, 8);
		tapRow(tiles, 2);
		return next(main, YuleActivity.class);
	}

	@Test
	public void browseTheGamesAndDownloadOne() throws Exception {
		logIn("13800000001", "123456");
		YuleActivity yule = games();
		AdapterView<?> notDownloaded = rows(yule, R.id.weixiazailistview, 3);
		assertEquals(List.of("成语接龙", "诗词大会", "汉字消消乐"), texts(notDownloaded, R.id.gamename));
		// Both headers show their list's count in brackets: 3 not downloaded, 0 downloaded.
		assertEquals("未下载的游戏(3)", text(yule, R.id.tv_weixiazai));
		assertEquals("已下载的游戏(0)", text(yule, R.id.tv_yixiazai));

		tapRow(notDownloaded, 1);
		YulexiangqingActivity game = next(yule, YulexiangqingActivity.class);
		assertEquals("诗词大会", text(game, R.id.gamename));
		assertEquals("8930人安装", text(game, R.id.perNum));
		assertEquals("15.2m", text(game, R.id.size));
		assertEquals("上千道古诗词题目，和好友比一比谁是诗词达人。", text(game, R.id.content));
		// This game's detail holds one child in the tupian container.
		assertEquals(1, ((ViewGroup) game.findViewById(R.id.tupian)).getChildCount());

		// 确定 hands the fixed APK address to DownloadManager, outside the app's server; Robolectric's
		// SDK 35 request refuses the app's own download folder, which a targetSdk 22 app may use
		game.findViewById(R.id.xiazai).performClick();
		// Only waits for the confirm dialog; it is not answered.
		dialog("您确定要下载？");

		// the download, saved under the game's title, installs once it completes
		File apk = new File(Environment.getExternalStorageDirectory(), "meiliwenhua/诗词大会.apk");
		// A one-byte file stands at the path the finished download is expected to have, and
		// downloadId is set to 7. The completion broadcast then carries an id the activity matches
		// with its own.
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] {1});
		ReflectionHelpers.setField(game, "downloadId", 7L);
		game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		// Runs the looper so the broadcast reaches its receiver, which starts an intent whose data
		// path is the APK.
		Await.idleFor(0);
		assertEquals(apk.getPath(), shadowOf(game).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void anInstalledGameIsListedAsDownloadedAndTheGamesNeedALogin() {
		// Logged out, the games screen lists nothing even after 500 ms.
		YuleActivity yule = Robolectric.buildActivity(YuleActivity.class).setup().get();
		Await.idleFor(500);
		assertEquals(0, ((AdapterView<?>) yule.findViewById(R.id.weixiazailistview)).getAdapter().getCount());

		logIn("13800000001", "123456");
		// Registering com.mlwh.game.hanzi with the shadow package manager moves 汉字消消乐 from the
		// not-downloaded list to the downloaded grid.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.mlwh.game.hanzi";
		shadowOf(AppApplication.instance.getPackageManager()).installPackage(installed);
		yule = games();
		AdapterView<?> notDownloaded = rows(yule, R.id.weixiazailistview, 2);
		AdapterView<?> downloaded = rows(yule, R.id.yixiazaigridview, 1);
		assertEquals(List.of("成语接龙", "诗词大会"), texts(notDownloaded, R.id.gamename));
		assertEquals(List.of("汉字消消乐"), texts(downloaded, R.id.name));
		assertEquals("已下载的游戏(1)", text(yule, R.id.tv_yixiazai));

		tapRow(downloaded, 0);
		YulexiangqingActivity game = next(yule, YulexiangqingActivity.class);
		// For an installed game the button reads 已下载, and tapping it shows no confirm dialog.
		assertEquals("已下载", text(game, R.id.xiazai));
		game.findViewById(R.id.xiazai).performClick();
		Await.idleFor(200);
		assertFalse(confirmShown());
	}
}
