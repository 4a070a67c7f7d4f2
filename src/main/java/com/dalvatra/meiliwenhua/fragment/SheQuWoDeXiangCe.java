/*
 * Shows the signed-in user's photo albums in a grid, loaded from a web service and mirrored into
 * the local database. onCreateView inflates the layout, findViews binds the views, and initViews
 * fetches the shared HTTP and database helpers, reads the first stored UserInfo and attaches the
 * adapter to albumInfos. Every onStart calls getData, whose reply arrives on the handler; a
 * successful reply replaces both the stored AlbumInfo rows and albumInfos, which the adapter reads
 * directly, and then refreshes the grid. Tapping an album that has photos opens its detail screen,
 * while the camera button hands the whole list to the upload screen.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.activity.SheQuWoDeZhaoPianInfo;
import com.dalvatra.meiliwenhua.activity.WDZPShangChuanTuPian;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.AlbumInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SheQuWoDeXiangCe extends BaseFragment implements View.OnClickListener {

	private ImageView title_return, title_paizhao;

	private GridView lv_wodexiangce;

	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;

	/**
	 * One list object is shared with the adapter and the upload intent; it is cleared and refilled
	 * in place, so the grid picks up changes once notifyDataSetChanged runs.
	 */
	private ArrayList<AlbumInfo> albumInfos = new ArrayList<AlbumInfo>();

	private WDXC_adapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.shequ_wodexiangce, null);
		// findViews must run before initViews, because initViews sets listeners and the adapter on
		// the views found here.
		findViews();
		initViews();
		return rootView;
	}

	@Override
	protected void findViews() {
		title_return = (ImageView) rootView.findViewById(R.id.back);
		title_paizhao = (ImageView) rootView.findViewById(R.id.title_paizhao);
		lv_wodexiangce = (GridView) rootView.findViewById(R.id.lv_wodexiangce);
	}

	private static SheQuWoDeXiangCe instance;

	/**
	 * Returns one shared instance until it is destroyed. Its views, user and album list carry over between uses.
	 */
	public static SheQuWoDeXiangCe getInstance() {

		if (instance == null) { // 第一重检测
			synchronized (SousuoFragment.class) {
				if (instance == null) {
					instance = new SheQuWoDeXiangCe();
				}
			}
		}
		return instance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared field only if it still points to this fragment, so destroying an older
		// copy cannot drop a newer one.
		if (instance == this) {
			instance = null;
		}
	}

	private void getData() {
		// Nothing is requested when offline or when initViews found no stored user; the grid then
		// keeps its current contents and no message is shown.
		if (NetworkUtil.isNetworkConnected(getActivity()) && userInfo != null) {
			LoadingDialog.newInstance().show(getActivity(), "");
			System.out.println("http://www.photo-album.example/profile/api/get_ecs_home_album.php?" + "user_id=" + userInfo.getUserId() + "&username=" + userInfo.getLoginName());
			// The reply goes to the handler, which is the only place that dismisses the loading
			// dialog shown above.
			finalHttp.getCacheMap("http://www.photo-album.example/profile/api/get_ecs_home_album.php?" + "user_id=" + userInfo.getUserId() + "&username=" + userInfo.getLoginName(), handler);

		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {

			// A what of 0 carries the parsed reply map in obj; any other value is treated as a
			// timed-out connection.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
					System.out.println(dataMap);
					// Prefixing "" turns a missing result into "null", so it fails the comparison
					// instead of throwing.
					if ("success".equals("" + dataMap.get("result"))) {
						// An empty-string data field means no albums; in that branch the stored
						// rows and the list stay untouched.
						if (!"".equals(dataMap.get("data"))) {
							// Old rows are deleted before the new ones are saved, so the database
							// holds only the latest reply, even when that reply is an empty list.
							finalDb.deleteAll(AlbumInfo.class);
							albumInfos.clear();
							Gson gson = new Gson();
							// The data arrives as generic maps and lists, so it is written back to
							// JSON and parsed again as typed AlbumInfo objects; a data list of two
							// maps yields two AlbumInfo entries.
							ArrayList<AlbumInfo> dLists = gson.fromJson(gson.toJson(dataMap.get("data")), new TypeToken<ArrayList<AlbumInfo>>() {
							}.getType());
							
							if (dLists.size() > 0) {
								albumInfos.addAll(dLists);
								// albumInfos was cleared just above, so its first dLists.size()
								// entries are exactly the new items being saved.
								for (int j = 0; j < dLists.size(); j++) {
									finalDb.save(albumInfos.get(j));
								}
							}
							adapter.notifyDataSetChanged();
							
						} else {
							Toast.makeText(AppApplication.instance.getApplicationContext(), "暂无数据", 1000).show();
						}
					} else {
						Toast.makeText(AppApplication.instance.getApplicationContext(), "获取失败", 1000).show();
					}
				} else {
					Toast.makeText(getActivity(), "请求失败", 1000).show();
				}
			} else {
				// With no host activity there is no context for a toast, so the dialog is only
				// dismissed.
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
				} else {
					Toast.makeText(getActivity(), "连接超时", 1000).show();
					LoadingDialog.newInstance().dismiss();
				}

			}

		};
	};

	@Override
	public void onStart() {
		super.onStart();
		// The albums are reloaded each time the fragment starts, including on return from the
		// screens it opens.
		getData();

	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		// The first stored UserInfo is taken as the current user; if there is none, userInfo stays
		// null and getData never sends a request.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		title_return.setOnClickListener(this);
		title_paizhao.setOnClickListener(this);
		adapter = new WDXC_adapter(getActivity(), albumInfos);
		lv_wodexiangce.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			SheQuHomeActivity.shepupage = 1;
			getActivity().finish();
			break;
		case R.id.title_paizhao:
			Intent paizhao = new Intent(getActivity(), WDZPShangChuanTuPian.class);
			// Sends the whole current list, which is empty if no reply has been loaded yet.
			paizhao.putExtra("albumInfo", albumInfos);
			startActivity(paizhao);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the fragment's own list object, so it reflects each in-place refill.
	 */
	class WDXC_adapter extends BaseAdapter {
		private Context context;
		private ArrayList<AlbumInfo> dataList;
		private FinalBitmap finalBitmap;

		public WDXC_adapter(Context context, ArrayList<AlbumInfo> dataList) {
			this.context = context;
			this.dataList = dataList;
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
		public View getView(final int position, View convertView, final ViewGroup parent) {
			Entity entity;
			// Recycled rows reuse the Entity kept in their tag, so the child views are looked up
			// only once per row.
			if (convertView == null) {
				entity = new Entity();
				convertView = LayoutInflater.from(context).inflate(R.layout.shequ_wodexiangce_item, null);
				entity.imageView = (ImageView) convertView.findViewById(R.id.item_img1);
				entity.tname = (TextView) convertView.findViewById(R.id.name);
				entity.tnum = (TextView) convertView.findViewById(R.id.num);

				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}
			// pic holds a path relative to the site root, which is prefixed here.
			finalBitmap.display(entity.imageView, "http://www.photo-album.example/" + dataList.get(position).getPic());
			entity.tname.setText(dataList.get(position).getAlbumname());
			entity.tnum.setText("(" + dataList.get(position).getPicnum() + ")");

			// The listener is replaced on every bind, so a recycled row opens the album at its
			// current position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// picnum is compared as text; an album whose count is "0" ignores the tap.
					if (!dataList.get(position).getPicnum().equals("0")) {

						Intent intent = new Intent(context, SheQuWoDeZhaoPianInfo.class);
						intent.putExtra("type", "1");
						intent.putExtra("albuminfo", (Serializable) dataList.get(position));
						startActivity(intent);
					}
				}
			});

			return convertView;
		}

		class Entity {
			ImageView imageView;
			TextView tname, tnum;
		}

	}
}
