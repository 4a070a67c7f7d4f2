/*
 * Handles broadcasts from the Getui push SDK. For action 10001 it sends a feedback receipt, parses
 * the payload bytes as JSON and posts a notification; tapping it opens NotifyActionActivity with
 * the full JSON. For action 10002 it saves the client id through Utils. onReceive sets mContext
 * and notificationManager, and the later methods depend on them, so they only work after a receive
 * call. Each notification also plays a bundled sound.
 */
package com.dalvatra.meiliwenhua.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.Utils;

import java.io.IOException;

/**
 * 接收个推消息并显示通知
 */
public class PushReceiver extends BroadcastReceiver {

	/**
	 * The three ids separate notifications by app state. Since notify is called with the title as
	 * its tag, each title and id pair keeps one notification.
	 */
	public static final int BackgroundNotificationID = 19771;
	public static final int ForegroundNotificationID = 19772;
	public static final int BlankNotificationID = 19773;
	private NotificationManager notificationManager;
	public static StringBuilder payloadData = new StringBuilder();
	Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
			case 10001:
				// 获取透传数据
				byte[] payload = bundle.getByteArray("payload");
				String taskid = bundle.getString("taskid");
				String messageid = bundle.getString("messageid");
		
				// 第三方回执
				PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
		
				if (payload != null) {
					// The bytes are decoded with the platform's default charset.
					String data = new String(payload);
					// Parse or processing errors are swallowed: a malformed payload posts no
					// notification but is still logged below.
					try {
						JSONObject jObj = JSON.parseObject(data);
						processPush(jObj);
					} catch (Exception ex) {
						
					}
					
					Log.d("GetuiSdkDemo", "Got Payload:" + data);
				}
				break;
	
			case 10002:
				// 获取ClientID(CID)
				String cid = bundle.getString("clientid");
				// The client id comes from the SDK and is handed to Utils for storage.
				Utils.setGetuiClientId(mContext, cid);
				break;
	
			default:
				break;
		}
	}
	
	private void processPush(JSONObject jObj) throws IOException {
		String title = Utils.getStringFromObj(jObj.get("name"));
		String content = Utils.getStringFromObj(jObj.get("message"));
		String type = Utils.getStringFromObj(jObj.get("type"));
		String fromId = Utils.getStringFromObj(jObj.get("fromId"));
		
		if(type.equals("DASHANG")) {
			
		} else if(type.equals("GUANZHU")) {
			
		} else if(type.equals("QUGUAN")) {
			
		}
		
		// The parsed object is serialized again, so every field reaches NotifyActionActivity, not
		// only name and message.
		createNotification(title, content, jObj.toJSONString());
	}
	
	public void createNotification(String title, String content, String json) throws IOException {
		Intent intent = new Intent();
		intent.setClass(mContext, NotifyActionActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("json", json);

		// The "running" extra records which branch was taken. The notification id also follows the
		// branch: ForegroundNotificationID in the first, BackgroundNotificationID in the second.
		if (Utils.moveToFrontFromBackGround(mContext, false)) {
			// Foreground
			bundle.putBoolean("running", true);
			intent.putExtras(bundle);
			CancelNotification(mContext, BackgroundNotificationID);
			displayNotificationMessage(title, content, intent, title, ForegroundNotificationID);
		} else {
			// Background
			bundle.putBoolean("running", false);
			intent.putExtras(bundle);
			CancelNotification(mContext, ForegroundNotificationID);
			displayNotificationMessage(title, content, intent, title, BackgroundNotificationID);
		}
	}

	private void CancelNotification(Context ctx, int notifyId) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getApplicationContext().getSystemService(ns);
		nMgr.cancel(notifyId);
	}

	private void displayNotificationMessage(String title, String content, Intent contentIntent, String notificationTag, int type) throws IOException {

		PendingIntent myPendingIntent;

		// CLEAR_TOP with SINGLE_TOP makes a tap bring an existing NotifyActionActivity instance in
		// the task to the top instead of stacking a new one above it.
		if (type != BlankNotificationID) {
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		// The request code is derived from the title (the notification tag), so notifications
		// with different titles hold separate PendingIntents. FLAG_UPDATE_CURRENT swaps in the
		// newest json only for a PendingIntent with the same title.
		int requestCode = String.valueOf(notificationTag).hashCode();
		// Foreground and background take the same path. Any other type gets a PendingIntent on an
		// empty Intent with request code 0, so tapping it opens nothing.
		if (type == ForegroundNotificationID)
			myPendingIntent = PendingIntent.getActivity(mContext, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		else if (type == BackgroundNotificationID)
			myPendingIntent = PendingIntent.getActivity(mContext, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		else
			myPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);// blank pendingintent

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
	    Notification notification = builder.setContentIntent(myPendingIntent)
	                    .setSmallIcon(R.drawable.ic_launcher)
	                    .setTicker(title)
	                    .setWhen(System.currentTimeMillis())
	                    .setAutoCancel(true)
	                    .setContentTitle(title)
	                    .setContentText(content).build();

	    // Auto-cancel repeats what setAutoCancel already set; DEFAULT_LIGHTS is added to the built
	    // notification's defaults.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_LIGHTS;

		// Each notification creates its own MediaPlayer for R.raw.alrim; the completion listener
		// releases it once playback ends.
		MediaPlayer mPlayer = MediaPlayer.create(mContext, R.raw.alrim);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mPlayer.start();

		// A second push with the same title and app state replaces the earlier notification;
		// different titles stack as separate notifications.
		if (type == ForegroundNotificationID)
			notificationManager.notify(notificationTag, ForegroundNotificationID, notification);
		else if (type == BackgroundNotificationID)
			notificationManager.notify(notificationTag, BackgroundNotificationID, notification);
		else
			notificationManager.notify(notificationTag, BlankNotificationID, notification);

	}
}
