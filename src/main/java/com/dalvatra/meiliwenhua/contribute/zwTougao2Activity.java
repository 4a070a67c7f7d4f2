/*
 * Runs the second step of a submission: it shows the body text and sends it to the server as a
 * draft or as a submission. The title, summary, category and image address it sends with the body
 * come from zwTougao1Activity. The save and send buttons differ only in the state value they pass
 * to createSentenceProd. A successful reply sets RESULT_OK and closes this screen, which makes the
 * first step close as well.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;

import java.util.HashMap;

public class zwTougao2Activity extends BaseActivity{
	
	private EditText etContent;
	
	private int call_type = 0;
	private String catId = "";
	private String tgId = "";
	private String tgTitle = "";
	private String tgSummary = "";
	private String tgContent = "";
	private String filePath = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ct_zwtougao2);
        
        call_type = getIntent().getIntExtra("call_type", 0);
        catId = getIntent().getStringExtra("catId");
		tgId = getIntent().getStringExtra("tgId");
		tgTitle = getIntent().getStringExtra("tgTitle");
		tgSummary = getIntent().getStringExtra("tgSummary");
		tgContent = getIntent().getStringExtra("tgContent");
		filePath = getIntent().getStringExtra("filePath");
        
        initView();
    }

	private void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText("投稿");
		
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnSend).setOnClickListener(this);
		
		etContent = (EditText)findViewById(R.id.etContent);
		if(tgContent != null && !tgContent.equals("")){
			etContent.setText(tgContent);
			int charactorNum = etContent.length();
			etContent.setSelection(charactorNum);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			this.finish();
			break;
		case R.id.btnSave:
			createSentenceProd("0");
			break;
		case R.id.btnSend:
			createSentenceProd("1");
			break;
		default:
			break;
		}
	}

	/**
	 * Only the body comes from the editor; the title, summary and image address are the values
	 * passed in, and they are checked again here. The first empty value shows a toast and nothing
	 * is sent; nothing happens at all unless isLogin returns true.
	 */
	public void createSentenceProd(String state) {
		if (isLogin()) {
			if (tgTitle == null || tgTitle.equals("")) {
				shortToast("请输入标题！");
			} else if (tgSummary == null || tgSummary.equals("")){
				shortToast("请输入简介！");
			} else if (etContent.getText().toString().equals("")) {
				shortToast("请输入内容！");
			} else if (filePath == null || filePath.equals("")) {
				shortToast("请上传图片！");
			} else {
				
			
		
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userId", myglobal.user.id);
				params.put("catId", catId);
				
				params.put("name", tgTitle);
				params.put("depict", tgSummary);
				params.put("content", etContent.getText().toString());
				params.put("state", state);//0草稿 1投稿
				// filePath is the address the server returned for the upload in step one.
				params.put("headImgUrl", filePath);
	
				// The server reply is delivered to procHandler.
				postMap("http://app.example:8080/mlwh-app/write/submitSentenceProd.do", params, procHandler);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
		}
			}
		}
	}
	
	private Handler procHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with an empty string turns a missing key into the text "null"
					// instead of throwing.
					String resultCode = "" + resultMap.get("resultCode");
					String resultMsg = "" + resultMap.get("resultMsg");
					
					if ("1".equals(resultCode)) {
						
						String data = "" + resultMap.get("data");
						shortToast("保存成功！");
						
						Intent intent = new Intent();
		                // RESULT_OK tells zwTougao1Activity, which started this screen with
		                // request 300, to finish too; backing out instead leaves step one open.
		                setResult(RESULT_OK, intent);
				        
						finish();
					} else {
						// On any code other than "1", the server's own message is shown and the
						// screen stays open for another try.
						shortToast(resultMsg);
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					shortToast("抱歉数据异常");
				}

				break;
			default:
				// Non-zero message codes are reported as a network failure.
				if (mContext != null)
					shortToast("网路不给力!");
			}
		}
	};

}
