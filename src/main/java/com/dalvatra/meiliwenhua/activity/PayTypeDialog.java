/*
 * Dialog that lists payment types fetched from the server. onCreate drops the title bar, sets the
 * layout and binds the list. initViews then attaches an adapter over the static infos list and
 * starts the request. The HTTP client posts its reply to the handler, which rebuilds infos and
 * refreshes the adapter. Because infos is static, every instance shares one list, and old results
 * stay until a later successful reply clears them.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.PayTypeInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

public class PayTypeDialog extends Dialog{

	private Context context;
	private PayTypeAdapter adapter;
	private NoScrollListView listview;
	private FinalHttp finalHttp;
	private AdapterView.OnItemClickListener mylistener;
	public static ArrayList<PayTypeInfo> infos = new ArrayList<PayTypeInfo>();

	/**
	 * The no-argument Handler constructor binds to the thread that builds the dialog. A message
	 * with what equal to 0 is treated as a reply; any other value dismisses the loading dialog and
	 * shows a toast.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				// A null payload leaves infos and the list untouched.
				if(msg.obj!=null){
					infos.clear();
						HashMap<String, Object> map=(HashMap<String, Object>) msg.obj;
						ArrayList<HashMap<String, Object>> info = (ArrayList<HashMap<String, Object>>) map.get("data");
						if(info!=null&&info.size()>0){
							// Gson round trip: the data maps are written back to JSON and parsed
							// as typed PayTypeInfo objects; for example, three entries leave two
							// in infos once the first is removed.
							Gson gson = new Gson();
							String json = gson.toJson(info);
							ArrayList<PayTypeInfo> list = gson.fromJson(json, new TypeToken<ArrayList<PayTypeInfo>>() {}.getType());
							// the first entry returned by the server is skipped
							if(list.size()>0){
								list.remove(0);
								infos.addAll(list);
							}
						}
					// Runs even when data was empty, so the list shows the cleared state.
					adapter.notifyDataSetChanged();
				}
			}else{
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(context, "网络异常", 1000).show();
			}
		}
	
	};
	public PayTypeDialog(Context context) {
		super(context);
		this.context = context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paytype_dialog);
		findViews();
		initViews();
		
	}
	private void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		adapter=new PayTypeAdapter(context, infos);
		listview.setAdapter(adapter);
		getData();
	}
	/**
	 * When offline, no request or loading dialog happens and the list keeps whatever infos already
	 * holds.
	 */
	private void getData() {
		if(NetworkUtil.isNetworkConnected(context)){
			LoadingDialog.newInstance().show(context, "");
			String url_getPayType_api = "http://www.shop.example/r/api/paymentlist.php";
			finalHttp.getMap(url_getPayType_api, handler);
		}
	}
	private void findViews() {
		listview=(NoScrollListView)findViewById(R.id.paytype_listview);
	}
	/**
	 * listview is bound in findViews during onCreate, so calling this before the dialog is created
	 * would hit a null list view.
	 */
	public void setListener(AdapterView.OnItemClickListener mylistener){
		this.mylistener = mylistener;
		listview.setOnItemClickListener(this.mylistener);
	}
	
	class PayTypeAdapter extends BaseAdapter{
		private Context context;
		private ArrayList<PayTypeInfo> infoslist;
		private LayoutInflater inflater;
		
		public PayTypeAdapter(Context context,ArrayList<PayTypeInfo> infos){
			this.context=context;
			// Holds the static infos list itself, so the handler's clear and addAll are what
			// getCount sees.
			this.infoslist=infos;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return infoslist.size();
		}

		@Override
		public Object getItem(int position) {
			return infoslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				viewHolder=new ViewHolder();
				convertView=inflater.inflate(R.layout.paytype_item,null);
				viewHolder.paytypeName=(TextView)convertView.findViewById(R.id.paytypeName);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			
			// Each row shows only the payment type's name.
			viewHolder.paytypeName.setText(infoslist.get(position).getPayname());
			return convertView;
		}
		class ViewHolder{
			public TextView paytypeName;
		}
	}
}
