// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk.PushManager).
// Messages reach the app as broadcasts with the fixed action ACTION, read by push.PushReceiver.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {

	/** The one action the app's PushReceiver is registered for in the manifest. */
	public static final String ACTION = "com.igexin.sdk.action.meiliwenhua";

	/** The client id handed out by initialize. */
	public static final String CLIENT_ID = "0000000000000000000000000000mlwh";

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	/** Registers the app: broadcasts action 10002 with the client id. */
	public void initialize(Context context) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", CLIENT_ID);
		context.sendBroadcast(intent);
	}

	/** Receipt for a delivered message; nobody reads it here. */
	public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
		return true;
	}
}
