/*
 * Displays a book one page at a time through a page-turn widget, loading each numbered section
 * from the local section store and, when a section is missing, fetching a range from the server
 * and bulk-inserting it. onCreate restores the position from the saved MarkInfo row for this user
 * and book, or starts at section 1. It then builds the page factory and two off-screen bitmaps and
 * installs a touch listener that turns pages and crosses section boundaries. The fields
 * bookposition, curPostion, text and total_num are rewritten by the touch listener, the catalog
 * result, the purchase dialogs and the network handler. They are written back to MarkInfo on back
 * and in onDestroy.
 */
package com.dalvatra.meiliwenhua.textreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.MarkInfo;
import com.dalvatra.meiliwenhua.entity.ReadSectionInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.libraries.TsgTuShuMulu;
import com.dalvatra.meiliwenhua.libraries.readService;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BookSectionDBHelper;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 描述：小说阅读界面
 */
@SuppressLint("WrongCall")
public class BookActivity extends Activity {
	public static final int OPENMARK = 0;
	public static final int SAVEMARK = 1;
	public static final int TEXTSET = 2;

	/**
	 * Both flags are only written by task when the timer runs it.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;

    public static Boolean isLeftORight = false;
    public static Boolean isLefTOORight = false;
	private com.dalvatra.meiliwenhua.entity.BookInfo bookInfo;
	private String bookName;
	Cursor mCursor;
	DbHelper db;
	private SQLiteDatabase sdb;
	private int SCREEN_WIDTH;
	private int h;
	private int w;
	private PageWidget mPageWidget;
	private Bitmap mCurPageBitmap, mNextPageBitmap;
	private Canvas mCurPageCanvas, mNextPageCanvas;
	/**
	 * Index into font of the current size, used as the pre-checked choice in the size dialog.
	 * onCreate ends by setting it to the saved size's index, which is -1 when that size is not in
	 * font, so no choice is checked.
	 */
	private int whichSize = 26;
	public BookPageFactory pagefactory;
	Context mContext;
	/**
	 * When true at the end of a section, the next forward turn asks readService for up to five
	 * more sections, then resets it.
	 */
	public static Boolean ifLoading = false;
	public static boolean ifdqy = false;
	/**
	 * Section number that a pending fetch or purchase is for; the network handler and the purchase
	 * handler copy it into bookposition once the content is in the store.
	 */
	private int zhangjie;
	private float result;

	private int txtProgress = 0;

	/**
	 * Number of the section on screen, starting at 1; static, so every instance of this activity
	 * shares it.
	 */
	public static int bookposition = 0;

	private String bookPath = "/sdcard/meiliwenhua/";

	/**
	 * Size choices kept as strings so they feed setSingleChoiceItems directly; the picked entry is
	 * parsed back to an int.
	 */
	final String[] font = { "10", "12", "14", "16", "18", "20", "24", "26",
			"30", "32", "36", "40", "46", "50", "56", "60", "66", "70" };
	SetupInfo setup = null;

