/*
 * Wraps the shop web API's favorites calls behind confirm dialogs. Each public method builds a
 * query URL from its arguments and shows a confirmation through DialogTools. On the confirm click,
 * and only with a network connection, it shows the loading dialog and sends a GET through the
 * shared FinalHttp. Replies arrive at the Handler fields, which close the dialogs, show a toast
 * and update the caller's widgets. Those widgets and lists sit in instance fields set by the
 * latest call, so each handler acts on whatever the most recent request stored.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.activity.WodeshoucangActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsUtils{
	private DialogTools dialogUtil = new DialogTools(this.context);
	private Context context;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private UserInfo userInfo;
	/**
	 * Takes the database and HTTP client from the application singleton and loads the first stored
	 * UserInfo; with no stored rows userInfo stays null.
	 */
	public GoodsUtils(Context context) {
		finalDb=AppApplication.instance.getFinalDb();
		finalHttp=AppApplication.instance.getFinalHttp();
		this.context=context;
		dialogUtil = new DialogTools(this.context);
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}
	}

	/**
	 * 购买
	 * 
	 * @param userid
	 * @param goodsid
	 */
	public void buyGoods(String userid,String goodsid) {
		
	}

	/**
	 * 添加收藏
	 * 
	 * @param userid
	 * @param goodsid
	 */
	public void addCollection(final String userid, final String goodsid,final String catid) {
		View.OnClickListener ok = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request is sent only when the device is connected; offline, the click sends
				// nothing and no loading dialog appears.
				if (NetworkUtil.isNetworkConnected(context)) {
					LoadingDialog.newInstance().show(context, "");
					// The reply goes to addCollectionHandler, which also updates the box field if
					// an earlier call set it, because this overload leaves that field as it was.
					finalHttp.getMap("http://www.shop.example/profile/api/add_ecs_collect_goods.php?goods_id="+goodsid+"&user_id="+userid+"&cat_id="+catid,addCollectionHandler);
				}
			}
		};
		View.OnClickListener cancel =new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialogUtil.dismiss();
			}
		};

		dialogUtil.showDialogConfirm("是否要添加收藏", "确定", ok);
	}
	private CheckBox box;
	/**
	 * 添加收藏
	 * 
	 * @param userid
	 * @param goodsid
	 */
	public void addCollection(final String userid, final String goodsid,final String catid,final CheckBox box) {
		// Kept in a field because the handler, not this listener, sets the final checked state
		// once the server answers.
		this.box=box;
		View.OnClickListener ok = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkUtil.isNetworkConnected(context)) {
					LoadingDialog.newInstance().show(context, "");
					System.out.println("http://www.shop.example/profile/api/add_ecs_collect_goods.php?goods_id="+goodsid+"&user_id="+userid+"&cat_id="+catid);
					finalHttp.getMap("http://www.shop.example/profile/api/add_ecs_collect_goods.php?goods_id="+goodsid+"&user_id="+userid+"&cat_id="+catid,addCollectionHandler);
				}
			}
		};
		View.OnClickListener cancel =new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialogUtil.dismiss();
				// Flips the box back: the user's tap has already toggled it, so cancelling
				// restores the state it had before.
				if(box.isChecked()){
					box.setChecked(false);
				}else{
					box.setChecked(true);
				}
			}
		};

		dialogUtil.showDialogConfirm("是否要添加收藏", "确定", ok,cancel);
	}

	/**
	 * 删除收藏
	 * 
	 * @param userid
	 * @param rec_id
	 */
	public void removeCollection(final String userid, final ArrayList<String> rec_id,final WodeshoucangActivity.ShouCangAdapter adapter,final ArrayList<BookInfo> bookInfos,final ArrayList<BookInfo> selected,final ImageView delBtn) {
		// Stored so delCollectionListHandler can edit the list, adapter and button when the reply
		// arrives.
		this.adapter=adapter;
		this.bookInfos=bookInfos;
		this.selected=selected;
		this.delBtn=delBtn;
		str="";
		// Builds one array-style parameter per id, e.g. ids 5 and 9 give "&rec_id[]=5&rec_id[]=9";
		// an empty list leaves str empty and sends only user_id.
		for(int i=0;i<rec_id.size();i++){
			str+="&rec_id[]="+rec_id.get(i);
		}
		View.OnClickListener ok = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkUtil.isNetworkConnected(context)) {
					LoadingDialog.newInstance().show(context, "");
					System.out.println("http://www.shop.example/profile/api/del_ecs_collect_goods.php?user_id="+userid+str);
					finalHttp.getMap("http://www.shop.example/profile/api/del_ecs_collect_goods.php?user_id="+userid+str, delCollectionListHandler);
				}
			}
		};
		View.OnClickListener cancel = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialogUtil.dismiss();
			}
		};
		dialogUtil.showDialogConfirm("是否删除选定的收藏品", "确定", ok,cancel);
	}
	/**
	 * Query suffix shared by both removeCollection overloads; each call resets it before
	 * appending, and the listeners read it at click time, so a later call changes what an earlier
	 * open dialog would send.
	 */
	private String str = "";
	/**
	 * 删除收藏
	 * 
	 * @param userid
	 * @param goodsid
	 */
	public void removeCollection(final String userid, final ArrayList<String> goodsid,final CheckBox box) {
		this.box=box;
		str="";
		for(int i=0;i<goodsid.size();i++){
			// Same pattern keyed by goods_id, for removing the favorite shown by a single
			// CheckBox.
			str+="&goods_id[]="+goodsid.get(i);
		}
		View.OnClickListener ok = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkUtil.isNetworkConnected(context)) {
					LoadingDialog.newInstance().show(context, "");
					System.out.println("http://www.shop.example/profile/api/del_ecs_collect_goods.php?user_id="+userid+str);
					finalHttp.getMap("http://www.shop.example/profile/api/del_ecs_collect_goods.php?user_id="+userid+str, delCollectionHandler);
				}
			}
		};
		View.OnClickListener cancel = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialogUtil.dismiss();
				if(box.isChecked()){
					box.setChecked(false);
				}else{
					box.setChecked(true);
				}
			}
		};
		dialogUtil.showDialogConfirm("是否要取消收藏", "确定", ok,cancel);
	}
	private WodeshoucangActivity.ShouCangAdapter adapter;
	private ArrayList<BookInfo> bookInfos;
	private ArrayList<BookInfo> selected;
	private ImageView delBtn;
	protected Handler addCollectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A what of 0 carries the parsed reply in obj; any other value is handled as a failed
			// request that closes both dialogs.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				// With a null obj only the loading dialog is closed; the confirm dialog and the
				// box are left as they are.
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
					// Only a result field equal to the string "success" counts; otherwise the
					// server's message field is shown and the box is unchecked to match the
					// server.
					if("success".equals(data.get("result"))){
						Toast.makeText(context, "添加成功", 1000).show();
						if(box!=null){
							box.setChecked(true);
						}
						dialogUtil.dismiss();
					}else{
						Toast.makeText(context, data.get("message")+"", 1000)
						.show();
						if(box!=null){
							box.setChecked(false);
						}
						dialogUtil.dismiss();
					}
				}
			} else {
				Toast.makeText(context, "链接超时", 1000)
						.show();
				LoadingDialog.newInstance().dismiss();
				dialogUtil.dismiss();
			}
		}
	};
	private Handler delCollectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
					// On success the box is unchecked because the item is no longer a favorite; on
					// failure it is checked again.
					if("success".equals(data.get("result"))){
						if(box!=null){
							box.setChecked(false);
						}
						dialogUtil.dismiss();
						Toast.makeText(context, "删除成功", 1000).show();
					}else{
						Toast.makeText(context, data.get("message")+"", 1000)
						.show();
						if(box!=null){
							box.setChecked(true);
						}
						dialogUtil.dismiss();
					}
				}
			} else {
				Toast.makeText(context, "链接超时", 1000)
						.show();
				LoadingDialog.newInstance().dismiss();
				dialogUtil.dismiss();
			}
		}
	};
	protected Handler isBuyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only closes the loading dialog; nothing is read from the reply.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
			} else {
				Toast.makeText(context, "链接超时", 1000)
						.show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};

	/**
	 * 删除收藏（多条）
	 */
	protected Handler delCollectionListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					System.out.println(msg);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
					if("success".equals(data.get("result"))){
						Toast.makeText(context, "删除成功", 1000).show();
						// removeAll matches entries by BookInfo.equals, and clearing selected lets
						// the next selection start empty; the delete button is hidden because
						// nothing remains selected.
						bookInfos.removeAll(selected);
						selected.clear();
						adapter.notifyDataSetChanged();
						delBtn.setVisibility(View.GONE);
						dialogUtil.dismiss();
					}else{
						Toast.makeText(context, data.get("message")+"", 1000)
						.show();
						dialogUtil.dismiss();
					}
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(context, "链接超时", 1000)
						.show();
				dialogUtil.dismiss();
			}
		}
	};
}
