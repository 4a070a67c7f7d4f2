/*
 * Sends order deletion and delivery-confirmation requests for the stored user after a confirm
 * dialog. On a reply status of 2, the matching handler removes the row at the given position from
 * the caller's list and refreshes its adapter. Both methods keep the list, adapter and position in
 * fields that the handlers read when the reply arrives, so they reflect the latest call. Nothing
 * is sent unless the device is online and a UserInfo row existed at construction.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.OrderInfo;
import com.dalvatra.meiliwenhua.entity.OrderInfoTemp;
import com.dalvatra.meiliwenhua.entity.OrderInfoTemp1;
import com.dalvatra.meiliwenhua.entity.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderUtil {
	private OrderInfo selectInfo;
	private DialogTools dialogTools;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private UserInfo userInfo;
	private Context context;
	private ArrayList<OrderInfoTemp> orderInfos;
	private BaseAdapter adapter;
	private ArrayList<OrderInfoTemp1> orderInfos1;
	private int position;
	public OrderUtil(Context context) {
		this.context=context;
		finalHttp=AppApplication.instance.getFinalHttp();
		finalDb=AppApplication.instance.getFinalDb();
		dialogTools=new DialogTools(this.context);
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}
	}
	/**
	 * position must still index orderInfos when the reply arrives, because the handler removes the
	 * entry by index.
	 */
	public void removeOrder(final String order_id,final ArrayList<OrderInfoTemp> orderInfos,final int position,final BaseAdapter adapter) {
		this.orderInfos=orderInfos;
		this.adapter=adapter;
		this.position=position;
		System.out.println("select-------------"+selectInfo);
		View.OnClickListener ok=new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(NetworkUtil.isNetworkConnected(context)){
					// With no stored user the confirm click sends nothing.
					if(null!=userInfo){
						System.out.println("http://www.shop.example/r/api/pay.php?act=delorder&uid="+userInfo.getUserId()+"&id="+order_id);
						finalHttp.getMap("http://www.shop.example/r/api/pay.php?act=delorder&uid="+userInfo.getUserId()+"&id="+order_id, handler);
					}
				}
			}
		};
		dialogTools.showDialogConfirm("是否要删除该订单", "确定", ok);
	}
	protected Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				LoadingDialog.newInstance().dismiss();
				if(msg.obj!=null){
					HashMap<String, Object> data=(HashMap<String, Object>) msg.obj;
					System.out.println(data);
					// The status is turned into text before comparing, so an Integer 2 and the
					// string "2" both match, while a missing status becomes "null" and fails.
					if(("2").equals(data.get("status")+"")){
						Toast.makeText(context, "删除成功", 1000).show();
						// remove(int) drops by index, e.g. position 3 removes the fourth order;
						// the adapter refresh follows so the list redraws without it.
						orderInfos.remove(position);
						adapter.notifyDataSetChanged();
						dialogTools.dismiss();
					}else{
						// On failure the reply's data field holds the text shown to the user.
						Toast.makeText(context, data.get("data")+"", 1000).show();
						dialogTools.dismiss();
					}
				}
			}else{
				// On a non-zero what only the loading dialog is closed; the confirm dialog is left
				// open.
				Toast.makeText(context, "链接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};
	public void ensureOrder(final String order_id,final ArrayList<OrderInfoTemp> orderInfos,final int position,final BaseAdapter adapter) {
		this.orderInfos=orderInfos;
		this.adapter=adapter;
		this.position=position;
		System.out.println("select-------------"+selectInfo);
		View.OnClickListener ok=new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(NetworkUtil.isNetworkConnected(context)){
					if(null!=userInfo){
						System.out.println("http://www.shop.example/r/api/pay.php?act=confirm&id="+order_id+"&uid="+userInfo.getUserId());
						finalHttp.getMap("http://www.shop.example/r/api/pay.php?act=confirm&id="+order_id+"&uid="+userInfo.getUserId(), ensurehandler);
					}
				}
			}
		};
		dialogTools.showDialogConfirm("是否确认收货", "确定", ok);
	}
	protected Handler ensurehandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				LoadingDialog.newInstance().dismiss();
				if(msg.obj!=null){
					HashMap<String, Object> data=(HashMap<String, Object>) msg.obj;
					System.out.println(data);
					// Same status rule as deletion; a confirmed order is also removed from this
					// list.
					if(("2").equals(data.get("status")+"")){
						Toast.makeText(context, "确认收货成功", 1000).show();
						orderInfos.remove(position);
						adapter.notifyDataSetChanged();
						dialogTools.dismiss();
					}else{
						Toast.makeText(context, data.get("data")+"", 1000).show();
						dialogTools.dismiss();
					}
				}
			}else{
				Toast.makeText(context, "链接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};
	
}
