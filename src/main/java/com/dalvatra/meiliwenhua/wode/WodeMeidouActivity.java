/*
 * Shows the user's coin balance and a grid of recharge packages. getData loads both; tapping a
 * cell stores its index in selIdx and redraws so the cell shows as selected. Submit posts the
 * chosen package's id, and both responses pass the new balance through setMeidou, which updates
 * the screen, the global user and the stored user info.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.MeidouInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的魅豆：余额和充值套餐
 */
public class WodeMeidouActivity extends BaseFragmentActivity {

	TextView tvMeidou;
	GridView gvGrid;
	GridAdapter adapter;
	ArrayList<MeidouInfo> arrItems = new ArrayList<MeidouInfo>();
	/**
	 * -1 means nothing chosen; reset after each load since an old index may point at a different
	 * package.
	 */
	int selIdx = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_meidou);

		((TextView) findViewById(R.id.tvTopTitle)).setText("我的魅豆");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvSubmit).setOnClickListener(this);
		tvMeidou = (TextView) findViewById(R.id.tvMeidou);
		// Shows the cached balance until the server answers.
		tvMeidou.setText(Utils.getStrFromObj(myglobal.user.meiCoin));

		gvGrid = (GridView) findViewById(R.id.gvGrid);
		adapter = new GridAdapter();
		gvGrid.setAdapter(adapter);
		gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				selIdx = pos;
				adapter.notifyDataSetChanged();
			}
		});

		// Checked after the views are wired; without login the screen goes to login and closes
		// without fetching.
		if (!isLogin()) {
			goLoginPage();
			finish();
			return;
		}
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvSubmit:
			recharge();
			break;
		}
	}

	private void setMeidou(String meiCoin) {
		// A value Utils.isEmpty rejects leaves the shown and stored balance unchanged.
		if (Utils.isEmpty(meiCoin)) {
			return;
		}
		tvMeidou.setText(meiCoin);
		// The screen, the global user and the saved user info are updated together.
		myglobal.user.meiCoin = meiCoin;
		Utils.setUserInfo(mContext, "meiCoin", meiCoin);
	}

	private void getData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			showWaitingView();
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("userId", myglobal.user.id);
			postMap("http://server.example:8080/mlwh-app/userBaseInfo/loadMeiCoin.do", fields, getDataHandler);
		} else {
			shortToast("网络连接不可用");
		}
	}

	private Handler getDataHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						JSONObject data = JSON.parseObject(new Gson().toJson(result.get("data")));
						setMeidou(data.getString("meiCoin"));
						// The package list is replaced, not appended.
						arrItems.clear();
						JSONArray list = data.getJSONArray("list");
						if (list != null) {
							for (int i = 0; i < list.size(); i++) {
								arrItems.add(new MeidouInfo(list.getJSONObject(i)));
							}
						}
						selIdx = -1;
						adapter.notifyDataSetChanged();
					} else {
						shortToast("" + result.get("resultMsg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				shortToast("网路不给力!");
				break;
			}
		}
	};

	private void recharge() {
		// Catches both no selection (-1) and an index beyond the current list.
		if (selIdx < 0 || selIdx >= arrItems.size()) {
			shortToast("请选择充值金额");
			return;
		}
		if (ServerUrl.isNetworkConnected(mContext)) {
			showWaitingView();
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("userId", myglobal.user.id);
			// Sends the package's id, not its grid position.
			fields.put("id", "" + arrItems.get(selIdx).id);
			postMap("http://server.example:8080/mlwh-app/meiCoin/recharge.do", fields, rechargeHandler);
		} else {
			shortToast("网络连接不可用");
		}
	}

	private Handler rechargeHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						JSONObject data = JSON.parseObject(new Gson().toJson(result.get("data")));
						// The balance comes from the response rather than being added to locally.
						setMeidou(data.getString("meiCoin"));
						shortToast("充值成功");
					} else {
						shortToast("" + result.get("resultMsg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				shortToast("网路不给力!");
				break;
			}
		}
	};

	private class GridAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_dashang, null);
			}
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			MeidouInfo info = arrItems.get(position);
			// Cell text is coins then price on a second line, e.g. "100魅豆\n¥10".
			tvTitle.setText(info.meiCoin + "魅豆\n¥" + info.renminbi);
			// Set on every bind so reused cells drop a stale mark; the layout's selected state
			// marks the chosen package.
			tvTitle.setSelected(selIdx == position);
			return convertView;
		}
	}
}
