// Stand-in for the Alibaba SDK's entry class (com.alibaba.sdk.android.AlibabaSDK).
// Init succeeds (on the main thread); the only service is a MediaService.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;

public class AlibabaSDK {

	public static void asyncInit(Context context, final InitResultCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		});
	}

	public static <T> T getService(Class<T> type) {
		if (type == MediaService.class) {
			return type.cast(new MediaService());
		}
		return null;
	}
}
