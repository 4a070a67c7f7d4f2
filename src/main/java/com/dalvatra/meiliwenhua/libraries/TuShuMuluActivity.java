/*
 * Shows a book's table of contents and its bookmarks as two tabs, and returns the section the user
 * picks to the activity that started this one. Chapters come from the local section database
 * through loadData, and bookmarks come from a network request whose reply is parsed in
 * shuQianhandler. Both tabs route taps through SectionClickListener, which always looks the
 * section up in bookSectionInfos, so the chapter list must be loaded before any row is tapped. A
 * free section with content is returned at once with result code 100. A scored section goes
 * through readSection, which first asks the server to charge the points.
 */
package com.dalvatra.meiliwenhua.libraries;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.BaseActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.ReadSectionInfo;
import com.dalvatra.meiliwenhua.entity.TsgMuLuEnt;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.textreader.BookActivity;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BookSectionDBHelper;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The onClick override serves as the shared listener for both tab headers; the clicked view's id
 * decides which tab is shown.
 */
public class TuShuMuluActivity extends BaseActivity {

	private FinalDb finalDb;
	private DialogTools dialogTools;
	private BookSectionDBHelper dbHelper;
	private LinearLayout tsg_mulu_fenye;
	private UserInfo userInfo;
	private TextView tsg_mulu;
	private TextView title;
	private TextView tsg_shuqian;
	private LinearLayout tsg_mulufenye;
	private LinearLayout tsg_mulu_shuqian;
	private LinearLayout mulu_item;

	private String bookPath = "/sdcard/meiliwenhua/";
	/**
	 * Chapter list used by both tabs, because every click listener indexes into it; loadData swaps
	 * in a new list object read from the database.
	 */
	private ArrayList<ReadSectionInfo> bookSectionInfos = new ArrayList<ReadSectionInfo>();
	private ArrayList<ReadSectionInfo> bookMarksInfos = new ArrayList<ReadSectionInfo>();
	/**
	 * Bookmark rows filled by shuQianhandler; the bookmark adapter holds a reference to this same
	 * list.
	 */
	private ArrayList<ReadSectionInfo> bookShuqianInfos = new ArrayList<ReadSectionInfo>();
	private boolean isRefresh = true;
	private int page = 1;
	private int totalPage = 1;
	private int type = 1;
	private Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				LoadingDialog.newInstance().show(getApplicationContext(), "加载中");
				break;
			case 1:
				LoadingDialog.newInstance().dismiss();
				break;

