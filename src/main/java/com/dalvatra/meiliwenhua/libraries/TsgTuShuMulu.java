/*
 * Shows a book's table of contents and its bookmark as two swappable tabs, and returns the user's
 * pick to the calling screen as an activity result. The catalogue comes from the server: loadData
 * starts an HTTP request, and the response arrives in handler, which parses it into
 * ReadSectionInfo rows for Mulu_fenyeAdapter. The bookmark is read from the local FinalDb for the
 * stored user and the current book, and is shown by Mulu_shuqianAdapter. Tapping a chapter
 * finishes with result code 100 and the section, book and totalNumber; tapping the bookmark
 * finishes with code 150 and the MarkInfo. findViews must run before initViews, because initViews
 * uses the views and panels it creates.
 */
package com.dalvatra.meiliwenhua.libraries;

import android.app.Activity;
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
import com.dalvatra.meiliwenhua.entity.BookSectionInfo;
import com.dalvatra.meiliwenhua.entity.MarkInfo;
import com.dalvatra.meiliwenhua.entity.ReadSectionInfo;
import com.dalvatra.meiliwenhua.entity.TsgMuLuEnt;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.textreader.BookActivity;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图书目录与书签界面
 */
public class TsgTuShuMulu extends BaseActivity {
	private String bookPath = "/sdcard/meiliwenhua/";
	private LinearLayout tsg_mulu_fenye,mulu_item;
	private TextView tsg_mulu,tsg_shuqian;
	private LinearLayout tsg_mulufenye,tsg_mulu_shuqian;
	private LayoutInflater inflater;
	private ImageView fenye_img;
	private ListView lv_mulu_fenye,lv_shuqian_fenye;
	/**
	 * Static, so it is shared by every instance of this activity and outlives each one; it holds
	 * the last shown selection indicator, which each row click hides again.
	 */
	public static ImageView imageView;
	private MarkInfo markInfo;
	private TextView title;
	private ArrayList<BookSectionInfo> bookSectionInfos = new ArrayList<BookSectionInfo>();
	/**
	 * Despite its name, holds the chapter catalogue parsed by handler; it is replaced by a new
	 * list on each successful response.
	 */
	private ArrayList<ReadSectionInfo> bookMarksInfos = new ArrayList<ReadSectionInfo>();
	/**
	 * Holds at most one entry, the first bookmark found for this user and book.
	 */
	private ArrayList<MarkInfo> bookShuqianInfos = new ArrayList<MarkInfo>();
	private BookInfo bookInfo;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private FinalHttp finalHttp;
	private boolean isRefresh = true;
	private int page = 1;
	private int totalPage = 1;
	private int type = 1;
	private Mulu_fenyeAdapter muluAdapter;
	private Mulu_shuqianAdapter shuqianadapter;
	private Mulu_fenyeAdapter shuqianAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tsg_tushu_mulu);
		findViews();
		initViews();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The catalogue is requested from the server again on every press of this tab, not only on
		// the first.
		case R.id.tsg_mulu://目录按钮
			loadData();
			tsg_mulu_fenye.removeAllViews();
			tsg_mulu_fenye.addView(tsg_mulufenye);
			fenye_img.setBackgroundResource(R.drawable.tsg_mulufenlei1);
			break;
		case R.id.tsg_shuqian://书签按钮
			// Only the first stored bookmark for this user and book is used; if none exists a
			// toast is shown, but the bookmark panel is still swapped in below.
			if (userInfo != null && bookInfo != null && finalDb.findAllByWhere(MarkInfo.class, "user_id='" + userInfo.getUserId() + "' and book_id='" + bookInfo.getId() + "'").size()>0) {
				markInfo=finalDb.findAllByWhere(MarkInfo.class, "user_id='" + userInfo.getUserId() + "' and book_id='" + bookInfo.getId() + "'").get(0);
				// A bookmark with position below 1 is ignored, so the list keeps whatever adapter
				// it had before (none on the first visit).
				if (markInfo!=null&&markInfo.getBookposition()>=1) {
					bookShuqianInfos.clear();
					bookShuqianInfos.add(markInfo);
					shuqianadapter = new Mulu_shuqianAdapter(this,bookShuqianInfos,this);
					lv_shuqian_fenye.setAdapter(shuqianadapter);
				}
			}else{
				Toast.makeText(this, "暂无书签", Toast.LENGTH_SHORT).show();
			}
			// Both panels are detached views made in findViews, so a tab switch means emptying the
			// container and adding the other panel.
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
		// Each panel is inflated once here and kept; its ListView is found inside it rather than
		// in the activity layout.
		inflater = LayoutInflater.from(this);
		tsg_mulu_fenye = (LinearLayout) findViewById(R.id.tsg_mulu_fenye);
		tsg_mulu = (TextView) findViewById(R.id.tsg_mulu);
		fenye_img = (ImageView) findViewById(R.id.fenye_img);
		tsg_shuqian = (TextView) findViewById(R.id.tsg_shuqian);
		tsg_mulufenye = (LinearLayout) inflater.inflate(R.layout.tsg_mulu_item, null);
		tsg_mulu_shuqian = (LinearLayout) inflater.inflate(R.layout.tsg_mulu_shuqian_item, null);
		title = (TextView) findViewById(R.id.title);
		lv_mulu_fenye = (ListView) tsg_mulufenye.findViewById(R.id.lv_tsg_mulu_fenye);
		lv_shuqian_fenye = (ListView) tsg_mulu_shuqian.findViewById(R.id.lv_tsg_shuqian_fenye);
	}
	@Override
	protected void initViews() {
		// Only the first stored UserInfo counts as the current user; with none, userInfo stays
		// null and loadData does nothing.
		finalDb=AppApplication.instance.getFinalDb();
    	finalHttp=AppApplication.instance.getFinalHttp();
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}
		Intent intent=getIntent();
		fenye_img.setBackgroundResource(R.drawable.tsg_mulufenlei1);
		tsg_shuqian.setOnClickListener(this);
		tsg_mulu.setOnClickListener(this);
		// The title and the first catalogue load happen only when the caller passed a BookInfo
		// under "bookinfo".
		if (intent.getSerializableExtra("bookinfo")!=null) {
			bookInfo=(BookInfo) intent.getSerializableExtra("bookinfo");
			title.setText(bookInfo.getName());
			loadData();
		}
		// The catalogue tab is shown first, whatever was loaded.
		tsg_mulu_fenye.removeAllViews();
		tsg_mulu_fenye.addView(tsg_mulufenye);
		fenye_img.setBackgroundResource(R.drawable.tsg_mulufenlei1);
	}

	/**
	 * Returns 20 identical entries with fixed text and colours.
	 */
	public ArrayList<TsgMuLuEnt> insertData(){
		ArrayList<TsgMuLuEnt> list=new ArrayList<TsgMuLuEnt>();
		for (int i = 0; i < 20; i++) {
			TsgMuLuEnt info = new TsgMuLuEnt();
			info.setMulu_item_name("第一章 第二回  进口量的设计费了肯德基");
			info.setMulu_item_img(Color.rgb(93, 181, 235));
			info.setMulu_item_name_color(Color.rgb(93, 181, 235));
			list.add(info);
		}
		return list;
	}
	/**
	 * Needs both a stored user and a network connection; otherwise no dialog is shown and no
	 * request starts. The loading dialog opened here is closed by handler when the response
	 * arrives.
	 */
	private void loadData() {
		if (userInfo != null && NetworkUtil.isNetworkConnected(TsgTuShuMulu.this)) {
			LoadingDialog.newInstance().show(TsgTuShuMulu.this, "");
			Log.e("mjq", "http://www.reader.example/profile/api/api.php?c=do_read&m=get_catalog&uid="+userInfo.getUserId()+"&book_id="+bookInfo.getId());
			finalHttp.getMap("http://www.reader.example/profile/api/api.php?c=do_read&m=get_catalog&uid="+userInfo.getUserId()+"&book_id="+bookInfo.getId(), handler);
		}
	}
	/**
	 * Set from the response's "key" field and passed on to the reader with the chosen chapter.
	 */
	private int totalNumber;
	/**书籍目录的适配器*/
	class Mulu_fenyeAdapter extends BaseAdapter{
		private Context context;
		private ArrayList<ReadSectionInfo> list;
		private ArrayList<HashMap<String, Boolean>> selectList = new ArrayList<HashMap<String,Boolean>>();
		public Mulu_fenyeAdapter(Context context,ArrayList<ReadSectionInfo> list){
			this.context = context;
			this.list = list;
		}
		
		/**
		 * Appends one "selected"=false flag per row; setSelector clears the list first, so the
		 * flags never pile up.
		 */
		public void initSelectList(){
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, Boolean> map = new HashMap<String, Boolean>();
				map.put("selected", false);
				selectList.add(map);
			}
		}
		
		/**
		 * position must be below list.size(), or the get call throws; only that one row is then
		 * marked selected.
		 */
		public void setSelector(int position){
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			// Row views are reused through the tag; a new view is inflated only when none is
			// given.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.tsg_tushu_mulu_item, null);
				holder.mulu_item_img = (ImageView) convertView.findViewById(R.id.mulu_item_img);
				holder.mulu_item_name = (TextView) convertView.findViewById(R.id.mulu_item_name);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ReadSectionInfo readSectionInfo =list.get(position);
			holder.mulu_item_img.setBackgroundColor(Color.rgb(93, 181, 235));
			// The label is the chapter number, two spaces and the title, e.g. chapter "3" titled
			// "Start" gives "3  Start".
			holder.mulu_item_name.setText(list.get(position).getZhangjie()+"  "+list.get(position).getTitle());
			holder.mulu_item_name.setTextColor(Color.rgb(93, 181, 235));
			// Integer.valueOf throws NumberFormatException if the chapter field is not a whole
			// number; the value is only logged.
			final int zhangjie=Integer.valueOf(list.get(position).getZhangjie());
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (imageView != null) {
						// 初始化上次选中的数据
						imageView.setVisibility(View.INVISIBLE);
					}
					Intent intent =new Intent(TsgTuShuMulu.this,BookActivity.class);
					intent.putExtra("readSectionInfo", readSectionInfo);
					intent.putExtra("bookInfo", bookInfo);
					intent.putExtra("totalNumber", totalNumber);
					Log.e("mjq", "zhangjie="+zhangjie+"  "+"need_score= fee=  "+"bookInfo.getId()="+bookInfo.getId());
					// Code 100 tells the caller a catalogue chapter was picked; finish then closes
					// this screen.
					setResult(100, intent);
					finish();
				}
			});
			return convertView;
		}
	}
	/**书籍书签的适配器*/
	class Mulu_shuqianAdapter extends BaseAdapter{
		private Context context;
		private ArrayList<MarkInfo> list;
		private Activity activity;
		public Mulu_shuqianAdapter(Context context,ArrayList<MarkInfo> list,Activity activity){
			this.context = context;
			this.list = list;
			this.activity = activity;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			shuqianViewHolder holder ;
			if (convertView == null) {
				holder = new shuqianViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.tsg_tushu_mulu_item, null);
				holder.mulu_item_img = (ImageView) convertView.findViewById(R.id.mulu_item_img);
				holder.mulu_item_name = (TextView) convertView.findViewById(R.id.mulu_item_name);
				convertView.setTag(holder);
			}else {
				holder = (shuqianViewHolder) convertView.getTag();
			}
			holder.mulu_item_img.setBackgroundColor(Color.rgb(93, 181, 235));
			// The label is built from the bookmark position, e.g. position 5 gives "第5章".
			holder.mulu_item_name.setText("第"+list.get(position).getBookposition()+"章");
			holder.mulu_item_name.setTextColor(Color.rgb(93, 181, 235));
			// Bookmark rows hide the coloured marker that catalogue rows show.
			holder.mulu_item_img.setVisibility(View.GONE);
			final String zhangjie=new StringBuilder().append(list.get(position).getBookposition()).toString();
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (imageView != null) {
						// 初始化上次选中的数据
						imageView.setVisibility(View.INVISIBLE);
					}
					Log.e("mjq", "zhangjie=3="+zhangjie);
					Intent intent =new Intent(TsgTuShuMulu.this,BookActivity.class);
					// Sends the activity's markInfo rather than the row item; since the list only
					// ever holds markInfo, they are the same object.
					intent.putExtra("MarkInfo", markInfo);
					// Code 150 tells the caller a bookmark was picked, as distinct from code 100
					// for a chapter.
					setResult(150, intent);
					finish();
				}
			});
			return convertView;
		}
	}
	class shuqianViewHolder {
		ImageView mulu_item_img;
		TextView mulu_item_name; 
	}
	class ViewHolder {
		ImageView mulu_item_img;
		TextView mulu_item_name;
		
	}
	/**
	 * Keeps one indicator visible at a time: the one shown before is hidden, then this one is
	 * shown and stored in the static imageView.
	 */
	class ImageSelectListener implements View.OnClickListener {
		private ImageView img;
		private int position;
		public ImageSelectListener(ImageView img, int position) {
			this.img = img;
			this.position = position;
		}
		private int tempi;
		@Override
		public void onClick(View v) {
			if (imageView != null) {
				// 初始化上次选中的数据
				imageView.setVisibility(View.INVISIBLE);
			}
			imageView = img;
			img.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Receives the result of the catalogue request on the main thread and closes the loading
	 * dialog first in every case.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			// Only what == 0 is handled; any other value just closes the dialog and leaves the
			// list as it was.
			if (msg.what == 0) {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				Log.e("mjq", result.toString());
				Log.e("mjq", "222222222 "+result.get("status"));
				// The status is turned into a string before the comparison, so a string "1" and an
				// Integer 1 both count as success.
				if ("1".equals("" + result.get("status"))) {
					if (result.get("data") != null) {
						HashMap<String, Object> results = (HashMap<String, Object>) result.get("data");
						if (results.get("key") != null) {
							totalNumber = (Integer)results.get("key");
						}
						bookMarksInfos = new ArrayList<ReadSectionInfo>();
						Gson gson = new Gson();
						// json转list。
						bookMarksInfos = gson.fromJson(gson.toJson(results.get("data")), new TypeToken<ArrayList<ReadSectionInfo>>() {}.getType());
						
						Log.e("mjq", "返回数据的大小==="+bookMarksInfos.size());
						// An empty catalogue leaves the previous adapter in place.
						if (bookMarksInfos.size()>0) {
							muluAdapter = new Mulu_fenyeAdapter(TsgTuShuMulu.this, bookMarksInfos);
							lv_mulu_fenye.setAdapter(muluAdapter);
						}
					}
				}else {
					// On a failed status the server's "msg" text is shown as is, or "null" if it
					// is missing.
					Toast.makeText(TsgTuShuMulu.this, ""+result.get("msg"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
