/*
 * Fetches one page of game entries from the server and splits them by whether each one's package
 * is installed on the device. Installed entries go to the grid and the rest to the list. Both
 * adapters hold the same ArrayList objects that the handler fills, so notifyDataSetChanged is
 * enough to redraw them. Tapping an item opens YulexiangqingActivity with that GameInfo and a type
 * of 1 for the list or 2 for the grid, which the detail screen uses to decide whether downloading
 * is offered.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.GameInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.GameUtil;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollGridView;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文化娱乐页面
 */
public class YuleActivity extends BaseActivity {

	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private UserInfo userInfo;
	/**
	 * Replaced with a new list on each successful response; listGames and gridGames hold the split
	 * copies that are shown.
	 */
	private ArrayList<GameInfo> gameInfos = new ArrayList<GameInfo>();
	/**
	 * Passed by reference to the adapters, so these two lists must be changed in place and never
	 * reassigned, or the views would keep showing the old objects.
	 */
	private ArrayList<GameInfo> listGames = new ArrayList<GameInfo>();
	private ArrayList<GameInfo> gridGames = new ArrayList<GameInfo>();
	private  NoScrollListView listview;
	private  NoScrollGridView gridview;
	private  ListView_Adapter listView_Adapter;
	private  GridView_Adapter gridView_Adapter;
	private Intent intent;
	private GameUtil gameUtil;
	private RelativeLayout back;
	private TextView tv_weixiazai;
	private TextView tv_yixiazai;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yule_activity);
		findViews();
		initViews();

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

	/**
	 * Dismisses the loading dialog for every message before checking it. Only what == 0 with a
	 * non-null obj is processed. The result is compared as a string via + "", so a non-String
	 * value prints as text instead of failing the cast.
	 */
	private Handler listHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (msg.what == 0) {
				if (msg.obj != null) {
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					if ("success".equals(map.get("result") + "")) {
						Gson gson = new Gson();
						// The "data" value is turned back into JSON and parsed again with a
						// TypeToken so the list comes out typed as GameInfo.
						gameInfos = gson.fromJson(gson.toJson(map.get("data")), new TypeToken<ArrayList<GameInfo>>() {
						}.getType());
						// An empty list leaves the labels and views as they were.
						if (gameInfos.size() > 0) {
							// 已安装的游戏放入网格，未安装的放入列表
							for (int i = 0; i < gameInfos.size(); i++) {
								System.out.println(gameUtil.isInstalled(gameInfos.get(i).getPackageName()));
								if (gameUtil.isInstalled(gameInfos.get(i).getPackageName())) {
									gridGames.add(gameInfos.get(i));
								} else {
									listGames.add(gameInfos.get(i));
								}
							}
							tv_yixiazai.setText("已下载的游戏("+gridGames.size()+")");
							tv_weixiazai.setText("未下载的游戏("+listGames.size()+")");
							listView_Adapter.notifyDataSetChanged();
							gridView_Adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(YuleActivity.this, "获取未下载的游戏失败", 1000).show();
					}

				}
			}
		};
	};

	@Override
	protected void findViews() {
		listview = (NoScrollListView) findViewById(R.id.weixiazailistview);
		gridview = (NoScrollGridView) findViewById(R.id.yixiazaigridview);
		tv_weixiazai = (TextView) findViewById(R.id.tv_weixiazai);
		tv_yixiazai = (TextView) findViewById(R.id.tv_yixiazai);
		back = (RelativeLayout) findViewById(R.id.back);
	}

	@Override
	protected void initViews() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		gameUtil = new GameUtil(this);
		// userInfo must be loaded before getListViewData, because the request is only sent when a
		// user exists.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		// listHandler was created on the main thread, so messages sent to it are handled only
		// after onCreate returns, by which time the adapters below are set.
		getListViewData();
		back.setOnClickListener(this);
		listView_Adapter = new ListView_Adapter(listGames, this);
		gridView_Adapter = new GridView_Adapter(gridGames, this);
		listview.setAdapter(listView_Adapter);
		gridview.setAdapter(gridView_Adapter);
		// A transparent selector removes the default press highlight on items.
		listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(YuleActivity.this,YulexiangqingActivity.class);
				// GameInfo is cast to Serializable to travel as an extra. Type 1 keeps the
				// download button active on the detail screen.
				intent.putExtra("gameinfo", (Serializable) listGames.get(position));
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(YuleActivity.this,YulexiangqingActivity.class);
				// Type 2 makes the detail screen show the game as downloaded, with no download
				// action.
				intent.putExtra("gameinfo", (Serializable) gridGames.get(position));
				intent.putExtra("type", 2);
				startActivity(intent);
			}
		});
	}

	private void getGridViewData() {
		
	};
	
	/**
	 * Requests type 1, page 1, with a page size of 1000, so every entry arrives in one response.
	 * Without network or a user, no request is made and no dialog appears.
	 */
	private void getListViewData() {
		if (NetworkUtil.isNetworkConnected(this) && userInfo != null) {
			LoadingDialog.newInstance().show(this, "");
			System.out.println("http://www.app-server.example/profile/api/get_ecs_article_amusement.php?type="+1+"&pageSize="+1000+"&page="+1);
			finalHttp.getMap("http://www.app-server.example/profile/api/get_ecs_article_amusement.php?type="+1+"&pageSize="+1000+"&page="+1, listHandler);
		}
		
	}
	
	 /**
	  * Renders listGames rows with the icon, title, install count and size. It uses a ListEntity
	  * holder stored as the view tag, so recycled rows skip the findViewById lookups.
	  */
	 class ListView_Adapter extends BaseAdapter {
			private LayoutInflater inflater;
			private ArrayList<GameInfo> list;
			private Context context;
			private FinalBitmap finalBitmap;
			

			public ListView_Adapter(ArrayList<GameInfo> list, Context context) {
				super();
				this.context = context;
				this.list = list;
				this.finalBitmap = AppApplication.instance.getFinalBitmap();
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
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A new holder is made on every call but is replaced by the tagged one when
				// convertView is reused.
				ListEntity entity = new ListEntity();
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.weixiazailistview_item, null);
					entity.image = (ImageView) convertView.findViewById(R.id.weixiazai_img);
					entity.name = (TextView) convertView.findViewById(R.id.gamename);
					entity.perNum = (TextView) convertView.findViewById(R.id.perNum);
					entity.size = (TextView) convertView.findViewById(R.id.size);
					convertView.setTag(entity);
				} else {
					entity = (ListEntity) convertView.getTag();
				}
				// The icon field is a relative path appended to the server host. The size gets an
				// "m" suffix, for example 12 becomes "12m".
				finalBitmap.display(entity.image, "http://www.app-server.example/"+list.get(position).getIcon());
				entity.name.setText(list.get(position).getTitle()+"");
				entity.perNum.setText(list.get(position).getInstallCount()+"");
				entity.size.setText(list.get(position).getSize()+"m");
				return convertView;
			}

		}
	 
	  /**
	   * Renders gridGames cells with only the icon and title. It reuses ListEntity as its holder,
	   * so perNum and size stay null for these cells.
	   */
	  class GridView_Adapter extends BaseAdapter {
			private LayoutInflater inflater;
			private ArrayList<GameInfo> list;
			private Context context;
			private FinalBitmap finalBitmap;
			

			public GridView_Adapter(ArrayList<GameInfo> list, Context context) {
				super();
				this.context = context;
				this.list = list;
				this.finalBitmap = AppApplication.instance.getFinalBitmap();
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
			public View getView(final int position, View convertView, ViewGroup parent) {
				ListEntity entity = new ListEntity();
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.yixiazaigridview_item, null);
					entity.image = (ImageView) convertView.findViewById(R.id.yixiazai_img);
					entity.name = (TextView) convertView.findViewById(R.id.name);
					convertView.setTag(entity);
				} else {
					entity = (ListEntity) convertView.getTag();
				}
				finalBitmap.display(entity.image, "http://www.app-server.example/"+list.get(position).getIcon());	
				entity.name.setText(list.get(position).getTitle());
				return convertView;
			}

		}
	  
	  /**
	   * View holder kept in each row's tag; which fields are set depends on the layout that was
	   * inflated.
	   */
	  class ListEntity {
	    ImageView image;
		TextView name;
		TextView perNum;
		TextView size;
	  }
	  
	  class GridEntity {
		  ImageView image;
		  TextView name;
	  }
}
