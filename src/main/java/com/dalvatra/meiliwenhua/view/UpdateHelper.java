/*
 * Compares a version string from the server with the installed one and, when the server's is
 * newer, shows a dialog offering the update. Confirming downloads the APK on a worker thread to a
 * fixed external-storage path, reports progress into an UpdateDialog, then launches the system
 * installer. One Handler carries the install, the failure toast, the dismissal and each progress
 * update back to the thread that created the helper. checkVersion must be called first, since it
 * stores the context the later steps use.
 */
package com.dalvatra.meiliwenhua.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Dicription:升级助手类
 * 
 */
public class UpdateHelper {
	/**是否强制升级*/
	public static boolean ifUpdate=false;
	
    /**显示更新进度对话框*/
    private UpdateDialog  updateDialog;
    /**Context*/
    private Context context;
    /*应用程序安装文件的路径*/
    private String apkFilePath;
    /*适用于Android手机的最新版本*/
    private String appVersion;     
    /*下载的安装文件*/  
    private File    apkFile; 
    private AlertDialog.Builder builder;
    
	private Dialog dlgUpdate;
	
	private ProgressDialog progressDlg;
	
	/**
	 * Bound to the looper of the thread that constructs the helper, so construction must happen on
	 * a looper thread such as the UI thread.
	 */
	private Handler handler = new Handler(){};
    
    private boolean showToast=true;
    
    private String url;
    
    private CustomDialog.CustomOnClickListener updateClick = new CustomDialog.CustomOnClickListener() {
		@Override
		public void click() {
			doUpdate(url);
		}
	}; 
    
    private CustomDialog dialog=null;
    
    public UpdateHelper(){}
	
	/**
	 * ifUpdate is static, so this overwrites the forced-update flag for every helper.
	 */
	public UpdateHelper(boolean showToast,String url,boolean ifUpdate){
		this.showToast=showToast;
		this.url=url;
		UpdateHelper.ifUpdate=ifUpdate;
	}
	
    /**
	 * 版本检查
	 * @param newVersion 最新版本
	 * @param context
	 */
	public void checkVersion(final String newVersion,Context context){
		this.context=context;
		this.appVersion=newVersion;
		// A null version does nothing. A newer one opens the dialog. An equal or older one shows a
		// toast only when showToast is set.
		if(this.appVersion!=null){
			String upadateVersion = newVersion;
			String currVersion=VersionUtil.getVersion(context);
			if(compareVersion(upadateVersion, currVersion)>0){
				checkUpdate();
			}else{
				if(showToast)
					ToastUtil.showToast(context, "暂无版本更新");
			}
		}
    }
	
	private void checkUpdate(){
		String info="";
		if(ifUpdate){
			info="发现新版本的应用\n当前版本："+VersionUtil.getVersion(context)+"\n最新版本："+appVersion+"\n请立即选择升级，不然应用会不可用，将会退出";
		}else{
			info="发现新版本的应用\n当前版本："+VersionUtil.getVersion(context)+"\n最新版本："+appVersion+"\n是否立即更新?";
		}
	  	// Confirming runs updateClick, which downloads from the url given to the constructor.
	  	dialog=new CustomDialog(context,info, null, updateClick, 3);
	  	dialog.show();
    }
	
	/**
	 * 下载
	 * 
	 */
	private void doUpdate(final String apkDownAddr) {
		if(!isSdCardReady()){
			ToastUtil.showToast(context, "抱歉您的SD卡不可用，无法升级");
			return;
		}
        
		updateDialog = new UpdateDialog(context);
    	updateDialog.show();
		// Any file left at this path is deleted first, so an earlier download is not reused.
		apkFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/temp/feisibox.apk";
		apkFile = new File(apkFilePath);
		
		if(apkFile.exists()){
			apkFile.delete(); // 判断是否下载过本次版本的apk文件,true-删除原文件
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare(); // 初始化馈线程,可以使用handler
				try {
					HttpUtils_2.download(apkDownAddr, apkFilePath, new DefaultHttpClient(new BasicHttpParams()), listener);
					handler.post(new Runnable(){
						@Override
						public void run() {
							// 安装
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置flag,使intent能在Activity之外启动任务
							intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive"); // apk文件和其mime类型
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
						
					});
				} catch (RuntimeException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(context, "更新失败，网络异常，请检查网络是否连接超时");
						}
					});
					
				}finally{
					// Runs after both success and a RuntimeException, so the progress dialog
					// closes either way.
					handler.post(new Runnable(){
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
	 * 按段比较版本号，数字段按数值比较
	 */
	private static int compareVersion(String a, String b){
		// Compares segment by segment and pads the shorter version with 0. Example: 1.10 vs 1.9
		// compares 10 with 9 as numbers and returns a positive value. 1.2 vs 1.2.0 returns 0. A
		// segment that won't parse, such as 2b, falls back to string comparison.
		String[] x=a.split("\\."), y=b.split("\\.");
		for(int i=0;i<Math.max(x.length, y.length);i++){
			String p=i<x.length?x[i].trim():"0";
			String q=i<y.length?y[i].trim():"0";
			int c;
			try{
				c=Long.valueOf(p).compareTo(Long.valueOf(q));
			}catch(NumberFormatException e){
				c=p.compareTo(q);
			}
			if(c!=0) return c;
		}
		return 0;
	}

	private boolean isSdCardReady(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	private HttpUtils_2.DownPrecentListener listener = new HttpUtils_2.DownPrecentListener() {
		@Override
		public void precent(final int precent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Drops a progress update when the dialog is missing or already closed.
					if (updateDialog != null&&updateDialog.isShowing()) {
						updateDialog.setPrecent(precent);
					}
				}
			});
		}
	};
	
}
