/*
 * Shows a paged list of library books from a server search, either filtered by the category in the
 * incoming sousuoDto or by name alone. initView reads the intent extras, chooses the query mode
 * (posstion 1 or 2) and requests page 1 through getdata. postMap delivers the reply to handler,
 * which rebuilds or extends booklist, and homeAdapter renders that same list. Pull-to-refresh goes
 * through RefreshData, and scrolling near the end goes through onLoadData. Both reuse the stored
 * mode and name, with currentPage, pagecount and isLoading shared between them.
 */
package com.dalvatra.meiliwenhua.shangcheng;

import android.content.Context;
import android.content.Intent;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.libraryHome;
import com.dalvatra.meiliwenhua.data.sousuoDto;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class tuShuSouSuo extends BaseActivity {

	/**
	 * Page most recently requested. Starts at 1, and onLoadData raises it before each further
	 * request.
	 */
	private int currentPage = 1;
	/**
	 * Total page count taken from the last successful reply. While it stays 0, onLoadData never
	 * requests another page.
	 */
	private int pagecount = 0;
	private String id = "";
	private String name ="";
	private PullToRefreshListView listview;
	private homeAdapter adapter;
	private FinalHttp finalHttp;
	private sousuoDto dto;
	/**
	 * Query mode chosen in initView: 1 searches within dto's category, 2 searches by name only.
	 * RefreshData and onLoadData branch on it.
	 */
	private int posstion = 0;
	/**
	 * Backing list shared with homeAdapter, so filling it and calling notifyDataSetChanged is
	 * enough to show new rows.
	 */
	private ArrayList<libraryHome> booklist = new ArrayList<libraryHome>();
	/**
	 * Set when a request is posted and cleared by handler, so scroll events don't fire duplicate
	 * page requests.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tushusousuo);

		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			// 返回
			finish();
			break;

		default:
			break;
		}
	}

	protected void initView() {
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		listview = (PullToRefreshListView) findViewById(R.id.list);
		
		 dto= (sousuoDto) getIntent().getSerializableExtra("sousuoDto");
		 name =getIntent().getStringExtra("name");
		
		// With a dto, the title prefers the passed name unless it is empty or the literal string
		// "null", in which case it falls back to the category name.
		if(dto != null){
			if(!"".equals(name) && !"null".equals(name)){
				((TextView) findViewById(R.id.tvTopTitle)).setText(name);
			}else{
				((TextView) findViewById(R.id.tvTopTitle)).setText(dto.getName());
			}
			posstion = 1;
			getdata(dto.getId(),name,10,1);
		}else{
			((TextView) findViewById(R.id.tvTopTitle)).setText(name);
			posstion = 2;
			getdata("",name,10,1);
		}

		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				RefreshData();
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// Loads the next page once the last visible row is within three rows of the
					// end. For example, first 5 plus visible 8 plus 3 gives 16, which is more than
					// a total of 15, so it loads. With a total of 20 it does not.
					boolean loadMore = firstVisibleItem + visibleItemCount + 3 > totalItemCount;
					if (loadMore) {
						onLoadData();
					}
				}
			}
		});
	}
	private void getdata(String prodTypeId, String name, int pageSize,
			int pageNumber) {
		// Without a connection nothing is sent and only a toast is shown.
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				showWaitingView();

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("prodCatId", "");
				params.put("prodTypeId", prodTypeId);
				// An empty or literal "null" name is sent as an empty string, so the server
				// applies no name filter.
				if (!"".equals(name) && !"null".equals(name)) {
					params.put("name", name );
				} else {
					params.put("name", "");
				}
				params.put("pageSize", pageSize+"");
				params.put("pageNumber", pageNumber+"");

				String url = "http://api.example:8080/mlwh-app/library/libraryProductionList.do";
				postMap(url, params, handler);
				isLoading = true;

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			if (this != null) {
				shortToast("网络连接不可用");
			}
		}
	}
	
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Every reply, good or bad, ends the loading state, hides the waiting view and stops
			// the pull-to-refresh spinner before it is parsed.
			isLoading = false;
			hideWaitingView();
			Utils.postRefreshComplete(listview);
			switch (msg.what) {

			// Message code 0 carries the parsed response map. Any other code is treated as a
			// network failure below.
			case 0:
				HashMap<String, Object> object = (HashMap<String, Object>) msg.obj;
				try {
					String status = object.get("resultCode") + "";
					if ("1".equals(status)) {

						Gson gson = new Gson();
						// The list is serialised back to JSON and read again with a TypeToken to
						// turn the untyped maps into libraryHome objects.
						HashMap map = (HashMap) object.get("data");

						ArrayList<libraryHome> list = gson.fromJson(
								gson.toJson(map.get("list")),
								new TypeToken<List<libraryHome>>() {
								}.getType());
						pagecount = (Integer) map.get("pageCount");
						// A first-page reply replaces all rows. Later pages are appended.
						if (currentPage == 1) {
							booklist.clear();
						}
						if (list != null && list.size() > 0) {
						
							booklist.addAll(list);
							if (currentPage == 1) {
								// On page 1 a fresh adapter is bound to booklist. Later pages only
								// notify the existing adapter, which assumes page 1 already
								// created it.
								adapter = new homeAdapter(
										tuShuSouSuo.this,booklist);
								listview.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							
						}else {
							
							// An empty first page still binds an adapter, so rows left from an
							// earlier search are cleared from the screen.
							if (currentPage == 1) {
								shortToast("暂无数据");
								adapter = new homeAdapter(
										tuShuSouSuo.this, booklist);
								listview.setAdapter(adapter);
							}
						}

					} else {
						if (tuShuSouSuo.this != null) {
							String toast = object.get("resultMsg") + "";
							shortToast(toast);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (tuShuSouSuo.this != null) {

					shortToast("网路不给力!");
				}
				break;

			}
		}
	};
	
	/**
	 * Restarts at page 1 with the query chosen in initView; the rows are replaced when the
	 * response arrives.
	 */
	public void RefreshData() {
		currentPage = 1;
		if(posstion == 1){
			getdata(dto.getId(),name,10,1);
		}else if(posstion == 2){
			
			getdata("",name,10,1);
		}

	}
	public void onLoadData() {
		if (isLoading) {
			return;
		}

		// Stops at the last page reported by the server. With pagecount 3, pages 2 and 3 are
		// fetched, and the next attempt shows the end-of-data toast.
		if (currentPage < pagecount) {
			currentPage++;
			if(posstion == 1){
			
				getdata(dto.getId(),name,10,currentPage);
			}else if(posstion == 2){
				getdata("",name,10,currentPage);
			}
		} else {
			shortToast("数据已加载完...");
		}
	}
	/**
	 * 库首页列表adapter
	 */
	public class homeAdapter extends BaseAdapter {
		private ArrayList<libraryHome> list;
		private LayoutInflater inflater;
		private Context context;

		public homeAdapter(Context context, ArrayList<libraryHome> list) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * 获取总数量
		 */
		@Override
		public int getCount() {
			// Shows zero rows when the list is null or empty.
			return (list != null && list.size() > 0) ? list.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Recycles rows through ViewHolder, so every field must be set on each bind or a reused
		 * row keeps the old book's text.
		 */
		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
			final ViewHolder holder ;
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.book_item, null);
				holder.tu= (ImageView) convertView.findViewById(R.id.tu);
				holder.shuming= (TextView) convertView.findViewById(R.id.shuming);
				holder.jianjie= (TextView) convertView.findViewById(R.id.jianjie);
				holder.time= (TextView) convertView.findViewById(R.id.time);
				holder.zuozhe= (TextView) convertView.findViewById(R.id.zuozhe);
				convertView.setTag(holder);	
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final libraryHome info = list.get(i);
			holder.shuming.setText(info.getName()+"");
			holder.jianjie.setText(info.getDepict()+"");
			
			if(info.getChapterAddTime() != null && !"".equals(info.getChapterAddTime())){
				// Keeps only the first ten characters of the update time, so any non-empty value
				// is expected to be at least that long.
				holder.time.setText("更新时间："+info.getChapterAddTime().substring(0, 10));}
			else {
				holder.time.setText("更新时间：");
			}
			      
			// A failure while setting the author or loading the cover is printed, and the rest of
			// the row still shows.
			try {
				holder.zuozhe.setText("作者："+info.getAuthorName());
				showImageByLoader(info.getHeadImgUrl(), holder.tu, optionsBook, 4);// 头像
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			final String id =info.getId();
			
			// The listener is reattached on each bind so that a recycled row opens its current
			// book, passing its id as the "IDX" extra.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent intent = new Intent(context,BookReplyListActivity.class);
					intent.putExtra("IDX", id);
					
					context.startActivity(intent);

				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView tu;
			TextView shuming;
			TextView jianjie;
			TextView time;
			TextView zuozhe;

		}

	}


}
