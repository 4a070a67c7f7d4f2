/*
 * Loads the library's book categories when the screen opens and lists their names; tapping a
 * category opens TushuLieBiao for it. initViews binds the adapter to typeList and sends a GET
 * whose reply reaches handler, which refills typeList in place and refreshes the list. The tap
 * turns the chosen raw map into a BookTypeInfo through a JSON round trip and passes it as the
 * booktype extra.
 */
package com.dalvatra.meiliwenhua.libraries;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.BaseActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.BookTypeInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.UrlServer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图书馆分类
 */
public class TsgFenLei extends BaseActivity implements AdapterView.OnItemClickListener {

	private ImageView title_return;
	private ListView lv_fenlei;
	private FenLeiAdapter adapter;
	/**
	 * Holds the raw maps from the server reply and is shared by reference with the adapter; each
	 * row's name is read from its cat_name key.
	 */
	private ArrayList<HashMap<String, Object>> typeList = new ArrayList<HashMap<String, Object>>();
	private FinalHttp finalHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tsg_fenlei);
		findViews();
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
		lv_fenlei = (ListView) findViewById(R.id.lv_tsg_fenlei);
	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		adapter = new FenLeiAdapter(this, typeList);
		lv_fenlei.setAdapter(adapter);
		lv_fenlei.setOnItemClickListener(this);
		title_return.setOnClickListener(this);
		// Without a network nothing is requested and no message is shown, so the list stays empty.
		if (NetworkUtil.isNetworkConnected(this)) {
			LoadingDialog.newInstance().show(this, "");
			finalHttp.getMap(UrlServer.GET_BOOK_TYPE_URL, handler);
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// A what of 0 means a reply arrived; the dialog is dismissed on both branches.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				// The reply counts as a success only when its error field, read as a string, is
				// "0"; a null map falls to the failure toast.
				if (map != null && "0".equals("" + map.get("error"))) {
					typeList.clear();
					// If data is missing or not a list, the old entries are still cleared, the
					// list shows empty and the 暂无数据 toast follows.
					if (map.get("data") instanceof ArrayList) {
						typeList.addAll((ArrayList<HashMap<String, Object>>) map.get("data"));
					}
					adapter.notifyDataSetChanged();
					if (typeList.size() == 0) {
						Toast.makeText(TsgFenLei.this, "暂无数据", 1000).show();
					}
				} else {
					Toast.makeText(TsgFenLei.this, "请求失败", 1000).show();
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(TsgFenLei.this, "连接超时", 1000).show();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Gson gson = new Gson();
		// The map is written back to JSON and read as a BookTypeInfo, so only keys that match its
		// fields carry over.
		BookTypeInfo bookTypeInfo = gson.fromJson(gson.toJson(typeList.get(position)), BookTypeInfo.class);
		Intent intent = new Intent(this, TushuLieBiao.class);
		intent.putExtra("booktype", bookTypeInfo);
		startActivity(intent);
	}

	/**
	 * As an inner class it reads the same list that the handler fills, so it needs no copy of the
	 * data.
	 */
	class FenLeiAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, Object>> list;
		private LayoutInflater inflater;

		public FenLeiAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are inflated once and reused; only the name text is set again for each
			// row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tsg_fenlei_item, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.fenlei_name);
			// The "" prefix shows a missing name as the text "null" instead of failing on a null
			// value.
			name.setText("" + list.get(position).get("cat_name"));
			return convertView;
		}
	}
}
