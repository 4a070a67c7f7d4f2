package com.dalvatra.meiliwenhua;

// Records screens in the application's one activity list, so MyApplication.exit() finishes them.
import android.app.Activity;

public class AppManager {
	private static AppManager instance;

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		MyApplication.getInstance().addActivity(activity);
	}
}
