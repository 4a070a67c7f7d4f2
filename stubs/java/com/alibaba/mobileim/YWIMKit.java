// Stand-in for the OpenIM SDK's kit (com.alibaba.mobileim.YWIMKit): logout and cache calls succeed
// at once (on the main thread), and chat opens the stand-in com.alibaba.mobileim.stub.ChattingActivity.
package com.alibaba.mobileim;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.stub.ChattingActivity;
import com.alibaba.mobileim.utils.IYWCacheService;

public class YWIMKit {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final IYWLoginService loginService = new IYWLoginService() {
		@Override
		public void logout(IWxCallback callback) {
			succeed(callback);
		}
	};

	private final IYWCacheService cacheService = new IYWCacheService() {
		@Override
		public void clearCache(IWxCallback callback) {
			succeed(callback);
		}

		@Override
		public void getCacheSize(IWxCallback callback) {
			// No chat is kept here, so the cache is empty.
			succeed(callback, "0");
		}
	};

	public YWIMKit(Context context) {
		this.context = context;
	}

	public IYWCacheService getCacheService() {
		return cacheService;
	}

	public IYWLoginService getLoginService() {
		return loginService;
	}

	public Intent getChattingActivityIntent(String userId, String appKey) {
		Intent intent = new Intent(context, ChattingActivity.class);
		intent.putExtra(ChattingActivity.EXTRA_USER_ID, userId);
		return intent;
	}

	/** Calls callback.onSuccess(result) later on the main thread. */
	public void succeed(final IWxCallback callback, final Object... result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(result);
			}
		});
	}
}
