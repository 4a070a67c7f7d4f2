package com.dalvatra.meiliwenhua.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.PushManager;

/**
 * Kept running by AlarmReceiver: (re)connects the push client so pushes keep arriving.
 */
public class DaemonService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PushManager.getInstance().initialize(getApplicationContext());
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
