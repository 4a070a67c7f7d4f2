/*
 * Sends a text message to one friend and closes the screen when the server accepts it. The
 * friend's id comes from the launching intent's "friendId" extra. The Send button checks that the
 * content is not empty, hides the keyboard and posts friendId, the current user id and the
 * content. It then shows a waiting view until the handler receives the response.
 */
package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;

import java.util.HashMap;

public class WodeSendMsgActivity extends BaseActivity {

    private EditText etTitle, etContent;

    private int call_type = 0;
    private String title = "";
    private String content = "";
    
    private String friendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_sendmsg);
        
        // This may be null if the launching intent carries no "friendId" extra. It is posted as it
        // is.
        friendId = this.getIntent().getStringExtra("friendId");
        
        initView();

    }

    private void initView() {
        TextView mTextView01 = (TextView) findViewById(R.id.tvTopTitle);
        mTextView01.setText("");
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        findViewById(R.id.btnSend).setOnClickListener(this);
        
        etTitle = (EditText) findViewById(R.id.etTitle);
        etContent = (EditText) findViewById(R.id.etContent);
       


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack:
                finish();
                break;

            case R.id.btnSend:
                sendMsg();
                break;

            default:
                break;
        }
    }

    public void sendMsg() {
    	// Only an exactly empty content is rejected here, so the request is never made with no
    	// text. etTitle is not checked and is not part of the request.
    	if(etContent.getText().toString().equals("")){
    		shortToast("请输入内容！");
    		return;
    	}
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                //结束编辑
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the waiting view appears. Any exception from this
                // step or the post lands in the catch below, and no request is made.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("friendId", friendId);
                fields.put("userId", myglobal.user.id);
                fields.put("content", etContent.getText().toString());
               
                //上传的为post方式
                postMap("http://app.example:8080/mlwh-app/userInfo/sendUserMessage.do", fields, handler);
                
                showWaitingView();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }


    /**
     * Handles the send response. what 0 carries a result map; any other value is treated as a
     * network failure. The waiting view is hidden first in every case.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
            case 0: {
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try {
                    String status = "" + result.get("resultCode");
                    // resultMsg is read before the status check so it can be shown as the toast
                    // when resultCode is not "1".
                    String message = "" + result.get("resultMsg");
                    if ("1".equals(status)) {                                               
                            shortToast("发送成功!");  
                            // The activity finishes only after a successful send; on failure it
                            // stays open with the typed content kept.
                            finish();
                        }
                    
                    else {
                        shortToast(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    shortToast("抱歉数据异常");
                }

            }
                break;

            default:
                if (mContext != null) {
                    shortToast("网路不给力!");
                }
                break;
            }
        }
    };

}
