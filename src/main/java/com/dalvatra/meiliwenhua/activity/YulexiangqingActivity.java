/*
 * Shows one GameInfo passed by YuleActivity: its icon, text fields and the first non-empty of its
 * five image fields. For entries not marked as downloaded (type other than 2), the download button
 * asks for confirmation and then queues the file at APK_URL with DownloadManager, saved under a
 * name derived from the game title. CompleteReceiver lives from onCreate to onDestroy. It matches
 * completion broadcasts against downloadId, rebuilds the same file path and starts the package
 * installer on it.
 */
package com.dalvatra.meiliwenhua.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.GameInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.PreferencesUtils;

import java.io.File;

/**
 * 文化娱乐详情页面
 */
public class YulexiangqingActivity extends BaseActivity {
	public static String APK_URL = "http://img.meilishuo.net/css/images/AndroidShare/Meilishuo_3.6.1_10006.apk";
	private RelativeLayout back;
	private ImageView icon;
	private TextView gamename;
	private TextView perNum;
	private TextView size;
	private TextView content;
	private TextView xiazai;
	private LinearLayout imageLayout;
	private int screenWidth;
	private int screenHeight;

	private GameInfo gameInfo;// 游戏详情基本信息

	private FinalBitmap finalBitmap;// 图片加载库
	private FinalDb finalDb;// 本地数据库
	private FinalHttp finalHttp;// 网络处理库

