/*
 * Drives an in-app update. checkVersion compares a server version string with the installed
 * version code and, when the server's is greater, shows a prompt whose confirm callback starts
 * doUpdate with the url from the constructor. doUpdate needs mounted external storage: it shows an
 * UpdateDialog and downloads the APK on a worker thread through HttpUtils_2. It then checks that
 * the archive has the running app's package name and signers, and opens the system installer.
 * Progress, errors and the dialog dismissal are posted through handler, so UI calls leave the
 * worker thread.
 */
package com.dalvatra.meiliwenhua.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.BasicHttpParams;

public class UpdateHelper {
	private Context context;
	private AlertDialog.Builder builder;
	/**
	 * Handler() binds to the looper of the thread that constructs UpdateHelper; the UI work posted
	 * below assumes that is the main thread.
	 */
	private Handler handler = new Handler() {

	};// 声明一个消息处理器

	private Dialog dlgUpdate;
	private ProgressDialog progressDlg;
	/**
	 * When false, checkVersion stays silent if there is no newer version.
	 */
	private boolean showToast = true;// 默认显示

	private String url;// apk的访问地址
	private UpdateDialog updateDialog;
	private String appVersion;
	
	/**
	 * Confirm callback of the update prompt; starts the download from the url passed to the
	 * three-argument constructor.
	 */
	private CustomDialog.CustomOnClickListener updateClick = new CustomDialog.CustomOnClickListener() {
		@Override
		public void click() {
			doUpdate(url);
		}
	};

	private CustomDialog dialog = null;

	/**
	 * Static, so the most recent constructor call sets it for every UpdateHelper; only the prompt
	 * text depends on it.
	 */
	public static boolean ifUpdate = false;// 是否强制更新(默认是false)

	/**
	 * 检查是否需要更新 用于外部
	 */
	public UpdateHelper(boolean showToast, String url, boolean b) {
		this.showToast = showToast;
		this.url = url;
		ifUpdate = b;
	}

	public UpdateHelper() {
	}

	/**
	 * 比较当前版本号 和服务器的版本号 ，若服务器的版本号大于当前版本号 则进行升级
	 *
	 * @param appVersionCode
	 *            服务器的版本号
	 */
	public void checkVersion(String appVersionCode, Context context) {
		// The stored context is used later by the prompt, toasts, download and signature check, so
		// this call must come before any of them.
		this.context = context;
		appVersion = appVersionCode;
		// A null server version does nothing, not even the toast.
		if (appVersion != null) {
			String versionCode = VersionUpdateTools.getVersionCode(context);
			int compareValue;
			// The numeric path needs both strings to parse as long, e.g. "12" against "9" gives 1,
			// where a string compare would give -1.
			try {
				// 版本号为数字时按数值比较
				compareValue = Long.valueOf(Long.parseLong(appVersion)).compareTo(Long.parseLong(versionCode));
			} catch (NumberFormatException e) {
				// Dotted versions compare segment by segment as numbers; other forms compare as strings.
				compareValue = compareDotted(appVersion, versionCode);
			}
			// Only a strictly newer server version prompts; equal or older versions count as up to
			// date.
			if (compareValue > 0) {
				checkUpdate();
			} else {
				if (showToast) {
					Toast.makeText(context, "暂无版本更新", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * e.g. "1.10" against "1.9": the first segments are equal, then 10>9 gives 1; missing segments
	 * count as 0, so "1.0" equals "1". Any non-numeric segment falls back to String.compareTo on
	 * the whole strings.
	 */
	private static int compareDotted(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		try {
			for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
				long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
				long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
				if (x != y) {
					return x < y ? -1 : 1;
				}
			}
			return 0;
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private void checkUpdate() {
		/*
		 * 采用对话框，按钮；
		 */
		String msg;
		if (ifUpdate) {// 判断是强制更新
			msg = "发现新版本的应用" + "\n当前版本：" + VersionUpdateTools.getVersionCode(context)
					+ "\n最新版本：" + appVersion + "\n请立即选择升级，不然应用会不可用，将会退出";
		} else {
			msg = "发现新版本的应用" + "\n当前版本：" + VersionUpdateTools.getVersionCode(context)
					+ "\n最新版本：" + appVersion + "\n是否立即更新?";
		}
		Log.e("mjq", "jinru");
		// updateClick is passed to CustomDialog as the callback that starts doUpdate; CustomDialog
		// decides what null and 3 mean.
		dialog = new CustomDialog(context, msg, null, updateClick,
				3);
		dialog.show();

	}

	/**
	 * 利用dialog去更新
	 *
	 * @param apkDownAddr
	 *            apk下载地址
	 */
	private void doUpdate(final String apkDownAddr) {
		// Returns before any dialog or thread starts, because the APK is written to external
		// storage.
		if (!isSdCardReady()) {
			Toast.makeText(context, "抱歉您的SD卡不可用，无法升级", Toast.LENGTH_SHORT).show();
			return;
		}
		// 构造Dialog
		updateDialog = new UpdateDialog(
				context);
		updateDialog.show();
		// Fixed temp/sampleapp.apk under the external storage root; any earlier file there is
		// deleted first.
		apkFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ "temp"
				+ "/"
				+ "sampleapp.apk";
		apkFile = new File(apkFilePath);
		if (apkFile.exists()) {
			apkFile.delete();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				DefaultHttpClient client = null;
				try {
					client = new DefaultHttpClient(new BasicHttpParams());
					// Sends requests through the JVM's default ProxySelector, so system proxy
					// settings apply.
					client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
					// Blocks until the whole body is written while listener posts progress to the
					// dialog; any failure is a RuntimeException caught below.
					HttpUtils_2.download(apkDownAddr, apkFilePath, client,listener);
					// A mismatched archive is deleted and goes down the same error path as a
					// failed download.
					if (!hasSameSignature(apkFilePath)) {
						apkFile.delete();
						throw new RuntimeException("安装包签名不一致");
					}
					// 必须使用handler对象 去处理dialog关闭和安装Apk等相关UI
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(Intent.ACTION_VIEW);
							// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is
							// not an Activity.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setDataAndType(Uri.fromFile(apkFile),
									"application/vnd.android.package-archive");
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}

					});
				} catch (RuntimeException e) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, "更新失败，网络异常，请检查网络是否连接超时",
									Toast.LENGTH_SHORT).show();
						}
					});
				}finally{
					// Frees the client's connections whether the update succeeded or failed; the
					// dismiss post queues after the install or error post on the same handler.
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							updateDialog.dismiss();
						}
					});
					
				}
			}
		}).start();
		
	}
	
	/**
	 * Set by doUpdate before the worker starts; Thread.start makes these writes visible to the
	 * worker.
	 */
	private File apkFile;
	private String apkFilePath;
	/**
	 * Called on the download thread; moves each update onto handler and skips it once the dialog
	 * is no longer showing.
	 */
	private HttpUtils_2.DownPrecentListener listener = new HttpUtils_2.DownPrecentListener() {
		
		@Override
		public void precent(final int precent) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(updateDialog!=null&&updateDialog.isShowing())updateDialog.setPrecent(precent);
				}
			});
		}
	};

	/**
	 * True only when the archive parses, has the running package's name, and both signature arrays
	 * are non-empty and equal as sets, so order and duplicates do not matter; a failed lookup of
	 * the installed package gives false.
	 */
	private boolean hasSameSignature(String path) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * sdcard是否可用
	 */
	private boolean isSdCardReady() {
		// Only MEDIA_MOUNTED counts; read-only or unmounted storage is rejected.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
