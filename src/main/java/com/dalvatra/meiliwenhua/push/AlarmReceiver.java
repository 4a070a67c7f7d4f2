/*
 * Keeps two background services running. On each alarm broadcast with the app's alarm action, it
 * checks the ActivityManager's list of running services and starts DaemonService or the push SDK's
 * PushService if either is missing. BootReceiver schedules the repeating alarm that sends these
 * broadcasts.
 */
package com.dalvatra.meiliwenhua.push;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushService;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the alarm action set up by BootReceiver triggers the checks; any other action does
		// nothing.
		if(intent.getAction().equals("com.dalvatra.meiliwenhua.alarm.action")) {
			if(!isDaemonServiceRunning(context)) {
				Intent it = new Intent();
				it.setClass(context, DaemonService.class);
				context.startService(it);
			}
			if(!isPushServiceRunning(context)) {
				Intent it = new Intent();
				it.setClass(context, PushService.class);
				context.startService(it);
			}
		}
	}	

	/**
	 * Walks the running services and returns true at the first one whose package is this app's and
	 * whose class is PushService; returns false when context is null or nothing matches.
	 */
	public boolean isPushServiceRunning(Context context) {
		boolean isAppRunning = false;  
	    if (context != null) {  
	        ActivityManager am = (ActivityManager) context  
	                .getSystemService(Context.ACTIVITY_SERVICE);  
	        // Integer.MAX_VALUE asks for every running service rather than a capped number of
	        // entries.
	        List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);  
	        
	        for (RunningServiceInfo info : list) {   
	            if (info.service.getPackageName().equals(context.getPackageName()) && PushService.class.getName().equals(info.service.getClassName())) {  
	                isAppRunning = true;  
	                break;  
	            }
	        }  
	    }
	    
	    return isAppRunning;  
	}
    
	public boolean isDaemonServiceRunning(Context context) {
		boolean isAppRunning = false;  
	    if (context != null) {  
	        ActivityManager am = (ActivityManager) context  
	                .getSystemService(Context.ACTIVITY_SERVICE);  
	        List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);  
	        
	        for (RunningServiceInfo info : list) {  
	            // Unlike the push check, only the class name is compared here, not the package.
	            if (DaemonService.class.getName().equals(info.service.getClassName())) {  
	                isAppRunning = true;  
	                break;  
	            }
	        }  
	    }
	    
	    return isAppRunning;  
	}
}
