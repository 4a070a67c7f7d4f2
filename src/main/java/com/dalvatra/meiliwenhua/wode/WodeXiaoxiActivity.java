/*
 * Lists the current user's system messages. On creation it posts the user id, and the handler
 * turns the returned data into a list of infoDto that it binds to the inner adapter. The adapter
 * shows unread items ("0") in red and read items ("1") in gray. Tapping a row marks it read in
 * memory, grays it, and opens WodeXiaoxiInfoActivity with the message id. The fetch runs only from
 * onCreate, so returning to this screen does not reload the list.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.infoDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WodeXiaoxiActivity extends BaseFragmentActivity {
	
	private UserInfo userInfo; 
	/**
	 * Replaced wholesale by each successful response rather than added to.
	 */
	private ArrayList<infoDto> infolist = new ArrayList<infoDto>();
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_xiaoxi);

		initView();
	}

	protected void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("消息");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		list = (ListView) findViewById(R.id.list);
		// Loading starts as soon as the views are bound, once per creation of the activity.
		getdata();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		}
	}
	private void getdata() {
		if(ServerUrl.isNetworkConnected(this)){
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// The user is read from the shared global object; its id is the only request
				// parameter.
				userInfo = myglobal.user;
				params.put("userId", userInfo.id);
				
				postMap("http://api.example:8080/mlwh-app/userBaseInfo/userSysLetterList.do", params, handler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			if (this != null) {
				shortToast("网络连接不可用");
			}
		}
	}
	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
				
				try {
					String resultCode = "" + res.get("resultCode");
					if ("1".equals(resultCode)) {
						Gson gson = new Gson();
						// The data is re-serialized and parsed with a TypeToken, because a generic
						// list type cannot be passed as a class literal. Null data becomes the
						// text "null", which parses to a null list, and the adapter then counts as
						// 0 rows.
						infolist = gson.fromJson(gson.toJson(res.get("data")),
								new TypeToken<List<infoDto>>() {
								}.getType());
						// A new adapter is built on each response, holding the same list reference
						// as infolist.
						infoAdapter adapter=new infoAdapter(WodeXiaoxiActivity.this, infolist);
						list.setAdapter(adapter);
					} else {
						if (WodeXiaoxiActivity.this != null) {
							String resultMsg = "" + res.get("resultMsg");
							shortToast(resultMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (WodeXiaoxiActivity.this != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};

	private class infoAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private ArrayList<infoDto> list;
		private Context context;
		
		public infoAdapter(Context context ,ArrayList<infoDto> list){
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null or empty list yields no rows, so getView is never asked for a position.
			if (list != null && list.size() > 0){
				return list.size();
			}else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// Rows read from the list directly in getView, so nothing depends on this returning an
			// item.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are recycled: a new row is inflated and its holder stored as the tag, and
			// a reused row gets its holder back from that tag.
			if (convertView==null) {
				holder=new ViewHolder();
				convertView=inflater.inflate(R.layout.layout_wode_xiaoxi_item, null);
				holder.text1=(TextView) convertView.findViewById(R.id.text1);
				holder.text2=(TextView) convertView.findViewById(R.id.text2);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
			
			final infoDto info = list.get(position);
			holder.text1.setText(""+info.getTitle());
			holder.text2.setText(""+info.getUserName());
			// Only "0" and "1" set a color; any other state keeps whatever color the recycled row
			// last had.
			if("0".equals(info.getReadState())){
				holder.text1.setTextColor(ContextCompat.getColor(mContext, R.color.red));
				holder.text2.setTextColor(ContextCompat.getColor(mContext, R.color.red));
			}else if("1".equals(info.getReadState())){
				holder.text1.setTextColor(ContextCompat.getColor(mContext, R.color.gray3));
				holder.text2.setTextColor(ContextCompat.getColor(mContext, R.color.gray3));
			}
			final String id = info.getId();
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Changing the in-memory dto makes this position draw gray when a recycled row
					// shows it again after scrolling.
					info.setReadState("1");
					// v is the row view itself, so its tag is the holder set when the row was
					// inflated.
					ViewHolder holder =(ViewHolder) v.getTag();
					holder.text1.setTextColor(ContextCompat.getColor(mContext, R.color.gray3));
					holder.text2.setTextColor(ContextCompat.getColor(mContext, R.color.gray3));
					// context is the activity handed to the constructor, so the detail screen
					// starts on top of this list.
					Intent intent = new Intent(context, WodeXiaoxiInfoActivity.class);
					intent.putExtra("id", id);
					context.startActivity(intent);
				}
			});
			return convertView;
		}
		class ViewHolder{
			TextView text1;
			TextView text2;
		}
	}
}
