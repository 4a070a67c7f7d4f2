/*
 * Lists a friend's photo albums in a grid and opens an album's photos on tap. The friend comes
 * from the "friendsinfo" Serializable extra; without it, or without a network connection, no
 * request is sent and the grid stays empty. A GET with the friend's user id and username returns a
 * map whose "data" list is converted to AlbumInfo through Gson and copied into the list the
 * adapter holds by reference. Each cell shows the cover, album name and picture count, and an
 * album whose count is not "0" opens SheQuHaoyouZhaoPianInfo with type "2", the friend and the
 * album.
 */
package com.dalvatra.meiliwenhua.activity;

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
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.AlbumInfo;
import com.dalvatra.meiliwenhua.entity.FriendsInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友相册列表界面
 * 
 * 
 */
public class HaoYouXiangCeActivity extends BaseActivity {
	private ImageView back, title_return, title_paizhao;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private GridView lv_wodexiangce;

	/**
	 * The adapter holds this same list object, so the handler must refill it in place with clear
	 * and addAll rather than assign a new list.
	 */
	private ArrayList<AlbumInfo> albumInfos = new ArrayList<AlbumInfo>();
	private FriendsInfo friendsInfo;
	private WDXC_adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haoyouxiangce);
		findViews();
		initViews();
	}

	@Override
	protected void findViews() {
		lv_wodexiangce = (GridView) findViewById(R.id.lv_wodexiangce);
		title_return = (ImageView) findViewById(R.id.back);

	}

	private void getData() {
		// The loading dialog is shown only when the request is actually sent; the handler
		// dismisses it in both of its branches.
		if (NetworkUtil.isNetworkConnected(this) && friendsInfo != null) {
			LoadingDialog.newInstance().show(this, "");
			System.out
					.println("http://www.demo-site.example/profile/api/get_ecs_home_album.php?user_id="
							+ friendsInfo.getFuser_id()
							+ "&username="
							+ friendsInfo.getFusername());
			// The reply goes to handler: what 0 means a response arrived, and any other value is
			// reported as a timeout.
			finalHttp
					.getMap(
							"http://www.demo-site.example/profile/api/get_ecs_home_album.php?user_id="
									+ friendsInfo.getFuser_id() + "&username="
									+ friendsInfo.getFusername(), handler);

		}
	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		Intent intent = getIntent();
		// The key read here is lowercase "friendsinfo", while the extra passed on to the photo
		// screen is named "friendsInfo".
		if (intent.getSerializableExtra("friendsinfo") != null) {
			friendsInfo = (FriendsInfo) intent.getSerializableExtra("friendsinfo");
		}

		// title_return is bound to R.id.back in findViews, which is the id onClick checks.
		title_return.setOnClickListener(this);
		adapter = new WDXC_adapter(this, albumInfos);
		lv_wodexiangce.setAdapter(adapter);
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	class WDXC_adapter extends BaseAdapter {
		private FinalBitmap finalBitmap;
		private ArrayList<AlbumInfo> dataList;
		private Context context;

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
			// The position serves as the id since the items carry no stable key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Entity entity;
			// Inflates and looks up the child views only for a new cell; a recycled cell gets its
			// Entity back from the tag.
			if (convertView == null) {
				entity = new Entity();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.shequ_wodexiangce_item, null);
				entity.imageView = (ImageView) convertView
						.findViewById(R.id.item_img1);
				entity.tname = (TextView) convertView.findViewById(R.id.name);
				entity.tnum = (TextView) convertView.findViewById(R.id.num);
				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}
			finalBitmap.display(entity.imageView,
					"http://www.demo-site.example/" + dataList.get(position).getPic());
			entity.tname.setText(dataList.get(position).getAlbumname());
			entity.tnum.setText("(" + dataList.get(position).getPicnum() + ")");
			// The listener is set on every bind because a recycled view would otherwise keep the
			// position of its previous item.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// picnum is compared as text; "0" marks an empty album, and tapping it does
					// nothing.
					if (!dataList.get(position).getPicnum().equals("0")) {
						Intent intent = new Intent(context,SheQuHaoyouZhaoPianInfo.class);
						intent.putExtra("type", "2");
						intent.putExtra("friendsInfo", friendsInfo);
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

	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
					System.out.println(dataMap);
					if ("success".equals(dataMap.get("result") + "")) {
						// Only an empty-string "data" counts as no albums; otherwise the list is
						// replaced even when the parsed list is empty, so an empty JSON array
						// clears the grid.
						if (!"".equals(dataMap.get("data"))) {
							albumInfos.clear();
							Gson gson = new Gson();
							ArrayList<AlbumInfo> al = gson.fromJson(
									gson.toJson(dataMap.get("data")),
									new TypeToken<ArrayList<AlbumInfo>>() {
									}.getType());
							if (al.size() > 0) {
								albumInfos.addAll(al);
							}
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(HaoYouXiangCeActivity.this, "暂无数据",
									1000).show();
						}
					} else {
						Toast.makeText(HaoYouXiangCeActivity.this, "获取失败",
								1000).show();
					}
				} else {
					Toast.makeText(HaoYouXiangCeActivity.this, "请求失败", 1000).show();
				}
			} else {
				// The dialog is dismissed here too, so a failed request does not leave it on
				// screen.
				Toast.makeText(HaoYouXiangCeActivity.this, "连接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};

}
