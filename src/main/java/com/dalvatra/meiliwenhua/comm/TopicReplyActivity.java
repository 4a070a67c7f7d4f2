/*
 * Collects reply text for a forum topic, posts it as a signed parameter map to the server, and on
 * success broadcasts the new reply locally and reopens the topic detail screen. onCreate takes the
 * call type, topic id and parent id from the launching intent. onClick validates and sends the
 * request, and handler receives the upload result on the main thread, where msg.what 0 means a
 * response arrived. callType decides both whether parentId is sent and which broadcast action is
 * used.
 */
package com.dalvatra.meiliwenhua.comm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class TopicReplyActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Values for the "call_type" extra: only TYPE_REPLY2 may send parentId, and any type other
	 * than TYPE_REPLY adds a "2" suffix to the success broadcast action.
	 */
	public static int TYPE_REPLY = 0;
	public static int TYPE_REPLY2 = 1;

	private int callType = 0;
	private String topicId = "0";
	private String parentId = "0";

	EditText etValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_reply);
		callType = getIntent().getIntExtra("call_type", TYPE_REPLY);
		// These replace the "0" field defaults with whatever the intent carries.
		topicId = getIntent().getStringExtra("topicId");
		parentId = getIntent().getStringExtra("parentId");
		initView();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTopTitle)).setText("帖子回复");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		etValue = (EditText)findViewById(R.id.etValue);
		findViewById(R.id.tvClear).setOnClickListener(this);
		findViewById(R.id.tvSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivTopBack:{
				finish();
				break;
			}
			case R.id.tvClear:{
				etValue.setText("");
				break;
			}
			case R.id.tvSubmit:{
				// Trimming makes whitespace-only input count as empty, so it is rejected with a
				// toast and no request is sent.
				String content = etValue.getText().toString().trim();
				if("".equals(content)){
					shortToast("请输入回复内容！");
					break;
				}
				showWaitingView();
				HashMap<String , String> args = new HashMap<String, String>();
				args.put("userId", myglobal.user.id);
				args.put("topicId", topicId);
				// A parent id of "0" is treated as no parent, so TYPE_REPLY2 with parentId "0"
				// sends the same keys as TYPE_REPLY.
				if(callType == TYPE_REPLY2 && !"0".equals(parentId)){
					args.put("parentId", parentId);
				}
				args.put("content", content);
				// The millisecond timestamp is one of the signed parameters, so each request
				// yields a different sign.
				args.put("timestamp", "" + (new Date()).getTime());
				// The sign is the MD5 of the parameters joined by ServerUrl.getCodeStr with "&"
				// plus a fixed key. It is put into args only after hashing, so it is never part of
				// its own input.
				String md5Str = ServerUrl.getCodeStr(args,"&")+"YOUR_MD5_SIGN_KEY";
				args.put("sign", Utils.getMD5(md5Str));
				HashMap<String, File> files = new HashMap<String, File>();
				// No files are attached. The result reaches handler, with a 60000 ms timeout.
				finalHttp.uploadMap("http://server.example:8080/mlwh-app/addbbs/replyTopic.do", args, files, handler, 60000);
				break;
			}
			default:
				break;
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The waiting view is dismissed for every outcome, including failures.
			hideWaitingView();
			switch (msg.what) {
			case 0: {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with "" turns a missing value into "null" instead of throwing,
					// so it falls through to the failure branch.
					String status = result.get("resultCode") + "";
					if ("1".equals(status)) {
						shortToast("回复成功");
						String replyId = result.get("data") + "";
						String action = "com.dalvatra.meiliwenhua.newreply";
						if(callType != TYPE_REPLY){
							action += "2";
						}
						Intent theIntent = new Intent(action);
						theIntent.putExtra("topicId", topicId);
						theIntent.putExtra("replyId", replyId);
						theIntent.putExtra("parentId", parentId);
						// The broadcast content is read again from the edit field rather than
						// taken from the value captured at submit time.
						theIntent.putExtra("content", etValue.getText().toString().trim());
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);

						Intent it = new Intent(mContext,TopicDetailActivity.class);
						// TopicDetailActivity receives topicId as an int. A non-numeric id throws
						// here and the catch shows the data-error toast, but only after the
						// broadcast has already gone out.
						int tid = Integer.parseInt(topicId);
						it.putExtra("topicId", tid);
						startActivity(it);
						finish();
					}else{
						String message = result.get("resultMsg") + "";
						shortToast(message);
					}
				} catch (Exception e) {
					shortToast("抱歉数据异常");
				}
				break;
			}
			default:
				// Any what other than 0 is reported as a network failure.
				shortToast("网路不给力!");
				break;
			}
		}
	};

}
