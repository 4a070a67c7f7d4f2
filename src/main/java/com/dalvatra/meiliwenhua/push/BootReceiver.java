/*
 * After boot completes, registers a repeating wake-up alarm that broadcasts the alarm action to
 * AlarmReceiver every ten seconds, with the first one ten seconds from now.
 */
package com.dalvatra.meiliwenhua.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent it = new Intent(context, AlarmReceiver.class);
			it.setAction("com.dalvatra.meiliwenhua.alarm.action");
			// With request code 0 and no flags, a second boot broadcast gets the same
			// PendingIntent, so setRepeating replaces the earlier alarm instead of adding another.
			final PendingIntent sender = PendingIntent.getBroadcast(context, 0, it, 0);
			
			// 10 * 1000 ms = 10 s, used as both the first delay and the repeat interval.
			final int PERIOD = 10 * 1000;
			long firstime = SystemClock.elapsedRealtime() + PERIOD;
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
			// ELAPSED_REALTIME_WAKEUP shares its time base with SystemClock.elapsedRealtime used
			// for firstime, and it wakes the device when the alarm fires.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,PERIOD, sender);
		}
	}
}
