/*
 * Runs a paged friend search from criteria passed in the "fields" extra and lists the matching
 * members, each with an add button. init wires up the list and calls getData, which reads the
 * criteria and starts a refresh. loadData builds the query URL for the current page and hands it
 * to FinalHttp with handler; handler parses the reply, sets totalPage and appends rows to
 * datainfo. The adapter holds that same datainfo list, so adding to it and calling
 * notifyDataSetChanged redraws the list. Scrolling to the last row asks for the next page through
 * onScrollStateChanged.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

public class SousuoHaoyouActivity extends SubActivity implements View.OnClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	private ListView lv;
	private HaoyouAdapter adapter;
	private FinalHttp finalHttp;
	private FinalDb finalDb;//sqlite数据库
	private UserInfo userInfo;//用户信息对象
	/**
	 * Shared with HaoyouAdapter by reference: handler appends here and the adapter reads from it
	 * directly.
	 */
	private ArrayList<FriendsInfo> datainfo = new ArrayList<FriendsInfo>();
	private FinalBitmap finalBitmap;
	/**
	 * The expected keys are name, school, sex and age, as TianjiahaoyouActivity fills them in;
	 * each value is sent as one query parameter.
	 */
	private HashMap<String, Object> fields = new  HashMap<String, Object>();  //搜索条件
	private int page = 1; // 第几页
	private int totalPage = 1; // 总共页数
	private boolean isRefresh;
	private int size;
	
	private ImageView exit;
	private TextView titlename;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haoyouqingqiu_activity);
		init();
	}

	void init(){
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb=AppApplication.instance.getFinalDb();
		// userInfo stays null when no UserInfo row is stored, yet loadData reads its user id for
		// every request.
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo=finalDb.findAll(UserInfo.class).get(0);//获取用户信息
		}
		titlename=(TextView) findViewById(R.id.titlename);
		titlename.setText("搜索结果");
		exit=(ImageView) findViewById(R.id.back);
		exit.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.id_gwcListview);
		adapter = new HaoyouAdapter(this, datainfo);
		lv.setAdapter(adapter);
		// A fully transparent ColorDrawable, so list rows show no pressed highlight.
		lv.setSelector(new ColorDrawable(0));
		lv.setOnScrollListener(this);
		getData();
	}
	private void getData() {
		int[] imgid = { R.drawable.book1, R.drawable.book2 };
		Intent intent=getIntent();
		// The map arrives as a Serializable extra. Without it, the empty map created at field
		// declaration is kept.
		if(intent.getSerializableExtra("fields")!=null){
			fields=(HashMap<String, Object>) intent.getSerializableExtra("fields");
			System.out.println(fields);
		}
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
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
	}
	
	/**
	 * Rows are recycled through the Entity holder kept in each view's tag, so findViewById runs
	 * only when a new row is inflated.
	 */
	public static class HaoyouAdapter extends BaseAdapter{
		ArrayList<FriendsInfo> dataList=new ArrayList<FriendsInfo>();
		Context context;
		private FinalBitmap finalBitmap;
		private LayoutInflater inflater;

		public HaoyouAdapter(Context convertView, ArrayList<FriendsInfo> dataList) {
			this.context = convertView;
			this.dataList = dataList;
			finalBitmap = AppApplication.instance.getFinalBitmap();
			inflater = LayoutInflater.from(convertView);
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
		class Entity {   
		    TextView  tvname;	 
		    TextView tvage;
		    ImageView image;
		    ImageView add;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Entity entity;
			if (convertView == null) {
				entity = new Entity();
				convertView = inflater.inflate(R.layout.haoyouqingqiu_item, null);
				entity.image=(ImageView) convertView.findViewById(R.id.tushu_img);
				entity.tvname=(TextView) convertView.findViewById(R.id.title);
				entity.tvage = (TextView) convertView.findViewById(R.id.textView1);
				entity.add=(ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(entity);
			}else{
				entity=(Entity) convertView.getTag();
			}
			// Image paths from the server are relative and are joined to the site root before
			// FinalBitmap loads them.
			finalBitmap.display(entity.image, "http://www.bookshop.example/"+dataList.get(position).getImgurl());			
			entity.tvname.setText(dataList.get(position).getNickname()+"");
			entity.tvage.setText(dataList.get(position).getAge()+"");
			// A new listener is set on every bind because a recycled row must act on its current
			// position, not the position it was first built for.
			entity.add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Adds the member shown in this row, identified by user_id.
					FriendsUtil friendsUtil=new FriendsUtil(context);
					friendsUtil.addFriends(dataList.get(position).getUser_id());
				}
			});
			return convertView;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling stops with the last item visible; for example, with 10 rows
		// loaded, position 9 must be on screen.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1
				&& view != null) {
			isRefresh = false;
			loadData();
		}
	}
	
	private void loadData() {
		// A refresh restarts at page 1 and sets totalPage to 1 so the first request passes the
		// page check. A scroll moves to the next page, and once page reaches totalPage nothing more
		// is requested.
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			datainfo.clear();
		} else if (page < totalPage && NetworkUtil.isNetworkConnected(this)) {
			page++;
		} else {
			return;
		}
		if (page <= totalPage) {
			if (NetworkUtil.isNetworkConnected(this)) {

				System.out.println("http://www.bookshop.example/profile/api/get_ecs_common_member.php?searchshool=" + fields.get("school") + "&searchyear="
									+ fields.get("age") + "&searchsex="+ fields.get("sex") + "&searchusername="+ fields.get("name") + "&currentPage="
									+ page + "&pageSize=10&user_id="+userInfo.getUserId());
				// Each criterion goes through String.valueOf and then Uri.encode. pageSize is
				// fixed at 10, which matches the divisor handler uses to work out totalPage.
				finalHttp.getMap("http://www.bookshop.example/profile/api/get_ecs_common_member.php?searchshool=" + Uri.encode(String.valueOf(fields.get("school"))) + "&searchyear="
									+ Uri.encode(String.valueOf(fields.get("age"))) + "&searchsex="+ Uri.encode(String.valueOf(fields.get("sex"))) + "&searchusername="+ Uri.encode(String.valueOf(fields.get("name"))) + "&currentPage="
									+ page + "&pageSize=10&user_id="+userInfo.getUserId(), handler);
			}
		}
	}
	 private Handler handler = new Handler() {
			
			public void handleMessage(Message msg) {
				System.out.println(msg);
				// what 0 means FinalHttp delivered a reply map. Any other value is reported as a
				// connection timeout.
				if (msg.what == 0) {
					LoadingDialog.newInstance().dismiss();
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					System.out.println("111111111111111111"+map.toString());
					// The error field is turned into text and must read exactly "0" to count as
					// success.
					if ("0".equals(map.get("error") + "")) {
						if (!"".equals(map.get("totalPage") + "")) {
							// The server's totalPage is treated as a row count and turned into
							// pages of 10, rounding up: 25 gives 25/10+1 = 3, and 30 gives exactly
							// 3. An empty value sets 0, which leads to the no-data toast.
							int count = Integer.parseInt(map.get("totalPage") + "");
							totalPage = count%10==0?count/10:count/10+1;
						} else {
							totalPage = 0;
						}
						System.out.println(map);
						if (totalPage > 0) {
							// A refresh clears again here because loadData's clear happened before
							// the request was sent.
							if (isRefresh) {
								datainfo.clear();
							}
							// data comes out of the reply map as an untyped Object, so it is
							// written back to JSON and read again as a typed FriendsInfo list.
							Gson gson = new Gson();
							ArrayList<FriendsInfo> data = gson.fromJson(
									gson.toJson(map.get("data")),
									new TypeToken<ArrayList<FriendsInfo>>() {
									}.getType());
							if(data!=null&&data.size()>0){
								datainfo.addAll(data);
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(SousuoHaoyouActivity.this, "暂无数据",
									1000).show();
						}
					} else {
						Toast.makeText(SousuoHaoyouActivity.this, "请求失败", 1000)
								.show();
					}

				} else {
					Toast.makeText(SousuoHaoyouActivity.this, "连接超时", 1000)
							.show();
					LoadingDialog.newInstance().dismiss();
				}
			}

		};
	
}
