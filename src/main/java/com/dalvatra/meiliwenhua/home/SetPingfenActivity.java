/*
 * Shows a book's details, passed in as string Intent extras, and lets the user pick and submit a
 * score for it. Ten tappable views each carry a score string in their tag, and setScore stores the
 * tapped value and shows the matching image from BookInfo.sores. Submitting checks login, a
 * positive score and the network, then posts prodId, userId and mark. On resultCode "1" the
 * handler broadcasts the pingfencomplete action with the chosen mark and finishes. The field score
 * is shared between setScore, setPingfen and the handler.
 */
package com.dalvatra.meiliwenhua.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.BookInfo;

import java.util.HashMap;

public class SetPingfenActivity extends BaseActivity {
	ImageView ivSetScore;
	/**
	 * Currently selected mark as a string: set only by setScore, read when validating, posting and
	 * broadcasting.
	 */
	String score;
	/**
	 * Mark the caller already holds for this book; it becomes the initial selection through
	 * setScore at the end of initView.
	 */
	String userMark;
	
	String id;
	String authorName;
	String headImgUrl;
	String name;
	String price;
	String prodTypeName;
	String size;
	String endState;
	String avgMark;
	String wordNumRange;
	String commentCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pingfen);
		// Every book field comes in as a string extra, so an absent extra leaves the field null.
		this.id = getIntent().getStringExtra("id");
		this.authorName = getIntent().getStringExtra("authorName");
		this.headImgUrl = getIntent().getStringExtra("headImgUrl");
		this.name = getIntent().getStringExtra("name");
		this.price = getIntent().getStringExtra("price");
		this.prodTypeName = getIntent().getStringExtra("prodTypeName");
		this.size = getIntent().getStringExtra("size");
		this.endState = getIntent().getStringExtra("endState");
		this.avgMark = getIntent().getStringExtra("avgMark");
		this.wordNumRange = getIntent().getStringExtra("wordNumRange");
		this.commentCount = getIntent().getStringExtra("commentCount");
		this.userMark = getIntent().getStringExtra("userMark");
		initView();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTopTitle)).setText("评分");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		// endState "1" shows the llOnline view and gives the title a 90dp right margin; any other
		// value, null included, hides llOnline and resets the margin to 0.
		if("1".equals(this.endState)){
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.findViewById(R.id.tvTitle).getLayoutParams();
			params.rightMargin = Utils.convertDipToPixels(mContext, 90);
			this.findViewById(R.id.tvTitle).setLayoutParams(params);
			this.findViewById(R.id.llOnline).setVisibility(View.VISIBLE);
		}else{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.findViewById(R.id.tvTitle).getLayoutParams();
			params.rightMargin = 0;
			this.findViewById(R.id.tvTitle).setLayoutParams(params);
			this.findViewById(R.id.llOnline).setVisibility(View.GONE);
		}
		
		this.showImageByLoader(headImgUrl, (ImageView) this.findViewById(R.id.ivPhoto), optionsBook,4);
		
		((TextView)findViewById(R.id.tvTitle)).setText(name);
		((ImageView)findViewById(R.id.ivScore)).setImageResource(BookInfo.sores[Math.round(Utils.getFloatFromString(avgMark))]);
		((TextView)findViewById(R.id.tvScore)).setText(avgMark);
		((TextView)findViewById(R.id.tvScoreCount)).setText("("+commentCount+"人评分)");
		((TextView)findViewById(R.id.tvKind)).setText(prodTypeName+"|"+authorName);
		
		// wordNumRange codes 0 to 4 each pick a word-count label; any other value leaves
		// tvCharCount with its layout text.
		if ("0".equals(wordNumRange)) {
			((TextView) findViewById(R.id.tvCharCount)).setText("30万以下");
		} else if ("1".equals(wordNumRange)) {
			((TextView) findViewById(R.id.tvCharCount)).setText("30-50万");
		} else if ("2".equals(wordNumRange)) {
			((TextView) findViewById(R.id.tvCharCount)).setText("50-100万");
		} else if ("3".equals(wordNumRange)) {
			((TextView) findViewById(R.id.tvCharCount)).setText("100-200万");
		} else if ("4".equals(wordNumRange)) {
			((TextView) findViewById(R.id.tvCharCount)).setText("200万以上");
		}
		
		((TextView)findViewById(R.id.tvPrice)).setText(price+"魅豆/千字");
				
		// ivSetScore must be assigned before setScore(userMark) below, since setScore draws into
		// it.
		ivSetScore = (ImageView) findViewById(R.id.ivSetScore);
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
		setScore(this.userMark);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvSubmit:
			setPingfen();
			break;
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
			// The view's tag string becomes the score, so each vScore view in the layout needs a
			// numeric tag.
			setScore(v.getTag().toString());
			break;
		default:
			break;
		}
	}

	private void setScore(String scroe) {
		score = scroe;
		// The parsed score indexes the same BookInfo.sores array used for the average, so the
		// selected mark is drawn with the same images.
		ivSetScore.setImageResource(BookInfo.sores[Utils.getIntFromString(score)]);
	}
	
	private void setPingfen() {
		if (!isLogin()) {
			goLoginPage();
			return;
		}

		// Blocks submission until a positive mark is chosen, which also covers an initial userMark
		// that parses to zero or less.
		if (Utils.getIntFromString(score)<=0) {
			shortToast("请为本书评分");
			return;
		}
		
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				// The waiting view stays up until setPingfenHandler receives the reply, where it
				// is hidden first thing.
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("prodId", id);
				fields.put("userId", myglobal.user.id);
				fields.put("mark", score);
				postMap("http://server.example:8080/app/library/prodMark.do", fields, setPingfenHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	/**
	 * Receives the post result: what 0 carries the parsed response map in obj, and any other what
	 * is reported as a network failure.
	 */
	private Handler setPingfenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with "" turns a missing resultCode into the text "null"
					// instead of throwing, so it simply fails the "1" check.
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						shortToast("评分成功");
						// The broadcast carries the submitted score so a listener can show the new
						// mark; the activity closes right after sending it.
						Intent theIntent = new Intent("com.dalvatra.meiliwenhua.pingfencomplete");
						theIntent.putExtra("userMark", score);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
						finish();
					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					// A cast or lookup failure on the response map ends here with a generic error
					// toast, and the screen stays open.
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (mContext != null)
					shortToast("网路不给力!");
			}
		}
	};
}
