/*
 * Shows a paged list of books for the category passed in the "booktype" intent extra, loading ten
 * records per request from the server. onCreate finds the views and wires the adapter and scroll
 * listener, then getData reads the category and starts a first load. Stopping at the bottom of the
 * list starts the next page. loadData and the handler share page, totalPage, isRefresh and
 * bookInfos: loadData decides which page to fetch, and the handler turns the server map into
 * BookInfo items, adds them to the list the adapter also holds, and refreshes the view. Tapping a
 * row opens a detail screen for that book.
 */
package com.dalvatra.meiliwenhua.libraries;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.BaseActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.BookTypeInfo;
import com.dalvatra.meiliwenhua.entity.TsgTuShuLieBiaoEnt;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图书馆列表
 */
public class TushuLieBiao extends BaseActivity implements OnScrollListener {

	private ImageView title_return;
	private ListView lv_tushuliebiao;

	/**
	 * The adapter holds this same list, so changes here followed by notifyDataSetChanged appear in
	 * the ListView.
	 */
	private ArrayList<BookInfo> bookInfos = new ArrayList<BookInfo>();
	private FinalHttp finalHttp;
	private Tsg_tslbAdapter adapter;

	/**
	 * 1-based page number sent as currentPage; loadData either resets it to 1 or advances it by
	 * one.
	 */
	private int page = 1;
	/**
	 * Page count derived from the last response; no request is made once page exceeds it.
	 */
	private int totalPage = 1;
	/**
	 * True for a fresh load that replaces the list, false for appending the next page; both
	 * loadData and the handler read it.
	 */
	private boolean isRefresh;

	private int type = 1;

