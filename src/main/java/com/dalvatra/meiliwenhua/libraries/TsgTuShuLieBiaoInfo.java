/*
 * Shows the details of a book passed in the launching intent and lets the user collect it, tip or
 * vote for it, or read it online. Reading first checks the book's local section table: if it has
 * rows, the reader opens at once. Otherwise getBookContext requests sections, and the handler
 * stores the reply in one table per book, in a single transaction, before opening the image viewer
 * or the text reader. userInfo comes from the first stored UserInfo row in initViews and onResume;
 * while it is null, reading and tipping go to the login screen.
 */
package com.dalvatra.meiliwenhua.libraries;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.BaseActivity;
import com.dalvatra.meiliwenhua.activity.DaShangDialog;
import com.dalvatra.meiliwenhua.activity.LoginActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.ReadSectionInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.manhua.ImageDetailsActivity;
import com.dalvatra.meiliwenhua.textreader.BookActivity;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BookSectionDBHelper;
import com.dalvatra.meiliwenhua.util.BookUtil;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class TsgTuShuLieBiaoInfo extends BaseActivity {
	private FinalBitmap finalBitmap;
	private ImageView image;
	private TextView title;
	private TextView author;
	private TextView type;
	private TextView hot;
	private TextView time;
	private TextView apple;
	private TextView bear;
	private TextView crown;
	private TextView note;
	private LinearLayout tsg_tslbinfo_shoucang;
	private LinearLayout tsg_tslbinfo_zaixianyuedu;
	private LinearLayout tsg_tslbinfo_toupiaodashang;
	private BookInfo bookInfo;
	private ImageView title_return;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private FinalHttp finalHttp;
	/**
	 * Sections parsed from the latest reply; the list is replaced on each reply, not appended to.
	 */
	private ArrayList<ReadSectionInfo> data = new ArrayList<ReadSectionInfo>();
	private String bookPath = "/sdcard/meiliwenhua/";
	private SQLiteDatabase db;
	private BookSectionDBHelper bookSectionDBHelper;

	/**
	 * Static, so it is shared by every instance; the handler sets it from the reply and copies it
	 * into bookInfo before bookInfo is passed to a reader.
	 */
	public static int total_num;// 当前小说的总个数

	private String typeNum = "";
	/**
	 * Receives the reply requested by getBookContext. what 0 means a reply arrived with a map in
	 * obj; any other value is shown as a timeout toast. The loading dialog is dismissed first in
	 * every case.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (msg.what == 0) {
				if (msg.obj != null) {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					// Only a status whose text is "1" with non-null data goes further; any other
					// reply ends with the dialog closed and nothing opened.
					if ("1".equals("" + result.get("status"))
							&& result.get("data") != null) {
						HashMap<String, Object> results = (HashMap<String, Object>) result
								.get("data");
						if (results.get("total_num") != null) {
							// The value goes through its string form, so text that is not an
							// integer makes Integer.valueOf throw NumberFormatException.
							total_num = Integer.valueOf(""
									+ results.get("total_num"));
							bookInfo.setTotal_num(total_num);
							System.out.println(total_num);
							Log.e("mjq", "当前总个数===" + total_num);
						}
						data.clear();
						Gson gson = new Gson();
						// The untyped result is serialized back to JSON and parsed again, so Gson
						// can build typed ReadSectionInfo objects from it.
						data = (ArrayList<ReadSectionInfo>) gson.fromJson(gson
								.toJson(results.get("result")),
								new TypeToken<ArrayList<ReadSectionInfo>>() {
								}.getType());
						// An empty section list writes nothing and opens no reader.
						if (data.size() > 0) {
							db = bookSectionDBHelper.getWritableDatabase();
							Log.e("mjq", "onCreate == 创建一张表");
							// Each book gets its own table, named with its id appended, and IF NOT
							// EXISTS lets a later download reuse it. Rows from a new download are
							// added to any rows already there.
							String sqls = "create table IF NOT EXISTS book_section_info"
									+ bookInfo.getId()
									+ "(article_id text not null,cat_id text not null,title text not null,content text not null,zhangjie text not null,fee text,need_score text);";
							db.execSQL(sqls);

							// Rows go in with INSERT … SELECT … UNION ALL SELECT statements of at
							// most 500 rows each. For three sections the text is "select … union
							// all select … union all select …".
							String head = "insert into book_section_info"
									+ bookInfo.getId()
									+ "(article_id, cat_id, title,content,zhangjie,fee,need_score)";
							String sql = head;
							ArrayList<String> inserts = new ArrayList<String>();
							for (int j = 0; j < data.size(); j++) {
								// Each run of three CRLFs followed by a tab becomes a newline and
								// two full-width spaces, which indents the paragraph.
								String content = data.get(j).getContent()
										.replaceAll("\r\n\r\n\r\n\t", "\n　　");
								String item;
								// Only the first row of each statement omits "union all". Any
								// other order gives invalid SQL.
								if (j % 500 == 0) {
									item = " select '"
											+ escapeSql(data.get(j).getArticle_id())
											+ "', '" + escapeSql(data.get(j).getCat_id())
											+ "', '" + escapeSql(data.get(j).getTitle())
											+ "', '" + escapeSql(content) + "', '"
											+ escapeSql(data.get(j).getZhangjie())
											+ "', '" + escapeSql(data.get(j).getFee())
											+ "','" + escapeSql(data.get(j).getNeed_score()) + "'";
								} else {
									item = " union all select '"
											+ escapeSql(data.get(j).getArticle_id())
											+ "', '" + escapeSql(data.get(j).getCat_id())
											+ "', '" + escapeSql(data.get(j).getTitle())
											+ "', '" + escapeSql(content) + "', '"
											+ escapeSql(data.get(j).getZhangjie())
											+ "', '" + escapeSql(data.get(j).getFee())
											+ "','" + escapeSql(data.get(j).getNeed_score()) + "'";
								}
								// When a new 500-row group starts, the finished statement is saved
								// before this row is added. With 1200 sections, this gives three
								// statements holding rows 0–499, 500–999 and 1000–1199.
								if (j % 500 == 0 && j > 0) {
									inserts.add(sql);
									sql = head;
								}
								sql += item;
							}
							// The last group is always saved here. Because data is not empty, it
							// always holds at least one row.
							inserts.add(sql);
							// A failed insert is logged and the reader is not opened.
							db.beginTransaction();
							try {
								for (String insert : inserts) {
									db.execSQL(insert);
								}
								db.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
								LoadingDialog.newInstance().dismiss();
								return;
							} finally {
								db.endTransaction();
							}
							Log.e("mjq",
									"size=---33-----"
											+ bookSectionDBHelper
													.findAllSectionInfos(
															bookInfo.getId())
													.size());
							// A pid of "17" opens ImageDetailsActivity and any other pid opens
							// BookActivity; both get bookInfo with total_num already set.
							if (bookInfo.getPid().equals("17")) {
								Intent intent = new Intent(TsgTuShuLieBiaoInfo.this,
										ImageDetailsActivity.class);
								intent.putExtra("bookinfo", bookInfo);
								startActivity(intent);
							} else {
								Intent intent = new Intent(TsgTuShuLieBiaoInfo.this,
										BookActivity.class);
								intent.putExtra("bookinfo", bookInfo);
								startActivity(intent);
							}
							LoadingDialog.newInstance().dismiss();
						}
					}
				}
			} else {
				Toast.makeText(TsgTuShuLieBiaoInfo.this, "连接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tushuguan_tushuliebiao_info);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_return:
			this.finish();
			break;
		case R.id.tsg_tslbinfo_shoucang:// 收藏
			// The collection request is sent only if a user is loaded and a UserInfo row still
			// exists.
			if (userInfo != null) {
				if (finalDb.findAll(UserInfo.class).size() > 0) {
					BookUtil util = new BookUtil(this);
					util.addCollection(userInfo.getUserId(), bookInfo.getId(),
							bookInfo.getType());
				}
			}
			break;
		case R.id.tsg_tslbinfo_zaixianyuedu:// 在线阅读
			if (userInfo != null) {
					// Sections stored by an earlier download open the reader straight away, with
					// no network request.
					if (bookSectionDBHelper.findAllSectionInfos(
							bookInfo.getId()).size() > 0) {
						if (bookInfo.getPid().equals("17")) {
							Intent intent = new Intent(this,ImageDetailsActivity.class);
							intent.putExtra("bookinfo", bookInfo);
							startActivity(intent);
						} else {
							Intent intent = new Intent(this,BookActivity.class);
							intent.putExtra("bookinfo", bookInfo);
							startActivity(intent);
						}
						return;
					}
					// A pid of "17" asks for sections 1 to 100000 in one request; any other book
					// asks for sections 1 to 5.
					if (bookInfo.getPid().equals("17")) {
						getBookContext(1, 100000);
						return;
					}
					getBookContext(1, 5);
			} else {
				Intent zaixianyuedu = new Intent(this,LoginActivity.class);
				startActivity(zaixianyuedu);
			}

			break;
		case R.id.tsg_tslbinfo_toupiaodashang:// 投票打赏
			if (userInfo != null) {
				Intent dashang = new Intent(this, DaShangDialog.class);
				dashang.putExtra("bookid", bookInfo.getId() + "");
				startActivity(dashang);
			} else {
				Intent dashang = new Intent(this, LoginActivity.class);
				startActivity(dashang);
			}
			break;
		}
	}

	@Override
	protected void findViews() {
		title_return = (ImageView) findViewById(R.id.title_return);
		tsg_tslbinfo_shoucang = (LinearLayout) findViewById(R.id.tsg_tslbinfo_shoucang);
		tsg_tslbinfo_zaixianyuedu = (LinearLayout) findViewById(R.id.tsg_tslbinfo_zaixianyuedu);
		tsg_tslbinfo_toupiaodashang = (LinearLayout) findViewById(R.id.tsg_tslbinfo_toupiaodashang);
		image = (ImageView) findViewById(R.id.image);
		title = (TextView) findViewById(R.id.title);
		author = (TextView) findViewById(R.id.auther);
		type = (TextView) findViewById(R.id.typeName);
		hot = (TextView) findViewById(R.id.hot);
		time = (TextView) findViewById(R.id.createTime);
		apple = (TextView) findViewById(R.id.apple);
		bear = (TextView) findViewById(R.id.bear);
		crown = (TextView) findViewById(R.id.crown);
		note = (TextView) findViewById(R.id.note);
	}

	@Override
	protected void initViews() {
		// bookInfo must be in the intent, because setView and every click handler dereference it.
		bookInfo = (BookInfo) getIntent().getSerializableExtra("bookinfo");
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		bookSectionDBHelper = new BookSectionDBHelper(this);
		// The first stored UserInfo row is taken as the current user.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		finalHttp = AppApplication.instance.getFinalHttp();
		title_return.setOnClickListener(this);
		tsg_tslbinfo_shoucang.setOnClickListener(this);
		tsg_tslbinfo_zaixianyuedu.setOnClickListener(this);
		tsg_tslbinfo_toupiaodashang.setOnClickListener(this);
		setView();
	}

	private void setView() {
		// 加载图片
		if (null != bookInfo.getImg_small()
				&& !bookInfo.getImg_small().equals("")) {
			finalBitmap.display(image, "http://www.bookshop.example/"
					+ bookInfo.getImg_small());
		} else if (null != bookInfo.getImg_middle()
				&& !bookInfo.getImg_middle().equals("")) {
			finalBitmap.display(image, "http://www.bookshop.example/"
					+ bookInfo.getImg_middle());
		} else {
			finalBitmap.display(image, "http://www.bookshop.example/"
					+ bookInfo.getImage());
		}
		title.setText(bookInfo.getName());
		author.setText("作者：" + bookInfo.getAuthor());
		type.setText("类型：" + bookInfo.getTypename());
		hot.setText("热度：" + bookInfo.getHot());
		time.setText("时间：" + bookInfo.getPublishTime());
		apple.setText(bookInfo.getApple());
		bear.setText(bookInfo.getBear());
		crown.setText(bookInfo.getCrown());
		note.setText(bookInfo.getNote());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This picks up a login made in LoginActivity. A user already loaded stays set even when
		// no rows remain.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(Object value) {
		// String.valueOf turns null into the text "null". Doubling each quote keeps values inside
		// the SQL literal, so O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 获取书的内容
	 * 
	 * @param front_id
	 *            开始章节id
	 * @param back_id
	 *            结束章节id
	 */
	private void getBookContext(int front_id, int back_id) {
		// Without a network connection nothing happens: no dialog and no message are shown.
		if (NetworkUtil.isNetworkConnected(this)) {
			LoadingDialog.newInstance().show(this, "正在加载中,请稍后");
			System.out
					.println("http://www.bookshop.example/profile/api/api.php?c=do_read&m=get_article&book_id="
							+ bookInfo.getId()
							+ "&front_id="
							+ front_id
							+ "&uid=" + userInfo.getUserId() + "&back_id="+back_id);
			// The reply is posted to handler, which closes the dialog. userInfo must not be null
			// here; onClick calls this method only when it is not.
			finalHttp
					.getCacheMap(
							"http://www.bookshop.example/profile/api/api.php?c=do_read&m=get_article&book_id="
									+ bookInfo.getId()
									+ "&front_id="
									+ front_id
									+ "&uid=" + userInfo.getUserId()
									+ "&back_id="+back_id, handler);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// db is only set after a reply with sections has been stored, so it can still be null
		// here.
		if (db != null) {
			db.close();
		}
	}
}
