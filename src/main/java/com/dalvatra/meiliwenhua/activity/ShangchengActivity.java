/*
 * Shows the shop screen: a swipeable banner of up to three ads above a grid of goods that switches
 * between two categories and loads more pages when scrolled to the end. initViews sets up the
 * banner and grid and starts both requests. advertisementHandler fills list_img for the banner,
 * and handler fills the parallel lists goodsInfos and gridViewList for the grid. loadData owns the
 * paging state: isRefresh chooses between restarting at page 1 and requesting page + 1, and
 * totalPage from the last reply caps how far paging goes. Tapping a goods cell opens its detail
 * screen with the parsed item at the same position.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.GoodsAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.GoodsItemInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.CircleFlowIndicator;
import com.dalvatra.meiliwenhua.widget.ViewFlow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 商城
 *
 */
public class ShangchengActivity extends BaseActivity implements View.OnTouchListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	private ViewFlow viewFlow_img;//viewFlow
    private CircleFlowIndicator circleFlowIndicator_img;//点布局
    private Adapter_ViewFlow_Img adapter_ViewFlow_Img;  
    /**
     * Banner entries, each with ad_link and ad_code; cleared only in initViews, and the ad handler
     * appends to it.
     */
    private ArrayList<HashMap<String, Object>> list_img=new ArrayList<HashMap<String,Object>>();//广告的list
    
    public int SCREEN_W;// 屏幕宽
    public int SCREEN_Y;//屏幕高
    
    private RelativeLayout tushu,taozhuang,back,shaixuan;
    private TextView tv_tushu,tv_taozhuang;
    private View view_tushu,view_taozhuang;
    private GridView gridView;
    /**
     * Raw goods maps from replies, index-aligned with goodsInfos; onItemClick reads both at the
     * same position, so they are cleared and filled together.
     */
    private ArrayList<HashMap<String, Object>> gridViewList = new ArrayList<HashMap<String, Object>>();
    private GoodsAdapter adapter;
    private ArrayList<GoodsItemInfo> goodsInfos = new ArrayList<GoodsItemInfo>();
	private UserInfo userInfo;
    private FinalDb finalDb;
	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	/**
	 * true makes the next loadData start over at page 1 and replace the grid; false makes it fetch
	 * page + 1 and append.
	 */
	private boolean isRefresh = true;
	private int page = 1;
	/**
	 * Set from the total field of each goods reply and compared with page in loadData; it starts
	 * at 1 so the first request passes that check.
	 */
	private int totalPage = 1;
	private String type = "";
	/**
	 * Number of banner ads taken from the ad reply, capped at 3.
	 */
	private int size = 1;
	/**
	 * 商品列表
	 */
	private Handler handler= new Handler(){
		// Goods reply handler. what 0 with a result map updates totalPage and the lists. A null
		// result or any other what undoes the page step of a paging load, so the next scroll to
		// the end asks for the same page again; for example, a failed page 2 puts page back to 1
		// and the next load retries 2.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> result =(HashMap<String, Object>) msg.obj;
				System.out.println("11111111111111"+result);
				if (result != null) {
					// An empty-string data field leaves the lists and totalPage untouched.
					if(!"".equals(result.get("data"))){
						if(!"".equals(result.get("total") + "")){
							totalPage = Integer.parseInt(result.get("total")+"");
							// On a refresh the reply replaces the lists; on a paging load it is
							// appended after them.
							if (isRefresh) {
								goodsInfos.clear();
								gridViewList.clear();
							}
							if(totalPage > 0){
								ArrayList<HashMap<String, Object>> data=(ArrayList<HashMap<String, Object>>) result.get("data");
								Gson gson = new Gson();
								for (int i = 0; i < data.size(); i++) {
									// Each item map is turned into a GoodsItemInfo by serializing
									// it back to JSON with Gson and parsing that, so field mapping
									// follows GoodsItemInfo's Gson names. The raw maps are then
									// added as a block in the same order.
									GoodsItemInfo goodsInfo = gson.fromJson(gson.toJson(data.get(i)),GoodsItemInfo.class);
									goodsInfos.add(goodsInfo);
								}
								gridViewList.addAll(data);
								adapter.notifyDataSetChanged();
							}
							else{
								Toast.makeText(ShangchengActivity.this, "暂无数据", 1000).show();
							}
						}else{
							if (isRefresh) {
								goodsInfos.clear();
								gridViewList.clear();
							}
							adapter.notifyDataSetChanged();
							Toast.makeText(ShangchengActivity.this, "暂无数据", 1000).show();
						}
					}
				}else {
                    if (!isRefresh) page = page - 1;
                    Toast.makeText(ShangchengActivity.this, "请求失败", 1000).show();
                }
			}else {
				if (!isRefresh) page = page - 1;
				Toast.makeText(ShangchengActivity.this, "连接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};
	
    /**
     * 广告
     */
    private Handler advertisementHandler = new Handler() {
		// Fills the banner only when the reply's message is empty and totalPage is present. size
		// is the smaller of totalPage and 3, so 5 gives 3 and 2 gives 2. That many leading data
		// entries are copied with a fixed ad_link base, which getView prefixes to ad_code.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                if ("".equals(result.get("message") + "")) {
	                if (!"".equals(result.get("totalPage") + "")) {
		                if (Integer.parseInt(result.get("totalPage") + "") >= 3) {
			                size = 3;
		                } else {
			                size = Integer.parseInt(result.get("totalPage") + "");
		                }
                        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) result.get("data");
                        for (int i = 0; i < size; i++) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("ad_link", "http://www.shop-server.example/");
                            map.put("ad_code", data.get(i).get("ad_code"));
                            list_img.add(map);
	                    }
                        adapter_ViewFlow_Img.notifyDataSetChanged();
	                }
	            }
			} else {
				// Any non-zero what shows a timeout toast; a what 0 reply that fails the checks
				// above is ignored without a message.
				Toast.makeText(ShangchengActivity.this, "连接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangcheng_activity);
        findViews();
        initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.back:
			finish();
			break;
		// Registers this activity with AppApplication before opening TushuliebiaoActivity.
		case R.id.shaixuan:
			Intent intent = new Intent(ShangchengActivity.this, TushuliebiaoActivity.class);
			AppApplication.instance.addActivity(this);
			startActivity(intent);
			break;
		// Both tab cases build a fresh GoodsAdapter over the same gridViewList, highlight the tab
		// and reload page 1 of that category.
		case R.id.tushu:
			adapter = new GoodsAdapter( gridViewList,this);
			gridView.setAdapter(adapter);
			showTitleBar(tv_tushu, view_tushu);
			//获取图书数据
			getTushuData();
			break;
		case R.id.taozhuang:
			adapter = new GoodsAdapter( gridViewList,this);
			gridView.setAdapter(adapter);
			showTitleBar(tv_taozhuang, view_taozhuang);
			//获取套装数据
			getTaochuangData();
			break;

		}
	}

	@Override
	protected void findViews() {
		// Screen size in pixels, stored on the public fields.
		SCREEN_W = getResources().getDisplayMetrics().widthPixels;
        SCREEN_Y = getResources().getDisplayMetrics().heightPixels;
        
        viewFlow_img=(ViewFlow) findViewById(R.id.viewFlow);
        circleFlowIndicator_img=(CircleFlowIndicator) findViewById(R.id.viewflowindic);
        
        tushu = (RelativeLayout) findViewById(R.id.tushu);
		taozhuang = (RelativeLayout) findViewById(R.id.taozhuang);

		tv_tushu = (TextView) findViewById(R.id.text1);
		tv_taozhuang = (TextView) findViewById(R.id.text2);

		view_tushu = findViewById(R.id.view1);
		view_taozhuang = findViewById(R.id.view2);

		gridView = (GridView) findViewById(R.id.tushugridview);

		shaixuan = (RelativeLayout) findViewById(R.id.shaixuan);
		back = (RelativeLayout) findViewById(R.id.back);

	}

	@Override
	protected void initViews() {
		finalHttp=AppApplication.instance.getFinalHttp();
		finalBitmap=AppApplication.instance.getFinalBitmap();
		finalDb=AppApplication.instance.getFinalDb();
		// userInfo stays null when no row is stored; loadData then omits uid from the request.
		if(finalDb.findAll(UserInfo.class).size() >0){
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}
		
		int[] is ={R.drawable.shouyeshow1,R.drawable.shouyeshow2,R.drawable.shouyeshow3};
        list_img.clear();
        adapter_ViewFlow_Img=new Adapter_ViewFlow_Img(list_img, this);
        viewFlow_img.setAdapter(adapter_ViewFlow_Img, 0);
        viewFlow_img.setFlowIndicator(circleFlowIndicator_img);
        viewFlow_img.setOnTouchListener(this);
        // Both requests start before adapter is assigned below; loadData's null check on adapter
        // covers this first call.
        getAdvertisement();
	    //获取图书数据
        getTushuData();
        tushu.setOnClickListener(this);
		taozhuang.setOnClickListener(this);
		shaixuan.setOnClickListener(this);

		adapter = new GoodsAdapter(gridViewList, this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(this);
		// A transparent selector removes the default highlight on tapped cells.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		back.setOnClickListener(this);
	}
	
	/**
	 * 获取广告
	 */
	private void getAdvertisement() {
		if (NetworkUtil.isNetworkConnected(this)) {
			finalHttp.getCacheMap("http://www.shop-server.example/profile/api/get_ecs_ad.php?position_id=9&width=652&height=384",advertisementHandler);
		}
	}

	/**
	 * 获取图书数据
	 */
	private void getTushuData() {
		// Selects category 9 and reloads from page 1.
		int[] is ={R.drawable.book7,R.drawable.book7,R.drawable.book7,R.drawable.book7};
		gridViewList.clear();
		isRefresh = true;
		type = "9";
		loadData();
	}

	/**
	 * 获取套装数据
	 */
	private void getTaochuangData() {
		// Selects category 5 and reloads from page 1.
		int[] is ={R.drawable.taozhuang,R.drawable.taozhuang,R.drawable.taozhuang,R.drawable.taozhuang};
		gridViewList.clear();
		isRefresh = true;
		type = "5";
		loadData();		
	}

	/**
	 * 更改点击事件
	 * 
	 * @param textView
	 * @param view
	 */
	private void showTitleBar(TextView textView, View view) {
		// Resets both tabs, then marks the given one. 0xf8f8f8 has a zero alpha byte, so as a
		// colour int it is fully transparent and hides the underline of the unselected tab. The
		// chosen tab's text and underline get the opaque 0xffFE6599.
		tv_tushu.setTextColor(0xff666666);
		tv_taozhuang.setTextColor(0xff666666);

		view_tushu.setBackgroundColor(0xf8f8f8);
		view_taozhuang.setBackgroundColor(0xf8f8f8);

		textView.setTextColor(0xffFE6599);
		view.setBackgroundColor(0xffFE6599);
	}
	
	   /**
	    * Banner adapter; its list is list_img itself, so notifyDataSetChanged after appends shows
	    * new ads.
	    */
	   class Adapter_ViewFlow_Img extends BaseAdapter {
	        Context context;
	        ArrayList<HashMap<String, Object>> list;
	        LayoutInflater inflater;

	        public Adapter_ViewFlow_Img(
			        ArrayList<HashMap<String, Object>> list, Context context) {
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
	        public View getView(int position, View convertView, ViewGroup parent) {
		          ImageView img;
	            // Caches the ImageView in the tag of a recycled cell. The image address is ad_link
	            // followed by ad_code, loaded through finalBitmap.display.
	            if (convertView == null) {
	            	convertView = inflater.inflate(R.layout.shouyeflowbg_item, null);
		            img = (ImageView) convertView.findViewById(R.id.img);
		            convertView.setTag(img);
		          }else{     
		        	img = (ImageView)convertView.getTag();
		          }
			        finalBitmap.display(img, ""+list.get(position).get("ad_link")+list.get(position).get("ad_code"));
	            return convertView;
	        }

	    }
	   
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// While the banner is touched, its parents are asked not to intercept events, so
		// horizontal swipes stay with ViewFlow; ACTION_UP releases that. Returning false lets the
		// ViewFlow still handle the event itself.
		ViewFlow vf=(ViewFlow) arg0;
        if (arg1.getAction()==MotionEvent.ACTION_UP)
        	vf.requestDisallowInterceptTouchEvent(false);
	    else        
	    	vf.requestDisallowInterceptTouchEvent(true);
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Relies on goodsInfos and gridViewList holding the same item at position arg2, and passes
		// the parsed item and the zan value as a string.
		Intent intent = new Intent(this, ChanpingxiangqiangActivity.class);
		intent.putExtra("goodsinfo", goodsInfos.get(arg2));
	    intent.putExtra("zan",gridViewList.get(arg2).get("zan")+"");
		AppApplication.instance.addActivity(ShangchengActivity.this);
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page once scrolling stops with the last cell visible.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (view != null) {
					isRefresh = false;
					loadData();
				}
			}
		}

	}

	private void loadData() {
		// A refresh resets page to 1 and empties both lists at once; paging steps page up by one.
		// A request goes out only while page is at most totalPage: with totalPage 3, paging from
		// page 2 requests page 3, and the next scroll makes page 4 and sends nothing. Offline
		// paging undoes the step.
		if (true == isRefresh) {
			page = 1;
			gridViewList.clear();
			goodsInfos.clear();
			if (adapter != null) adapter.notifyDataSetChanged();
		} else {
			page = page + 1;
		}
		if(page<=totalPage){
        if (NetworkUtil.isNetworkConnected(this)) {
                LoadingDialog.newInstance().show(ShangchengActivity.this, "");
                // pageSize is fixed at 10; uid is added only for a stored user.
                if(userInfo != null){
                	System.out.println("http://www.shop-server.example/r/shop_goodslist.php?type=2&catid="+type+"&uid="+userInfo.getUserId()+"&keywords=&page="+page+"&pageSize=10");
                	finalHttp.getMap("http://www.shop-server.example/r/shop_goodslist.php?type=2&catid="+type+"&uid="+userInfo.getUserId()+"&keywords=&page="+page+"&pageSize=10", handler);
                }else{
                	System.out.println("http://www.shop-server.example/r/shop_goodslist.phptype=2&?catid="+type+"&keywords=&page="+page+"&pageSize=10");
                    finalHttp.getMap("http://www.shop-server.example/r/shop_goodslist.php?type=2&catid="+type+"&keywords=&page="+page+"&pageSize=10", handler);
                }
            } else if (!isRefresh) {
                page = page - 1;
            }
        }
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen reloads the current category from page 1.
		isRefresh = true;
		loadData();
	}
}
