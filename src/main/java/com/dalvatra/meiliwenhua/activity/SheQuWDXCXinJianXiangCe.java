/*
 * Creates a photo album from a typed name. Tapping title_ok sends a GET request carrying the
 * encoded name and the stored user's id and login name, and the parsed response comes back to the
 * handler as a map. On "success" the handler builds an AlbumInfo from the response's data map,
 * returns it as result code 100 under "album", clears the HTTP cache and finishes. Otherwise it
 * shows the server's message. initViews must run before any click because it sets finalHttp and
 * userInfo.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.AlbumInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class SheQuWDXCXinJianXiangCe extends BaseActivity {
	private ImageView title_return,title_ok;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	
	private EditText xiangcemingzi;
	/**
	 * Receives the getMap reply as what 0 with the response map in obj. The loading dialog is
	 * dismissed before the map is checked, so it also closes when obj is null.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> newDocment = (HashMap<String, Object>) msg.obj;
					System.out.println("newDocment="+newDocment);
					if ("success".equals(newDocment.get("result"))) {
						HashMap<String, Object> albs=(HashMap<String, Object>) newDocment.get("data");
                        AlbumInfo albumInfo=new AlbumInfo();
                        // Concatenating with "" turns each value into text, so a missing key
                        // becomes "null" and a numeric id such as 12 becomes "12".
                        albumInfo.setAlbumname(albs.get("albumname")+"");
                        albumInfo.setAlbumid(albs.get("albumid")+"");

						Intent intent = new Intent(SheQuWDXCXinJianXiangCe.this,WDZPShangChuanTuPian.class);
						intent.putExtra("album", albumInfo);
                        // The starting activity reads the album from this intent in
                        // onActivityResult, where result code 100 marks it.
                        setResult(100,intent);
						finalHttp.clearCache();
						finish();
						Toast.makeText(SheQuWDXCXinJianXiangCe.this,"添加成功", 1000).show();
						
					}else {
						Toast.makeText(SheQuWDXCXinJianXiangCe.this,newDocment.get("message")+"", 1000).show();
					}	
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wodexiangce_xinjianxiangce);
		findViews();
		initViews();
		}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_return:
			finish();
			break;
		case R.id.title_ok:
			// When offline or when no stored user exists, the tap does nothing and shows no
			// message.
			if (NetworkUtil.isNetworkConnected(this) && userInfo!=null) {
				LoadingDialog.newInstance().show(this, "");
				String name=xiangcemingzi.getText().toString();
				try {
					// Encoding keeps the name from breaking the query string. For example, "a b&c"
					// becomes "a+b%26c".
					name=URLEncoder.encode(name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 总是可用
				}
				String url="http://api.shop.example/"+"profile/api/add_ecs_home_album.php?albumname="+name+"&user_id="+userInfo.getUserId()+"&username="+userInfo.getLoginName();
				finalHttp.getMap(url, handler);
				System.out.println("url="+url);
			}
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void findViews() {
		title_return=(ImageView) findViewById(R.id.title_return);
		title_ok=(ImageView) findViewById(R.id.title_ok);
		xiangcemingzi=(EditText) findViewById(R.id.xiangcemingzi);
	}
	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		// The first stored UserInfo row is taken as the current user. If the table is empty,
		// userInfo stays null and creating an album is blocked.
		if (finalDb.findAll(UserInfo.class).size()>0) {
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}	
		title_return.setOnClickListener(this);
		title_ok.setOnClickListener(this);
		}
}
