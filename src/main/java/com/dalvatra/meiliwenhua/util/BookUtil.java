/*
 * Puts three server calls about a user's books behind confirmation dialogs. Each public method
 * shows a dialog whose OK listener, if the network is up, shows a loading dialog and sends a
 * FinalHttp map request; the reply goes to a matching Handler. The handlers close the dialogs and
 * report results with toasts. removeCollection parks its list, adapter and button in fields so its
 * handler can update the screen after a delete succeeds.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

public class BookUtil {
	private Context context;
	/**
	 * Field initializers run before the constructor body, so this instance is built with a null
	 * context; the constructor replaces it.
	 */
	private DialogTools dialogUtil = new DialogTools(context);
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private UserInfo userInfo;
	private WodeshoucangActivity.ShouCangAdapter adapter;
	private ArrayList<BookInfo> bookInfos;
	private ArrayList<BookInfo> selected;
	private ImageView delBtn;
	private String str;
	public BookUtil(Context context) {
		this.finalDb = AppApplication.instance.getFinalDb();
		this.finalHttp = AppApplication.instance.getFinalHttp();
		this.context = context;
		dialogUtil = new DialogTools(context);
		// userInfo stays null when no UserInfo row is stored; otherwise it is the first row
		// findAll returns.
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
	}
	
	public void addCollection(final String userid,final String bookid,final String cat_id) {
		View.OnClickListener ok = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network the click does nothing: there is no request and no toast, and
				// the confirm dialog stays open.
				if (NetworkUtil.isNetworkConnected(context)) {
					LoadingDialog.newInstance().show(context, "");
					System.out.println("http://www.app-host.example/profile/api/add_ecs_collect_article.php?article_id="+bookid+"&user_id="+userid+"&cat_id="+cat_id);
					finalHttp.getMap("http://www.app-host.example/profile/api/add_ecs_collect_article.php?article_id="+bookid+"&user_id="+userid+"&cat_id="+cat_id, addCollectionHandler);
				}
			}

		};
		dialogUtil.showDialogConfirm("是否收藏该商品", "确定", ok);
	}

	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that builds this
	 * BookUtil.
	 */
	protected Handler addCollectionHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// When what is 0 and a map arrives, a "success" result toasts success and anything
			// else toasts the server's message; any other what toasts a timeout. If what is 0 but
			// obj is null, only the loading dialog closes.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
					System.out.println(data);
					if ("success".equals(data.get("result"))) {
						Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
						dialogUtil.dismiss();
					} else {
						Toast.makeText(context, ""+data.get("message"), Toast.LENGTH_SHORT).show();
						dialogUtil.dismiss();
					}
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(context, "链接超时", Toast.LENGTH_SHORT).show();
				dialogUtil.dismiss();
			}
		}
	};

	public void removeCollection(final String userid, ArrayList<String> rec_id,WodeshoucangActivity.ShouCangAdapter adapter,ArrayList<BookInfo> bookInfos,ArrayList<BookInfo> selected,ImageView delBtn) {
		// Each call overwrites these fields, so a reply is applied to whatever list, adapter and
		// button the latest call supplied.
		this.adapter = adapter;
		this.bookInfos = bookInfos;
		this.selected = selected;
		this.delBtn = delBtn;
		str = "";
		// Builds repeated array parameters, e.g. ids ["5","9"] give "&rec_id[]=5&rec_id[]=9"; an
		// empty list gives "", so only user_id is sent.
		for (int i = 0; i < rec_id.size(); i++) {
			str = str+"&rec_id[]="+rec_id.get(i);
		}
		
		
		View.OnClickListener ok = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.isNetworkConnected(context)) {
					LoadingDialog.newInstance().show(context, "");
					System.out.println("http://www.app-host.example/profile/api/del_ecs_collect_article.php?user_id="+userid+str);
					finalHttp.getMap("http://www.app-host.example/profile/api/del_ecs_collect_article.php?user_id="+userid+str,
							delCollectionHandler);
				}
			}

		};
		dialogUtil.showDialogConfirm("是否要删除选定收藏", "确定", ok);
	}

	private Handler delCollectionHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
					System.out.println(data);
					if ("success".equals(data.get("result"))) {
						Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
						// Drops every bookInfos element equal to one in selected, then the adapter
						// redraws and the delete button hides.
						bookInfos.removeAll(selected);
						selected.clear();
						adapter.notifyDataSetChanged();
						delBtn.setVisibility(View.GONE);
						dialogUtil.dismiss();
					} else {
						Toast.makeText(context, ""+data.get("message"), Toast.LENGTH_SHORT).show();
						dialogUtil.dismiss();
					}
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(context, "链接超时", Toast.LENGTH_SHORT).show();
				dialogUtil.dismiss();
			}
		}
	};
	public void isBuy(final String userid,final String bookid) {
		View.OnClickListener ok = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.isNetworkConnected(context)) {
					LoadingDialog.newInstance().show(context, "");
					// Sends to the same endpoint as addCollection, with bookId and userId
					// parameters.
					finalHttp.getMap("http://www.app-host.example/profile/api/add_ecs_collect_article.php?bookId="+bookid+"&userId="+userid, isBuyHandler);
				}
			}

		};
		dialogUtil.showDialogBack("是否购买该书籍", "确定", ok);
	}
	
	
	protected Handler isBuyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only closes the loading dialog when what is 0; the reply is not read and the confirm
			// dialog is not dismissed.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
			}
		}
	};
	
}
