/*
 * Lets the user set an address. Province, city and district are each picked in AreaChooseActivity,
 * the street text is typed in, and the screen starts from the values saved on the current user.
 * The picked names and codes live in public static fields shared by the click handlers,
 * onActivityResult, the submit request and the result handler. Submitting posts the codes and text
 * with the user id. When the reply's resultCode is "1", the handler copies the fields to the
 * global user and local storage, returns the joined address to the caller and closes.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.UserInfo;

import java.util.HashMap;

/**
 * 
 详细地址设置页
 * 
 */
public class xiangXiDiZhi extends BaseFragmentActivity {
	/**
	 * Static, so these values outlive one instance of this screen; initView overwrites a level
	 * only when the saved user has a name for it.
	 */
	public static String address;
	public static String addressId;
	public static String cityId;
	public static String county;
	public static String province;
	public static String provinceId;
	public static String scity;
	private Button chengshi;
	private EditText dizhi;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private Button qu;
	private Button shunfen;
	private UserInfo userInfo;
	private Button wancheng;

	// 提交地址的结果处理
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden for every message, success or not, closing the waiting view opened by
			// getdata.
			hideWaitingView();
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with "" turns a missing resultCode into the text "null", which
					// just fails the "1" test.
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						shortToast("详细地址设置成功");
						address = dizhi.getText().toString();
						updateAddress();
						Intent it = getIntent();
						it.putExtra("result", 1);
						// Example: province "A", city "B", no district, text "C" gives "ABC"; a
						// null county is dropped rather than printed as "null".
						it.putExtra("address", province + scity + (county != null ? county : "") + address);
						setResult(RESULT_OK, it);
						finish();
						break;
					}
					if (xiangXiDiZhi.this != null) {
						String message = "" + result.get("resultMsg");
						shortToast(message);
					}
					break;
				} catch (Exception e) {
					shortToast("抱歉数据异常");
					break;
				}
			}
			default:
				if (xiangXiDiZhi.this != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack: {
			Intent it = getIntent();
			// Back still sets RESULT_OK, but with result -1 where a successful save puts 1.
			it.putExtra("result", -1);
			setResult(RESULT_OK, it);
			finish();
			break;
		}
		case R.id.shunfen:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// City and district depend on the province, so their labels go back to
				// placeholders before a new province is picked, and the chosen district is cleared.
				chengshi.setText("城市");
				qu.setText("地区");
				county = null;
				addressId = null;
				Intent intent = new Intent(this, AreaChooseActivity.class);
				intent.putExtra("type", "shueng");
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.chengshi:
			// These resets run before the double-click check, so even an ignored tap clears the
			// district.
			qu.setText("地区");
			county = null;
			addressId = null;
			if (!ButCommonUtils.isFastDoubleClick()) {
				if ("省份".equals(shunfen.getText().toString())) {
					shortToast("请先选择省份");
					break;
				}
				Intent intent = new Intent(this, AreaChooseActivity.class);
				intent.putExtra("type", "city");
				// The province label text, not provinceId, is passed as the name.
				intent.putExtra("name", shunfen.getText().toString());
				startActivityForResult(intent, 2);
			}
			break;
		case R.id.qu:
			if (!ButCommonUtils.isFastDoubleClick()) {
				if ("省份".equals(shunfen.getText().toString())) {
					shortToast("请先选择省份");
					break;
				}
				if ("城市".equals(chengshi.getText().toString())) {
					shortToast("请先选择城市");
					break;
				}
				Intent intent = new Intent(this, AreaChooseActivity.class);
				intent.putExtra("type", "address");
				intent.putExtra("name", chengshi.getText().toString());
				startActivityForResult(intent, 3);
			}
			break;
		case R.id.wancheng:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// Checks run in the order street text, province, city; the first failure shows its
				// toast and sends nothing, and the district is optional.
				if (!"".equals(dizhi.getText().toString())) {
					if (shunfen.getText() != null && !"省份".equals(shunfen.getText())) {
						if (chengshi.getText() != null && !"城市".equals(chengshi.getText())) {
							getdata();
							break;
						}
						shortToast("请选择城市");
						break;
					}
					shortToast("请选择省份");
					break;
				}
				shortToast("请输入详细的地址");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiangxidizhi);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("详细地址");
		// 返回按钮
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		wancheng = (Button) findViewById(R.id.wancheng);
		shunfen = (Button) findViewById(R.id.shunfen);
		chengshi = (Button) findViewById(R.id.chengshi);
		qu = (Button) findViewById(R.id.qu);
		dizhi = (EditText) findViewById(R.id.dizhi);
		wancheng.setOnClickListener(this);
		shunfen.setOnClickListener(this);
		chengshi.setOnClickListener(this);
		qu.setOnClickListener(this);
		userInfo = myglobal.user;
		// 用已保存的用户地址填充
		if (userInfo != null && userInfo.provinceName != null && !"".equals(userInfo.provinceName)) {
			shunfen.setText(userInfo.provinceName);
			province = userInfo.provinceName;
			provinceId = userInfo.provinceCode;
		}
		if (userInfo != null && userInfo.cityName != null && !"".equals(userInfo.cityName)) {
			chengshi.setText(userInfo.cityName);
			scity = userInfo.cityName;
			cityId = userInfo.cityCode;
		}
		if (userInfo != null && userInfo.areaName != null && !"".equals(userInfo.areaName)) {
			qu.setText(userInfo.areaName);
			county = userInfo.areaName;
			addressId = userInfo.areaCode;
		}
		if (userInfo != null && userInfo.address != null && !"".equals(userInfo.address)) {
			dizhi.setText(userInfo.address);
		}
	}

	private void getdata() {
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", userInfo.id);
				// Province and city codes are sent only when non-empty, while the district code
				// falls back to "0" so that field is always present.
				if (provinceId != null && !"".equals(provinceId)) {
					fields.put("provinceCode", provinceId);
				}
				if (cityId != null && !"".equals(cityId)) {
					fields.put("cityCode", cityId);
				}
				if (addressId != null && !"".equals(addressId)) {
					fields.put("areaCode", addressId);
				} else {
					fields.put("areaCode", "0");
				}
				fields.put("address", dizhi.getText().toString());
				postMap("http://app-server.example:8080/mlwh-app/userInfo/updateUserInfo.do", fields, handler);
				// The handler hides this when the reply message arrives.
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (this != null) {
			shortToast("网络连接不可用");
		}
	}

	// 保存到当前用户和本地
	private void updateAddress() {
		// Each of the seven values is written to the in-memory user and then saved under the same
		// key name through Utils.setUserInfo, including a null district when none was chosen.
		myglobal.user.address = address;
		Utils.setUserInfo(mContext, "address", address);
		myglobal.user.provinceName = province;
		Utils.setUserInfo(mContext, "provinceName", province);
		myglobal.user.provinceCode = provinceId;
		Utils.setUserInfo(mContext, "provinceCode", provinceId);
		myglobal.user.cityName = scity;
		Utils.setUserInfo(mContext, "cityName", scity);
		myglobal.user.cityCode = cityId;
		Utils.setUserInfo(mContext, "cityCode", cityId);
		myglobal.user.areaName = county;
		Utils.setUserInfo(mContext, "areaName", county);
		myglobal.user.areaCode = addressId;
		Utils.setUserInfo(mContext, "areaCode", addressId);
	}

	// 请求码 1/2/3 分别对应省份、城市、地区的选择结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chooser must answer with 10, 20 or 30 matching the request; any other result, such
		// as a cancel, leaves the fields and labels unchanged.
		if (requestCode == 1 && resultCode == 10) {
			province = data.getStringExtra("address");
			shunfen.setText(province);
			provinceId = data.getStringExtra("provinceId");
		} else if (requestCode == 2 && resultCode == 20) {
			scity = data.getStringExtra("address");
			chengshi.setText(scity);
			cityId = data.getStringExtra("cityId");
		} else if (requestCode == 3 && resultCode == 30) {
			county = data.getStringExtra("address");
			addressId = data.getStringExtra("addressId");
			qu.setText(county);
		}
	}
}
