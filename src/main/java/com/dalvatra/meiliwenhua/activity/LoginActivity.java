/*
 * Shows the login form and signs the user in through a form POST to the shop's login endpoint. A
 * click on the login button needs both fields to be non-empty and a live network; it shows a
 * loading dialog and sends the trimmed username and password, with loginHandler as the reply
 * callback. On success, loginHandler resets two local databases, replaces the stored UserInfo row
 * with the first record of the reply, requests the signed login-points call (answered by
 * firstHandler), sets the "isLogin" preference and closes the screen. Leaving by the back view or
 * the back key sets MainFragmentActivity.page to 1, so the main screen reopens on its home tab.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.AppDBHelper;
import com.dalvatra.meiliwenhua.util.BookSectionDBHelper;
import com.dalvatra.meiliwenhua.util.MD5Util;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends Activity implements View.OnClickListener {
	private Button btnregister,btnlogin;
	private EditText user,pass;
	private RelativeLayout back;
	private TextView tvfindpass;
	private FinalDb finalDb;
	private boolean isExit;
	private FinalHttp finalHttp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		init();
	}
	/**
	 * Must run after setContentView, because every view lookup here depends on the login layout;
	 * the fields it sets are read later by onClick and by the handlers.
	 */
	void init(){
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		
		System.out.println("login");
		back=(RelativeLayout) findViewById(R.id.back);
		back.setOnClickListener(this);
		btnregister=(Button)findViewById(R.id.btnregister);
		btnlogin=(Button)findViewById(R.id.btnLogin);
		tvfindpass=(TextView) findViewById(R.id.tvfindPass);
		tvfindpass.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		btnregister.setOnClickListener(this);
		btnlogin.setOnClickListener(this);
		tvfindpass.setOnClickListener(this);
		user = (EditText) findViewById(R.id.user);
		pass = (EditText) findViewById(R.id.pass);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch(v.getId()){
		case R.id.back:
			// MainFragmentActivity.onResume reads page; 1 replays a click on the home tab once
			// this screen closes.
			MainFragmentActivity.page=1;
			finish();
			break;
		case R.id.btnregister:
			//清空所有的activity
			AppApplication.allActivity.clear();
			intent = new Intent(this, Zc1Activity.class);
			startActivity(intent);
			break;
		case R.id.btnLogin:
			// When either field is empty the click does nothing and shows no message. Length is
			// checked before trimming, so a field of only spaces passes and is sent as an empty
			// string.
			if(user.getText().length()>0 &&pass.getText().length()>0){
				if(NetworkUtil.isNetworkConnected(this)){
					LoadingDialog.newInstance().show(this, "登录中");
					HashMap<String, String> params = new HashMap<>();
					params.put("password", pass.getText().toString().trim());
					params.put("username", user.getText().toString().trim());
					System.out.println("url=http://www.bookshop.example/profile/api/api.php?c=do_login&m=login\n"+params.keySet());
					finalHttp.postMap("http://www.bookshop.example/profile/api/api.php?c=do_login&m=login", params, loginHandler);
				}else{
					Toast.makeText(this, "网络异常", 1000).show();
				}
			}
			break;
		case R.id.tvfindPass:
			intent = new Intent(this, Zhmm1Activity.class);
			startActivity(intent);
			break;
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false, even after finishing, leaves every key, including back, to the default
		// handling as well.
		if(keyCode== KeyEvent.KEYCODE_BACK){
			MainFragmentActivity.page=1;
			finish();
		}
		return false;
	}
	
	/**
	 * A what of 0 means the reply arrived as a map; any other value is shown as a connection
	 * timeout.
	 */
	private Handler loginHandler = new Handler(){
		private Handler addIntegralHandler;
		public void handleMessage(android.os.Message msg) {
			System.out.println(msg);
			if(msg.what==0){
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				System.out.println(data);
				// Prefixing with "" makes the test match whether status arrived as text or as a
				// number; a missing status becomes "null" and goes to the msg toast.
				if("1".equals(""+data.get("status"))){
					AppDBHelper appdb = new AppDBHelper(LoginActivity.this);
					// Each helper's onUpgrade is called directly with versions 1 to 2 on a
					// writable database. Whatever that method does to its tables runs on every
					// successful login, before the new user is stored.
					appdb.onUpgrade(appdb.getWritableDatabase(), 1, 2);
					appdb.close();
					BookSectionDBHelper bookHelper = new BookSectionDBHelper(LoginActivity.this);
					bookHelper.onUpgrade(bookHelper.getWritableDatabase(), 1, 2);
					bookHelper.close();
					ArrayList<HashMap<String, Object>> userData = (ArrayList<HashMap<String,Object>>) data.get("data");
					// The old rows are removed before the size check, so an empty data list leaves
					// no stored user and shows the failure toast.
					finalDb.deleteAll(UserInfo.class);
					if(userData.size()>0){
						System.out.println("before"+finalDb.findAll(UserInfo.class));
						UserInfo userInfo = new UserInfo();
						userInfo.setUserId(""+userData.get(0).get("user_id"));
						userInfo.setEmail(""+userData.get(0).get("email"));
						userInfo.setLoginName(""+userData.get(0).get("user_name"));
						userInfo.setPassword(""+userData.get(0).get("password"));
						// Sex mapping: "0" becomes the private label, "1" becomes male, and any
						// other value, including a missing one, becomes female.
						if("0".equals(""+userData.get(0).get("sex"))){
							userInfo.setSex("保密");
						}else if("1".equals(""+userData.get(0).get("sex"))){
							userInfo.setSex("男");
						}else{
							userInfo.setSex("女");
						}
						userInfo.setBirthday(""+userData.get(0).get("birthday"));
						userInfo.setUser_money(""+userData.get(0).get("user_money"));
						userInfo.setFrozen_money(""+userData.get(0).get("frozen_money"));
						userInfo.setPay_points(""+userData.get(0).get("pay_points"));
						userInfo.setRank_points(""+userData.get(0).get("rank_points"));
						userInfo.setAddress_id(""+userData.get(0).get("address_id"));
						userInfo.setExperience_points(""+userData.get(0).get("experience_points"));
						userInfo.setSalt(""+userData.get(0).get("salt"));
						userInfo.setName(""+userData.get(0).get("nickname"));
						userInfo.setQq(""+userData.get(0).get("qq"));
						userInfo.setSignature(""+userData.get(0).get("signature"));
						userInfo.setPhone(""+userData.get(0).get("mobile_phone"));
						userInfo.setImage(""+userData.get(0).get("imgurl"));
						// equals is called on the literal, so only a String "null" is turned into
						// an empty field. Other values are stored as their ""+ text.
						if("null".equals(userData.get(0).get("bloodtype"))){
							userInfo.setBloodtype("");
						}else{
							userInfo.setBloodtype(""+userData.get(0).get("bloodtype"));
						}
						if("null".equals(userData.get(0).get("seniormiddle"))){
							userInfo.setSchool("");
						}else{
							userInfo.setSchool(""+userData.get(0).get("seniormiddle"));
						}
						if("null".equals(userData.get(0).get("homeadder"))){
							userInfo.setHometown("");
						}else{
							userInfo.setHometown(""+userData.get(0).get("homeadder"));
						}
						if("null".equals(userData.get(0).get("relationship"))){
							userInfo.setRelationship("");
						}else{
							userInfo.setRelationship(""+userData.get(0).get("relationship"));
						}
						// If the save fails, the method returns with the UserInfo table already
						// emptied, isLogin unchanged and this screen still open.
						try{
							finalDb.save(userInfo);
						}catch(Exception e){
							e.printStackTrace();
							Toast.makeText(LoginActivity.this, "请从官网下载最新版本", 1000).show();
							return;
						}
						System.out.println("after"+finalDb.findAll(UserInfo.class));
						if(NetworkUtil.isNetworkConnected(LoginActivity.this)){
							//送激活分
							String time = ""+userData.get(0).get("last_login");
							String uid = userInfo.getUserId()+"";
							System.out.println("http://www.bookshop.example/profile/api/get_ecs_login_give_score.php"+"?time="+time+"&uid="+uid+"&sign="+MD5Util.MD5(uid+time+"SIGN_SECRET"));
							finalHttp.getMap("http://www.bookshop.example/profile/api/get_ecs_login_give_score.php"+"?time="+time+"&uid="+uid+"&sign="+MD5Util.MD5(uid+time+"SIGN_SECRET"), firstHandler);
						}
						// MainFragmentActivity treats the user as logged in only when this flag is
						// true and a UserInfo row exists, so both are set before finishing.
						AppApplication.instance.save("isLogin", true);
						LoginActivity.this.finish();
					}else{
						Toast.makeText(LoginActivity.this, "登陆失败", 1000).show();
					}
				}else{
					// Any status other than "1" shows the server's own msg text.
					Toast.makeText(LoginActivity.this, ""+data.get("msg"), 1000).show();
				}
			}else{
				Toast.makeText(LoginActivity.this, "连接超时", 1000).show();
			}
		};
	};
	/**
	 * Shows a success toast when result is "success", otherwise the server's message; a non-zero
	 * what or a null body is ignored.
	 */
	private Handler signinHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0 && msg.obj != null){
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(result);
				if("success".equals(""+result.get("result"))){
					Toast.makeText(LoginActivity.this, "签到成功", 1000).show();
				}else{
					Toast.makeText(LoginActivity.this, ""+result.get("message"), 1000).show();
				}
			}
		};
	};
	private Handler firstHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0 && msg.obj!=null){
				System.out.println(msg);
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				// Only status 1 shows the 300-point toast; other statuses show nothing.
				if(Integer.parseInt(""+result.get("status"))==1){
					Toast.makeText(LoginActivity.this, "恭喜你，首次登陆加300积分", 1000).show();
				}
			}
		};
	};
	/**
	 * Builds a form-style parameter map from fields in the received map plus the raw, untrimmed
	 * input. Several fields are fixed to empty strings. It posts to the same login endpoint, so
	 * the reply is handled by loginHandler.
	 */
	private Handler getParamsHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				System.out.println(msg);
				if(msg.obj!=null){
					HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
					HashMap<String, String> params = new HashMap<>();
					params.put("loginfield", ""+data.get("loginfield"));
					params.put("loginsubmit", ""+data.get("loginsubmit"));
					params.put("password", pass.getText().toString());
					params.put("username", user.getText().toString());
					params.put("formhash", "");
					params.put("referer", ""+data.get("referer"));
					params.put("activationauth", "");
					params.put("hash", "");
					params.put("handlekey", ""+data.get("handlekey"));
					params.put("auth", "");
					params.put("remember", ""+data.get("remember"));
					params.put("formard", ""+data.get("formard"));
					System.out.println(params.keySet());
					finalHttp.postMap("http://www.bookshop.example/profile/api/api.php?c=do_login&m=login", params, loginHandler);
				}else{
					Toast.makeText(LoginActivity.this, "获取失败", 1000).show();
				}
				
			}else{
				Toast.makeText(LoginActivity.this, "连接超时", 1000).show();
			}
		};
	};
}
