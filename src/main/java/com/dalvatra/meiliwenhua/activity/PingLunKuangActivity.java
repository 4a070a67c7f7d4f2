/*
 * Bottom comment-input dialog with a text field and an emoji popup. The field is a static
 * reference, so host screens read the typed text directly, and setListener lets a host take over
 * the send button.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.faceutils.ChatEmoji;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DynamicUtils;
import com.dalvatra.meiliwenhua.util.PopwindowTools;

/**
 * 评论浮动层
 */
public class PingLunKuangActivity extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ImageView biaoqing, fasong;
	/**
	 * Static, and set again by each dialog's findViews, so it always refers to the field of the
	 * most recently created dialog.
	 */
	public static EditText pinglun_content;
	private ChatEmoji emoji;
	private PopwindowTools popwindowTools;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	public String id;

	private UserInfo userInfo;
	private String content;
	private String type="";// 1动态评论，其它照片评论
	private DynamicUtils dynamicUtils;
	private Context context;

	public PingLunKuangActivity(Context context, String id, String type,
			int themeResId) {
		super(context, themeResId);
		this.id = id;
		this.type = type;
		this.context = context;
	}
	
	/**
	 * fasong is only found once onCreate runs, so call this after show(). The new listener
	 * replaces the one set in initViews, so onClick's fasong branch no longer runs.
	 */
	public void setListener(View.OnClickListener onClickListener){
		fasong.setOnClickListener(onClickListener);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// A dim amount of 0 leaves the screen behind the dialog undarkened.
		getWindow().getAttributes().dimAmount = 0f;
		findViews();
		initViews();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.biaoqing:
			popwindowTools.showAtLocation(biaoqing);
			break;
		case R.id.fasong:
			if (type.equals("1")) {
				pingLunDongTai();
			} else {
				pingLunZhaoPian();
			}
			break;
		}
	}

	private void pingLunZhaoPian() {
	}

	private void pingLunDongTai() {
	}

	protected void findViews() {
		biaoqing = (ImageView) findViewById(R.id.biaoqing);
		fasong = (ImageView) findViewById(R.id.fasong);
		pinglun_content = (EditText) findViewById(R.id.pinglun_content);
	}

	protected void initViews() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// userInfo stays null when no user row is stored.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		popwindowTools = new PopwindowTools(context);
		// Taps on the popup's emoji grid come back to onItemClick.
		popwindowTools.setListener(this);
		dynamicUtils = new DynamicUtils(context);
		biaoqing.setOnClickListener(this);
		fasong.setOnClickListener(this);
	}

	/**
	 * Adds the chosen emoji's character at the end of the current text, not at the cursor, then
	 * closes the popup.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		emoji = PopwindowTools.emojis.get(position);
		pinglun_content.setText(pinglun_content.getText() + emoji.getCharacter());
		popwindowTools.dismiss();
	}


}
