/*
 * Lets the user pick one level of a region hierarchy (province, city or area), chosen by the
 * "type" extra "1", "2" or "3". initViews asks finalHttp.getMap for the child regions of one
 * parent id (1 for provinces, otherwise the provinceId or cityId extra) and shows the shared
 * loading dialog, but only when the network is connected. The matching Handler closes that dialog
 * and, on a "success" reply, fills the list with the matching adapter. Tapping a row returns the
 * chosen AddressInfo, plus its id for the province and city levels, with result code 10, 20 or 30,
 * then finishes.
 */
package com.dalvatra.meiliwenhua.address;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.BaseActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.AddressInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AreaChoose extends BaseActivity{
	private ListView address;
	private TextView title;
	private String type;
	private String serviceName;
	private FinalHttp finalHttp;
	
	/**
	 * Read from the intent only when type is "2" and used only as parent_id of the city query; a
	 * missing extra is appended to the query as the text "null".
	 */
	private String getProvinceId = null;// 省ID
	/**
	 * Counterpart of getProvinceId for type "3", used as parent_id of the area query.
	 */
	private String getCityId = null;// 城市ID

	private String scity;
	
	private ProvinceAdapter adapter;
	private CityAdapter cityAdapter;
	private AreaAdapter addressAdapter;
	private String province, county;
	
	private ArrayList<AddressInfo> addressInfos = new ArrayList<AddressInfo>();
	
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * the ListView. Only what == 0 with a map whose "result" is "success" fills the list; any
	 * other reply just closes the loading dialog and leaves the list empty.
	 */
	private Handler provinceHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Closed before the checks so a failed or unsuccessful reply does not leave the
			// spinner showing.
			LoadingDialog.newInstance().dismiss();
			if(msg.what == 0){
				System.out.println(msg);
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				if("success".equals(data.get("result"))){
					Gson gson = new Gson();
					// Round trip through Gson: the untyped "data" value from the map is written
					// back to JSON and parsed again as ArrayList<AddressInfo>, giving typed
					// entries for the adapter.
					ArrayList<AddressInfo> addressInfos = gson.fromJson(gson.toJson(data.get("data")), new TypeToken<ArrayList<AddressInfo>>() {
					}.getType());
					address.setAdapter(new ProvinceAdapter(addressInfos));
				}
			}
		}		
	};
	
	/**
	 * Same flow as provinceHandler, but binds a CityAdapter.
	 */
	private Handler cityHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if(msg.what == 0){
				System.out.println(msg);
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				if("success".equals(data.get("result"))){
					Gson gson = new Gson();
					ArrayList<AddressInfo> addressInfos = gson.fromJson(gson.toJson(data.get("data")), new TypeToken<ArrayList<AddressInfo>>() {
					}.getType());
					address.setAdapter(new CityAdapter(addressInfos));
				}
			}
		}		
	};
	
	/**
	 * Same flow as provinceHandler, but binds an AreaAdapter.
	 */
	private Handler areaHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if(msg.what == 0){
				System.out.println(msg);
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				if("success".equals(data.get("result"))){
					Gson gson = new Gson();
					ArrayList<AddressInfo> addressInfos = gson.fromJson(gson.toJson(data.get("data")), new TypeToken<ArrayList<AddressInfo>>() {
					}.getType());
					address.setAdapter(new AreaAdapter(addressInfos));
				}
			}
		}		
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests after
		// content is set; findViews must also run before initViews, which writes to title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.area_list);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void findViews() {
		address = (ListView) this.findViewById(R.id.address);
		title = (TextView) this.findViewById(R.id.title);
	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		type = getIntent().getStringExtra("type");
		// Provinces are always the children of the fixed parent id 1, so no extra is read here.
		if("1".equals(type)){//选择省
			title.setText("请选择省份");
			// Without a connection no request is sent and no dialog is shown, so the list stays
			// empty.
			if (NetworkUtil.isNetworkConnected(this)) {
				LoadingDialog.newInstance().show(this, "");
				finalHttp.getMap("http://www.shop-host.example/profile/api/get_ecs_region.php?page=1&pageSize=1000&parent_id=1", provinceHandler);
			}
			
		}else if("2".equals(type)){//选城市
			title.setText("请选择城市");
			getProvinceId = getIntent().getStringExtra("provinceId");
			Log.e("debug", "getProvinceId= "+getProvinceId);
			if (NetworkUtil.isNetworkConnected(this)) {
				LoadingDialog.newInstance().show(this, "");
				finalHttp.getMap("http://www.shop-host.example/profile/api/get_ecs_region.php?page=1&pageSize=1000&parent_id=" + getProvinceId, cityHandler);
			}
		}else if("3".equals(type)){//选区域
			title.setText("请选择区域");
			getCityId = getIntent().getStringExtra("cityId");
			Log.e("debug", "getCityId= "+getCityId);
			if (NetworkUtil.isNetworkConnected(this)) {
				LoadingDialog.newInstance().show(this, "");
				finalHttp.getMap("http://www.shop-host.example/profile/api/get_ecs_region.php?page=1&pageSize=1000&parent_id=" + getCityId, areaHandler);
			}
		}
		
	}
	
	/**
	 * Lists provinces; a tap returns the entry and its region id to the caller.
	 */
	class ProvinceAdapter extends BaseAdapter{
		private class ViewHolder{
			public TextView addTxt;
		}
		
		List<AddressInfo> addressItems;

		public ProvinceAdapter(List<AddressInfo> items) {
			this.addressItems = items;
		}

		@Override
		public int getCount() {
			return this.addressItems.size();
		}

		/**
		 * Returns the position index, not the AddressInfo; code that needs the entry reads
		 * addressItems directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder tag. The click listener is set again on
		 * every call so a recycled row does not keep the handler, and thus the position, of the
		 * row it showed before.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_item_address, parent, false);
				holder = new ViewHolder();
				holder.addTxt = (TextView) convertView.findViewById(R.id.address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.addTxt.setText(this.addressItems.get(position).getRegion_name());
			final String provinceId = this.addressItems.get(position).getRegion_id();
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itent = new Intent();
					// This compiles only because AddressInfo is Serializable or Parcelable, the
					// two object types putExtra accepts.
					itent.putExtra("address", addressItems.get(position));
					// The result is set only when the screen was opened for provinces. Otherwise
					// finish() runs with no setResult, and the caller gets RESULT_CANCELED with no
					// data.
					if("1".equals(type)){
						itent.putExtra("provinceId", provinceId);
						System.out.println(provinceId);
						AreaChoose.this.setResult(10, itent);
					}
					AreaChoose.this.finish();
				}
			});
			return convertView;
		}
		
	}
	
/**
 * Lists cities. A tap returns the entry and its region id under "cityId" with result code 20, but
 * only when type is "2".
 */
class CityAdapter extends BaseAdapter{
		private class ViewHolder{
			public TextView addTxt;
		}
		
		List<AddressInfo> addressItems;

		public CityAdapter(List<AddressInfo> items) {
			this.addressItems = items;
		}

		@Override
		public int getCount() {
			return this.addressItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_item_address, parent, false);
				holder = new ViewHolder();
				holder.addTxt = (TextView) convertView.findViewById(R.id.address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.addTxt.setText(this.addressItems.get(position).getRegion_name());
			final String cityId = this.addressItems.get(position).getRegion_id();
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itent = new Intent();
					itent.putExtra("address", addressItems.get(position));
					if("2".equals(type)){
						itent.putExtra("cityId", cityId);
						AreaChoose.this.setResult(20, itent);
					}
					AreaChoose.this.finish();
				}
			});
			return convertView;
		}
		
	}
	
/**
 * Lists areas. A tap returns only the entry, with no separate id, using result code 30 when type
 * is "3".
 */
class AreaAdapter extends BaseAdapter{
		private class ViewHolder{
			public TextView addTxt;
		}
		
		List<AddressInfo> addressItems;

		public AreaAdapter(List<AddressInfo> items) {
			this.addressItems = items;
		}

		@Override
		public int getCount() {
			return this.addressItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_item_address, parent, false);
				holder = new ViewHolder();
				holder.addTxt = (TextView) convertView.findViewById(R.id.address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.addTxt.setText(this.addressItems.get(position).getRegion_name());
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itent = new Intent();
					itent.putExtra("address", addressItems.get(position));
					if("3".equals(type)){
						AreaChoose.this.setResult(30, itent);
					}
					AreaChoose.this.finish();
				}
			});
			return convertView;
		}
		
	}
	
}
