/*
 * Shows a work's cover, name, average score and rating count, and lets the user choose a score and
 * submit it. onCreate reads the work's fields from intent extras, and initView shows them and
 * preselects the user's previous mark. Tapping one of ten score views sets score from that view's
 * tag and swaps the score picture. Submit needs a login and a score above zero; it posts the mark,
 * and on success the handler broadcasts pingfencomplete and closes the screen.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.BookInfo;

import java.util.HashMap;

/**
 * 	投稿评分界面类
 * 	
 * */

public class zwSetPingfenActivity extends BaseActivity {

	ImageView ivSetScore;
	/**
	 * All values come in as strings from intent extras; avgMark and userMark are parsed when
	 * shown.
	 */
	String id  = "", headImgUrl = "", name = "", avgMark = "", wordNumRange = "", commentCount = "", userMark = "";
	/**
	 * "0" means no score chosen yet, which setPingfen refuses.
	 */
	String score = "0";
	
	//	onCreate方法，类初始化入口，一般包括布局初始化、事件绑定等操作
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_zw_set_pingfen);
		
		id      = getIntent().getStringExtra("id");
		headImgUrl = getIntent().getStringExtra("headImgUrl");
		name = getIntent().getStringExtra("name");
		avgMark = getIntent().getStringExtra("avgMark");
		wordNumRange = getIntent().getStringExtra("wordNumRange");
		commentCount = getIntent().getStringExtra("commentCount");
		userMark = getIntent().getStringExtra("userMark");
		
		initView();
	}
	
	//	视图初始化方法
	private void initView(){
		TextView tvTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTitle.setText("评分");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		// The average score picture below is chosen by rounding avgMark to the nearest whole index
		// into BookInfo.sores.
		showImageByLoader(headImgUrl, (ImageView)findViewById(R.id.ivPhoto), optionsBook, 4);
		((TextView)findViewById(R.id.tvTitle)).setText(name);

		((ImageView)findViewById(R.id.ivScore)).setImageResource(BookInfo.sores[Math.round(Utils.getFloatFromString(avgMark))]);
		((TextView)findViewById(R.id.tvScore)).setText(avgMark);
		((TextView)findViewById(R.id.tvScoreCount)).setText("(" + commentCount +  "人评分)");
		
		// The picture that shows the user's chosen score.
		ivSetScore = (ImageView)this.findViewById(R.id.ivSetScore);
		// 提交评分
		findViewById(R.id.tvSubmit).setOnClickListener(this);
		
		findViewById(R.id.vScore1).setOnClickListener(this);
		findViewById(R.id.vScore2).setOnClickListener(this);
		findViewById(R.id.vScore3).setOnClickListener(this);
		findViewById(R.id.vScore4).setOnClickListener(this);
		findViewById(R.id.vScore5).setOnClickListener(this);
		findViewById(R.id.vScore6).setOnClickListener(this);
		findViewById(R.id.vScore7).setOnClickListener(this);
		findViewById(R.id.vScore8).setOnClickListener(this);
		findViewById(R.id.vScore9).setOnClickListener(this);
		findViewById(R.id.vScore10).setOnClickListener(this);
		
		// Preselects the earlier mark, so userMark must parse to a valid index into
		// BookInfo.sores.
		this.setScore(userMark);
	}	
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivTopBack:
			{
				finish();
				break;
			}
			case R.id.tvSubmit:
			{
				setPingfen();	
				break;
			}
			// 设置分数样式
			case R.id.vScore1:
			case R.id.vScore2:
			case R.id.vScore3:
			case R.id.vScore4:
			case R.id.vScore5:
			case R.id.vScore6:
			case R.id.vScore7:
			case R.id.vScore8:
			case R.id.vScore9:
			case R.id.vScore10:
			{
				// Each score view carries its score in its tag, which becomes the chosen score.
				setScore(v.getTag().toString());
				break;
			}			
			default:
				break;
		}	
	}
	
	/**
	 * Stores the score string for submission and shows BookInfo.sores at its parsed integer value.
	 */
	private void setScore(String scroe){
		score = scroe;
		ivSetScore.setImageResource(BookInfo.sores[Utils.getIntFromString(scroe)]);
	}
	
	/**
	 * Sends the user to login if needed and rejects a score of zero or less; otherwise it posts
	 * prodId, userId and mark.
	 */
	private void setPingfen(){
		if (!isLogin())
			goLoginPage();
		else if (Utils.getIntFromString(score) <= 0) {			
			this.shortToast("请为本书评分");
		}
		else
		{
	    	if (ServerUrl.isNetworkConnected(mContext)) {
	            try {
	 	    		// setPingfenHandler hides this waiting view.
	 	    		showWaitingView();
	 
	 	    		HashMap<String, String> fields = new HashMap<String, String>();
	 	    		fields.put("prodId", id);
					fields.put("userId", myglobal.user.id);
					fields.put("mark", score);
					
					postMap("http://api.example:8080/mlwh-app/write/prodMark.do", fields, setPingfenHandler);
	            }catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        else{
	 			// 判断是否后台向前台报警
	 			if(mContext != null)
	 				this.shortToast("网络连接不可用");
	 		}
		}
	}
    
    /**
     * Handles the submit response: what 0 carries the result map, any other value shows the
     * network toast.
     */
    private Handler setPingfenHandler = new Handler()  
    {	
		public void handleMessage(Message msg)  
        { 
			zwSetPingfenActivity.this.hideWaitingView();
			
            switch (msg.what) 
            {
	            case 0:
	            	HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
	                try 
	                {  
	                    String status = result.get("resultCode") + "";
                    	
                        if("1".equals(status)){
                        	zwSetPingfenActivity.this.shortToast("评分成功");
                        	                    
        			        // The broadcast carries no extras; the screen finishes only after a
        			        // successful submit.
        			        Intent theIntent = new Intent("com.dalvatra.meiliwenhua.pingfencomplete");
        			        LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);                        	                        
        			        
                        	finish();
                        }
                    	else{         
                    		// 判断是否后台向前台报警
                            if(mContext != null){
                            	String message = result.get("resultMsg") + "";
                            	zwSetPingfenActivity.this.shortToast(message);
                            }
                    	}                            	
                    } 
                    catch (Exception e) 
	                { 
	                    zwSetPingfenActivity.this.shortToast("抱歉数据异常");  
	                }
                break;
	            default:
	            	// 判断是否后台向前台报警
					if(mContext != null)  
						zwSetPingfenActivity.this.shortToast("网路不给力!");
                break;
            } 
        }
    }; 
}
