/*
 * Opened from a push notification, it parses the "json" extra and routes by its "type" field. If
 * MyGlobal holds the main activity, it opens the matching screen directly. Otherwise it stores the
 * push in the shared pushInfo and launches WelcomToYou with the type and sender id. In both cases
 * it finishes without setting a layout.
 */
package com.dalvatra.meiliwenhua.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.comm.TopicDetailActivity;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.PushInfo;
import com.dalvatra.meiliwenhua.activity.WelcomToYou;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

public class NotifyActionActivity extends Activity {

	Context mContext = null;
	MyGlobal myglobal = null;
	JSONObject jObj = null;
	String varName = "";
	String varClassName = "";
	String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		myglobal = (MyGlobal)mContext.getApplicationContext();
		
		String pushString = getIntent().getStringExtra("json");
		jObj = JSON.parseObject(pushString);
		// type is read here for both branches; processBackground reads it again from the same
		// object.
		type = Utils.getStringFromObj(jObj.get("type"));
		
		// With mainActivity set, the target screen opens directly. Otherwise the push is stored in
		// pushInfo and the app starts from WelcomToYou.
		if(myglobal.mainActivity != null) {
			// processForground calls finish itself, so only the background branch needs the finish
			// below.
			processForground();
		} else {
			processBackground();
			finish();
		}
	}
	
	private void processBackground() {
		// pushInfo lives in the application object, so the values set here remain after this
		// activity finishes.
		myglobal.pushInfo.recycle();
		myglobal.pushInfo.setPropertys(jObj);
		type = Utils.getStringFromObj(jObj.get("type"));
		Intent it = new Intent(mContext, WelcomToYou.class);
		it.putExtra("startType", type);
		// fromId is passed as the userId extra along with the push type as startType.
		it.putExtra("userId", Utils.getStringFromObj(jObj.get("fromId")));
		startActivity(it);
	}
	
	private void processForground() {
		PushInfo item = new PushInfo();
		item.setPropertys(jObj);
		// DASHANG, GUANZHU and QUGUAN all open WodeDongtaiActivity with the sender's id as userId.
		// HUIFU opens TopicDetailActivity and passes fromId as topicId. Any other type opens
		// nothing, and the activity just finishes.
		if(item.type.equals("DASHANG")) {
			Intent it = new Intent(this, WodeDongtaiActivity.class);
			it.putExtra("userId", item.fromId);
			startActivity(it);
		} else if(item.type.equals("GUANZHU") || item.type.equals("QUGUAN")) {
			Intent it = new Intent(this, WodeDongtaiActivity.class);
			it.putExtra("userId", item.fromId);
			startActivity(it);
		} else if(item.type.equals("HUIFU")) {
			Intent it = new Intent(this, TopicDetailActivity.class);
			it.putExtra("topicId", item.fromId);
			startActivity(it);
		}
		
		finish();
	}
}
