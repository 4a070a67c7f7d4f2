/*
 * Lists books that match the "keywords" extra, fetched page by page from the server, and opens a
 * detail screen when a row is tapped. initViews binds the adapter to bookInfos and calls getData,
 * which reads the keywords and starts a refresh. loadData sets the page and sends the request, and
 * handler parses the reply into bookInfos and notifies the adapter. Scrolling to the bottom asks
 * for the next page. A failed page load steps page back so that the same page is requested again.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.TsgTuShuLieBiaoEnt;
import com.dalvatra.meiliwenhua.libraries.TsgTuShuLieBiaoInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图书搜索结果列表
 */
public class SousuoListActivity extends BaseActivity implements AbsListView.OnScrollListener {

	private ImageView title_return;

	private ListView lv_tushuliebiao;

	private Tsg_tslbAdapter adapter;

	private FinalHttp finalHttp;
	/**
	 * The adapter keeps this same list, so changes made here show after notifyDataSetChanged.
	 */
	private ArrayList<BookInfo> bookInfos = new ArrayList<BookInfo>();

	/**
	 * page is the page last requested. totalPage is reset to 1 on refresh so the first request
	 * passes the page check; the server's count then replaces it.
	 */
	private int page = 1;
	private int totalPage = 1;
	private boolean isRefresh;
	private String keywords;
	private int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tushuguan_tushuliebiao);
		findViews();
		initViews();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_return:
			SousuoListActivity.this.finish();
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
		adapter = new Tsg_tslbAdapter(SousuoListActivity.this, bookInfos);
		lv_tushuliebiao.setAdapter(adapter);
		lv_tushuliebiao.setSelector(new ColorDrawable(0));
		lv_tushuliebiao.setOnScrollListener(this);
		title_return.setOnClickListener(this);
		getData();
	}

	private void getData() {
		Intent in = getIntent();
		if(in!=null){
			keywords = in.getStringExtra("keywords");
		}

		isRefresh = true;
		loadData();
	}

	public ArrayList<TsgTuShuLieBiaoEnt> insertData() {
		ArrayList<TsgTuShuLieBiaoEnt> list = new ArrayList<TsgTuShuLieBiaoEnt>();
		for (int i = 0; i < 10; i++) {
			TsgTuShuLieBiaoEnt tsgTuShuLieBiaoEnt = new TsgTuShuLieBiaoEnt();
			tsgTuShuLieBiaoEnt.setItemImg(R.drawable.book5);
			tsgTuShuLieBiaoEnt.setBook_name("今晚打老虎");
			tsgTuShuLieBiaoEnt.setBook_author("周星驰");
			tsgTuShuLieBiaoEnt.setBook_profile("一个月黑风高的晚上。。。上上上。。。。。");
			list.add(tsgTuShuLieBiaoEnt);
		}
		return list;
	}

	/**
	 * A non-static inner class, so startActivity in the row listener is the activity's own method.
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
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.tsg_tushuliebiao_item, null);
				holder.item_img = (ImageView) convertView.findViewById(R.id.item_img);
				holder.book_name = (TextView) convertView.findViewById(R.id.book_name);
				holder.book_author = (TextView) convertView.findViewById(R.id.book_author);
				holder.book_profile = (TextView) convertView.findViewById(R.id.book_profile);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Image paths are relative and are joined to the site root before FinalBitmap loads
			// them.
			finalBitmap.display(holder.item_img, "http://www.bookshop.example/" + list.get(position).getImage());
			holder.book_name.setText(list.get(position).getName());
			holder.book_author.setText(list.get(position).getAuthor());
			holder.book_profile.setText(list.get(position).getNote());
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context, TsgTuShuLieBiaoInfo.class);
					// Books whose typename contains "漫" get type "17" and all others get "15". The
					// whole BookInfo is passed under "bookinfo".
					if (list.get(position).getTypename().contains("漫")) {
						in.putExtra("type", "17");
					} else {
						in.putExtra("type", "15");
					}
					in.putExtra("bookinfo", list.get(position));
					startActivity(in);
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		ImageView item_img; // 图书图片
		TextView book_name;// 图书名称
		TextView book_author; // 图书作者
		TextView book_profile; // 图书简介

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling stops with the last loaded row visible.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && view != null) {
			isRefresh = false;
			loadData();
		}
	}

	private void loadData() {
		// A refresh starts again at page 1 and empties the list. A scroll load adds one to page
		// only when the network is up, and the result is then checked against totalPage. With
		// totalPage 3, a scroll from page 3 makes page 4, and no request is sent.
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			bookInfos.clear();
		} else if (NetworkUtil.isNetworkConnected(this)) {
			page++;
		}
		if (page <= totalPage) {
			if (NetworkUtil.isNetworkConnected(this)) {

				// With no keywords extra, nothing is requested and the list stays empty.
				if(keywords!=null){
					// The loading dialog is shown for each request and dismissed in every branch
					// of handler.
					LoadingDialog.newInstance().show(this, "");
					System.out.println("http://www.bookshop.example/profile/api/get_ecs_article_1.php?keyword="+ Uri.encode(keywords) + "&currentPage=" + page + "&pageSize=6");
					// The request asks for 10 rows per page, the same size handler divides by.
					finalHttp.getMap("http://www.bookshop.example/profile/api/get_ecs_article_1.php?keyword="+ Uri.encode(keywords) + "&currentPage=" + page + "&pageSize=10",handler);
				}
				
			}
		}
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				System.out.println(map.toString());
				if ("0".equals(map.get("error") + "")) {
					if (!"".equals(map.get("totalPage") + "")) {
						int count = Integer.parseInt(map.get("totalPage") + "");
						// Row count to pages, rounding up: 7 gives 1, and 20 gives exactly 2. An
						// empty value sets 0 and shows the no-data toast.
						totalPage = count % 10 == 0 ? count / 10 : count / 10 + 1;
					} else {
						totalPage = 0;
					}
					System.out.println(map);
					if (totalPage > 0) {
						// A refresh clears again here because loadData's clear ran before the
						// reply arrived.
						if (isRefresh) {
							bookInfos.clear();
						}
						Gson gson = new Gson();
						// data comes out of the map as an untyped Object, so it is written back to
						// JSON and read again as a typed BookInfo list.
						ArrayList<BookInfo> data = gson.fromJson(gson.toJson(map.get("data")), new TypeToken<ArrayList<BookInfo>>() {
						}.getType());
						if (data != null && data.size() > 0) {
							bookInfos.addAll(data);
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(SousuoListActivity.this, "暂无数据", 1000).show();
					}
				} else {
					Toast.makeText(SousuoListActivity.this, "请求失败", 1000).show();
					// A failed scroll load steps page back, for example from 3 to 2, so the next
					// scroll asks for page 3 again. A refresh leaves page at 1.
					if (!isRefresh) {
						page--;
					}
				}

			} else {
				Toast.makeText(SousuoListActivity.this, "连接超时", 1000).show();
				// The same rollback as a server error, so a timed-out page can be requested again.
				if (!isRefresh) {
					page--;
				}
				LoadingDialog.newInstance().dismiss();
			}
		}

	};

}
