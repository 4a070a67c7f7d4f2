/*
 * Runs a daily check-in screen. On start it loads the first stored UserInfo and posts a signed
 * status request, and getHandler uses the reply to pick a day image and either enable or show as
 * done the check-in button. A tap on the enabled button posts a signed check-in request, and
 * handler shows the result and closes the screen on success. Both requests sign the same way:
 * userId and a millisecond timestamp are joined by ServerUrl.getCodeStr, a fixed suffix is
 * appended, and the MD5 of that text is added as "sign".
 */
package com.dalvatra.meiliwenhua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.BaseActivity;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.dto.qianDaoDto;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.util.LogUtil;
import com.dalvatra.meiliwenhua.util.MD5Util;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.view.ToastUtil;

import java.util.Date;
import java.util.HashMap;

public class QiandaoActivity extends BaseActivity {
	private ImageView content; //图片
	private ImageView button; //签到按钮
	private ImageView back; //返回按钮
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	@Override
	protected void findViews() {
		// requestWindowFeature must run before setContentView; Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qiandao_activity);
		content=(ImageView) findViewById(R.id.content);
		button=(ImageView) findViewById(R.id.button);
		back=(ImageView) findViewById(R.id.back);
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
 
	}
	@Override
	protected void initViews() {
		// Only the back view is wired here; the check-in button gets its listener later in
		// getHandler, and only when the status reply says the user has not checked in.
		back.setOnClickListener(this);
		finalDb=MyApplication.getInstance().getFinalDb();
		finalHttp=MyApplication.getInstance().getFinalHttp();
		// If the table is empty, userInfo stays null.
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}
		getdata();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.button:
		    // Skips the request when ButCommonUtils reports a fast double click, so quick repeated
		    // taps do not send several check-in posts.
		    if(!ButCommonUtils.isFastDoubleClick()){
		    	getqianDaoData();
		    }
			break;
		}
	}
	/**
	 * 获取签到状态
	 * */
	private void getdata(){
		if(NetworkUtil.isNetworkConnected(QiandaoActivity.this)){
	        try{
	        	// The loading dialog stays up until getHandler receives a message and dismisses
	        	// it.
	        	LoadingDialog.newInstance().show(QiandaoActivity.this, "");
		    	HashMap<String, String > params=new HashMap<String, String>();
				//业务参数
				params.put("userId", userInfo.getUserId());
				//时间戳
		        params.put("timestamp", new Date().getTime()+"");
		        //签名
		        String code1=ServerUrl.getCodeStr(params, "&")+"SIGN_KEY_PLACEHOLDER";
		        String sign=MD5Util.MD5(code1);
		        params.put("sign",sign);
			    LogUtil.e(params.toString());
			    // The reply goes to getHandler, which treats msg.what 0 as a result map in msg.obj
			    // and any other value as a network failure.
			    finalHttp.postMap("http://203.0.113.10:8081/userBaseInfo/getSignUpStatus.do", params, getHandler);
	         }catch(Exception e){
	            e.printStackTrace();
	        }		
		}else{
			if(QiandaoActivity.this!=null)
			   ToastUtil.showToast(QiandaoActivity.this, "网络连接不可用");
		}
	}
	/**
	 * 获取签到信息handler
	 * */
	private Handler getHandler=new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Dismissing first closes the dialog on every outcome, including parse errors and
			// failures.
			LoadingDialog.newInstance().dismiss();
			switch (msg.what) {
			case 0:
				try {
					   HashMap<String, Object>  result=(HashMap<String, Object>) msg.obj;
					   LogUtil.e(result.toString());
					   // Concatenating with "" turns any value into text; a missing resultCode
					   // becomes "null" and falls to the error toast.
					   String resultcode=""+result.get("resultCode");
					   if("1".equals(resultcode)){
						   Gson gson=new Gson();
						   // The data value is serialized back to JSON and parsed again so Gson
						   // can turn the generic parsed object into a qianDaoDto.
						   qianDaoDto qianDao=gson.fromJson(gson.toJson(result.get("data")), qianDaoDto.class);
						   String tianshu=qianDao.getDay();
						   // A day that is not a number makes parseInt throw, which the catch
						   // below reports as a data error; a day outside 1 to 7 gives resource 0,
						   // which removes the background.
						   content.setBackgroundResource(getPicture(Integer.parseInt(tianshu)));
						   // Any status other than "0" or "1" leaves the button as it was, with no
						   // listener.
						   if("0".equals(qianDao.getStatus())){ //0：未签到  1：已签到
							   button.setBackgroundResource(R.drawable.qiandao_btn_ic);
							   button.setOnClickListener(QiandaoActivity.this);
						   }else if("1".equals(qianDao.getStatus())){
							   button.setBackgroundResource(R.drawable.weiqiandao_btn_ic);
						   }
					   }  else{
						   if(QiandaoActivity.this!=null){
							       String resultmsg=""+result.get("resultMsg");
	                               ToastUtil.showToast(QiandaoActivity.this, resultmsg);  
						   }              
					   }       
				    } catch (Exception e) {
					   e.printStackTrace();
					   ToastUtil.showToast(QiandaoActivity.this, "抱歉数据异常");
				   }
				   break;
			default:
				if(QiandaoActivity.this!=null)
     				ToastUtil.showToast(QiandaoActivity.this, "网路不给力!");
				break;
			}
		}
	};
	/**
	 * 获取签到的图片
	 * */
	private int getPicture(int i){
		// Maps the day count to its image, for example 3 gives thirdday_ic; any value outside 1 to
		// 7 returns 0.
		int p=0;
		switch (i) {
		case 1:
			p=R.drawable.firstday_ic;
			break;
		case 2:
			p=R.drawable.secondday_ic;
			break;
		case 3:
			p=R.drawable.thirdday_ic;
			break;
		case 4:
			p=R.drawable.fourthday;
			break;
		case 5:
			p=R.drawable.fifthday_ic;
			break;
		case 6:
			p=R.drawable.sixthday;
			break;
		case 7:
			p=R.drawable.sevenday;
			break;
		default:
			break;
		}
		return p;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // Consumes the back key press and closes the screen directly, bypassing the default
	     // handling.
	     if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	    	           this.finish();
	    	           return true;
	     }
			return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaa");
	}
	/**
	 * 签到
	 * */
	private void getqianDaoData(){
		if(NetworkUtil.isNetworkConnected(QiandaoActivity.this)){
	        try{
	        	LoadingDialog.newInstance().show(QiandaoActivity.this, "");
		    	HashMap<String, String > params=new HashMap<String, String>();
				//业务参数
				params.put("userId", userInfo.getUserId());
				//时间戳
		        params.put("timestamp", new Date().getTime()+"");
		        //签名
		        String code1=ServerUrl.getCodeStr(params, "&")+"SIGN_KEY_PLACEHOLDER";
		        String sign=MD5Util.MD5(code1);
		        params.put("sign",sign);
			    LogUtil.e(params.toString());
			    // Same signing as getdata but a different endpoint, with the reply sent to
			    // handler.
			    finalHttp.postMap("http://203.0.113.10:8081/userBaseInfo/signUp.do", params, handler);
	         }catch(Exception e){
	            e.printStackTrace();
	        }		
		}else{
			if(QiandaoActivity.this!=null)
			   ToastUtil.showToast(QiandaoActivity.this, "网络连接不可用");
		}
	}
   /**
    * 签到handler
    * */
	private Handler handler=new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			LoadingDialog.newInstance().dismiss();
			switch (msg.what) {
			case 0:
				try {
					   HashMap<String, Object>  result=(HashMap<String, Object>) msg.obj;
					   LogUtil.e(result.toString());
					   String resultcode=""+result.get("resultCode");
					   if("1".equals(resultcode)){
							 ToastUtil.showToast(QiandaoActivity.this, "签到成功");
							   // The button is switched to the done image and disabled before
							   // finish, so no further tap can resend while the screen closes.
							   button.setBackgroundResource(R.drawable.weiqiandao_btn_ic);
							   button.postInvalidate();
							   button.setEnabled(false);
							   QiandaoActivity.this.finish();
					   }  else{
						   if(QiandaoActivity.this!=null){
							       String resultmsg=""+result.get("resultMsg");
	                               ToastUtil.showToast(QiandaoActivity.this, resultmsg);  
						   }              
					   }       
				    } catch (Exception e) {
					   e.printStackTrace();
					   ToastUtil.showToast(QiandaoActivity.this, "抱歉数据异常");
				   }
				   break;
			default:
				if(QiandaoActivity.this!=null)
					ToastUtil.showToast(QiandaoActivity.this, "网路不给力!");
				break;
			}
		};
	};
	
}
