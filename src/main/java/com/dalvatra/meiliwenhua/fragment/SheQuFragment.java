/*
 * Shows a community feed in a pull-to-refresh list, fetched from the server ten items per page for
 * the locally stored user. onRefresh and onLoadData set isRefresh and call loadData, which resets
 * or advances page, stops past totalPage, and sends the request. The response lands in handler,
 * which recomputes totalPage from the item count and appends parsed DynamicInfo items to
 * dynamicInfos, the list the adapter shows. Every onResume runs a refresh.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.MainFragmentActivity;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.adapter.SheQuAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.DynamicInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.RefreshableListView;
import com.dalvatra.meiliwenhua.widget.RefreshableListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

public class SheQuFragment extends BaseFragment implements OnClickListener,OnRefreshListener {

	private ImageView back;
	private RefreshableListView shequlist;

	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;

	/**
	 * isRefresh decides whether a load replaces the list or extends it; page and totalPage bound
	 * how far load-more can go.
	 */
	private boolean isRefresh = true;
	private int page = 1;
	private int size ;
	private int totalPage = 1;
	private UserInfo userInfo;
	private SheQuAdapter sheQuAdapter;
	private ArrayList<DynamicInfo> dynamicInfos = new ArrayList<DynamicInfo>();
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private static SheQuFragment instance;

	
	public static SheQuFragment getInstance() {
		System.out.println(instance);
		if (instance == null) {
			synchronized (SheQuFragment.class) {
				if (instance == null) {
					instance = new SheQuFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		AppApplication.instance.getFaceConversionUtil();
		rootView = inflater.inflate(R.layout.shequ_activity, null);
		findViews();
		initViews();
		return rootView;
	}

	/*
	 * 实现 OnClickListener事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back:
			// Sets MainFragmentActivity's static page field to 1 before finishing the host.
			MainFragmentActivity.page = 1;
			getActivity().finish();
			break;
		}
	}

	@Override
	protected void findViews() {
		back = (ImageView) rootView.findViewById(R.id.back);
		shequlist = (RefreshableListView) rootView.findViewById(R.id.shequlist);
	}

	@Override
	protected void initViews() {
		
		this.finalDb = AppApplication.instance.getFinalDb();
		this.finalHttp = AppApplication.instance.getFinalHttp();
		this.finalBitmap = AppApplication.instance.getFinalBitmap();
		
		// The first stored UserInfo is used. With none, userInfo stays null and loadData sends no
		// request.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		
		back.setOnClickListener(this); // 返回按钮
		// The back button is shown only when the host is a SheQuHomeActivity.
		if (!(getActivity() instanceof SheQuHomeActivity)) {
			back.setVisibility(View.GONE);
		}
		sheQuAdapter = new SheQuAdapter(getActivity(), dynamicInfos,getActivity(),finalBitmap,finalHttp,userInfo);
		shequlist.setOnRefreshListener(this); // 设置监听
		shequlist.setAdapter(sheQuAdapter);
	}
	
	/**
	 * 网络请求
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if(msg.obj==null){
					return;
				}
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if ("success".equals(map.get("result"))) {
					// Converts an item count into pages of 10: 25 gives 25/10+1 = 3, and 20 gives
					// 2. An empty or "0" count keeps the previous totalPage.
					if (!"".equals("" + map.get("totalPage"))&& !"0".equals("" + map.get("totalPage"))) {
						size = Integer.parseInt("" + map.get("totalPage")); // 数据的总条数
						totalPage = size%10==0?size/10:size/10+1; // 总页数，每页10条
					}

					// A refresh empties the list before appending, so the first page replaces old
					// content.
					if (isRefresh) {
						shequlist.completeRefreshing();
						dynamicInfos.clear();
						sheQuAdapter.notifyDataSetChanged();
					}
					// An empty-string data value means no items, and a toast is shown instead.
					if(!"".equals(map.get("data"))){
						Gson gson = new Gson();
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("data");
						
						ArrayList<DynamicInfo> arrayList = new ArrayList<DynamicInfo>();
						for (int i = 0; i < list.size(); i++) {
							// Each item map is serialized back to JSON with Gson and parsed into a
							// DynamicInfo.
							DynamicInfo dynamicInfo = gson.fromJson(gson.toJson(list.get(i)), DynamicInfo.class);
							arrayList.add(dynamicInfo);
						}
						if (arrayList.size() >0) {
							dynamicInfos.addAll(arrayList);
							sheQuAdapter.notifyDataSetChanged();
						}
					}else{
						Toast.makeText(AppApplication.instance.getApplicationContext(), "暂无数据", 1000).show();
					}
				} 

			} else {
				// On failure the refresh indicator is stopped first; the toast needs an attached
				// activity.
				if (isRefresh) {
					shequlist.completeRefreshing();
				}
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
				} else {
					Toast.makeText(getActivity(), "链接超时", 1000).show();
					LoadingDialog.newInstance().dismiss();
				}
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads from page 1.
		onRefresh();
	}


	@Override
	public void onRefresh() {
		isRefresh = true;
		loadData();
	}

	@Override
	public void onLoadData() {
		isRefresh = false;
		loadData();
	}
	
	/**
	 * 加载数据
	 */
	private void loadData() {
		// A refresh restarts at page 1; a load-more moves to the next page.
		if (isRefresh) {
			page = 1;
			dynamicInfos.clear();
			sheQuAdapter.notifyDataSetChanged();
		} else {
			page++;
		}

		// Past the last page nothing is sent: with totalPage 3, a load-more that makes page 4
		// returns here.
		if (page > totalPage)
			return;
		if (NetworkUtil.isNetworkConnected(getActivity())) {
			// With no network or no stored user, no request is sent, and only the refresh
			// indicator is stopped.
			if(userInfo!=null){
				LoadingDialog.newInstance().show(getActivity(), "");
				System.out.println("http://www.culture-shop.example/profile/api/get_ecs_home_feed.php?user_id="+userInfo.getUserId()+"&currentPage="+page+"&pageSize=10");
				finalHttp.getCacheMap("http://www.culture-shop.example/profile/api/get_ecs_home_feed.php?user_id="+ userInfo.getUserId()+ "&currentPage=" + page + "&pageSize=10", handler);
				return;
			}
		}
		if (isRefresh) {
			shequlist.completeRefreshing();
		}
	}

}
