/*
 * Shows a paged list of pending friend requests for the locally stored user. onResume resets
 * paging and asks for page 1, and each time scrolling stops on the last row the next page is asked
 * for. Replies reach the handler, which works out totalPage from the returned count and a page
 * size of 10. It parses "data" into FriendsInfo objects and appends them to datainfo, the list the
 * adapter also reads. Each row's add button sends that row's user id to FriendsUtil.addFriends.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.FriendsInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.FriendsUtil;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友请求
 */
public class HaoyouqingqiuActivity extends SubActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private ImageView exit;
	private ListView lv;
	private FinalBitmap finalBitmap;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	/**
	 * This same list object is handed to the adapter, so every change here must be followed by
	 * notifyDataSetChanged for the rows to match.
	 */
	private ArrayList<FriendsInfo> datainfo = new ArrayList<FriendsInfo>();
	private HaoyouAdapter adapter;
	/**
	 * page is the last page asked for, counting from 1; totalPage starts at 1 so the first request
	 * passes the page <= totalPage check.
	 */
	private int page = 1;
	private int totalPage = 1;
	/**
	 * Decides whether loadData resets or appends, and the handler reads it again when the reply
	 * arrives.
	 */
	private boolean isRefresh;
	private int size;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.haoyouqingqiu_activity);
		init();
	}
	void init() { 
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		// The first stored UserInfo row is taken as the current user; with no rows userInfo stays
		// null and loadData sends no request.
		if(finalDb.findAll(UserInfo.class).size()>0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		exit = (ImageView) findViewById(R.id.back);
		exit.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.id_gwcListview);
		adapter = new HaoyouAdapter(this,datainfo);
		lv.setAdapter(adapter);
		lv.setSelector(new ColorDrawable(000000));
		lv.setOnScrollListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the list is rebuilt from page 1 each time.
		getData();
	}

	private void getData() {
		int[] img = new int[]{R.drawable.book1,R.drawable.book2};
		isRefresh = true;
		loadData();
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
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Toast.makeText(this, "好友请求以添加", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int arg1) {
		// Each idle stop at the last row bumps page before the bound check in loadData, so page
		// can climb past totalPage without sending a request.
		if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1 && view != null) {
			isRefresh = false;
			loadData();
		}
	}
	/**
	 * Binds each FriendsInfo to a row that shows the avatar, nickname and age, plus an add button.
	 */
	public static class HaoyouAdapter extends BaseAdapter{
		ArrayList<FriendsInfo> dataList = new ArrayList<FriendsInfo>();
		Context context;
		private LayoutInflater inflater = null;
		private FinalBitmap finalBitmap;
		class Entity{
			ImageView image;
			TextView tvname;
			TextView tvage;
			ImageView add;
		}
		public HaoyouAdapter(Context context, ArrayList<FriendsInfo> dataList) {
			super();
			this.context = context;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// On a recycled row this fresh holder is replaced by the tagged one, so findViewById
			// runs only when a row is first inflated.
			Entity entity = new Entity();
			if (convertView == null) { 
				convertView = inflater.inflate(R.layout.haoyouqingqiu_item, null);
				entity.image = (ImageView)convertView.findViewById(R.id.tushu_img);
				entity.tvname = (TextView)convertView.findViewById(R.id.title);
				entity.tvage = (TextView)convertView.findViewById(R.id.textView1);
				entity.add = (ImageView)convertView.findViewById(R.id.imageView1);
				convertView.setTag(entity);
			}else {
				entity = (Entity) convertView.getTag();
			}
			// imgurl is treated as a path relative to the server root, so it is appended to the
			// base URL.
			finalBitmap.display(entity.image, "http://www.app-server.example/"+dataList.get(position).getImgurl());
			// Appending "" turns the value into text, so a null nickname shows as the word null.
			entity.tvname.setText(dataList.get(position).getNickname()+"");
			entity.tvage.setText(dataList.get(position).getAge()+"");
			// The listener is set again on every bind, so a recycled row's button acts on the
			// current position and not the one it first showed.
			entity.add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					FriendsUtil friendsUtil = new FriendsUtil(context);
					friendsUtil.addFriends(dataList.get(position).getUser_id());
				}
			});
			return convertView;
		}
		
	}
	private void loadData() { 
		// On refresh the list is cleared and redrawn at once, so old rows disappear before the new
		// reply arrives.
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			datainfo.clear();
			adapter.notifyDataSetChanged();
		} else
			page++;
		if (page <= totalPage) {
			if (NetworkUtil.isNetworkConnected(this)) {
				if (userInfo != null) {
					LoadingDialog.newInstance().show(this, "");
					System.out.println("http://www.app-server.example/profile/api/get_ecs_home_friend_request.php?user_id=" + userInfo.getUserId() + "&currentPage=" + page + "&pageSize=6");
					// Asks for the current page with 10 rows per page, and the reply is delivered
					// to handler.
					finalHttp.getMap("http://www.app-server.example/profile/api/get_ecs_home_friend_request.php?user_id=" + userInfo.getUserId() + "&currentPage=" + page + "&pageSize=10", handler);
				}
			}
		}
	}

	/**
	 * Created as a field while the activity is built, so it runs on the main thread and can touch
	 * views; what 0 means the request succeeded.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> h = (HashMap<String, Object>) msg.obj;
				System.out.println(h.toString());
				// The +"" turns the value into text, so a missing "error" key reads as "null" and
				// counts as a failed request.
				if ("0".equals(h.get("error") + "")) {
					String count ="";
					if (!"".equals(h.get("totalPage") + "")) {
						count = h.get("totalPage") + "";
						int totalCount = Integer.parseInt(count);
						// The "totalPage" value is read as an item count and rounded up to pages
						// of 10: 23 gives 2 + 1 = 3, while 20 gives exactly 2.
						totalPage = (totalCount % 10) == 0 ? (totalCount / 10) : ((totalCount / 10) + 1);
					} else
						totalPage = 0;
					
					System.out.println(h);
					if (totalPage > 0) {
						if (isRefresh)
							datainfo.clear();
						Gson gson = new Gson();
						// The "data" value is turned back into JSON and read again with a
						// TypeToken, so the untyped map contents become a typed FriendsInfo list.
						ArrayList<FriendsInfo> data = gson.fromJson(gson.toJson(h.get("data")), new TypeToken<ArrayList<FriendsInfo>>() {
						}.getType());
						if (data != null && data.size() > 0) {
							datainfo.addAll(data);
							adapter.notifyDataSetChanged();
						}
					} else { 
						Toast.makeText(HaoyouqingqiuActivity.this, "暂无数据", 1000).show();
					}
				}else { 
					Toast.makeText(HaoyouqingqiuActivity.this, "请求失败", 1000).show();
				}
					
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(HaoyouqingqiuActivity.this, "连接超时", 1000).show();
			}
		};
	};
}
