/*
 * Sends a friend request for the locally stored user after a confirmation dialog, then reports the
 * server's answer as a toast. The constructor keeps the first UserInfo row, if any; addFriends
 * shows the dialog and, when confirmed with a stored user and a connected network, issues a GET
 * whose result map reaches handler, which maps the is_mutual code to a message.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.entity.UserInfo;

import java.util.HashMap;

public class FriendsUtil {
	/**
	 * The context this instance and its handler use.
	 */
	private Context context;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private DialogTools dUtils;
	public FriendsUtil(Context context) {
		this.context = context;
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		dUtils = new DialogTools(context);
	}
	public void addFriends(final String uid){
		View.OnClickListener ok =new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a stored user or network, the click sends nothing.
				if(userInfo!=null && NetworkUtil.isNetworkConnected(context)){
					System.out.println("http://api.shop.example/profile/api/add_ecs_home_friend.php?user_id="+userInfo.getUserId()+"&fuser_id="+uid+"&username="+userInfo.getLoginName());
					finalHttp.getMap("http://api.shop.example/profile/api/add_ecs_home_friend.php?user_id="+userInfo.getUserId()+"&fuser_id="+uid+"&username="+userInfo.getLoginName(),handler);
				}
			}
		};
		dUtils.showDialogConfirm("是否要添加该好友", "确定", ok);
	}
	protected Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries the parsed response; any other value is reported as a timeout.
			if(msg.what==0){
				System.out.println(msg);
				if(msg.obj!=null){
					HashMap<String, Object> map=(HashMap<String, Object>) msg.obj;
					if("success".equals(map.get("result"))){
						// Concatenation turns a number or null into text, so -3 matches "-3" and
						// null matches no case.
						String is_mutual=""+map.get("is_mutual");
						if("-3".equals(is_mutual)){
							Toast.makeText(context, "已经是好友", 1000).show();
						}else if("-2".equals(is_mutual)){
							Toast.makeText(context, "不能添加自己", 1000).show();
						}else if("-1".equals(is_mutual)){
							Toast.makeText(context, "已发送请求", 1000).show();
						}else if("1".equals(is_mutual)){
							Toast.makeText(context, "请求成功", 1000).show();
						}else if("2".equals(is_mutual)){
							Toast.makeText(context, "添加成功", 1000).show();
						}
						// An unlisted code shows no toast but still closes the dialog.
						dUtils.dismiss();
					}else{
						Toast.makeText(context, "添加失败", 1000).show();
						dUtils.dismiss();
					}
				}else{
					Toast.makeText(context, "请求失败", 1000).show();
				}
			}else{
				Toast.makeText(context, "连接超时", 1000).show();
			}
		};
	};
}
