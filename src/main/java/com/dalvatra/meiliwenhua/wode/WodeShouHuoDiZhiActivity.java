/*
 * Shows the signed-in user's shipping addresses, lets the user pick one, and returns it to the
 * caller. Each onResume posts the user id to the address-list endpoint. handler parses the reply
 * with Gson into sclist, preselects its first entry in the adapter's static dto, and binds a new
 * adapter. The adapter's checkbox listener moves dto to the tapped row. The edit button and the ok
 * button both read that shared dto, and ok returns it with result code 10. delhandler drops the
 * rows at the indices in pos after the request built by getdeldata gets a reply.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.addressDto;
import com.dalvatra.meiliwenhua.ui.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的 - 收货地址页面
 */
public class WodeShouHuoDiZhiActivity extends BaseFragmentActivity {
	private MyListView list;
	private shouhuodizhiAdapter adapter;
	/**
	 * Replaced as a whole by each successful load, so the adapter and the static dto must both
	 * refer to the new list.
	 */
	private ArrayList<addressDto> sclist = new ArrayList<addressDto>();
	private UserInfo userInfo;
	private Button ok;
	/**
	 * Ids joined into the delete request by getdeldata.
	 */
	private List<String> selectList;
	private TextView xzshdz;
	/**
	 * Row indices that delhandler removes from sclist once the delete reply succeeds.
	 */
	private List<Integer> pos;
	private TextView right_btn;
	/**
	 * 
	 * 收货地址列表--网络请求ui Handler
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// Closes the spinner opened by getdata, whatever the reply was.
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with an empty string turns any value, null included, into text
					// so that equals can compare it.
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						// Round-trips the untyped data through JSON so Gson can rebuild it as a
						// typed list of addressDto.
						sclist = gson.fromJson(gson.toJson(result.get("data")),new TypeToken<List<addressDto>>() {}.getType());
						if(sclist != null && sclist.size()>0){
							ok.setVisibility(View.VISIBLE);
							// Resets the selection to the first row of the fresh list; getView
							// checks boxes by reference, so dto must be an element of this new
							// list.
							shouhuodizhiAdapter.dto = sclist.get(0);
							// A new adapter is built on every load because an adapter keeps the
							// list object it was created with.
							adapter = new shouhuodizhiAdapter(WodeShouHuoDiZhiActivity.this,sclist);
							list.setAdapter(adapter);
						}else{
							// Hides ok so that nothing can be returned when there is no address.
							ok.setVisibility(View.GONE);
							shortToast("亲,您还没有编辑过收货地址,赶紧编辑吧");
						}
						
					} else {
						if (this != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					// Any parse failure leaves the current list as it was and shows only a generic
					// message.
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (this != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
	
	private Handler delhandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if("1".equals(status)){
						shortToast("删除成功");
						// Removes the entry at each index in pos, in the order the indices are
						// stored.
						for (int i=0; i < pos.size();i++) {
							sclist.remove(pos.get(i).intValue());
						}
						// The adapter shares the sclist object, so reattaching it redraws the
						// shortened list.
						list.setAdapter(adapter);	
					}else{
						if(this != null){
							String message = ""+result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				
				break;
			default:
				if (this != null) {
					shortToast("网路不给力!");
				}
				break;

			}
		};
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvTopRight: //编辑
			// Ignores rapid repeat taps so the editor is not opened twice.
			if(!ButCommonUtils.isFastDoubleClick()){
				if(sclist != null && sclist.size()>0){
					Intent it = new Intent(WodeShouHuoDiZhiActivity.this,WodeBianJiShouHuoDiZhi.class);
					// Passes the currently selected address; putExtra only accepts it because
					// addressDto is Serializable or Parcelable.
					it.putExtra("addressDto", shouhuodizhiAdapter.dto);
					startActivity(it);
				}else{
					shortToast("亲,赶紧先新增收货地址吧");
				}
			}

			break;
		case R.id.ok:
			// Does nothing until a list has loaded and dto holds an address.
			if(shouhuodizhiAdapter.dto != null){
				Intent it = new Intent();
				it.putExtra("addressDto", shouhuodizhiAdapter.dto);
				// A caller that started this screen for a result receives code 10 with the chosen
				// address.
				setResult(10, it);
				finish();
			}
			
			break;
			
		case R.id.xzshdz:
			Intent it = new Intent(WodeShouHuoDiZhiActivity.this,WodeBianJiShouHuoDiZhi.class);
			// Opens the same editor as the edit button, but sends a marker extra instead of an
			// address.
			it.putExtra("xzshdz", "xzshdz");
			startActivity(it);
			
			break;
		default:
			break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_gouwuche_shouhuodizhi);
		this.initView();
	}
	
	/**
	 * Wires every control to this activity's onClick; it runs in onCreate, before onResume
	 * triggers the first load that handler writes into ok and list.
	 */
	public void initView(){
		TextView title = (TextView) findViewById(R.id.tvTopTitle);
		title.setText("收货地址");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		ok = (Button) findViewById(R.id.ok);
		xzshdz = (TextView) findViewById(R.id.xzshdz);
		list = (MyListView) findViewById(R.id.list);
		right_btn = (TextView) findViewById(R.id.tvTopRight);
		right_btn.setText("编辑");
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setOnClickListener(this);
		ok.setOnClickListener(this);
		xzshdz.setOnClickListener(this);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made in the editor appear when the user returns.
		this.getdata();
	}
	private void getdata(){
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				String url = "http://shop.example:8080/mlwh-app/userAddress/getUserShipAddressList.do";
				HashMap<String,	String> fields = new HashMap<String,	String>();
				// Needs myglobal.user to be set; if it is null, the exception is caught and
				// printed, and no request is sent and no spinner is shown.
				userInfo = myglobal.user;
				fields.put("userId",""+userInfo.id);
				// handler receives the reply and hides the spinner shown on the next line.
				postMap(url, fields, handler);
				showWaitingView();
			}  catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(this != null){
				shortToast("网络连接不可用");
			}
		}
	}
	
	private void getdeldata(){
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				String url = "http://shop.example:8080/mlwh-app/myCollect/batchDeleteMyCollect.do";
				HashMap<String,	String> fields = new HashMap<String,	String>();
				String id = "";
				// Each id is followed by a comma, e.g. ["3","7"] gives "3,7," with a trailing
				// comma.
				for (int i=0;i<selectList.size();i++) {
					id +=selectList.get(i)+",";
					
				}
				fields.put("ids",id);
				postMap(url, fields, delhandler);
				showWaitingView();
			}  catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(this != null){
				shortToast("网络连接不可用");
			}
		}
	}
	/**
	 * 收货地址列表适配器，dto 保存当前选中的地址
	 */
	public static class shouhuodizhiAdapter extends BaseAdapter {
		/**
		 * Maps a row position to the checkbox last bound to it; getView fills it, and it is
		 * cleared only when the adapter is built.
		 */
		private  Map<Integer, CheckBox> isSelected;
		private ArrayList<addressDto> list;
		/**
		 * Static, so the selection outlives each adapter replacement and the activity can read it
		 * through the class name.
		 */
		static addressDto dto;
		private Context context;
		private LayoutInflater inflater;

		public shouhuodizhiAdapter(Context context, ArrayList<addressDto> list) {
			super();
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
			initSelected();
		}

		@Override
		public int getCount() {
			// A null or empty list yields zero rows.
			if (list != null && list.size() > 0) {
				return list.size();
			} else {
				return 0;
			}
		}
		

		/**
		 * 初始化isSelected的数据
		 */
		private void initSelected() {
			if (isSelected == null)
				isSelected = new HashMap<Integer, CheckBox>();
			else
				isSelected.clear();
		}
	

		@Override
		public Object getItem(int position) {
			// Rows read the list directly, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.shouhuodizhi_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.phone = (TextView) convertView.findViewById(R.id.phone);
				holder.xxdz = (TextView) convertView.findViewById(R.id.xxdz);
				holder.gouxuan = (CheckBox) convertView.findViewById(R.id.gouxuan);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Compares by reference, so a row is checked only when its entry is the very object
			// held in dto.
			holder.gouxuan.setChecked(list.get(position) == dto);
			isSelected.put(position, holder.gouxuan); 
			addressDto info = list.get(position);
			holder.name.setText("收货人："+info.getConsignee());
			holder.phone.setText(info.getMobileno());
			// The country part is optional and is left out of the address line when it is null.
			if(info.getCountryName()!=null){
				holder.xxdz.setText("收货地址："+info.getProvinceName()+info.getCityName()+info.getCountryName()+info.getAddress());
			}else{
				holder.xxdz.setText("收货地址："+info.getProvinceName()+info.getCityName()+info.getAddress());
			}
			final CheckBox cbs = holder.gouxuan;
			holder.gouxuan.setOnClickListener(new View.OnClickListener() {
                
                @Override  
                public void onClick(View v) {
                	// Acts only when the tap leaves the box checked; unchecking a box leaves dto
                	// unchanged.
                	if(cbs.isChecked()){
                		// Unchecks the box stored under each key from 0 to the map size minus one,
                		// then rechecks the tapped one so a single box stays checked.
                		for (int i=0;i<isSelected.size();i++) {
                			isSelected.get(i).setChecked(false);
                		}
                		isSelected.get(position).setChecked(true);//重新选中一个时，将上一个置为false
                		dto = list.get(position);
                	}
                		
                }  
            });
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView phone;
			TextView xxdz;
			CheckBox gouxuan;
		}
	
	}
}