			default:
				break;
			}
		};
	};
	private Mulu_fenyeAdapter muluAdapter;
	private Mulu_fenyeAdapter shuqianAdapter;
	private LayoutInflater inflater;
	private ListView lv_mulu_fenye;
	private ListView lv_shuqian_fenye;
	private ImageView fenye_img;
	private Mulu_shuqianAdapter shuqianadapter;
	private FinalHttp finalHttp;
	private BookInfo bookInfo;
	/**
	 * Static, so the highlight marker of the last tapped row is shared by both adapters and
	 * outlives a single bind; only one marker is visible at a time.
	 */
	public static ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tsg_tushu_mulu);
		findViews();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static marker only when it belongs to this instance, so it does not keep this
		// destroyed activity's views alive, while a marker owned by another instance is left
		// alone.
		if (imageView != null && imageView.getContext() == this) {
			imageView = null;
		}
	}

	private Handler shuQianhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Only replies with what == 0 are handled; the loading dialog opened in getShuQian is
			// dismissed first.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					// Bookmarks are applied only when the reply's message is empty and its data is
					// not an empty string.
					if ("".equals(result.get("message"))) {
						if ("".equals(result.get("data"))) {
						} else {
							// The old rows are cleared and the adapter notified before parsing, so
							// if the reply holds no bookmarks the tab shows an empty list instead
							// of stale rows.
							bookShuqianInfos.clear();
							if (shuqianadapter != null) {
								shuqianadapter.notifyDataSetChanged();
							}
							Gson gson = new Gson();
							// The data field is already a parsed object, so it is written back to
							// JSON and read again with a TypeToken to get typed ReadSectionInfo
							// items.
							String json = gson.toJson(result.get("data"));
							ArrayList<ReadSectionInfo> data = gson
									.fromJson(
											json,
											new TypeToken<ArrayList<ReadSectionInfo>>() {
											}.getType());
							if (data.size() > 0) {
								bookShuqianInfos.addAll(data);
								System.out.println(bookShuqianInfos);
								// A fresh adapter is set on every non-empty reply, bound to the
								// same bookShuqianInfos list.
								shuqianadapter = new Mulu_shuqianAdapter(
										TuShuMuluActivity.this,
										bookShuqianInfos);
								lv_shuqian_fenye.setAdapter(shuqianadapter);
							}

						}

					}
				}
			}
		}
	};

	private void getShuQian() {
		// Bookmarks are requested only when online and when the chapter list is loaded, since a
		// bookmark tap indexes into that list.
		if (NetworkUtil.isNetworkConnected(TuShuMuluActivity.this)
				&& bookSectionInfos.size() > 0) {
			// Needs a stored user for the user id; the query pairs it with the book id.
			if (userInfo != null && bookSectionInfos.get(0) != null) {
				LoadingDialog.newInstance().show(TuShuMuluActivity.this, "");
				Log.e("mjq", "http://www.bookshop.example/profile/api/get_ecs_home_bookmarks.php"
						+ "?user_id=" + userInfo.getUserId() + "&articleid="
						+ bookInfo.getId());
				finalHttp.getMap("http://www.bookshop.example/profile/api/get_ecs_home_bookmarks.php"
						+ "?user_id=" + userInfo.getUserId() + "&articleid="
						+ bookInfo.getId(),
						shuQianhandler);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each switch to the chapter tab reloads the sections from the database and builds a new
		// adapter.
		case R.id.tsg_mulu:
			loadData();
			// The container holds one tab at a time, so it is emptied before the chosen tab layout
			// is added.
			tsg_mulu_fenye.removeAllViews();
			tsg_mulu_fenye.addView(tsg_mulufenye);
			fenye_img.setBackgroundResource(R.drawable.tsg_mulufenlei1);
			break;
		// Each switch to the bookmark tab sends a new bookmark request.
		case R.id.tsg_shuqian:
			getShuQian();
			tsg_mulu_fenye.removeAllViews();
			tsg_mulu_fenye.addView(tsg_mulu_shuqian);
			fenye_img.setBackgroundResource(R.drawable.tsg_mulufenlei2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		inflater = LayoutInflater.from(this);
		tsg_mulu_fenye = (LinearLayout) findViewById(R.id.tsg_mulu_fenye);
		tsg_mulu = (TextView) findViewById(R.id.tsg_mulu);
		fenye_img = (ImageView) findViewById(R.id.fenye_img);
		tsg_shuqian = (TextView) findViewById(R.id.tsg_shuqian);
		// Both tab layouts are inflated without a parent so they can be moved in and out of the
		// tsg_mulu_fenye container.
		tsg_mulufenye = (LinearLayout) inflater.inflate(
				R.layout.tsg_mulu_item, null);
		tsg_mulu_shuqian = (LinearLayout) inflater.inflate(
				R.layout.tsg_mulu_shuqian_item, null);
		title = (TextView) findViewById(R.id.title);
		// The list views live inside the detached tab layouts, so they are found there and not
		// through findViewById on the activity.
		lv_mulu_fenye = (ListView) tsg_mulufenye
				.findViewById(R.id.lv_tsg_mulu_fenye);
		lv_shuqian_fenye = (ListView) tsg_mulu_shuqian
				.findViewById(R.id.lv_tsg_shuqian_fenye);
	}

	@Override
	protected void initViews() {
		dialogTools = new DialogTools(TuShuMuluActivity.this);
		dbHelper = new BookSectionDBHelper(TuShuMuluActivity.this);
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// The first stored UserInfo is taken as the signed-in user; it stays null when none is
		// stored, which blocks the bookmark and purchase requests.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		Intent intent = getIntent();
		fenye_img.setBackgroundResource(R.drawable.tsg_mulufenlei1);
		tsg_shuqian.setOnClickListener(this);
		tsg_mulu.setOnClickListener(this);
		// The chapter list is loaded only when a book was passed in the intent.
		if (intent.getSerializableExtra("bookinfo") != null) {
			bookInfo = (BookInfo) intent.getSerializableExtra("bookinfo");
			title.setText(bookInfo.getName());
			loadData();
		}
		// The chapter tab is shown by default.
		tsg_mulu_fenye.removeAllViews();
		tsg_mulu_fenye.addView(tsg_mulufenye);
		fenye_img.setBackgroundResource(R.drawable.tsg_mulufenlei1);
	}

	public ArrayList<TsgMuLuEnt> insertData() {
		ArrayList<TsgMuLuEnt> insertMap = new ArrayList<TsgMuLuEnt>();
		for (int i = 0; i < 20; i++) {
			TsgMuLuEnt info = new TsgMuLuEnt();
			info.setMulu_item_name("第一章 第二回  进口量的设计费了肯德基");
			info.setMulu_item_img(Color.rgb(93, 181, 235));
			info.setMulu_item_name_color(Color.rgb(93, 181, 235));
			insertMap.add(info);
		}
		return insertMap;
	}

	/**
	 * Binds chapter rows; its position is the row's index in bookSectionInfos, which the click
	 * listener uses directly.
	 */
	class Mulu_fenyeAdapter extends BaseAdapter {
		private ArrayList<ReadSectionInfo> list;
		private Context context;
		private ArrayList<HashMap<String, Boolean>> selectList = new ArrayList<HashMap<String, Boolean>>(); // 记录ListView选中状态

		public Mulu_fenyeAdapter(Context context,
				ArrayList<ReadSectionInfo> list) {
			super();
			this.context = context;
			this.list = list;
		}

		public void initSelectList() {
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, Boolean> map = new HashMap<String, Boolean>();
				map.put("selected", false);
				selectList.add(map);
			}
		}

		public void setSelector(int position) {
			selectList.clear();
			initSelectList();
			selectList.get(position).put("selected", true);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row stores its views in a ViewHolder tag, and a reused row
			// reads them back.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tsg_tushu_mulu_item, null);
				holder.mulu_item_img = (ImageView) convertView
						.findViewById(R.id.mulu_item_img);
				holder.mulu_item_name = (TextView) convertView
						.findViewById(R.id.mulu_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.mulu_item_img.setBackgroundColor(Color.rgb(93, 181, 235));
			holder.mulu_item_name.setText(list.get(position).getZhangjie()
					+ "  " + list.get(position).getTitle());
			holder.mulu_item_name.setTextColor(Color.rgb(93, 181, 235));
			// The marker is hidden on every bind because a recycled row may still show a marker
			// from an earlier tap.
			holder.mulu_item_img.setVisibility(View.INVISIBLE);
			// A new listener is attached on each bind so it captures this row's current position
			// and marker.
			convertView.setOnClickListener(new SectionClickListener(
					holder.mulu_item_img, position));
			return convertView;
		}

	}

	/**
	 * Binds bookmark rows; unlike the chapter adapter it does not reset the marker's visibility on
	 * bind.
	 */
	class Mulu_shuqianAdapter extends BaseAdapter {
		private ArrayList<ReadSectionInfo> list;
		private Context context;

		public Mulu_shuqianAdapter(Context context,
				ArrayList<ReadSectionInfo> list) {
			super();
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			shuqianViewHolder holder;
			if (convertView == null) {
				holder = new shuqianViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tsg_tushu_mulu_item, null);
				holder.mulu_item_img = (ImageView) convertView
						.findViewById(R.id.mulu_item_img);
				holder.mulu_item_name = (TextView) convertView
						.findViewById(R.id.mulu_item_name);
				convertView.setTag(holder);
			} else {
				holder = (shuqianViewHolder) convertView.getTag();
			}

			holder.mulu_item_img.setBackgroundColor(Color.rgb(93, 181, 235));
			// Chapter number and title are joined by a single space here and by two spaces in the
			// chapter adapter.
			holder.mulu_item_name.setText(list.get(position).getZhangjie()
					+ " " + list.get(position).getTitle());

			holder.mulu_item_name.setTextColor(Color.rgb(93, 181, 235));
			// bookmarks point to the chapter's index in the full section list
			convertView.setOnClickListener(new SectionClickListener(
					holder.mulu_item_img, Integer.valueOf(list.get(position).getZhangjie())-1));
			return convertView;
		}

	}

	/**
	 * Holds the marker and title views of one recycled chapter row.
	 */
	class ViewHolder {
		ImageView mulu_item_img;
		TextView mulu_item_name;
	}

	class shuqianViewHolder {
		ImageView mulu_item_img;
		TextView mulu_item_name;
	}

	private void loadData() {
		// The stored list replaces the current one only when the database has sections for this
		// book; otherwise the previous, possibly empty, list stays.
		if (dbHelper.findAllSectionInfos(bookInfo.getId()).size() > 0) {
			bookSectionInfos = dbHelper.findAllSectionInfos(bookInfo.getId());
		}
		// The adapter is rebuilt rather than notified because bookSectionInfos may now point to a
		// new list object.
		muluAdapter = new Mulu_fenyeAdapter(TuShuMuluActivity.this,
				bookSectionInfos);
		lv_mulu_fenye.setAdapter(muluAdapter);
	}

	public void readSection(final ReadSectionInfo info) {
		// Only sections flagged as needing points are handled here; the dialog shows the point fee
		// the user will pay.
		if ("true".equals(info.getNeed_score())) {
			dialogTools.showDialogConfirm("要阅读下章需要扣除 "+info.getFee()+"积分",
					"确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The charge request is sent only when online and signed in; otherwise
							// confirming does nothing.
							if (NetworkUtil
									.isNetworkConnected(TuShuMuluActivity.this)
									&& userInfo != null) {
								System.out
										.println("http://www.bookshop.example/r/handle_readpoint.php"
												+ "?aid=" + info.getArticle_id()
												+ "&uid=" + userInfo.getUserId());
								finalHttp
										.getMap("http://www.bookshop.example/r/handle_readpoint.php"
												+ "?aid=" + info.getArticle_id()
												+ "&uid=" + userInfo.getUserId(),
												buyhandler);
							}
						}

						private Handler buyhandler = new Handler() {
							public void handleMessage(android.os.Message msg) {
								// The error value is turned into text before comparing, so a
								// missing value becomes "null" and matches no branch, leaving the
								// dialog open.
								if (msg.what == 0) {
									System.out.println(msg);
									HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
									// Codes 1, 2 and 4 only show the server message and close the
									// dialog; code 3 is the case where the section is opened.
									if ("1".equals(result.get("error") + "")) {
										Toast.makeText(TuShuMuluActivity.this,
												result.get("msg")+"", Toast.LENGTH_SHORT)
												.show();
										dialogTools.dismiss();
									} else if ("2".equals(result.get("error")
											+ "")) {
										Toast.makeText(TuShuMuluActivity.this,
												result.get("msg")+"", Toast.LENGTH_SHORT)
												.show();
										dialogTools.dismiss();
									} else if ("3".equals(result.get("error")
											+ "")) {
										Toast.makeText(TuShuMuluActivity.this,
												result.get("msg")+"", Toast.LENGTH_SHORT)
												.show();
										// On code 3 the section is saved to the database before it
										// is returned, so the stored copy reflects the purchase.
										dbHelper.UpdateSectionInfo(info,
												bookInfo.getId());
										dialogTools.dismiss();
										// As on the free path, an empty content string shows a "no
										// content" toast instead of returning.
										if(!"".equals(info.getContent())){
											Intent intent = new Intent(
													TuShuMuluActivity.this,
													BookActivity.class);
											intent.putExtra("position",
													info.getZhangjie());
											intent.putExtra("bookSectionInfo", info);
											// Returns the section and its chapter number to the
											// caller with result code 100 and closes the table of
											// contents.
											setResult(100, intent);
											finish();
										}else{
											Toast.makeText(TuShuMuluActivity.this, "该章节无内容", 1000).show();
										}
										
									} else if ("4".equals(result.get("error")
											+ "")) {
										Toast.makeText(TuShuMuluActivity.this,
												result.get("msg")+"", Toast.LENGTH_SHORT)
												.show();
										dialogTools.dismiss();
									}
								}
							};
						};
					});
		}
	}

	/**
	 * Handles a tap on either tab's row; position is always an index into bookSectionInfos, so a
	 * bookmark with chapter "5" opens index 4.
	 */
	class SectionClickListener implements View.OnClickListener {

		private int position;
		private int tempi;
		private ImageView img;
		
		public SectionClickListener(ImageView img, int position) {
			super();
			this.img = img;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Hides the marker of the previously tapped row before marking this one, so only one
			// row shows as selected.
			if(imageView!=null){
				imageView.setVisibility(View.INVISIBLE);
			}
			imageView = img;
			img.setVisibility(View.VISIBLE);
			// A section whose need_score is anything but the text "true" counts as free.
			if (!"true".equals(bookSectionInfos.get(position).getNeed_score())) {
				// A free section opens only if its content is not empty; otherwise a "no content"
				// toast is shown.
				if(!"".equals(bookSectionInfos.get(position).getContent())){
					Intent intent = new Intent(TuShuMuluActivity.this,
							BookActivity.class);
					intent.putExtra("position", bookSectionInfos.get(position)
							.getZhangjie());
					intent.putExtra("bookSectionInfo", bookSectionInfos.get(position));
					// Same result contract as the paid path: code 100 with the chapter number as
					// position and the section object.
					setResult(100, intent);
					finish();
				}else{
					Toast.makeText(TuShuMuluActivity.this, "该章节无内容", 1000).show();
				}
				
			} else {
				// Paid sections go through the confirmation and charge request in readSection
				// before they can open.
				readSection(bookSectionInfos.get(position));
			}
		}

	}
}
