/*
 * Shows the installed version name and the description of the first cached VersionInfo row, and on
 * request asks the server for the latest release. A button click shows the shared loading dialog
 * and sends an asynchronous GET through the application's FinalHttp, whose reply arrives as a
 * Message on the handler field. The handler closes the dialog and turns the "data" entry into
 * VersionInfo objects by a Gson round trip. It then compares the first entry's revision with the
 * string from VersionUpdateTools.getVersionCode, and only a mismatch passes the download URL to
 * UpdateHelper. The download progress callback does nothing.
 */
package com.dalvatra.meiliwenhua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.VersionInfo;
import com.dalvatra.meiliwenhua.update.HttpUtils_2;
import com.dalvatra.meiliwenhua.update.UpdateHelper;
import com.dalvatra.meiliwenhua.update.VersionUpdateTools;
import com.dalvatra.meiliwenhua.util.AppApplication;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 更新检查效果
 * 
 */
public class GengxinjiancheActivity extends SubActivity implements
		View.OnClickListener, HttpUtils_2.DownPrecentListener {
	/**
	 * Both clients come from AppApplication.instance in init, so init must run before setViews or
	 * onClick use them.
	 */
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private Button btnupdate;
	private ImageView exit;
	private TextView tvredoldverson, size, gengxineirong;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gengxinjiance_activity);
		init();

	}

	/**
	 * Runs after setContentView because every findViewById here reads that layout; it ends with
	 * setViews so the screen is filled once views and database are ready.
	 */
	void init() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		btnupdate = (Button) findViewById(R.id.btnupdate);
		btnupdate.setOnClickListener(this);
		exit = (ImageView) findViewById(R.id.back);
		tvredoldverson = (TextView) findViewById(R.id.tvredoldverson);
		size = (TextView) findViewById(R.id.size);
		gengxineirong = (TextView) findViewById(R.id.gengxineirong);
		exit.setOnClickListener(this);
		setViews();
	}

	/***
	 * 显示内容
	 */
	private void setViews() {
		tvredoldverson.setText(VersionUpdateTools.getVersionName(this));
		// An empty VersionInfo table leaves the description view as laid out and shows only the
		// version name; findAll runs once for the count and again for the row.
		if (finalDb.findAll(VersionInfo.class).size() == 0) return;
		VersionInfo info = finalDb.findAll(VersionInfo.class)
				.get(0);
		gengxineirong.setText(info.getDescription());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// The loading dialog opened here is closed at the top of handleMessage, whatever the what
		// code is.
		case R.id.btnupdate:
			Toast.makeText(this, "检测更新", Toast.LENGTH_SHORT).show();
			LoadingDialog.newInstance().show(this, "");
			finalHttp
					.getMap(
							"http://www.demo-site.example/profile/api/get_ecs_article_updates.php?type=1",
							handler);
			System.out
					.println("http://www.demo-site.example/profile/api/get_ecs_article_updates.php?type=1");
			break;
		}
	}

	/**
	 * Only what 0 with a non-null map whose result is "success" is acted on; any other reply just
	 * closes the dialog with no message shown.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			switch (msg.what) {
			case 0:
				if (msg.obj != null) {
					HashMap<String, Object> result = ((HashMap<String, Object>) msg.obj);
					System.out.println("versionInfo=" + result);
					// Serialising "data" back to JSON and parsing it with the TypeToken turns
					// whatever the map parser produced into typed VersionInfo objects.
					if ("success".equals(result.get("result"))) {
						Gson gson = new Gson();
						ArrayList<VersionInfo> versionInfos = gson
								.fromJson(
										gson.toJson(result.get("data"))
										,new TypeToken<ArrayList<VersionInfo>>(){}
												.getType());
								if (versionInfos.size()> 0) {
									VersionInfo versionInfo = versionInfos
											.get(0);
									final String newVersion = versionInfo
											.getRevision();
									String versionResult = VersionUpdateTools
											.getVersionCode(GengxinjiancheActivity.this);
									System.out.println("当前版本" +newVersion);
									System.out.println("versionResult:" + versionResult);
									// Plain string equality: revision "12" against version code
									// "12" shows the up-to-date toast and returns, while "13"
									// against "12" goes on to UpdateHelper.
									if (newVersion.equals(versionResult)) {
										Toast.makeText(
												GengxinjiancheActivity.this,
												"当前已是最新版本", Toast.LENGTH_SHORT)
												.show();
										return;
									}
									// file_url is appended straight to the site root with no
									// separator added.
									UpdateHelper updateHelper = new UpdateHelper(
											false,
											"http://www.demo-site.example"
													+ versionInfo
															.getFile_url(),
											false);
									updateHelper.checkVersion(newVersion,
											GengxinjiancheActivity.this);
								}
								break;
					}
				}
				break;
			}
		};
	};

	/**
	 * Required by HttpUtils_2.DownPrecentListener; the progress value is ignored here.
	 */
	@Override
	public void precent(int precent) {

	}

}
