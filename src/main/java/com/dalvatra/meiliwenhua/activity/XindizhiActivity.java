/*
 * Collects a new delivery address: province, city and district are each picked in AreaChoose, and
 * the consignee, phone and street are typed in. A province or city click clears the levels below
 * it, and onActivityResult keeps a pick only when its request code matches the expected result
 * code. The confirm click checks the phone and sends every field URL-encoded to the address API.
 * On an error value of 2, handler replaces the stored ReceiverInfo rows with one built from the
 * form and closes with result 200.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.address.AreaChoose;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.AddressInfo;
import com.dalvatra.meiliwenhua.entity.ReceiverInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 在线商城我的收藏--新地址
 */
public class XindizhiActivity extends BaseActivity{

	private RelativeLayout back,quedingdizhi;
	private FinalDb finalDb;
	private TextView province,city,area;
	private EditText shouhuoren,telephone,xiangxidizhi;
	/**
	 * Empty AddressInfo objects stand for levels not yet picked; later picks replace them.
	 */
	private AddressInfo proviceInfo=new AddressInfo(),cityInfo=new AddressInfo(),areaInfo=new AddressInfo();
	private FinalHttp finalHttp;
	/**
	 * Read once in initViews; it stays null when no user is stored, which makes the confirm click
	 * do nothing.
	 */
	private UserInfo userInfo;
	private ReceiverInfo receiverInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xindizhi_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.quedingdizhi:
			// Requires a network, a stored user, and a phone number accepted by StringUtil before
			// any dialog or request.
			if (NetworkUtil.isNetworkConnected(this)&&userInfo!=null) {
				if(StringUtil.checkPhoneNumber(telephone.getText()+"")){
					LoadingDialog.newInstance().show(this, "");
					// Each value goes through encodeParam, so spaces and non-ASCII text in names
					// and addresses reach the query intact; the district is sent empty when no
					// area was picked.
					String url = "http://www.bookstore.example/r/add_address.php?"+"uid="+encodeParam(userInfo.getUserId()+"")+"&address_id="+encodeParam(userInfo.getAddress_id()+"")+"&country=1&province="+encodeParam(proviceInfo.getRegion_id()+"")+"&city="+encodeParam(cityInfo.getRegion_id()+"")+"&district="+encodeParam(areaInfo.getRegion_id()==null?"":areaInfo.getRegion_id())+"&address="+encodeParam(xiangxidizhi.getText()+"")+"&consignee="+encodeParam(shouhuoren.getText()+"")+"&zipcode=&mobile="+encodeParam(telephone.getText()+"");
					System.out.println(url);
					finalHttp.getMap(url, handler);
				}else {
					Toast.makeText(this, "请输入正确的手机号", 1000).show();
				}
			}
			break;
		case R.id.province:
			// A new province invalidates city and area, so their labels and objects are reset
			// before the picker opens.
			city.setText("城市");
			area.setText("区域");
			cityInfo=new AddressInfo();
			areaInfo=new AddressInfo();
			Intent proIntent=new Intent(this,AreaChoose.class);
			proIntent.putExtra("type", "1");
			startActivityForResult(proIntent, 1);
			break;
		case R.id.city:
			area.setText("区域");
			areaInfo=new AddressInfo();
			Intent cityIntent=new Intent(this,AreaChoose.class);
			cityIntent.putExtra("type", "2");
			// The city picker gets the province id chosen so far, and the area picker below gets
			// the city id.
			cityIntent.putExtra("provinceId", proviceInfo.getRegion_id());
			startActivityForResult(cityIntent, 2);
			break;
		case R.id.area:
			Intent areaIntent=new Intent(this,AreaChoose.class);
			areaIntent.putExtra("type", "3");
			areaIntent.putExtra("cityId", cityInfo.getRegion_id());
			startActivityForResult(areaIntent, 3);
			break;
		}
	}

	private static String encodeParam(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the checked exception is
			// only rewrapped as an unchecked one.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(result);
				// Only error 2 is treated as success here; any other value shows the failure toast
				// and keeps the form open.
				if ("2".equals(result.get("error") + "")) {
					// 保存到本地
					finalDb.deleteAll(ReceiverInfo.class);
					receiverInfo = new ReceiverInfo();
					receiverInfo.setProvince(proviceInfo.getRegion_name());
					receiverInfo.setCity(cityInfo.getRegion_name());
					receiverInfo.setConsignee(shouhuoren.getText()+"");
					receiverInfo.setMobile(telephone.getText()+"");
					receiverInfo.setAddress(xiangxidizhi.getText()+"");
					finalDb.save(receiverInfo);
					// Result code 200 tells the calling screen that the address changed.
					XindizhiActivity.this.setResult(200);
					Toast.makeText(XindizhiActivity.this, "修改成功", 1000).show();
					XindizhiActivity.this.finish();
				} else {
					Toast.makeText(XindizhiActivity.this, "修改失败", 1000).show();
				}
			}
		};
	};
	@Override
	protected void findViews() {
		back=(RelativeLayout) findViewById(R.id.back);
		quedingdizhi=(RelativeLayout) findViewById(R.id.quedingdizhi);
		province=(TextView) findViewById(R.id.province);
		city=(TextView) findViewById(R.id.city);
		area=(TextView) findViewById(R.id.area);
		shouhuoren=(EditText) findViewById(R.id.shouhuoren);
		telephone=(EditText) findViewById(R.id.telephone);
		xiangxidizhi=(EditText) findViewById(R.id.xiangxidizhi);
	}

	@Override
	protected void initViews() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp=AppApplication.instance.getFinalHttp();
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}
		back.setOnClickListener(this);
		province.setOnClickListener(this);
		city.setOnClickListener(this);
		area.setOnClickListener(this);
		quedingdizhi.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("arg0="+requestCode);
		// Each pick is kept only when the request and result codes pair up, 1 with 10, 2 with 20
		// and 3 with 30; a null intent is ignored.
		if(data!=null){
			if(requestCode==1&&resultCode==10){
				proviceInfo=(AddressInfo) data.getSerializableExtra("address");
				System.out.println("proviceInfo----------------"+proviceInfo.toString());
				province.setText(proviceInfo.getRegion_name());
			}else if(requestCode==2&&resultCode==20){
				cityInfo=(AddressInfo) data.getSerializableExtra("address");
				System.out.println("cityInfo----------------"+cityInfo.toString());
				city.setText(cityInfo.getRegion_name());
			}else if(requestCode==3&&resultCode==30){
				areaInfo=(AddressInfo) data.getSerializableExtra("address");
				System.out.println("areaInfo----------------"+areaInfo.toString());
				area.setText(areaInfo.getRegion_name());
			}
		}
		
	}
}