	private DownloadManager downloadManager;
	/**
	 * Id of the last download queued from this screen. Only a completion broadcast carrying this
	 * id triggers the install.
	 */
	private long downloadId = 0;
	public static final String DOWNLOAD_FOLDER_NAME = "meiliwenhua";
	public static final String DOWNLOAD_FILE_NAME = "MeiLiShuo.apk";
	/**
	 * Preferences key under which the queued download id is also saved.
	 */
	public static final String KEY_NAME_DOWNLOAD_ID = "downloadId";
	private CompleteReceiver completeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yulexiangqing_activity);
		findViews();
		initViews();
		completeReceiver = new CompleteReceiver();
		// Registered here and unregistered in onDestroy; these two calls must stay paired, or the
		// receiver outlives the activity.
		registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(completeReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		back = (RelativeLayout) findViewById(R.id.back);
		icon = (ImageView) findViewById(R.id.icon);
		imageLayout = (LinearLayout) findViewById(R.id.tupian);
		gamename = (TextView) findViewById(R.id.gamename);
		perNum = (TextView) findViewById(R.id.perNum);
		content = (TextView) findViewById(R.id.content);
		size = (TextView) findViewById(R.id.size);
		xiazai = (TextView) findViewById(R.id.xiazai);
	}

	@Override
	protected void initViews() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		back.setOnClickListener(this);
		// Screen size is read once and used by createImageView to size the screenshot relative to
		// the display.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		imageLayout.setPadding(10, 10, 10, 10);
		setViews();
		addImageView();
	}

	private void setViews() {
		Intent intent = getIntent();
		// The views and gameInfo are filled only when the extra is present.
		if (intent.getSerializableExtra("gameinfo") != null) {
			int type = intent.getIntExtra("type",0);
			gameInfo = (GameInfo) intent.getSerializableExtra("gameinfo");
			finalBitmap.display(icon, "http://www.app-server.example/"+gameInfo.getIcon());
			gamename.setText(gameInfo.getTitle());
			perNum.setText(gameInfo.getInstallCount() + "人安装");
			size.setText(gameInfo.getSize() + "m");
			content.setText(gameInfo.getDescription());
			// Type 2 only changes the button text and attaches no listener, so nothing can be
			// downloaded from this state.
			if (type == 2) {
				xiazai.setText("已下载");
			} else {
				xiazai.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final DialogTools dialogTools = new DialogTools(YulexiangqingActivity.this);
						View.OnClickListener onClickListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Creates the public folder named DOWNLOAD_FOLDER_NAME on external
								// storage when it is missing or is not a directory.
								File file = Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER_NAME);
								System.out.println(file);
								if (!file.exists() || !file.isDirectory()) {
									file.mkdirs();
								}

								DownloadManager.Request request = new DownloadManager.Request(Uri
										.parse(APK_URL));
								// 指定下载到SDCard的meiliwenhua目录下
								request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME,
										(gameInfo.getTitle() + ".apk").replace('/', '_').replace('\\', '_'));
								request.setTitle(gameInfo.getTitle());
								// 状态栏中显示Notification，下载完成后仍显示
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
								// 不显示下载界面
								request.setVisibleInDownloadsUi(false);
								// 设置下载的MIME类型
								request.setMimeType("application/cn.trinea.download.file");
								// 加入下载序列，得到下载ID，用于应用其他的downloadManager API
								downloadId = downloadManager.enqueue(request);
								PreferencesUtils.putLong(YulexiangqingActivity.this, KEY_NAME_DOWNLOAD_ID,
										downloadId);
								dialogTools.dismiss();
							}
						};
						dialogTools.showDialogConfirm("您确定要下载？", "确定", onClickListener);

					}
				});
			}

		}
	}

	@SuppressLint("NewApi")
	private void addImageView() {
		// The else-if chain adds at most one image: the first non-empty of images through images4.
		// For example, an empty images field and a set images1 field show only images1. If all
		// five are empty, nothing is added.
		if (!gameInfo.getImages().equals("")) {
			ImageView imageView = createImageView("http://www.app-server.example/"+gameInfo.getImages());
			imageLayout.addView(imageView);
		} else if (!gameInfo.getImages1().equals("")) {
			ImageView imageView = createImageView("http://www.app-server.example/"+gameInfo.getImages1());
			imageLayout.addView(imageView);
		} else if (!gameInfo.getImages2().equals("")) {
			ImageView imageView = createImageView("http://www.app-server.example/"+gameInfo.getImages2());
			imageLayout.addView(imageView);
		} else if (!gameInfo.getImages3().equals("")) {
			ImageView imageView = createImageView("http://www.app-server.example/"+gameInfo.getImages3());
			imageLayout.addView(imageView);
		} else if (!gameInfo.getImages4().equals("")) {
			ImageView imageView = createImageView("http://www.app-server.example/"+gameInfo.getImages4());
			imageLayout.addView(imageView);
		}
		imageLayout.invalidate();
	};

	private ImageView createImageView(String url) {
		ImageView imageView = new ImageView(this);
		// Each image is half the screen wide and 40% of its height. On a 1080x1920 screen that is
		// 540x768, with a left margin of (int)54.0 / 2 = 27 and top and bottom margins of 48.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (screenWidth * 0.5),
				(int) (screenHeight * 0.4));
		params.leftMargin = (int) (screenWidth * 0.05) / 2;
		params.topMargin = (int) (screenHeight * 0.025);
		params.bottomMargin = (int) (screenHeight * 0.025);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		finalBitmap.display(imageView, url);
		return imageView;
	};
	
	public static boolean install(Context context, String filePath) {
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    File file = new File(filePath);
	    if (file == null || file.length() <= 0 || !file.exists() || !file.isFile()) {
	        return false;
	    }
	    i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(i);
	    return true;
	}
	
	class CompleteReceiver extends BroadcastReceiver {
		 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
	        // Completion broadcasts for other downloads, or ones missing the extra (read as -1),
	        // are ignored unless they equal downloadId.
	        if (completeDownLoadId == downloadId) {
	            // Rebuilds the path that setDestinationInExternalPublicDir wrote to, as external
	            // storage root, then the folder, then the sanitized title plus ".apk". It uses the
	            // gameInfo of this activity instance.
	            StringBuilder apkFilePath = new StringBuilder(
	                    Environment.getExternalStorageDirectory().getAbsolutePath())
	                    .append(File.separator).append(DOWNLOAD_FOLDER_NAME).append(File.separator)
	                    .append((gameInfo.getTitle() + ".apk").replace('/', '_').replace('\\', '_'));
	            System.out.println(apkFilePath);
	            install(context, apkFilePath.toString());
	        }
	 
	    }
	}
}
