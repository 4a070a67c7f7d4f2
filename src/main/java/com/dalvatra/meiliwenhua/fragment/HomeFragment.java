/*
 * Builds the home screen: an advertisement carousel filled from a server request, and a grid of
 * feature tiles that open other activities. initViews takes the shared FinalHttp, FinalBitmap and
 * FinalDb from AppApplication, starts the ad request, and attaches adapters to the two ViewFlows.
 * The response arrives in advertisementHandler. It fills list_img, which is the same list the
 * image adapter reads, then starts automatic paging and refreshes the adapter. A tile tap reaches
 * onItemClick, which finds the tile in gridViewList and checks the local database for a stored
 * user before opening screens that need one.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.JifenduihuanActivity;
import com.dalvatra.meiliwenhua.activity.LoginActivity;
import com.dalvatra.meiliwenhua.activity.MainFragmentActivity;
import com.dalvatra.meiliwenhua.activity.QiandaoActivity;
import com.dalvatra.meiliwenhua.activity.ShangchengActivity;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.activity.TougaoguanliActivity;
import com.dalvatra.meiliwenhua.activity.YuleActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.ChangePageManager;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.CircleFlowIndicator;
import com.dalvatra.meiliwenhua.widget.NoScrollGridView;
import com.dalvatra.meiliwenhua.widget.ViewFlow;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends BaseFragment implements OnItemClickListener {
	private ViewFlow viewFlow_img;// 图片
	private ViewFlow viewFlow_nav;// 导航条

	private Adapter_ViewFlow_Img adapter_ViewFlow_Img; // 图片适配器
	private CircleFlowIndicator circleFlowIndicator_img; // 小点

	/**
	 * Passed by reference to adapter_ViewFlow_Img, so ads added by advertisementHandler show up
	 * after notifyDataSetChanged without building a new adapter.
	 */
	private ArrayList<HashMap<String, Object>> list_img = new ArrayList<HashMap<String, Object>>(); // 广告图片数据

	/**
	 * Replaced on every Adapter_ViewFlow_Nav.getView call; onItemClick indexes it by grid
	 * position, so its order must match the tiles shown.
	 */
	private ArrayList<HashMap<String, Object>> gridViewList = new ArrayList<HashMap<String, Object>>();

	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	// 屏幕宽高
	public int SCREEN_W ;
	public int SCREEN_Y ;
	/**
	 * Number of ads put into list_img, capped at 3 by advertisementHandler.
	 */
	private int size;// 广告条展示数目
	private UserInfo userInfo;
	private static HomeFragment instance;

	/**
	 * Lazy singleton with double-checked locking: the outer check skips the lock once an instance
	 * exists, and the inner check under the lock stops two threads from both creating one.
	 */
	public static HomeFragment getInstance() {
		if (instance == null) {
			synchronized (HomeFragment.class) {
				if (instance == null) {
					instance = new HomeFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the singleton only if it still points to this fragment, so a newer instance
		// stored in the meantime is kept; the next getInstance after this builds a fresh fragment.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.shouye_fragment, null);
		findViews();
		initViews();
		return rootView;
	}

	@Override
	protected void findViews() {
		viewFlow_img = (ViewFlow) rootView.findViewById(R.id.viewFlow);
		circleFlowIndicator_img = (CircleFlowIndicator) rootView
				.findViewById(R.id.viewflowindic);
		viewFlow_nav = (ViewFlow) rootView.findViewById(R.id.viewFlow1);

	}

	@Override
	protected void initViews() {
		// Screen width is passed as the width parameter of the ad request.
		SCREEN_W = getResources().getDisplayMetrics().widthPixels;
		SCREEN_Y = getResources().getDisplayMetrics().heightPixels;
		System.err.println("HomeFragment");

		this.finalHttp = AppApplication.instance.getFinalHttp();
		this.finalBitmap = AppApplication.instance.getFinalBitmap();
		this.finalDb = AppApplication.instance.getFinalDb();
		// 本地图片数据
		final int[] resId = { R.drawable.shouyeshow1, R.drawable.shouyeshow2,
				R.drawable.shouyeshow3 };
		// The singleton can have its view created again, so the list is emptied to keep a new load
		// from appending to ads from an earlier one.
		list_img.clear();

		getAdvertisement();
		adapter_ViewFlow_Img = new Adapter_ViewFlow_Img(list_img,
				rootView.getContext());
		viewFlow_img.setAdapter(adapter_ViewFlow_Img, 0);

		// A single entry, so the navigation ViewFlow has one page, and that page holds the whole
		// tile grid.
		ArrayList<HashMap<String, Object>> list_grid = new ArrayList<HashMap<String, Object>>();
		int[] imgIds = { R.id.sygridview };
		for (int i = 0; i < imgIds.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("gridview", imgIds[i]);
			list_grid.add(map);
		}

		viewFlow_nav.setAdapter(
				new Adapter_ViewFlow_Nav(list_grid, rootView.getContext()), 0);
	}

	// 服务器数据
	private void getAdvertisement() {
		// With no connection, no request or loading dialog happens and the carousel stays empty.
		if (NetworkUtil.isNetworkConnected(getActivity())) {
			LoadingDialog.newInstance().show(getActivity(), "");
			System.out
					.println("http://www.culture-shop.example/profile/api/get_ecs_ad.php?position_id=7&width=" + SCREEN_W + "&height=650");
			// The result goes to advertisementHandler, where a what of 0 means success and any
			// other value is reported as a timeout.
			finalHttp.getCacheMap("http://www.culture-shop.example/profile/api/get_ecs_ad.php?position_id=7&width=" + SCREEN_W
					+ "&height=650", advertisementHandler);
		}
	}

	/**
	 * 广告条
	 */
	private Handler advertisementHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				System.out.println(map);
				// Continues only when message is empty and totalPage is not; totalPage is read
				// through "" + value, so both numbers and strings parse.
				if ("".equals(map.get("message"))
					&& !"".equals("" + map.get("totalPage"))) {
					
					// Caps the ad count at 3: totalPage 5 gives size 3, and totalPage 2 gives size
					// 2. The data list must hold at least size entries.
					if (Integer.parseInt("" + map.get("totalPage")) >= 3) {
						size = 3;
					} else {
						size = Integer.parseInt("" + map.get("totalPage"));
					}

					ArrayList<HashMap<String, Object>> infos = (ArrayList<HashMap<String, Object>>) map.get("data");
					for (int i =0;i < size ; i++) {
						HashMap<String, Object> imgmap = new HashMap<String, Object>();
						// The image adapter joins this fixed site root with ad_code to form each
						// image address.
						imgmap.put("ad_link","http://www.culture-shop.example/");
						imgmap.put("ad_code", infos.get(i).get("ad_code"));
						list_img.add(imgmap);
					}
					
					// Pages through list_img.size() ads, changing every 5000 ms.
					ChangePageManager changePageManager = new ChangePageManager();
					changePageManager.init(list_img.size(), viewFlow_img,5000); // 每5s图示转换
					changePageManager.changePage2();
					adapter_ViewFlow_Img.notifyDataSetChanged();
				}
			} else {
				// getActivity() is null once the fragment is detached, so the toast is skipped
				// then; the dialog is dismissed in both cases.
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
				} else {
					Toast.makeText(getActivity(), "连接超时", Toast.LENGTH_SHORT).show();
					LoadingDialog.newInstance().dismiss();
				}
			}

		}
	};

	// 适配器
	class Adapter_ViewFlow_Img extends BaseAdapter {
		Context context;
		ArrayList<HashMap<String, Object>> list;
		LayoutInflater inflater;

		public Adapter_ViewFlow_Img(ArrayList<HashMap<String, Object>> list,
				Context context) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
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
		public View getView(int position, View view, ViewGroup parent) {
			ImageView img;
			if (view == null) {
				view = inflater.inflate(R.layout.shouyeflowbg_item, null);
				img = (ImageView) view.findViewById(R.id.img);
				view.setTag(img);
			} else {
				img = (ImageView) view.getTag();
			}
			try {
				// position % list.size() wraps positions past the end: with 3 ads, position 4
				// shows index 1.
				finalBitmap.display(img,(list.get(position % list.size()).get("ad_link")+""+list.get(position % list.size()).get("ad_code")));
			} catch (Exception e) {
				// On any exception the trace is printed and a fixed placeholder string is handed
				// to display instead.
				e.printStackTrace();
				finalBitmap.display(img,"wwwwwwwwwwwww");
			}

			return view;
		}
	}

	class Adapter_ViewFlow_Nav extends BaseAdapter {
		Context context;
		ArrayList<HashMap<String, Object>> list;
		LayoutInflater inflater;

		public Adapter_ViewFlow_Nav(ArrayList<HashMap<String, Object>> list,
				Context context) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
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
		public View getView(int position, View view, ViewGroup parent) {

			NoScrollGridView gridView;
			if (view == null) {
				view = inflater.inflate(R.layout.homepage_shownav_item, null);
				gridView = (NoScrollGridView) view.findViewById(R.id.sygridview);
				view.setTag(gridView);
			} else {
				gridView = (NoScrollGridView) view.getTag();
			}
			// Icons and labels are paired by index. onItemClick branches on these label strings,
			// so a renamed label must also be changed there.
			int[] imageks = { R.drawable.tushuguan, R.drawable.tougao,
					R.drawable.yule, R.drawable.qiandao,
					R.drawable.jifengduihuang, R.drawable.shangcheng,
					R.drawable.shequ, R.drawable.more };

			String[] namks = { "图书馆", "投稿管理", "娱乐", "签到", "积分兑换", "商城", "社区",
					"更多" };
			gridViewList = new ArrayList<HashMap<String, Object>>();
			gridViewList.clear();
			for (int i = 0; i < namks.length; i++) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("image", imageks[i]);
				hashMap.put("name", namks[i]);
				gridViewList.add(hashMap);
			}

			// Grid taps go to HomeFragment.onItemClick. The transparent selector hides the default
			// pressed highlight.
			gridView.setOnItemClickListener(HomeFragment.this);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setAdapter(new Adapter_GridView(gridViewList,HomeFragment.this.rootView.getContext()));

			return view;
		}
	}

	class Adapter_GridView extends BaseAdapter {
		Context context;
		ArrayList<HashMap<String, Object>> list;

		LayoutInflater inflater;

		public Adapter_GridView(ArrayList<HashMap<String, Object>> list,
				Context context) {
			this.context = context;
			this.list = list;

			inflater = LayoutInflater.from(context);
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
		public View getView(int position, View view, ViewGroup parent) {
			Entity entity = new Entity();

			// Holder pattern: a new view keeps its ImageView and TextView in an Entity tag, and a
			// recycled view reuses them instead of looking them up again.
			if (view == null) {
				view = inflater.inflate(R.layout.sygridview_item, null);
				entity.image = (ImageView) view
						.findViewById(R.id.gridview_img);
				entity.tv = (TextView) view.findViewById(R.id.text_name);
				view.setTag(entity);
			} else {
				entity = (Entity) view.getTag();
			}

			entity.image.setBackgroundResource((Integer) list.get(position)
					.get("image"));
			entity.tv.setText((String) list.get(position).get("name"));
			// The 更多 tile is made invisible rather than gone, so it still takes up its grid cell.
			if (R.drawable.more == (Integer) list.get(position).get("image")) {
				entity.image.setVisibility(View.INVISIBLE);
				entity.tv.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}

	class Entity {
		ImageView image;
		TextView tv;
	}

	// 分类item点击事件OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The first stored UserInfo is taken as the logged-in user; with none, no one is logged in.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
			System.out.println(userInfo);
		} else {
			userInfo = null;
		}
		// position comes from the grid, which was built from gridViewList in the same order.
		HashMap<String, Object> map = gridViewList.get(position);
		// 图书馆 shows the library page of a MainFragmentActivity host, or opens one. 投稿管理, 签到
		// and 社区 open LoginActivity when no user is found.
		if (map.get("name").equals("图书馆")) {
			
			if (getActivity() instanceof MainFragmentActivity) {
				((MainFragmentActivity) getActivity()).showPage(3);
			} else {
				// Under another host, the static page field is set before MainFragmentActivity
				// starts.
				MainFragmentActivity.page = 3;
				startActivity(new Intent(getActivity(), MainFragmentActivity.class));
			}

		} else if (map.get("name").equals("投稿管理")) {
			if (userInfo != null) {
				Intent intent = new Intent(getActivity(),TougaoguanliActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		} else if (map.get("name").equals("娱乐")) {
			Intent intent = new Intent(getActivity(), YuleActivity.class);
			startActivity(intent);
		} else if (map.get("name").equals("签到")) {

			if (userInfo != null) {
				Intent intent = new Intent(getActivity(), QiandaoActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}

		} else if (map.get("name").equals("积分兑换")) {
			Intent intent = new Intent(getActivity(), JifenduihuanActivity.class);
			startActivity(intent);
		} else if (map.get("name").equals("商城")) {
			Intent intent = new Intent(getActivity(), ShangchengActivity.class);
			startActivity(intent);
		} else if (map.get("name").equals("社区")) {

			if (userInfo != null) {
				Intent intent = new Intent(getActivity(), SheQuHomeActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		} else if (map.get("name").equals("更多")) {

		}

	}

	/**
	 * 显示一个Fragent对象[其实也就是一个界面], 然后隐藏当前对象
	 * */
	public void showFragmentContent(Fragment frag) {

		// 得到Fragment事务管理器
		FragmentManager frgManager = getActivity()
				.getSupportFragmentManager();
		// Pops the top back-stack entry, then replaces the content of fragment_layot with frag.
		// getActivity() is dereferenced, so the fragment must be attached.
		frgManager.popBackStack();
		// 开启事务
		FragmentTransaction ft = frgManager.beginTransaction();
		// 设置界面切换动画
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// 设置替换
		ft.replace(R.id.fragment_layot, frag);
		// 提交事务
		ft.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets ChangePageManager's static isStart flag on every resume.
		ChangePageManager.isStart = false;
	}

}
