/*
 * Shows one community post, passed in the launching Intent under "dynamicinfo", with its author,
 * time, HTML body, like count, repost source, image grid and comments. onCreate runs findViews and
 * then initViews, which fetches the shared helpers and the stored user and then calls setViews to
 * fill the screen. Tapping the comment area opens a PingLunKuangActivity dialog whose send button
 * posts the comment; dynamicnhandler then puts a local copy at the top of commentInfos. The like
 * area sends a toggle request, and zanHandler adjusts the count shown, flips isZan and writes the
 * new count back into dynamicInfo.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.InfoImageAdapter;
import com.dalvatra.meiliwenhua.adapter.SheQuAdapter;
import com.dalvatra.meiliwenhua.adapter.XiangqingPingLunListAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.DynamicCommentInfo;
import com.dalvatra.meiliwenhua.entity.DynamicInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DynamicUtils;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollGridView;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 社区详情
 */
public class SheQuxiangqingActivity extends BaseActivity {
	private ImageView back, head_image, gengduo, ding, fenxiang;
	private LinearLayout dinglayou, xinxi;
	private TextView name, fabutime, rizhi, zanrenshu, pingluntiaoshu, dingnum,
			xinxinum, where, miaoshu;
	private NoScrollGridView rizhitupian;
	private NoScrollListView pinglunlist;
	private InfoImageAdapter infoImageAdapter;
	private DynamicInfo dynamicInfo;
	private DynamicUtils dynamicUtils;
	private SheQuAdapter sheQuAdapter;
	private FinalBitmap finalBitmap;
	private FinalHttp finalHttp;
	/**
	 * The comment dialog currently open. dynamicnhandler reads its text and dismisses it, so the
	 * reply handling relies on this being the dialog that sent the request.
	 */
	private PingLunKuangActivity kuangActivity;
	/**
	 * setViews replaces this with the post's own comment list, so the adapter, the post and this
	 * field share one list.
	 */
	private ArrayList<DynamicCommentInfo> commentInfos = new ArrayList<DynamicCommentInfo>();
	private XiangqingPingLunListAdapter xiangqingPingLunListAdapter;
	/**
	 * True when the post is shown as liked. It chooses the request type in onClick and whether
	 * zanHandler adds or removes one.
	 */
	private boolean isZan;
	/**
	 * The first row of the local UserInfo table. It is used as the commenter and liker, so at
	 * least one row must already be stored.
	 */
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shequ_info_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.xinxi:
			// A new dialog is built on every tap with the post id, "1" and a full-screen style.
			// The send listener is attached after show.
			kuangActivity = new PingLunKuangActivity(SheQuxiangqingActivity.this, dynamicInfo.getId(), "1", R.style.Dialog_Full);
			kuangActivity.show();
			kuangActivity.setListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// When offline nothing is sent and no message is shown.
					if(NetworkUtil.isNetworkConnected(SheQuxiangqingActivity.this)){
						LoadingDialog.newInstance().show(SheQuxiangqingActivity.this, "");
						System.out.println("http://www.culture-app.example/profile/api/add_ecs_home_comment.php"+"?id="+dynamicInfo.getId()+"&idtype="+"albumid"+"&icon="+"ecs_home_dynamic"+"&message="+kuangActivity.pinglun_content.getText().toString()+"&username="+dynamicInfo.getUsername()+"&user_id="+dynamicInfo.getUser_id());
						HashMap<String, String> fields = new HashMap<String, String>();
						//id 文章id
						//idtype 文章类别
						//icon 评论模块
						//message 评论内容
						//username 用户名
						//user_id 用户ID
						fields.put("id", dynamicInfo.getId());
						fields.put("idtype", "albumid");
						fields.put("icon", "ecs_home_dynamic");
						// The text goes through replaceFace before sending. The local copy added
						// in dynamicnhandler keeps the raw text.
						fields.put("message", dynamicUtils.replaceFace(kuangActivity.pinglun_content.getText().toString()));
						// The username and user_id come from the stored user, not from the post's
						// author.
						fields.put("username", userInfo.getLoginName());
						fields.put("user_id", userInfo.getUserId());
						// The reply is delivered to dynamicnhandler, which also dismisses the
						// loading dialog opened above.
						finalHttp.postMap("http://www.culture-app.example/profile/api/add_ecs_home_comment.php", fields, dynamicnhandler);
					}
				}
			});

			break;
		case R.id.dinglayou:
			// Type 0 asks to remove the like and type 1 to add it. A post already shown as liked
			// sends 0.
			int type = 0;
			if(isZan){
				type = 0;
			}else{
				type = 1;
			}
			if(NetworkUtil.isNetworkConnected(SheQuxiangqingActivity.this)){
				System.out.println("http://www.culture-app.example/profile/api/add_ecs_home_zan.php"+"?infoid="+dynamicInfo.getId()+"&field="+"albumid"+"&icon="+"ecs_home_dynamic"+"&type="+type+"&username="+userInfo.getLoginName()+"&user_id="+userInfo.getUserId());
				// Unlike the comment path, no loading dialog is shown here, and the reply goes to
				// zanHandler.
				finalHttp.getMap("http://www.culture-app.example/profile/api/add_ecs_home_zan.php"+"?infoid="+dynamicInfo.getId()+"&field="+"albumid"+"&icon="+"ecs_home_dynamic"+"&type="+type+"&username="+userInfo.getLoginName()+"&user_id="+userInfo.getUserId(), zanHandler);
			}
			break;
		case R.id.fenxiang:
			Intent itToFenxiang = new Intent(this,FenXiangActivity.class);
			// The share screen gets the whole post and a catid of 1.
			itToFenxiang.putExtra("dynamicinfo", dynamicInfo).putExtra("catid", 1);
			startActivity(itToFenxiang);
			break;
		}
	}

	@Override
	protected void findViews() {
		back = (ImageView) findViewById(R.id.back);
		head_image = (ImageView) findViewById(R.id.head_image);
		gengduo = (ImageView) findViewById(R.id.gengduo);
		ding = (ImageView) findViewById(R.id.ding);
		dinglayou = (LinearLayout) findViewById(R.id.dinglayou);
		xinxi = (LinearLayout) findViewById(R.id.xinxi);
		fenxiang = (ImageView) findViewById(R.id.fenxiang);
		name = (TextView) findViewById(R.id.name);
		fabutime = (TextView) findViewById(R.id.fabutime);
		rizhi = (TextView) findViewById(R.id.rizhi);
		zanrenshu = (TextView) findViewById(R.id.zanrenshu);
		pingluntiaoshu = (TextView) findViewById(R.id.pingluntiaoshu);
		dingnum = (TextView) findViewById(R.id.dingnum);
		xinxinum = (TextView) findViewById(R.id.xinxinum);
		where = (TextView) findViewById(R.id.where);
		miaoshu = (TextView) findViewById(R.id.miaoshu);
		rizhitupian = (NoScrollGridView) findViewById(R.id.rizhitupian);
		pinglunlist = (NoScrollListView) findViewById(R.id.pinglunlist);

	}

	@Override
	protected void initViews() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalHttp = AppApplication.instance.getFinalHttp();
		dynamicUtils = new DynamicUtils(this);
		// Takes the first stored UserInfo, so at least one must exist.
		userInfo = AppApplication.instance.getFinalDb().findAll(UserInfo.class).get(0);
		back.setOnClickListener(this);
		dinglayou.setOnClickListener(this);
		xinxi.setOnClickListener(this);
		fenxiang.setOnClickListener(this);
		// setViews runs last because it uses finalBitmap and dynamicUtils, which are assigned just
		// above.
		setViews();
	}

	private void setViews() {
		Intent intent = getIntent();
		// Without this extra no view is filled and dynamicInfo stays unset. The comment, like and
		// share cases in onClick all read dynamicInfo.
		if (intent.getSerializableExtra("dynamicinfo") != null) {
			dynamicInfo = (DynamicInfo) intent
					.getSerializableExtra("dynamicinfo");
			// The stored image path is relative, so it is prefixed with the site root.
			finalBitmap.display(head_image,"http://www.culture-app.example/"+dynamicInfo.getImgurl());
			name.setText(dynamicInfo.getNickname());
			fabutime.setText(StringUtil.formatTime(dynamicInfo.getDateline()));
			// replaceContent's output is parsed as HTML. Any img tags are resolved by imageGetter,
			// which expects their source to be a drawable resource id.
			rizhi.setText(Html.fromHtml(
					dynamicUtils.replaceContent(dynamicInfo.getBody_data()),
					imageGetter, null));

			// The liked state is inferred from the count. "" or "0" means not liked, while for
			// example "3" shows "3人赞过" with the highlighted icon.
			if(!dynamicInfo.getZannum().equals("")&&!dynamicInfo.getZannum().equals("0")){
			zanrenshu.setText(dynamicInfo.getZannum() + "人赞过");
			dingnum.setText(dynamicInfo.getZannum());
			ding.setBackgroundResource(R.drawable.ding_click);
			isZan = true;
			}else{
				isZan = false;
				zanrenshu.setText("0" + "人赞过");
				ding.setBackgroundResource(R.drawable.ding);
				dingnum.setText("0");
			}
			
			// A non-empty Fuser_id marks a repost, which shows the source nickname and
			// description. Otherwise both views are hidden.
			if(!dynamicInfo.getFuser_id().equals("")){
				where.setText("转自"+dynamicInfo.getFnickname());
				miaoshu.setText(dynamicInfo.getDepict());
			}else{
				where.setVisibility(View.GONE);
				miaoshu.setVisibility(View.GONE);
			}
			pingluntiaoshu.setText(dynamicInfo.getPinglun().size() + "条评论");
			xinxinum.setText(dynamicInfo.getPinglun().size() + "");
			// morepic holds image paths joined by "##". For example "a.jpg##b.jpg" gives two grid
			// cells, while "" or "0" gives none.
			String[] pic = "".equals(dynamicInfo.getMorepic()) || "0".equals(dynamicInfo.getMorepic()) ? new String[0] : dynamicInfo.getMorepic().split("##");
			ArrayList<String> picData = new ArrayList<String>();
			for (int i = 0; i < pic.length; i++) {
				picData.add(pic[i]);
			}
			infoImageAdapter = new InfoImageAdapter(this, picData);
			rizhitupian.setAdapter(infoImageAdapter);
			// From here on, adding to commentInfos changes the post's list too, and the adapter
			// sees the change after notifyDataSetChanged.
			commentInfos = dynamicInfo.getPinglun();
			xiangqingPingLunListAdapter = new XiangqingPingLunListAdapter(SheQuxiangqingActivity.this, commentInfos, finalBitmap);
			pinglunlist.setAdapter(xiangqingPingLunListAdapter);
		}
	}

	/**
	 * A what of 0 means a reply arrived, with a HashMap in obj. Only a "result" of "success" adds
	 * the comment locally, and both branches dismiss the loading dialog.
	 */
	private Handler dynamicnhandler = new Handler(){
		public void handleMessage(Message msg) {
			// 判等于这0时就是成功，等于其他时就是失败
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
					if ("success".equals(obj.get("result"))) {
						//result	string	状态success
						Toast.makeText(SheQuxiangqingActivity.this, "评论成功",
								1000).show();
						// Builds the local comment from the current user's name, the current time
						// and the text typed. It is inserted at index 0 so the newest appears
						// first.
						DynamicCommentInfo dynamicCommentInfo = new DynamicCommentInfo();
						dynamicCommentInfo.setNickname(userInfo.getName());
						// The time is stored as whole seconds in a string, for example 12345678 ms
						// becomes "12345".
						dynamicCommentInfo.setDateline(new Date().getTime()/1000+"");
						dynamicCommentInfo.setMessage(kuangActivity.pinglun_content.getText().toString());
						commentInfos.add(0, dynamicCommentInfo);
						xiangqingPingLunListAdapter.notifyDataSetChanged();
						// The dialog closes only on success, so after a failure the text is still
						// there to resend.
						kuangActivity.dismiss();
					} else {
						Toast.makeText(SheQuxiangqingActivity.this, "评论失败",
								1000).show();
					}
				}
			} else {
				Toast.makeText(SheQuxiangqingActivity.this, "链接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};

	/**
	 * Acts only when what is 0 and the result is "success". Any other reply leaves the count and
	 * isZan unchanged, with no message.
	 */
	private Handler zanHandler = new Handler(){
		public void handleMessage(Message msg) {
			// 判等于这0时就是成功，等于其他时就是失败
			if (msg.what == 0) {
				System.out.println(msg);
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
					//Result	string	返回状态success
					if ("success".equals(obj.get("result"))) {
						// Removing a like shows the count minus one, for example "3" becomes 2. An
						// empty or "0" count shows 0 instead.
						if(isZan){
							if(!dynamicInfo.getZannum().equals("")&&!dynamicInfo.getZannum().equals("0")){
							dingnum.setText((Integer.parseInt(dynamicInfo.getZannum())-1)+"");
							zanrenshu.setText((Integer.parseInt(dynamicInfo.getZannum())-1)+ "人赞过");
							}else{
								dingnum.setText("0");
								ding.setBackgroundResource(R.drawable.ding);
								zanrenshu.setText("0" + "人赞过");
							}
							ding.setBackgroundResource(R.drawable.ding);
							isZan = false;
						}else{
							// Adding a like turns "" into 1 and "4" into 5. The label then copies
							// the number just set in dingnum.
							dingnum.setText(("".equals(dynamicInfo.getZannum()) ? 1 : Integer.parseInt(dynamicInfo.getZannum())+1)+"");
							zanrenshu.setText(dingnum.getText()+ "人赞过");
							ding.setBackgroundResource(R.drawable.ding_click);
							isZan = true;
						}
						// The count is stored back so the next toggle starts from it. For example
						// a like from "4" stores "5", and an unlike right after shows 4.
						dynamicInfo.setZannum(dingnum.getText()+"");
					}
				}
			}
		};
	};
	
	/**
	 * Resolves HTML img sources as resource ids. The source must parse as an integer, and the
	 * bounds are set to the drawable's own size so it draws at natural size.
	 */
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        
        @Override  
        public Drawable getDrawable(String source) {  
            
            int rId = Integer.parseInt(source);  
            Drawable  drawable = getResources().getDrawable(rId);  
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),  
                    drawable.getIntrinsicHeight());  
            return drawable;  
        }  
    };
	
}