	/**
	 * Offset handed to setBeginPos when a section is opened: 0 opens it at its start, and the byte
	 * length of text opens it at its end.
	 */
	public int curPostion = 0;

	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private int position;
	public ReadSectionInfo bookSectionInfo;
	private String text;
	/**
	 * Section count of the book, used to stop forward turning. It comes from the intent's book
	 * info when positive, then from a saved mark, the catalog result or the server's total_num.
	 */
	private int total_num;
	private int curresTotuPage;
	private String type = "";
	/**
	 * Set when a fetch was started by paging backwards, so the fetched section is opened at its
	 * end instead of its start.
	 */
	private boolean ifToLeft = false;
	private DialogTools dialogTools;
	private ArrayList<ReadSectionInfo> data = new ArrayList<ReadSectionInfo>();
	/**
	 * Receives the remote bookmark result from HttpAddBookMark. With what 0, the map's result and
	 * message entries choose the toast; any other what is reported as a network error. The loading
	 * dialog is dismissed on both paths.
	 */
	private Handler bookMarkhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					if ("success".equals(result.get("result"))) {
						Toast.makeText(BookActivity.this, "添加成功", 1000).show();
					} else {
						String message = (String) result.get("message");
						if ("己有此书签".equals(message)) {
							Toast.makeText(BookActivity.this, message, 1000)
									.show();
						} else {
							Toast.makeText(BookActivity.this, "添加失败", 1000)
									.show();
						}
					}
				}
			} else {
				Toast.makeText(BookActivity.this, "网络异常", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};

	/**
	 * Sets up a full-screen window sized to the display, restores or starts the reading position,
	 * draws the first page and installs the page-turn touch listener. bookInfo must arrive in the
	 * intent, since its id and name are read without a check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 获取屏幕分辨率
		Display display = getWindowManager().getDefaultDisplay();
		w = display.getWidth();
		h = display.getHeight();

		pagefactory = new BookPageFactory(w, h);

		// 设置Bitmap
		whichSize = (int) (w * 0.05);
		pagefactory.setBgBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.bg));

		// Two full-screen bitmaps, one for the page on screen and one for the page being turned
		// to; ARGB_4444 uses half the memory of ARGB_8888.
		mCurPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		mNextPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		dialogTools = new DialogTools(this);
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);

		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		// Only the first stored user is used; with none, userInfo stays null and no saved mark is
		// looked up.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		bookInfo = (com.dalvatra.meiliwenhua.entity.BookInfo) getIntent().getSerializableExtra(
				"bookinfo");
		// total_num stays 0 unless the book info carries a positive count.
		if (bookInfo != null) {
			if (bookInfo.getTotal_num() > 0) {
				total_num = bookInfo.getTotal_num();
			}
		}

		// A saved mark with bookposition of at least 1 restores the section number, offset, exact
		// text shown and total_num. Otherwise reading starts at section 1, which must already be
		// in the local store for get(0) to succeed.
		if (userInfo != null && finalDb.findAllByWhere(MarkInfo.class,
				"user_id='" + userInfo.getUserId() + "' and book_id='"
						+ bookInfo.getId() + "'").size() > 0) {
			MarkInfo markInfo = finalDb.findAllByWhere(MarkInfo.class,
					"user_id='" + userInfo.getUserId() + "' and book_id='"
							+ bookInfo.getId() + "'").get(0);

			if (markInfo != null && markInfo.getBookposition() >= 1) {

				bookposition = markInfo.getBookposition();
				curPostion = markInfo.getCurPostion();
				text = markInfo.getContent();
				total_num = markInfo.getTotal_num();
				Log.e("mjq", "初始化位置==" + bookposition + "  " + curPostion
						+ "  " + "total_num=" + total_num);
			} else {
				bookposition = 1;
				curPostion = 0;
				text = "第" + bookposition + "章" + "\n"
						+ BookSectionDBHelper.getInstance(this).findSectionInfos("" + bookposition, bookInfo.getId())
								.get(0).getContent();

			}

		} else {
			bookposition = 1;
			curPostion = 0;
			text = "第" + bookposition + "章" + "\n"
					+ BookSectionDBHelper.getInstance(this).findSectionInfos("" + bookposition, bookInfo.getId())
					.get(0).getContent();

		}

		Log.e("mjq", "bookpositio$$$$$$$n=" + bookposition + "  " + total_num);
		mContext = this;

		// db is read and closed only through mhHandler and onDestroy.
		db = new DbHelper(mContext);
		pagefactory.setFileName(bookInfo.getName());
		mPageWidget = new PageWidget(this, w, h);

		setContentView(mPageWidget);

		// 设置pagefactory的文字，
		pagefactory.showbook(text);

		// The font size saved by the back key, default 26, replaces any size set earlier.
		int fontSize = Integer.parseInt(AppApplication.instance.mPreferences
				.getString("fontSize", "26"));
		pagefactory.setFontSize(fontSize);
		whichSize = Arrays.asList(font).indexOf("" + fontSize);

		// A restored offset is placed with setBeginPos and prePage, then drawn onto the next-page
		// bitmap, which is passed as both arguments so the widget shows a single page at rest.
		// With offset 0 the first page is drawn straight onto the current bitmap.
		if (curPostion > 0) {
			pagefactory.setBeginPos(curPostion);

			try {
				pagefactory.prePage();
			} catch (IOException e) {
				e.printStackTrace();
			}
			pagefactory.onDraw(mNextPageCanvas);

			mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
			mPageWidget.postInvalidate();

		} else {

			pagefactory.onDraw(mCurPageCanvas);
			mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);

		}

		// On ACTION_DOWN the current page is drawn onto mCurPageCanvas, the drag direction is
		// taken from the touched corner, and the factory steps one page that way before drawing
		// onto mNextPageCanvas. Every event then goes to doTouchEvent, which plays the turn;
		// returning false early at the first or last page skips it for that event.
		mPageWidget.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				boolean ret = false;
				if (v == mPageWidget) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						mPageWidget.abortAnimation();
						mPageWidget.calcCornerXY(e.getX(), e.getY());
						pagefactory.onDraw(mCurPageCanvas);

						// 向右翻页
						if (mPageWidget.DragToRight()) {

							try {
								pagefactory.prePage();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							Log.e("mjq", "pagefactory.isfirstPage()   "
									+ pagefactory.isfirstPage());
							// prePage left the factory on the first page, so the previous section
							// is opened. From the local store it opens at its end; otherwise it is
							// fetched with ifToLeft set. Offline, bookposition is moved back up so
							// it still names the section on screen. Example: first page of section
							// 3 with section 2 not stored gives getBookContext(2, 2).
							if (pagefactory.isfirstPage()) {
								if (bookposition <= 1) {
									Toast.makeText(mContext, "已经是第一页", 0)
											.show();
									return false;
								}
								bookposition--;
								Log.e("mjq", "前翻定位 bookposition="
										+ bookposition);

								ArrayList<ReadSectionInfo> books = BookSectionDBHelper.getInstance(BookActivity.this).findSectionInfos("" + bookposition, bookInfo.getId());
								if (books != null && books.size() > 0) {
									Log.e("mjq", "取前一张数据 不请求网络 id=" + bookposition);
									text = "\n" + "第" + bookposition + "章" + "\n"
											+ books.get(0).getContent();
									// The byte length of the whole text becomes the begin offset,
									// and the prePage below steps back from there.
									curPostion = text.getBytes().length;

									Log.e("mjq", "@@@@@@@@@@@2bookposition  =" + bookposition
											+ "  ");
									pagefactory.showbook(text);
									pagefactory.setBeginPos(curPostion);

									try {
										pagefactory.prePage();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								} else {
									Log.e("mjq", "取前一张数据 下载没有数数据需要从网络获取2bookpositio4444n="
											+ bookposition + "  ");
									zhangjie = bookposition;
									if (NetworkUtil.isNetworkConnected(BookActivity.this)) {
										getBookContext(bookposition, bookposition);
										ifToLeft = true;
									} else {
										bookposition++;
									}
								}
							}
							pagefactory.onDraw(mNextPageCanvas);
							mPageWidget.setBitmaps(mCurPageBitmap,
									mNextPageBitmap);

							// 向左翻页
						} else {
							try {
								pagefactory.nextPage();

								pagefactory.onDraw(mNextPageCanvas);
								mPageWidget.setBitmaps(mCurPageBitmap,
										mNextPageBitmap);
							} catch (IOException e1) {
								e1.printStackTrace();
							}

							if (pagefactory.islastPage()) {
								Log.e("mjq", "islastPage当前总个数===" + total_num
										+ "   " + bookposition);
								// With total_num still 0 this holds for every section, so forward
								// turning stops at the end of each one.
								if (bookposition >= total_num) {
									Toast.makeText(mContext, "已经是最后一页", 0).show();
									return false;
								}

								curresTotuPage = BookSectionDBHelper
										.getInstance(BookActivity.this)
										.findAllSectionInfos(
												bookInfo.getId())
										.size();
								// Example: with 10 sections stored and total_num 30, readService
								// is asked for sections 11 through 15.
								if (ifLoading) {
									if (curresTotuPage < total_num) {
										Intent intent = new Intent(
												BookActivity.this,
												readService.class);
										intent.putExtra("bookId",
												bookInfo.getId());
										intent.putExtra("bookname",
												bookInfo.getName());
										intent.putExtra("currentpage",
												curresTotuPage + 1);
										intent.putExtra("endpage",
												curresTotuPage + 5);
										startService(intent);
									}
									ifLoading = false;
								}

								// Incremented before the lookup; readSection's outcomes and its
								// cancel button decrement it again.
								bookposition++;

								ArrayList<ReadSectionInfo> books = BookSectionDBHelper.getInstance(BookActivity.this).findSectionInfos("" + bookposition, bookInfo.getId());
								if (books.size() > 0) {
									// A section flagged need_score is not drawn here; readSection
									// asks to spend points first.
									if (books.get(0).getNeed_score() != null
											&& "true".equals(books.get(0)
													.getNeed_score())) {
										readSection(books.get(0));
									} else {
										text = "\n" + "第" + bookposition + "章"
												+ "\n"
												+ books.get(0).getContent();
										// Free section: opened from offset 0 with a heading line,
										// then nextPage draws its first page onto the next-page
										// bitmap.
										pagefactory.setBeginPos(0);
										pagefactory.showbook(text);
										try {
											pagefactory.nextPage();
											pagefactory.onDraw(mNextPageCanvas);
											mPageWidget.setBitmaps(
													mCurPageBitmap,
													mNextPageBitmap);
										} catch (IOException e1) {
											e1.printStackTrace();
										}
									}
								} else {
									// Not stored: fetch just this section. Offline, bookposition
									// returns to the section still on screen.
									zhangjie = bookposition;
									ifToLeft = false;
									if (NetworkUtil.isNetworkConnected(BookActivity.this)) {
										getBookContext(bookposition, bookposition);
									} else {
										bookposition--;
									}
								}

							}

						}
					}
					// Every event, including moves and ups, reaches the widget here; only
					// ACTION_DOWN does the page stepping above.
					ret = mPageWidget.doTouchEvent(e);
				}

				return ret;

			}

		});
	}

	/**
	 * Confirms spending info.getFee() points on the next section; on confirm with a network, calls
	 * the point endpoint for the section's article and the current user, and buyhandler reads the
	 * error code. Every handled code and the cancel button decrement bookposition, undoing the
	 * touch listener's increment so the reader stays on the current section. Codes 3 and 4 also
	 * call UpdateSectionInfo on the stored row.
	 */
	public void readSection(final ReadSectionInfo info) {
		if (info.getNeed_score().equals("true")) {
			dialogTools.showDialogConfirm("要阅读下章需要扣除 " + info.getFee() + "积分",
					"确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (NetworkUtil.isNetworkConnected(BookActivity.this)) {
								System.out
										.println("http://www.reader.example/r/handle_readpoint.php?aid="
												+ info.getArticle_id()
												+ "&uid="
												+ userInfo.getUserId());
								finalHttp
										.getMap("http://www.reader.example/r/handle_readpoint.php?aid="
												+ info.getArticle_id()
												+ "&uid=" + userInfo.getUserId(),
												buyhandler);
							}
						}

						// Each confirm listener owns its own handler, so a response is matched to
						// the section the dialog was opened for.
						private Handler buyhandler = new Handler() {

							public void handleMessage(android.os.Message msg) {
								if (msg.what == 0) {
									System.out.println(msg);
									@SuppressWarnings("unchecked")
									HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
									// The error value is turned into a string with "" + so any
									// object printing as 1 to 4 matches; other values, or what not
									// 0, leave bookposition and the dialog as they are.
									if ("1".equals("" + result.get("error"))) {
										Toast.makeText(BookActivity.this,
												"" + result.get("msg"), 0)
												.show();
										bookposition--;
										dialogTools.dismiss();
									} else if ("2".equals(""
											+ result.get("error"))) {
										Toast.makeText(BookActivity.this,
												"" + result.get("msg"), 0)
												.show();
										bookposition--;
										dialogTools.dismiss();
									} else if ("3".equals(""
											+ result.get("error"))) {
										Toast.makeText(BookActivity.this,
												"" + result.get("msg"), 0)
												.show();
										BookSectionDBHelper.getInstance(BookActivity.this).UpdateSectionInfo(
												info, bookInfo.getId());
										bookposition--;
										dialogTools.dismiss();
									} else if ("4".equals(""
											+ result.get("error"))) {
										Toast.makeText(BookActivity.this,
												"" + result.get("msg"), 0)
												.show();
										BookSectionDBHelper.getInstance(BookActivity.this).UpdateSectionInfo(
												info, bookInfo.getId());
										bookposition--;
										dialogTools.dismiss();
									}
								}
							};
						};

					}, new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							bookposition--;
							dialogTools.dismiss();

						}
					});
		}

	}

	/**
	 * Purchase confirm for section zhangjie, reached from the catalog or from a fetch. Unlike
	 * readSection it never touches bookposition on failure, since callers have not advanced it.
	 * Codes 1 and 2 only dismiss. Code 3 updates the row through UpdateSectionInfoToZhangjie, code
	 * 4 through UpdateSectionInfo. Both then make zhangjie current, rebuild text from the store
	 * and open it at its end when ifToLeft is set, else at its start.
	 */
	public void readSectionToZhangJie(final ReadSectionInfo info,
			final String bookid) {
		dialogTools.showDialogConfirm("要阅读下章需要扣除 " + info.getFee() + "积分",
				"确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (NetworkUtil.isNetworkConnected(BookActivity.this)) {
							System.out
									.println("http://www.reader.example/r/handle_readpoint.php?aid="
											+ info.getArticle_id() + "&uid="
											+ userInfo.getUserId());
							finalHttp
									.getMap("http://www.reader.example/r/handle_readpoint.php?aid="
											+ info.getArticle_id() + "&uid="
											+ userInfo.getUserId(), buyhandler);
						}
					}

					private Handler buyhandler = new Handler() {

						public void handleMessage(android.os.Message msg) {
							if (msg.what == 0) {
								System.out.println(msg);
								@SuppressWarnings("unchecked")
								HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
								if ("1".equals("" + result.get("error"))) {
									Toast.makeText(BookActivity.this,
											"" + result.get("msg"), 0).show();
									dialogTools.dismiss();
								} else if ("2".equals("" + result.get("error"))) {
									Toast.makeText(BookActivity.this,
											"" + result.get("msg"), 0).show();
									dialogTools.dismiss();
								} else if ("3".equals("" + result.get("error"))) {
									Toast.makeText(BookActivity.this,
											"" + result.get("msg"), 0).show();
									BookSectionDBHelper.getInstance(BookActivity.this).UpdateSectionInfoToZhangjie(
											info, bookid);
									dialogTools.dismiss();
									bookposition = zhangjie;
									text = "第" + bookposition + "章" + "\n"
											+ BookSectionDBHelper.getInstance(BookActivity.this).findSectionInfos("" + bookposition,
															bookInfo.getId()).get(0).getContent();
									Log.e("mjq", "@@@@@@@@@@@2bookposition="
											+ bookposition + "  ");

									if (ifToLeft) {

										// Paging backwards: the byte length of the text is the
										// begin offset, as in the touch listener.
										curPostion = text.getBytes().length;
									} else {
										curPostion = 0;
									}
									Log.e("mjq", "网络请求定位="
											+ curPostion + "  ");
									pagefactory.showbook(text);

									pagefactory.setBeginPos(curPostion);

									try {
										pagefactory.nextPage();
										pagefactory
												.onDraw(mNextPageCanvas);

										mPageWidget.setBitmaps(
												mCurPageBitmap,
												mNextPageBitmap);
									} catch (IOException e1) {
										e1.printStackTrace();
									}

								} else if ("4".equals("" + result.get("error"))) {
									Toast.makeText(BookActivity.this,
											"" + result.get("msg"), 0).show();
									BookSectionDBHelper.getInstance(BookActivity.this).UpdateSectionInfo(info,
											bookid);
									dialogTools.dismiss();
									bookposition = zhangjie;
									text = "第" + bookposition + "章" + "\n"
											+ BookSectionDBHelper.getInstance(BookActivity.this).findSectionInfos("" + bookposition,
															bookInfo.getId()).get(0).getContent();
									Log.e("mjq", "@@@@@@@@@@@2bookposition="
											+ bookposition + "  ");

									// 绘制下一个文本
									if (ifToLeft) {

										curPostion = text.getBytes().length;
									} else {
										curPostion = 0;
									}
									Log.e("mjq", "网络请求定位="
											+ curPostion + "  ");
									pagefactory.showbook(text);
									pagefactory.setBeginPos(curPostion);
									try {
										pagefactory.nextPage();
										pagefactory
												.onDraw(mNextPageCanvas);
										mPageWidget.setBitmaps(
												mCurPageBitmap,
												mNextPageBitmap);
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							}
						};
					};

				}, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialogTools.dismiss();

					}
				});

	}

	/**
	 * Sends a remote bookmark for the static articleid and zjid held by BookPageFactory; needs a
	 * signed-in user, since userInfo is read without a check. Newlines are removed from the whole
	 * URL, so one inside articleid or zjid never reaches the request.
	 */
	private void HttpAddBookMark() {
		if (NetworkUtil.isNetworkConnected(this)) {
			/**
			 * 用户收藏书签
			 */
			LoadingDialog.newInstance().show(this, "");
			String url = "http://www.reader.example/profile/api/add_ecs_home_bookmarks.php?user_id="
					+ userInfo.getUserId()
					+ "&articleid="
					+ BookPageFactory.articleid
					+ "&zjid="
					+ BookPageFactory.zjid;
			finalHttp.getMap(url.replaceAll("\n", ""), bookMarkhandler);

			Log.e("mjq",
					"http://www.reader.example/profile/api/add_ecs_home_bookmarks.php?user_id="
							+ userInfo.getUserId() + "&articleid="
							+ BookPageFactory.articleid + "&zjid="
							+ BookPageFactory.zjid);

		} else {
			Toast.makeText(this, "网络连接不可用", 0).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * The size dialog applies the chosen size at once. The catalog entry starts TsgTuShuMulu for
	 * request 200, answered in onActivityResult with result code 100 or 150.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int ID = item.getItemId();

		switch (ID) {
		case R.id.fontsize:
			new AlertDialog.Builder(this)
					.setTitle("请选择")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(font, whichSize,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setFontSize(Integer.parseInt(font[which]));
									whichSize = which;
								}
							}).setNegativeButton("取消", null).show();
			break;

		case R.id.exitto:
			Intent zaixianyuedu = new Intent(
					BookActivity.this, TsgTuShuMulu.class);
			zaixianyuedu.putExtra("bookinfo", bookInfo);
			startActivityForResult(zaixianyuedu, 200);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Lays the current section out again at the new size from the begin offset of the page on
	 * screen, keeping the reader at the same text position. It then draws the next-page bitmap and
	 * gives it as both sides of the widget.
	 */
	private void setFontSize(int size) {
		pagefactory.setFontSize(size);
		int pos = pagefactory.getCurPostionBeg();
		pagefactory.setBeginPos(pos);
		try {
			pagefactory.nextPage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setContentView(mPageWidget);
		pagefactory.onDraw(mNextPageCanvas);
		mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
		mPageWidget.invalidate();

	}


	/**
	 * Confirm dialog that finishes the activity on the positive button and only closes itself on
	 * the negative one.
	 */
	private void creatIsExit() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否确认退出？确定吗，真的吗")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								BookActivity.this.finish();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();
		dialog.show();
	}

	/**
	 * Back saves the factory's font size to preferences, where onCreate reads it, stores the local
	 * mark when a user is present, and finishes. Returns false for every key, so no key is
	 * reported as consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int fontSize = pagefactory.getFontSize();
			AppApplication.instance.save("fontSize", "" + fontSize);
			if (userInfo != null) {
				addBookMark();
			}
			finish();


		}
		return false;
	}


	/**
	 * Updates the first MarkInfo row for this user and book, or saves a new one. It stores the
	 * section number, the factory's current offset, the full text of the section on screen and
	 * total_num, which are the values onCreate restores. userInfo must not be null.
	 */
	public void addBookMark() {
		if (finalDb.findAllByWhere(MarkInfo.class,
				"user_id=\"" + userInfo.getUserId() + "\" and book_id=\""
						+ bookInfo.getId() + "\"").size() > 0) {
			System.out.println("update");
			Log.e("mjq", "update当前进度==" + pagefactory.getCurProgress());
			MarkInfo markInfo = finalDb.findAllByWhere(MarkInfo.class,
					"user_id=\"" + userInfo.getUserId() + "\" and book_id=\""
							+ bookInfo.getId() + "\"").get(0);
			markInfo.setBook_id(bookInfo.getId());
			markInfo.setUser_id(userInfo.getUserId());
			markInfo.setBookposition(bookposition);
			markInfo.setCurPostion(pagefactory.getCurPostion());
			markInfo.setContent(text);
			markInfo.setTotal_num(total_num);
			Log.e("mjq", "update当前长度==" + pagefactory.getCurPostion() + "  "
					+ total_num);
			finalDb.update(markInfo);
		} else {
			MarkInfo markInfo = new MarkInfo();
			markInfo.setBook_id(bookInfo.getId());
			markInfo.setUser_id(userInfo.getUserId());
			markInfo.setCurPostion(pagefactory.getCurPostion());
			markInfo.setBookposition(bookposition);
			markInfo.setContent(text);
			markInfo.setTotal_num(total_num);
			Log.e("mjq", "save当前进度==" + pagefactory.getCurProgress());
			Log.e("mjq", "save当前长度==" + pagefactory.getCurPostion() + "  "
					+ total_num);
			finalDb.save(markInfo);
		}

	}

	/**
	 * Handles the catalog reply to request 200. Result 100 opens a chosen section: a stored
	 * need_score section goes to readSectionToZhangJie, a stored free one opens at its start, and
	 * one not stored is fetched with the next four (section 7 asks for 7 to 11). Result 150
	 * restores a passed-back MarkInfo the way onCreate does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			if (100 == resultCode && 200 == requestCode) {
				ReadSectionInfo readSectionInfo = (ReadSectionInfo) data.getSerializableExtra("readSectionInfo");
				bookInfo = (com.dalvatra.meiliwenhua.entity.BookInfo) data.getSerializableExtra("bookInfo");
				// A zero or missing totalNumber leaves the current total_num unchanged.
				if (data.getIntExtra("totalNumber", 0) != 0) {
					total_num = data.getIntExtra("totalNumber", 0);
				}
				Log.e("mjq", total_num + "  " + "目录返回=" + readSectionInfo.getZhangjie() + "  "
						+ readSectionInfo.getNeed_score() + "  " + readSectionInfo.getFee() + "  "
						+ bookInfo.getId());
				// The section value arrives as a string; Integer.valueOf throws on anything that
				// is not a whole number.
				int tempbookposition = Integer.valueOf(readSectionInfo.getZhangjie());
				ArrayList<ReadSectionInfo> books = BookSectionDBHelper.getInstance(BookActivity.this).findSectionInfos("" + tempbookposition,
						bookInfo.getId());
				if (books != null && books.size() > 0 && "true".equals(books.get(0).getNeed_score())) {
					zhangjie = tempbookposition;
					readSectionToZhangJie(books.get(0), bookInfo.getId());
				} else if (books != null && books.size() > 0) {
					bookposition = tempbookposition;
					text = "\n" + "第" + bookposition + "章" + "\n"
							+ books.get(0).getContent();
					curPostion = 0;
					Log.e("mjq", "目录进入不请求网络  =" + bookposition + "  ");
					pagefactory.showbook(text);
					pagefactory.setBeginPos(curPostion);

					try {
						pagefactory.nextPage();
						pagefactory.onDraw(mNextPageCanvas);
						mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} else {
					if (readSectionInfo != null) {
						zhangjie = Integer.valueOf(readSectionInfo.getZhangjie());
						Log.e("mjq", "目录进入网络请求  " + zhangjie);
						getBookContext(zhangjie, zhangjie + 4);
					}
				}

			} else if (150 == resultCode && 200 == requestCode) {
				MarkInfo markInfo = (MarkInfo) data.getSerializableExtra("MarkInfo");

				bookposition = markInfo.getBookposition();
				curPostion = markInfo.getCurPostion();
				text = markInfo.getContent();
				total_num = markInfo.getTotal_num();

				Log.e("mjq", "bookposition=" + bookposition + "  " + "curPostion=" + curPostion + "  " + "total_num="
						+ total_num);
				pagefactory.showbook(text);
				pagefactory.setBeginPos(curPostion);

				try {
					pagefactory.nextPage();
					pagefactory.onDraw(mNextPageCanvas);
					mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		}
	}

	// 转义 SQL 字符串字面量中的单引号
	private static String sqlQuote(Object value) {
		// String.valueOf turns null into the text null, which is then stored as that word.
		// Example: it's becomes it''s, so the quote stays inside the literal.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Receives get_article responses requested by getBookContext. On status 1 it updates
	 * total_num, converts result into ReadSectionInfo objects, inserts them in one statement, then
	 * either sends a need_score first row to readSectionToZhangJie or opens section zhangjie from
	 * the store. That section opens at its end when ifToLeft is set. The loading dialog is
	 * dismissed first on every path.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (msg.what == 0) {
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					if ("1".equals("" + result.get("status"))) {
						if (result.get("data") != null) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> results = (HashMap<String, Object>) result.get("data");
							if (results.get("total_num") != null) {
								total_num = Integer.valueOf(""
										+ results.get("total_num"));
								bookInfo.setTotal_num(total_num);
								Log.e("mjq", "当前总个数=3==" + total_num);
								Log.e("mjq", "当前总个数=3==" + results.get("total_num"));
							}
							data.clear();
							Gson gson = new Gson();
							// Gson round trip: the loosely typed result is written back to JSON
							// and read as a typed list, replacing data with a new list.
							data = gson.fromJson(gson.toJson(results.get("result")), new TypeToken<ArrayList<ReadSectionInfo>>() {
							}.getType());
							if (data.size() > 0) {
								sdb = BookSectionDBHelper.getInstance(BookActivity.this).getWritableDatabase();
								// A single insert fed by select rows joined with union all.
								// Example with two sections of book 42: insert into
								// book_section_info42(...) select 'a', ... union all select 'b',
								// ...; every value passes through sqlQuote.
								String sql = "insert into book_section_info"
										+ bookInfo.getId()
										+ "(article_id, cat_id, title,content,zhangjie,fee,need_score)";
								for (int j = 0; j < data.size(); j++) {

									StringBuffer buff = new StringBuffer();
									String content = data.get(j).getContent()
											.replaceAll("\r\n\r\n\r\n\t", "\n\u3000\u3000");

									if (j == 0) {
										buff.append(" select '"
												+ sqlQuote(data.get(j).getArticle_id())
												+ "', '"
												+ sqlQuote(data.get(j).getCat_id())
												+ "', '"
												+ sqlQuote(data.get(j).getTitle())
												+ "', '"
												+ sqlQuote(content)
												+ "', '"
												+ sqlQuote(data.get(j).getZhangjie())
												+ "', '"
												+ sqlQuote(data.get(j).getFee()) + "','"
												+ sqlQuote(data.get(j).getNeed_score())
												+ "'");
									} else {
										buff.append(" union all select '"
												+ sqlQuote(data.get(j).getArticle_id())
												+ "', '"
												+ sqlQuote(data.get(j).getCat_id())
												+ "', '"
												+ sqlQuote(data.get(j).getTitle())
												+ "', '"
												+ sqlQuote(content)
												+ "', '"
												+ sqlQuote(data.get(j).getZhangjie())
												+ "', '"
												+ sqlQuote(data.get(j).getFee()) + "','"
												+ sqlQuote(data.get(j).getNeed_score())
												+ "'");
									}
									sql += buff.toString();
								}
								// A failed insert is only logged; the lookup below then finds no
								// row, and the outer catch handles that.
								try {
									sdb.execSQL(sql);
								} catch (Exception e) {
									e.printStackTrace();
									LoadingDialog.newInstance().dismiss();
								}
								// Only the first returned row decides whether points are asked
								// for.
								if (("true").equals(data.get(0).getNeed_score())) {
									readSectionToZhangJie(data.get(0),
											bookInfo.getId());
								} else {
									bookposition = zhangjie;
									Log.e("mjq", "@@@@@@@@@@@2bookposition="
											+ bookposition + "  ");

									try {
										text = "第"
												+ bookposition
												+ "章"
												+ "\n"
												+ BookSectionDBHelper.getInstance(BookActivity.this).findSectionInfos("" + bookposition,
																bookInfo.getId()).get(0).getContent();

										if (ifToLeft) {
											curPostion = text.getBytes().length;
										} else {
											curPostion = 0;
										}
										Log.e("mjq",
												"网络请求定位="
														+ curPostion + "  ");
										pagefactory.showbook(text);

										pagefactory.setBeginPos(curPostion);

										try {
											pagefactory.nextPage();
											pagefactory.onDraw(mNextPageCanvas);

											mPageWidget.setBitmaps(
													mCurPageBitmap,
													mNextPageBitmap);
										} catch (IOException e1) {
											e1.printStackTrace();
										}
									} catch (Exception e1) {
										e1.printStackTrace();
										// When the stored section cannot be read, the section
										// number steps back by one and zhangjie follows it, and a
										// toast asks the user to wait.
										bookposition--;
										zhangjie = bookposition;
										Toast.makeText(BookActivity.this,
												"请稍等..", 0).show();
										return;
									}

								}

							}
						}
					}
				}
			} else {
				Toast.makeText(BookActivity.this, "连接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};

	/**
	 * Created in the instance initializer below and cancelled in onDestroy.
	 */
	Timer tExit = null;

	{
		tExit = new Timer();
	}

	TimerTask task = new TimerTask() {
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	/**
	 * Message codes: 2 switches the background to arg1 and redraws; 1 closes db; 0 reads the last
	 * row of db.select(), jumps to the offset in its third column, draws that page and closes db.
	 */
	Handler mhHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 2:
				pagefactory.changBackGround(msg.arg1);
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				mPageWidget.postInvalidate();
				break;
			case 1:
				db.close();
				break;
			case 0:
				try {
					mCursor = db.select();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mCursor.getCount() > 0) {
					mCursor.moveToPosition(mCursor.getCount() - 1);
					String pos = mCursor.getString(2);
					mCursor.getString(1);
					Log.e("mjq", "-------" + Integer.valueOf(pos));
					pagefactory.setBeginPos(Integer.valueOf(pos));

					try {
						pagefactory.prePage();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					pagefactory.onDraw(mNextPageCanvas);

					mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
					mPageWidget.invalidate();

					db.close();

				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Requests sections front through back for this book and user, with the response going to
	 * handler. Without a network it does nothing, so callers check connectivity themselves and
	 * adjust bookposition when offline.
	 */
	private void getBookContext(int front, int back) {
		if (NetworkUtil.isNetworkConnected(BookActivity.this)) {
			LoadingDialog.newInstance()
					.show(BookActivity.this, "正在加载中,请稍后");

			System.out
					.println("http://www.reader.example/profile/api/api.php?c=do_read&m=get_article&book_id="
							+ bookInfo.getId()
							+ "&front_id="
							+ front
							+ "&uid="
							+ userInfo.getUserId() + "&back_id=" + back);

			finalHttp
					.getCacheMap(
							"http://www.reader.example/profile/api/api.php?c=do_read&m=get_article&book_id="
									+ bookInfo.getId() + "&front_id=" + front
									+ "&uid=" + userInfo.getUserId()
									+ "&back_id=" + back, handler);
		}

	}

	/**
	 * Cancels the timer, closes both databases and saves the same MarkInfo row as addBookMark.
	 * Everything after the timer runs inside one try, so a failure, for example a null userInfo,
	 * is only logged.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tExit.cancel();
		try {
			
			if(db!=null){
				db.close();
			}
			
			if(sdb!=null){
				sdb.close();
			}
			
			if (finalDb.findAllByWhere(MarkInfo.class,
					"user_id=\"" + userInfo.getUserId() + "\" and book_id=\""
							+ bookInfo.getId() + "\"").size() > 0) {
				System.out.println("update");
				Log.e("mjq", "update当前进度==" + pagefactory.getCurProgress());
				MarkInfo markInfo = finalDb.findAllByWhere(MarkInfo.class,
						"user_id=\"" + userInfo.getUserId() + "\" and book_id=\""
								+ bookInfo.getId() + "\"").get(0);
				markInfo.setBook_id(bookInfo.getId());
				markInfo.setUser_id(userInfo.getUserId());
				markInfo.setBookposition(bookposition);
				markInfo.setCurPostion(pagefactory.getCurPostion());
				markInfo.setContent(text);
				markInfo.setTotal_num(total_num);
				Log.e("mjq", "update当前长度==" + pagefactory.getCurPostion() + "  "
						+ total_num);
				finalDb.update(markInfo);
			} else {
				MarkInfo markInfo = new MarkInfo();
				markInfo.setBook_id(bookInfo.getId());
				markInfo.setUser_id(userInfo.getUserId());
				markInfo.setCurPostion(pagefactory.getCurPostion());
				markInfo.setBookposition(bookposition);
				markInfo.setContent(text);
				markInfo.setTotal_num(total_num);
				Log.e("mjq", "save当前进度==" + pagefactory.getCurProgress());
				Log.e("mjq", "save当前长度==" + pagefactory.getCurPostion() + "  "
						+ total_num);
				finalDb.save(markInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e("mjq", "onDestroyonDestroyonDestroyonDestroy");
	}

}
