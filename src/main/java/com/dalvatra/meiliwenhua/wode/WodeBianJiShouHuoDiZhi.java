/*
 * Lets the user create a new shipping address or edit an existing one, then save it to the server.
 * initView picks the mode from the "xzshdz" intent extra: a blank form for a new address,
 * otherwise fields filled from the passed addressDto. The three area buttons open
 * AreaChooseActivity with request codes 1, 2 and 3, and onActivityResult writes the chosen names
 * onto the buttons and keeps the ids in fields. Save validates the form, then getdata posts the
 * add or update request. The handler shows the reply and closes the screen on success.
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

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.addressDto;

import java.util.HashMap;

public class WodeBianJiShouHuoDiZhi extends BaseFragmentActivity {

	/**
	 * Display names returned by the picker; the matching ids sent to the server are kept in
	 * provinceId, cityId and addressId.
	 */
	private String province;
	private String county;
	private UserInfo userInfo;
	// 选择的市
	private String cityId;
	// 选择的区
	private String addressId;
	// 选择的省份ID
	private String provinceId;
	/**
	 * City name from the picker (request 2), shown on but2.
	 */
	private String scity;
	// 收货人
	private EditText edit1; 
	// 手机号码
	private EditText edit2; 
	// 邮政编码
	private EditText edit3; 
	// 详细地址
	private EditText edit4; 
	// 选择省
	private Button but1;
	// 选择市
	private Button but2;
	// 选择区
	private Button but3;
	// 保存
	private TextView right_btn;

	/**
	 * Address being edited; set only in edit mode, and its id identifies the record in an update
	 * request.
	 */
	private addressDto dto;

	/**
	 * Mode flag from the intent; the value "xzshdz" means a new address, anything else (including
	 * null) means edit.
	 */
	private String xzshdz;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_gouwuche_bianjishouhoudizhi);
		initView();
	}

	/**
	 * Receives the reply of postMap. What 0 carries the reply map, and any other value is treated
	 * as a network failure. The waiting view is hidden first in every case, because getdata shows
	 * it after posting.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
				try {
					// Prefixing "" turns a missing resultCode into text instead of null, so the
					// equals check simply fails.
					String resultCode = "" + hashMap.get("resultCode");
					if ("1".equals(resultCode)) {
						WodeBianJiShouHuoDiZhi.this.shortToast("保存成功");
						// The screen closes only on success; on a server error it stays open with
						// the input kept, so the user can retry.
						finish();
					} else if (this != null) {
						String resultMsg = "" + hashMap.get("resultMsg"); // 获取异常信息
						shortToast(resultMsg);
					}
				} catch (Exception e) {
					WodeBianJiShouHuoDiZhi.this.shortToast("抱歉数据异常");
				}
				break;
			default:
				if (this != null) {
					WodeBianJiShouHuoDiZhi.this.shortToast("网路不给力!");
				}
				break;
			}
		};
	};

	protected void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("编辑收货地址");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		edit1 = (EditText) findViewById(R.id.edit1);
		edit2 = (EditText) findViewById(R.id.edit2);
		edit3 = (EditText) findViewById(R.id.edit3);
		edit4 = (EditText) findViewById(R.id.edit4);
		but1 = (Button) findViewById(R.id.but1);
		but2 = (Button) findViewById(R.id.but2);
		but3 = (Button) findViewById(R.id.but3);
		right_btn = (TextView) findViewById(R.id.tvTopRight);
		right_btn.setText("保存");
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setOnClickListener(this);

		// 按钮监听事件
		but1.setOnClickListener(this);
		but2.setOnClickListener(this);
		but3.setOnClickListener(this);
		xzshdz = getIntent().getStringExtra("xzshdz");
		if (xzshdz != null && "xzshdz".equals(xzshdz)) {
			edit1.setText("");
			edit2.setText("");
			edit3.setText("");
			edit4.setText("");
			but1.setText("省份");
			but2.setText("城市");
			but3.setText("地区");
		} else {
			dto = (addressDto) getIntent().getSerializableExtra("addressDto");
			if (dto != null) {
				edit1.setText("" + dto.getConsignee());
				edit2.setText("" + dto.getMobileno());
				edit3.setText("" + dto.getZipCode());
				edit4.setText(dto.getAddress());
				but1.setText(dto.getProvinceName());
				but2.setText(dto.getCityName());
				// The district is optional. When it is missing, the button is left blank rather
				// than showing the "地区" placeholder.
				if (dto.getCountryName() != null) {
					but3.setText(dto.getCountryName());
				} else {
					but3.setText("");
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.but1:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// A new province makes the old city and district invalid, so both labels go back
				// to their placeholders and the district id is cleared. The save and picker checks
				// detect "not chosen" by comparing against those placeholder texts.
				but2.setText("城市");
				but3.setText("地区");
				addressId = null;
				Intent intent = new Intent(this, AreaChooseActivity.class);
				intent.putExtra("type", "shueng");
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.but2:
			// Unlike but1, the reset here happens before the double-click check, so it runs even
			// on a rejected rapid click.
			but3.setText("地区");
			addressId = null;
			if (!ButCommonUtils.isFastDoubleClick()) {
				if ("省份".equals(but1.getText().toString())) {
					shortToast("请先选择省份");
				} else {
					Intent intent1 = new Intent(this,
							AreaChooseActivity.class);
					intent1.putExtra("type", "city");
					// The city picker is given the province's display name, not its id.
					intent1.putExtra("name", but1.getText().toString());
					startActivityForResult(intent1, 2);
				}
			}
			break;
		case R.id.but3:
			if (!ButCommonUtils.isFastDoubleClick()) {
				if ("省份".equals(but1.getText().toString())) {
					shortToast("请先选择省份");
				} else if ("城市".equals(but2.getText().toString())) {
					shortToast("请先选择城市");
				} else {
					Intent intent2 = new Intent(this,
							AreaChooseActivity.class);
					intent2.putExtra("type", "address");
					intent2.putExtra("name", but2.getText().toString());
					startActivityForResult(intent2, 3);
				}
			}
			break;
		case R.id.tvTopRight:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// Checks run in order and only the first failure is shown. The district is never
				// required.
				if (edit1.getText() == null || "".equals(edit1.getText().toString())) {
					shortToast("请填写收货人");
				} else if (edit2.getText() == null || "".equals(edit2.getText().toString())) {
					shortToast("请填写手机号码");
				} else if (edit3.getText() == null || "".equals(edit3.getText().toString())) {
					shortToast("请填写邮政编码");
				} else if (edit4.getText() == null || "".equals(edit4.getText().toString())) {
					shortToast("请填写详细地址");
				} else if (but1.getText() == null || "省份".equals(but1.getText().toString())) {
					shortToast("请选择省份");
				} else if (but2.getText() == null || "城市".equals(but2.getText().toString())) {
					shortToast("请选择城市");
				} else {
					// The same mode flag chooses the endpoint: temp 1 adds a new address, temp 2
					// updates the one in dto.
					if (xzshdz != null && "xzshdz".equals(xzshdz)) {
						getdata("http://shop.example:8080/mlwh-app/userAddress/addUserAddress.do", 1);
					} else {
						getdata("http://shop.example:8080/mlwh-app/userAddress/updateUserAddress.do", 2);
					}
				}
			}
			break;
		}
	}

	/**
	 * @param url
	 * @param temp
	 * @Title: getdata
	 * @Description: 保存收货地址 url，1：保存，2:修改
	 */

	private void getdata(String url, int temp) {
		// 判断网络是否连接
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				userInfo = myglobal.user;

				params.put("userId", "" + userInfo.id);
				if (temp == 2)
					params.put("id", "" + dto.getId());

				// 只提交已选择的省市县
				if (provinceId != null && !"".equals(provinceId)) {
					params.put("provinceId", "" + provinceId);
				}
				if (cityId != null && !"".equals(cityId)) {
					params.put("cityId", "" + cityId);
				}
				if (addressId != null && !"".equals(addressId)) {
					params.put("countryId", "" + addressId);
				} else {
					params.put("countryId", "0");
				}

				params.put("mobileno", "" + edit2.getText().toString());
				params.put("zipCode", "" + edit3.getText().toString());
				params.put("address", "" + edit4.getText().toString());
				params.put("consignee", "" + edit1.getText().toString());
				
				// The request is asynchronous; the waiting view shown next is hidden by the
				// handler when the reply arrives.
				postMap(url, params, handler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (this != null)
				shortToast("网络连接不可用");
		}

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code is paired with its own result code (1→10, 2→20, 3→30). Any other
		// combination, such as a cancelled picker, is ignored and the earlier choice is kept.
		if (requestCode == 1 && resultCode == 10) {
			province = data.getStringExtra("address");
			but1.setText(province);
			provinceId = data.getStringExtra("provinceId");
		} else if (requestCode == 2 && resultCode == 20) {
			scity = data.getStringExtra("address");
			but2.setText(scity);
			cityId = data.getStringExtra("cityId");
		} else if (requestCode == 3 && resultCode == 30) {
			county = data.getStringExtra("address");
			addressId = data.getStringExtra("addressId");
			but3.setText(county);
		}
	}
}
