/*
 * Shows the signed-in user's contributions in a paged, pull-to-refresh list, filtered by one of
 * three tabs. Each tab click sets `type` (0, 1 or 2) and `isRefresh`, and then `loadData` resets
 * or advances `page` and sends a GET request whose reply goes to `handler`. The handler turns the
 * returned item count into `totalPage`. On a refresh it first clears the list, then decodes "data"
 * into `cInfos`. The adapter reads `cInfos` by reference, so changing that list and calling
 * `notifyDataSetChanged` is enough to redraw. Tapping a row on the third tab opens
 * `ShibaiyuanyinActivity` with that contribution's message.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.ContributeInfo;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.RefreshableListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 投稿管理
 */
public class TougaoguanliActivity extends SubActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RefreshableListView.OnRefreshListener{

	private RelativeLayout rldengdai,rltongguo,rlfail;
	private TextView tvdengdai,tvtongguo,tvfail;
	private View vdengdai,vtongguo,vfail;
	private ImageView exit,nodata;
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>(); 
	private RefreshableListView listView;
	private TougaoAdapter adapter;
	/**
	 * Backing list for the adapter; the adapter holds this same instance, so it must be cleared
	 * and filled in place, never replaced.
	 */
	private ArrayList<ContributeInfo> cInfos = new ArrayList<ContributeInfo>();
	/**
	 * `page` is 1-based and is sent as currentPage; `totalPage` caps paging; `type` is sent as the
	 * isopen parameter and is set to 0 by `getData` before the first request.
	 */
	private int page = 1,totalPage = 1,type = 1;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private UserInfo userInfo;
	/**
	 * True makes the next load start again at page 1 and replace the list; false makes it fetch
	 * the next page and append.
	 */
	private boolean isRefresh = true;
	
	/**
	 * Created on the activity's main thread, so replies are handled on the UI thread. The loading
	 * dialog is dismissed for every message, but only what == 0 with an empty "message" changes
	 * the list.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (msg.what == 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
				System.out.println(result);
				if ("".equals(result.get("message"))) {
					if(!"".equals(result.get("totalPage")+"") && !"0".equals(result.get("totalPage")+"")){
						// "totalPage" holds the item count; convert it to pages of 10
						int size = Integer.parseInt(result.get("totalPage")+"");
						// Pages of 10 are rounded up, e.g. 23 items gives 23/10 = 2 with remainder
						// 3, so 3 pages; 20 items gives exactly 2.
						if (size % 10 == 0) {
							totalPage = size/10;
						}else{
							totalPage = size/10+1;
						}
						
						nodata.setVisibility(View.GONE);
						
						System.err.println(totalPage+"----------"+page);
						
						System.out.println(result);
						if(totalPage > 0){
							// Only a refresh stops the pull indicator and drops old rows; a
							// next-page reply is appended after the rows already shown.
							if(isRefresh){
								listView.completeRefreshing();
								dataList.clear();
								cInfos.clear();
							}
							
							if(result.get("data") != null && !"".equals(result.get("data"))){
								Gson g = new Gson();
								Type listType = new TypeToken<ArrayList<ContributeInfo>>(){}.getType();
								// The parsed reply holds generic maps and lists, so "data" is
								// written back to JSON and read again as typed `ContributeInfo`
								// objects; the `TypeToken` keeps the element type that erasure
								// would lose.
								ArrayList<ContributeInfo> list = g.fromJson(g.toJson(result.get("data")), listType);
								if (list != null && list.size() > 0) {
									cInfos.addAll(list);
									adapter.notifyDataSetChanged();
								}
							}
						}
					}else{
						if(isRefresh){
							listView.completeRefreshing();
						}
						// With `totalPage` at 0, any later next-page load makes `page` exceed it
						// and returns before sending a request.
						totalPage = 0;
						nodata.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tougaoguanli_activity);
		findViews();
		initViews();
	}

	@Override
	protected void findViews() {
		rldengdai = (RelativeLayout)findViewById(R.id.button1);
		rltongguo = (RelativeLayout)findViewById(R.id.button2);
		rlfail = (RelativeLayout)findViewById(R.id.button3);
		tvdengdai = (TextView)findViewById(R.id.dengdaiTxt);
		tvtongguo = (TextView)findViewById(R.id.wangchengTxt);
		tvfail = (TextView)findViewById(R.id.weiwangchengTxt);
		
		vdengdai = (View)findViewById(R.id.dengdaiView);
		vtongguo = (View)findViewById(R.id.wangchengView);
		vfail = (View)findViewById(R.id.weiwangchengView);
		
		exit = (ImageView)findViewById(R.id.title);
		
		listView = (RefreshableListView)findViewById(R.id.id_gwcListview);
		
		nodata = (ImageView)findViewById(R.id.nodata);
	}

	@Override
	protected void initViews() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		
		// The first stored `UserInfo` row supplies the user_id sent with every request.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		
		rldengdai.setOnClickListener(this);
		rltongguo.setOnClickListener(this);
		rlfail.setOnClickListener(this);
		exit.setOnClickListener(this);
	
		adapter = new TougaoAdapter(TougaoguanliActivity.this,cInfos,finalBitmap);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Starts on the first tab, the same as tapping `button1`.
		getData();
	}

	
	private void getData(){
		isRefresh = true;
		type = 0;
		showTitleBar(tvdengdai, vdengdai);
		loadData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title:
			finish();
			break;
		case R.id.button1:
			isRefresh = true;
			type = 0;
			showTitleBar(tvdengdai, vdengdai);
			loadData();
			break;
		case R.id.button2:
			isRefresh = true;
			type = 1;
			showTitleBar(tvtongguo, vtongguo);
			loadData();
			break;
		case R.id.button3:
			isRefresh = true;
			type = 2;
			showTitleBar(tvfail, vfail);
			loadData();
			break;
		}
	}

	/**
	 * All three tabs are reset to grey first, so only the passed label and indicator stay
	 * highlighted.
	 */
	private void showTitleBar(TextView textView,View v){
		tvdengdai.setTextColor(0xFF666666);
		tvtongguo.setTextColor(0xFF666666);
		tvfail.setTextColor(0xFF666666);
		vdengdai.setBackgroundColor(0xF8f8f8);
		vfail.setBackgroundColor(0xF8f8f8);
		vtongguo.setBackgroundColor(0xF8f8f8);
		textView.setTextColor(0xFFFE6599);
		v.setBackgroundColor(0xFFFE6599);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The position indexes `cInfos` directly, and only the tab with `type` 2 opens the detail
		// screen.
		ContributeInfo cInfo = cInfos.get(position);
		if (type == 2) {
			Intent in = new Intent(TougaoguanliActivity.this,ShibaiyuanyinActivity.class);
			in.putExtra("reason", cInfo.getMessage());
			startActivity(in);
		}
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		loadData();
	}

