// Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare.OnekeyShare).
// show() records the share in OnekeyShare.shares and reports success on the main thread.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

	/** One share that show() sent. */
	public static class Share {
		public final String platform;
		public final String text;
		public final String url;
		public final String imageUrl;

		Share(String platform, String text, String url, String imageUrl) {
			this.platform = platform;
			this.text = text;
			this.url = url;
			this.imageUrl = imageUrl;
		}
	}

	/** Every share shown so far, oldest first; tests read (and may clear) it. */
	public static final List<Share> shares = new ArrayList<Share>();

	/** ShareSDK's code for the share action, passed to the callback. */
	private static final int ACTION_SHARE = 9;

	private String platform;
	private String text;
	private String url;
	private String imageUrl;
	private PlatformActionListener callback;

	/**
	 * Ignored here, as are the other empty setters; ShareSDK's class keeps these options for the
	 * share.
	 */
	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
	}

	/**
	 * Unlike ShareSDK, this shows no share sheet and contacts no platform. It only records the
	 * share and, if a callback is set, posts onComplete to the main thread with an empty result
	 * map.
	 */
	public void show(Context context) {
		synchronized (shares) {
			shares.add(new Share(platform, text, url, imageUrl));
		}
		if (callback == null) {
			return;
		}
		final PlatformActionListener listener = callback;
		final Platform target = new Platform();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(target, ACTION_SHARE, new HashMap<String, Object>());
			}
		});
	}
}
