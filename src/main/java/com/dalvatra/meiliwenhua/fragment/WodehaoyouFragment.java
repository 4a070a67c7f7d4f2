/*
 * Lists the user's friends from the server in pages of 10 and appends the next page when the list
 * is scrolled to its end; a tapped row opens that friend's page and the add button opens the
 * add-friend screen. initViews reads the stored user, wires the list and starts the first load;
 * loadData builds the request and the handler merges the reply. page, totalPage, isRefresh and
 * isLoading carry the paging state between these steps.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.HaoyouzhuyeActivity;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.activity.TianjiahaoyouActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.FriendsInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.UrlServer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的好友：分页列出好友，点一行进入好友主页，“添加”去搜索会员
 */
public class WodehaoyouFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	/**
	 * One shared instance, so getInstance hands back the same object, with its loaded list, each
	 * time.
	 */
	private static WodehaoyouFragment instance;

	private ImageView back;
	private TextView tianjia;
	private ListView lv;
	private TextView tvEmpty;

	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;

	private ArrayList<FriendsInfo> datainfo = new ArrayList<FriendsInfo>();
	private HaoyouAdapter adapter;
	private int page = 1;
	private int totalPage = 1;
	private boolean isRefresh;
	private boolean isLoading;

	public static WodehaoyouFragment getInstance() {
		if (instance == null) {
			synchronized (WodehaoyouFragment.class) {
				if (instance == null) {
					instance = new WodehaoyouFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.wodehaoyou_fragment, null);
		// findViews must run before initViews, which sets listeners on the views it finds.
		findViews();
		initViews();
		return rootView;
	}

	@Override
	protected void findViews() {
		back = (ImageView) rootView.findViewById(R.id.back);
		tianjia = (TextView) rootView.findViewById(R.id.tianjia);
		lv = (ListView) rootView.findViewById(R.id.lv_haoyou);
		tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty);
	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		// Takes the first stored user; with none, userInfo stays null and loadData returns without
		// a request, so the list stays empty.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		back.setOnClickListener(this);
		tianjia.setOnClickListener(this);
		adapter = new HaoyouAdapter(getActivity(), datainfo);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);
		isRefresh = true;
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			SheQuHomeActivity.shepupage = 1;
			getActivity().finish();
			break;
		case R.id.tianjia:
			startActivity(new Intent(getActivity(), TianjiahaoyouActivity.class));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), HaoyouzhuyeActivity.class);
		// Passes the FriendsInfo itself as the extra, which compiles only if that type is
		// Serializable or Parcelable.
		intent.putExtra("friendsinfo", datainfo.get(position));
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more only when scrolling stops with the last row visible and no request is
		// pending, so one scroll cannot start two requests.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1 && !isLoading) {
			isRefresh = false;
			loadData();
		}
	}

	private void loadData() {
		if (isRefresh) {
			page = 1;
			totalPage = 1;
		} else {
			// Past the last page nothing is fetched; at page 3 of 3 this returns at once.
			if (page >= totalPage) {
				return;
			}
			page++;
		}
		// Without a user or network the request is skipped and the increment undone, so the next
		// scroll asks for the same page.
		if (userInfo == null || !NetworkUtil.isNetworkConnected(getActivity())) {
			if (!isRefresh) {
				page--;
			}
			return;
		}
		isLoading = true;
		LoadingDialog.newInstance().show(getActivity(), "");
		// The page size 10 here must match the divisor of 10 the handler uses to compute
		// totalPage.
		finalHttp.getMap(UrlServer.MY_FRIENDS_LIST_URL + "?user_id=" + userInfo.getUserId() + "&currentPage=" + page
				+ "&pageSize=10", handler);
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Cleared, with the dialog dismissed, before the isAdded check, so the loading state
			// ends even after the fragment is detached.
			isLoading = false;
			LoadingDialog.newInstance().dismiss();
			if (!isAdded()) {
				return;
			}
			if (msg.what == 0 && msg.obj != null) {
				HashMap<String, Object> h = (HashMap<String, Object>) msg.obj;
				if ("success".equals(h.get("result") + "")) {
					// The reply's totalPage value is treated as a row count and converted into
					// pages below.
					String count = h.get("totalPage") + "";
					int totalCount = 0;
					try {
						// A missing value becomes the text "null" through concatenation and fails
						// to parse, falling back to 0, which gives totalPage 0.
						totalCount = Integer.parseInt(count);
					} catch (NumberFormatException e) {
						totalCount = 0;
					}
					// Ceiling division by 10: 23 rows give 3 pages, 20 give 2 and 0 give 0.
					totalPage = (totalCount % 10) == 0 ? (totalCount / 10) : ((totalCount / 10) + 1);
					if (isRefresh) {
						// Cleared only on a successful refresh, so a failed one keeps the old rows
						// on screen.
						datainfo.clear();
					}
					if (totalCount > 0 && h.get("data") instanceof ArrayList) {
						Gson gson = new Gson();
						// Round-trips the generic parsed list through JSON to get typed
						// FriendsInfo objects.
						ArrayList<FriendsInfo> data = gson.fromJson(gson.toJson(h.get("data")),
								new TypeToken<ArrayList<FriendsInfo>>() {
								}.getType());
						if (data != null) {
							datainfo.addAll(data);
						}
					}
					adapter.notifyDataSetChanged();
					tvEmpty.setVisibility(datainfo.isEmpty() ? View.VISIBLE : View.GONE);
				} else {
					// A failed next-page request steps the counter back so the same page is
					// retried.
					if (!isRefresh) {
						page--;
					}
					Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (!isRefresh) {
					page--;
				}
				Toast.makeText(getActivity(), "连接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Static, so it holds no reference to the fragment; it shares the fragment's list object, so
	 * notifyDataSetChanged after a change to that list redraws the rows.
	 */
	static class HaoyouAdapter extends BaseAdapter {
		private ArrayList<FriendsInfo> dataList;
		private LayoutInflater inflater;
		private FinalBitmap finalBitmap;

		class Entity {
			ImageView image;
			TextView tvname;
			TextView tvinfo;
		}

		HaoyouAdapter(Context context, ArrayList<FriendsInfo> dataList) {
			this.dataList = dataList;
			inflater = LayoutInflater.from(context);
			finalBitmap = AppApplication.instance.getFinalBitmap();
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
			Entity entity;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wodehaoyou_item, null);
				entity = new Entity();
				entity.image = (ImageView) convertView.findViewById(R.id.touxiang);
				entity.tvname = (TextView) convertView.findViewById(R.id.tvname);
				entity.tvinfo = (TextView) convertView.findViewById(R.id.tvinfo);
				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}
			FriendsInfo info = dataList.get(position);
			// Resets to the default avatar first so a recycled row does not show the previous
			// friend's picture before the new one is displayed.
			entity.image.setImageResource(R.drawable.icon_user_def);
			finalBitmap.display(entity.image, UrlServer.BASE_URL + "/" + info.getImgurl());
			entity.tvname.setText(text(info.getNickname()));
			entity.tvinfo.setText(text(info.getRank_name()) + "  " + text(info.getHomeadder()));
			return convertView;
		}

		/**
		 * Maps null to an empty string so the concatenated info line never shows a literal "null".
		 */
		private static String text(String s) {
			return s == null ? "" : s;
		}
	}
}
