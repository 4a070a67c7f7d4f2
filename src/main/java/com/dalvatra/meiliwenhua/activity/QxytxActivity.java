/*
 * Loads the current user's eight privacy flags, shows them as switches, and posts the whole set
 * back when save is tapped. init binds the views, registers this activity as click and switch
 * listener, and requests the stored settings for the first local UserInfo. obtinOCHandler copies
 * the first returned record into the eight string fields and sets each switch. onChange keeps
 * those fields in step with the switches, and onClick sends all of them to the save endpoint,
 * whose reply settingHandler reports. Throughout, "0" goes with a switch in the on state and "1"
 * with the off state.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.util.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ********************************************
 * Description    隐私设置
 **********************************************
 */
public class QxytxActivity extends Activity implements SwitchButton.OnChangeListener,
		View.OnClickListener {
	/**
	 * One switch per privacy flag; each one's view id picks the string field that onChange
	 * updates.
	 */
	private SwitchButton sbxxts, sbmsrxx, sbjbxx, sbwdzy, sbxxxx, sbdh, sbxqah,
			sbqq;
	private ImageView ivExit, imageSave;

	/**
	 * Flag values sent to the server; they default to "0", which matches a switch that is on,
	 * until showPermission or onChange replaces them.
	 */
	private String pushMsg = "0", stranger = "0", myHomePage = "0",
			baseInfo = "0", shcoolInfo = "0", hobit = "0", QQ = "0", phone = "0";
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qxytx_activity);
		init();

	}

	/**
	 * Gets the reply to the settings fetch; what 0 carries the parsed map, and any other value is
	 * treated as a network failure.
	 */
	private Handler obtinOCHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The dialog is dismissed before branching, so it closes on every outcome.
			LoadingDialog.newInstance().dismiss();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println("obtinOCHandler=" + result);
				String status = "" + result.get("result");
				// A "data" value equal to "" means no stored settings; anything else is cast to a
				// list of records and the switches keep their defaults otherwise.
				if ("success".equals(status)
						&& !"".equals(result.get("data"))) {
					ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
							.get("data");
					showPermission(datas);
				} else {
					StringUtil.toast(getApplicationContext(), "获取隐私失败!");
				}
				break;
			default:
				StringUtil.toast(getApplicationContext(), "网络不给力!");
				break;
			}
		}
	};

	/**
	 * Only reports the outcome of a save; it does not change the switches or the stored flags.
	 */
	private Handler settingHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println("settingHandler==" + result);
				String status = "" + result.get("result");
				if ("success".equals(status)) {
					StringUtil.toast(getApplicationContext(), "设置成功!");
				} else {
					StringUtil.toast(getApplicationContext(), "设置失败!");
				}
				break;
			default:
				StringUtil.toast(getApplicationContext(), "网络不给力!");
				break;
			}
		}
	};

	private void showPermission(ArrayList<HashMap<String, Object>> datas) {
		// Only the first record is used, and the list must hold at least one, or get(0) throws.
		HashMap<String, Object> info = datas.get(0);
		System.out.println("infodata==" + info);
		// String concatenation turns a missing key into "null", which counts as not "0", so that
		// switch is shown off.
		shcoolInfo = "" + info.get("School_information");
		hobit = "" + info.get("hobbies_interests");
		baseInfo = "" + info.get("basic_information");
		stranger = "" + info.get("stranger");
		phone = "" + info.get("mobile_phone");
		myHomePage = "" + info.get("my_home");
		pushMsg = "" + info.get("message_push");
		QQ = "" + info.get("qq");
		// Setting each switch from its flag keeps the string fields and the switches in step
		// before any save.
		sbxxts.setState("0".equals(pushMsg));
		sbmsrxx.setState("0".equals(stranger));
		sbwdzy.setState("0".equals(myHomePage));
		sbjbxx.setState("0".equals(baseInfo));
		sbxxxx.setState("0".equals(shcoolInfo));
		sbxqah.setState("0".equals(hobit));
		sbqq.setState("0".equals(QQ));
		sbdh.setState("0".equals(phone));
	}

	void init() {

		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		ivExit = (ImageView) findViewById(R.id.imageButton1);
		ivExit.setOnClickListener(this);

		imageSave = (ImageView) findViewById(R.id.imageSave);
		imageSave.setOnClickListener(this);

		sbxxts = (SwitchButton) findViewById(R.id.xxtsswitchButton1);
		sbxxts.setOnChangeListener(this);

		sbmsrxx = (SwitchButton) findViewById(R.id.msrxxswitchButton1);
		sbmsrxx.setOnChangeListener(this);

		sbwdzy = (SwitchButton) findViewById(R.id.wdzyswitchButton1);
		sbwdzy.setOnChangeListener(this);

		sbjbxx = (SwitchButton) findViewById(R.id.jbxxswitchButton1);
		sbjbxx.setOnChangeListener(this);

		sbxxxx = (SwitchButton) findViewById(R.id.xxxxswitchButton1);
		sbxxxx.setOnChangeListener(this);

		sbxqah = (SwitchButton) findViewById(R.id.xqahswitchButton1);
		sbxqah.setOnChangeListener(this);

		sbqq = (SwitchButton) findViewById(R.id.QQswitchButton1);
		sbqq.setOnChangeListener(this);

		sbdh = (SwitchButton) findViewById(R.id.dhswitchButton1);
		sbdh.setOnChangeListener(this);

		// Requires at least one stored UserInfo row; an empty table makes get(0) throw and ends
		// init.
		userInfo = finalDb.findAll(UserInfo.class).get(0);
		/**
		 * 获取隐私设置
		 */
		finalHttp.getMap("http://www.app-server.example/profile/api/get_ecs_privacy_settings.php?user_id="
				+ userInfo.getUserId(), obtinOCHandler);
		System.out.println("url=http://www.app-server.example/profile/api/get_ecs_privacy_settings.php?user_id="
				+ userInfo.getUserId());
		// The dialog is shown right after the request is made and closed by obtinOCHandler.
		LoadingDialog.newInstance().show(this, "");
	}

	@Override
	public void onChange(SwitchButton sb, boolean state) {
		System.out.println("lsj:" + state);
		switch (sb.getId()) {
		case R.id.imageButton1:
			finish();
			break;
		case R.id.xxtsswitchButton1:
			// The mapping is inverted on purpose to match showPermission: on is stored as "0" and
			// off as "1".
			pushMsg = state ? "0" : "1";
			break;
		case R.id.msrxxswitchButton1:
			stranger = state ? "0" : "1";

			break;
		case R.id.wdzyswitchButton1:
			myHomePage = state ? "0" : "1";

			break;
		case R.id.jbxxswitchButton1:
			baseInfo = state ? "0" : "1";

			break;
		case R.id.xxxxswitchButton1:
			shcoolInfo = state ? "0" : "1";

			break;
		case R.id.xqahswitchButton1:
			hobit = state ? "0" : "1";

			break;
		case R.id.QQswitchButton1:
			QQ = state ? "0" : "1";

			break;
		case R.id.dhswitchButton1:
			phone = state ? "0" : "1";
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton1:
			finish();
			break;
		case R.id.imageSave:
			HashMap<String, String> initFields = new HashMap<String, String>();
			// Every save sends all eight flags, so the server receives the full set, not only the
			// switches that changed.
			initFields.put("user_id", userInfo.getUserId());
			initFields.put("user_name",
					userInfo.getName() == null ? "" : userInfo.getName());
			initFields.put("my_home", myHomePage);
			initFields.put("basic_information", baseInfo);
			initFields.put("School_information", shcoolInfo);
			initFields.put("hobbies_interests", hobit);
			initFields.put("mobile_phone", phone);
			initFields.put("qq", QQ);
			initFields.put("message_push", pushMsg);
			initFields.put("stranger", stranger);
			// The "type" field is always "1" for this request.
			initFields.put("type", "1");
			finalHttp.postMap("http://www.app-server.example/profile/api/add_ecs_privacy_settings.php", initFields,
					settingHandler);

			LoadingDialog.newInstance().show(this, "");
			System.out.println("urlhttp://www.app-server.example/profile/api/add_ecs_privacy_settings.php"
					+ "\n settingfields=" + initFields);
			break;
		default:
			break;
		}
	}
}
