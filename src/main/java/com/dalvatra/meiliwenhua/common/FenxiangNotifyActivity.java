/*
 * Handles an incoming URI whose host is "goto". The first path segment chooses a target screen and
 * the optional second segment is an id. If the main activity already exists, it opens the target
 * screen directly; otherwise it starts the welcome screen with both values as extras. A null URI,
 * another host, no path segment or any exception makes it finish without routing.
 */
package com.dalvatra.meiliwenhua.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalvatra.meiliwenhua.comm.TopicDetailActivity;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;
import com.dalvatra.meiliwenhua.home.NewsDetailActivity;
import com.dalvatra.meiliwenhua.activity.WelcomToYou;
import com.dalvatra.meiliwenhua.video.VideoDetailActivity;
import com.dalvatra.meiliwenhua.wode.QuwenListActivity;

import java.util.List;

public class FenxiangNotifyActivity extends BaseActivity {
    String func = "";
    String id = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Uri data = getIntent().getData();
			if(data != null) {
				String host = data.getHost();
				if ( host != null && host.equals("goto")) {
					List<String> params = data.getPathSegments();
					func = params.get(0);
					try {
						// A missing second segment leaves the id empty. A missing first segment
						// throws at params.get(0), and the outer catch finishes the activity.
						id  = params.get(1);
					} catch (Exception e) {
						id = "";
					}
					if (myglobal.mainActivity != null) {
						showActivity();
					} else {
						Intent it = new Intent(this, WelcomToYou.class);
						it.putExtra("startType", func);
						it.putExtra("userId", id);
						startActivity(it);
						finish();
					}
				} else {
					finish();
				}
			} else {
				finish();
			}
		} catch(Exception e) {
			finish();
		}
	}

	/**
	 * Maps func to a target screen. An unrecognised func opens nothing and only finishes.
	 */
	void showActivity() {
		if ("book".equals(func)) {
			Intent it = new Intent(mContext, BookReplyListActivity.class);
			it.putExtra("IDX", id);
			startActivity(it);
		}else if ("video".equals(func)) {
			Intent it = new Intent(mContext, VideoDetailActivity.class);
			it.putExtra("IDX", id);
			startActivity(it);
		}else if ("quwen".equals(func)) {
			Intent it = new Intent(mContext, NewsDetailActivity.class);
			it.putExtra("IDX", id);
			startActivity(it);
		}else if ("quwenlei".equals(func)){
			Intent it = new Intent(mContext, QuwenListActivity.class);
			it.putExtra("prodId", id);
			startActivity(it);
		}else if("tiezi".equals(func)){
			Intent it = new Intent(mContext, TopicDetailActivity.class);
			it.putExtra("topicId", id);
			startActivity(it);
		}
		// Finishing runs after every branch, so this activity never stays on the back stack.
		finish();
	}
}