	@Override
	public void onLoadData() {
		// Clearing `isRefresh` makes `loadData` advance to the next page instead of restarting.
		isRefresh = false;
		loadData();
	}

	
	/**
	 * On a refresh, `page` and `totalPage` are both reset to 1 so the guard below lets the first
	 * request through. For a next page, e.g. with totalPage 3, a call that raises page to 4
	 * returns without a request. pageSize 10 matches the division by 10 in `handler`.
	 */
	private void loadData(){
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			cInfos.clear();
			adapter.notifyDataSetChanged();
		}else{
			page++;
		}
		
		if (page > totalPage) {
			return;
		}
		
		// With no network it returns before the dialog is shown, so nothing is left to dismiss.
		if (!NetworkUtil.isNetworkConnected(this)) {
			return;
		}
		
		LoadingDialog.newInstance().show(this, "");
		System.out.println("http://www.bookshop.example/profile/api/get_ecs_article_write.php?isopen="+type+"&user_id="+userInfo.getUserId()+"&currentPage="+page+"&pageSize="+10);
		finalHttp.getMap("http://www.bookshop.example/profile/api/get_ecs_article_write.php?isopen="+type+"&user_id="+userInfo.getUserId()+"&currentPage="+page+"&pageSize="+10, handler);
		
	}
	
	/**
	 * Draws `ContributeInfo` rows from a list it shares with its creator rather than copies.
	 */
	public static class TougaoAdapter extends BaseAdapter{

		private Context context;
		private ArrayList<ContributeInfo> dataList = new ArrayList<ContributeInfo>();
		private LayoutInflater inflater;
		private FinalBitmap finalBitmap;
		
		public TougaoAdapter(Context context,ArrayList<ContributeInfo> dataList, FinalBitmap finalBitmap){
			this.context = context;
			this.dataList = dataList;
			this.finalBitmap = finalBitmap;
			inflater = LayoutInflater.from(context);
		}
		
		
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built on every call but kept only for a newly inflated row;
			// recycled rows reuse the holder stored in their tag.
			Entity entity = new Entity();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tougaoguanli_item, null);
				
				entity.image = (ImageView)convertView.findViewById(R.id.tushu_img);
				entity.title = (TextView)convertView.findViewById(R.id.title);
				entity.name = (TextView)convertView.findViewById(R.id.textView1);
				entity.time = (TextView)convertView.findViewById(R.id.count);
				entity.imgbtn = (ImageView)convertView.findViewById(R.id.ivstate);
				
				convertView.setTag(entity);
			}else{
				entity = (Entity)convertView.getTag();
			}
			
			// The thumbnail is loaded only when the relative path is non-empty, and is prefixed
			// with the site root.
			if (!dataList.get(position).getThumb_url().equals("")) {
				finalBitmap.display(entity.image,"http://www.bookshop.example/"+dataList.get(position).getThumb_url());
			}
			entity.title.setText(dataList.get(position).getTitle());
			entity.name.setText(dataList.get(position).getAuthor());
			entity.time.setText(dataList.get(position).getAdd_time());
			// `is_open` values "0", "2" and "1" each pick a status icon; any other value leaves
			// the row's existing background as it is.
			if (dataList.get(position).getIs_open().equals("0")) {
				entity.imgbtn.setBackgroundResource(R.drawable.ico_zzsh_txt);
			}else if(dataList.get(position).getIs_open().equals("2")){
				entity.imgbtn.setBackgroundResource(R.drawable.ico_fail);
			}else if(dataList.get(position).getIs_open().equals("1")){
				entity.imgbtn.setBackgroundResource(R.drawable.ico_shenhe_);
			}
			return convertView;
		}
		
		/**
		 * View holder cached in the row's tag so `findViewById` runs once per inflated row.
		 */
		class Entity{
			ImageView image,imgbtn;
			TextView title,name,time;
		}
		
	}
}