	private BookTypeInfo bookTypeInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tushuguan_tushuliebiao);
		findViews();
		// findViews must run first because initViews uses the views it finds.
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_return:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		title_return = (ImageView) findViewById(R.id.title_return);
		lv_tushuliebiao = (ListView) findViewById(R.id.lv_tushuliebiao);
	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		adapter = new Tsg_tslbAdapter(TushuLieBiao.this, bookInfos);
		lv_tushuliebiao.setAdapter(adapter);
		lv_tushuliebiao.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lv_tushuliebiao.setOnScrollListener(this);
		title_return.setOnClickListener(this);

		// The first load starts only after the adapter is attached, so results have a view to
		// appear in.
		getData();
	}

	private void getData() {
		Intent intent = getIntent();
		if (intent != null) {
			// Without this extra bookTypeInfo stays null and loadData sends no request.
			bookTypeInfo = (BookTypeInfo) intent.getSerializableExtra("booktype");
		}
		isRefresh = true;
		loadData();
	}

	
	/**
	 * Receives the request result: what 0 means a response map arrived, and any other value is
	 * reported as a timeout.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			System.out.println(msg);
			if(msg.what==0){
				LoadingDialog.newInstance().dismiss();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				System.out.println(map.toString());
				// The error field is compared as text, so only a value whose string form is "0"
				// counts as success.
				if("0".equals(""+map.get("error"))){  //请求成功
					if(map.get("totalPage")!=null && !"".equals(""+map.get("totalPage"))){
						// totalPage 按记录总数返回，按每页10条换算成页数
						int total = Integer.parseInt(""+map.get("totalPage"));
						// For example, 25 records give 25 % 10 = 5, so 25 / 10 + 1 = 3 pages; 20
						// records give exactly 2.
						totalPage = total % 10 == 0 ? total / 10 : total/10 + 1;
					}else{
						// A missing or empty count means zero pages, which falls through to the
						// no-data message.
						totalPage = 0;
					}
					System.out.println(map);
					if(totalPage>0){   //只有当加载的数据是有数据的时候才去界面
						if(isRefresh){
							// A fresh load discards any rows still held before the new page is
							// added.
							bookInfos.clear();
						}
						
						Gson gson = new Gson(); 
						// The map holds generically parsed values, so the data entry is serialised
						// back to JSON and reparsed with a TypeToken into typed BookInfo objects.
						ArrayList<BookInfo> data = gson.fromJson(gson.toJson(map.get("data")), new TypeToken<ArrayList<BookInfo>>(){}.getType());
						// An empty or missing data array leaves both the list and the view
						// unchanged.
						if(data!=null&&data.size()>0){
							bookInfos.addAll(data);
							adapter.notifyDataSetChanged();
						}
						
					}else{
						Toast.makeText(TushuLieBiao.this, "暂无数据", 1000).show();
					}
				}else{
					Toast.makeText(TushuLieBiao.this, "请求失败", 1000).show();
				}
			}else{
				Toast.makeText(TushuLieBiao.this, "连接超时", 1000).show();
			}
			
			
			
		}
	};
	
	public ArrayList<TsgTuShuLieBiaoEnt> insertData() {

		ArrayList<TsgTuShuLieBiaoEnt> tsgList = new ArrayList<TsgTuShuLieBiaoEnt>();

		for (int i = 0; i <= 9; i++) {
			TsgTuShuLieBiaoEnt ttsl = new TsgTuShuLieBiaoEnt();
			ttsl.setItemImg(R.drawable.book5);
			ttsl.setBook_name("今晚打老虎");
			ttsl.setBook_author("周星驰");
			ttsl.setBook_profile("一个月黑风高的晚上。。。上上上。。。。。");
			tsgList.add(ttsl);
		}
		return tsgList;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling stops with the last row visible, giving one load attempt per
		// stop at the bottom.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
			if (view != null) {
				// Marks this as an append, so loadData advances the page instead of resetting it.
				isRefresh = false;
				loadData();
			}
		}
	}

	private void loadData() {
		// A fresh load restarts at page 1 and sets totalPage to 1, so the check below lets the
		// first request through before any count is known.
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			bookInfos.clear();
		} else {
			page++;
		}
		// No request is made past the last page, and with no network or no category nothing is
		// sent and no message is shown.
		if (page <= totalPage) {
			if (NetworkUtil.isNetworkConnected(this)) {
				if(bookTypeInfo!=null){
					LoadingDialog.newInstance().show(this, "");
					System.out.println("http://www.readerapp.example/profile/api/get_ecs_article_1.php?cat_id="+bookTypeInfo.getCat_id()+"&currentPage="+page+"&pageSize="+6);
					// pageSize 10 matches the ten-per-page conversion in the handler, which
					// receives the result.
					finalHttp.getMap("http://www.readerapp.example/profile/api/get_ecs_article_1.php?cat_id="+bookTypeInfo.getCat_id()+"&currentPage="+page+"&pageSize="+10, handler);
				}
				
			}
		}
	}

	/**
	 * Binds each BookInfo to a row view and reuses recycled rows through a ViewHolder.
	 */
	class Tsg_tslbAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<BookInfo> list;
		private FinalBitmap finalBitmap;

		public Tsg_tslbAdapter(Context context, ArrayList<BookInfo> list) {
			super();
			this.context = context;
			this.list = list;
			finalBitmap = AppApplication.instance.getFinalBitmap();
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
			ViewHolder vh = null;
			// Only a new row inflates the layout and looks up its child views; a recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.tsg_tushuliebiao_item, null);
				vh.item_img = (ImageView) convertView.findViewById(R.id.item_img);
				vh.book_name = (TextView) convertView.findViewById(R.id.book_name);
				vh.book_author = (TextView) convertView.findViewById(R.id.book_author);
				vh.book_profile = (TextView) convertView.findViewById(R.id.book_profile);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			// The image field is a path relative to the server root, joined to the host to form
			// the URL.
			finalBitmap.display(vh.item_img, "http://www.readerapp.example/"+list.get(position).getImage());
			
			vh.book_name.setText(list.get(position).getName());
			vh.book_author.setText(list.get(position).getAuthor());
			vh.book_profile.setText(list.get(position).getNote());

			// The listener is replaced on every bind, so a recycled row always opens the book now
			// at its position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, TsgTuShuLieBiaoInfo.class);
					// BookInfo is passed as Serializable under the "bookinfo" key for the detail
					// screen to read.
					intent.putExtra("bookinfo", (Serializable)list.get(position));
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls.
	 */
	class ViewHolder {
		ImageView item_img;
		TextView book_name;
		TextView book_author;
		TextView book_profile;
	}

}
