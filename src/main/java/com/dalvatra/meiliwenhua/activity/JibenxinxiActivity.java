/*
 * Lets the user edit the stored profile: nickname, birthday, blood type, hometown, signature, sex
 * and relationship. initViews loads the first stored UserInfo into the widgets, and the save
 * button posts those values to the profile endpoint. When the reply's result is success, handler
 * copies the same widget values into the local record, saves it and closes the screen. The
 * birthday text is set only through a date dialog whose choice comes back through onDateSet.
 */
package com.dalvatra.meiliwenhua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.date.DatePicker;
import com.dalvatra.meiliwenhua.date.DatePickerDialog;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class JibenxinxiActivity extends BaseActivity implements
		DatePickerDialog.OnDateSetListener {

	private ImageView imageView1;
	private EditText etnicheng, etxuexing, etjiaxiang, etqianming;
	private TextView etshengri;
	private RadioButton nan, nv, rb_love, rb_dansheng, rb_secret;
	private FinalHttp finalHttp;
	private UserInfo userInfo;
	private FinalDb finalDb;
	private ImageView back;
	private DatePickerDialog dpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jibenxinxi_activity);
		findViews();
		initViews();
	}

	/**
	 * Dismisses the loading dialog for every message, then handles the edit reply when what is 0;
	 * a null reply shows a timeout toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			switch (msg.what) {
			case 0:
				System.out.println(msg);
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
					// On success the widgets' values at the time the reply arrives are copied into
					// the stored UserInfo and saved through finalDb.
					if ("success".equals(dataMap.get("result"))) {
						userInfo.setName(etnicheng.getText().toString());
						userInfo.setBirthday(etshengri.getText().toString());
						userInfo.setBloodtype(etxuexing.getText().toString());
						userInfo.setHometown(etjiaxiang.getText().toString());
						userInfo.setSignature(etqianming.getText().toString());
						// Locally sex is stored as 男 or 女 while the request sent 1 or 2; any state
						// other than nan checked counts as female.
						if (nan.isChecked()) {
							userInfo.setSex("男");
						} else {
							userInfo.setSex("女");
						}
						if (rb_love.isChecked()) {
							userInfo.setRelationship("恋爱");
						} else if (rb_dansheng.isChecked()) {
							userInfo.setRelationship("单身");
						} else {
							userInfo.setRelationship("保密");
						}
						finalDb.update(userInfo);
						finish();
						Toast.makeText(JibenxinxiActivity.this, "修改成功", 1000)
								.show();
					} else {
						Toast.makeText(JibenxinxiActivity.this, "修改失败", 1000)
								.show();
					}
				} else {
					Toast.makeText(JibenxinxiActivity.this, "连接超时", 1000)
							.show();

				}

				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.imageView1:
			// Saving needs a stored user and a network connection; otherwise the click does
			// nothing.
			if (userInfo == null || !NetworkUtil.isNetworkConnected(this)) {
				return;
			}
			LoadingDialog.newInstance().show(this, "");
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("user_id", userInfo.getUserId());
			fields.put("type", "1");
			if (nan.isChecked()) {
				fields.put("sex", "1");
			} else {
				fields.put("sex", "2");
			}
			// Relationship falls back to 保密 when neither 恋爱 nor 单身 is checked, the same rule
			// handler and setTextView use.
			if (rb_love.isChecked()) {
				fields.put("relationship", "恋爱");
			} else if (rb_dansheng.isChecked()) {
				fields.put("relationship", "单身");
			} else {
				fields.put("relationship", "保密");
			}
			fields.put("nickname", etnicheng.getText().toString());
			fields.put("birthday", etshengri.getText().toString());
			fields.put("bloodtype", etxuexing.getText().toString());
			fields.put("homeadder", etjiaxiang.getText().toString());
			fields.put("signature", etqianming.getText().toString());
			finalHttp.postMap("http://app-host.example/profile/api/edit_ecs_userall.php", fields, handler);
			break;
		// Opens the date dialog at today's date; the chosen date comes back through onDateSet.
		case R.id.tvshengriinfo:
			// 出现日期选择对话框
			final Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR); // 获取当前年份
			int mMonth = c.get(Calendar.MONTH);// 获取当前月份
			int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
			dpDialog = new DatePickerDialog(this, // 上下文
					this, // 监听器
					mYear, // 设置初始日期
					mMonth, mDay);
			dpDialog.show();
			break;
		}
	}

	@Override
	protected void findViews() {
		etnicheng = (EditText) findViewById(R.id.tvnichenginfo);
		etshengri = (TextView) findViewById(R.id.tvshengriinfo);
		etxuexing = (EditText) findViewById(R.id.tvxuexinginfo);
		etjiaxiang = (EditText) findViewById(R.id.tvjxinfo);
		etqianming = (EditText) findViewById(R.id.tvgxqminfo);
		back = (ImageView) findViewById(R.id.back);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		nan = (RadioButton) findViewById(R.id.rb_male_userinfo);
		nv = (RadioButton) findViewById(R.id.rb_secret_userinfo);
		rb_love = (RadioButton) findViewById(R.id.rb_love);
		rb_dansheng = (RadioButton) findViewById(R.id.rb_dansheng);
		rb_secret = (RadioButton) findViewById(R.id.rb_secret);

	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		// The first stored UserInfo is the current user; with none stored the fields stay unfilled
		// and saving is refused.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
			setTextView();
		}
		back.setOnClickListener(this);
		imageView1.setOnClickListener(this);
		etshengri.setOnClickListener(this);
	}

	private void setTextView() {
		// Appending "" turns a null field into the text "null" in the widget.
		etnicheng.setText(userInfo.getName() + "");
		etshengri.setText(userInfo.getBirthday() + "");
		etxuexing.setText(userInfo.getBloodtype() + "");
		etjiaxiang.setText(userInfo.getHometown() + "");
		etqianming.setText(userInfo.getSignature() + "");

		// A sex other than 男 or 女 leaves both buttons as laid out, while relationship always
		// checks one button, 保密 by default.
		if ("男".equals(userInfo.getSex())) {
			nan.setChecked(true);
		} else if ("女".equals(userInfo.getSex())) {
			nv.setChecked(true);
		}

		if ("恋爱".equals(userInfo.getRelationship())) {
			rb_love.setChecked(true);
		} else if ("单身".equals(userInfo.getRelationship())) {
			rb_dansheng.setChecked(true);
		} else {
			rb_secret.setChecked(true);
		}
	}

	// 实现OnDateSetListener接口
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Calendar.set takes a zero-based month and the pattern pads every field, so year 1990,
		// month 4, day 7 becomes 1990-05-07.
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
		Date date = c.getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		etshengri.setText(format.format(date));
	}

}
