// Replaces afinal's com.wangli.FinalBitmap: loads images into ImageViews through Universal Image Loader 1.9.5,
// with this instance's loading and fail images.
package com.wangli;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

public class FinalBitmap {

	private int loadingImage;
	private int failImage;
	private DisplayImageOptions options;

	private FinalBitmap() {
	}

	/** A new instance on every call; initialises ImageLoader if nobody has yet. */
	public static FinalBitmap create(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			Context app = context.getApplicationContext();
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app != null ? app : context));
		}
		return new FinalBitmap();
	}

	public void configLoadingImage(int resId) {
		loadingImage = resId;
		options = null;
	}

	public void configLoadfailImage(int resId) {
		failImage = resId;
		options = null;
	}

	/** No-op: the bitmaps are shared through UIL's cache, and other screens may still show them. */
	public void configRecycleImmediately(boolean recycleImmediately) {
	}

	public void display(View view, String url) {
		if (view instanceof ImageView) {
			ImageLoader.getInstance().displayImage(url, (ImageView) view, options());
		}
	}

	/** As display(View, String), decoded at about width x height. */
	public void display(View view, String url, int width, int height) {
		if (!(view instanceof ImageView)) {
			return;
		}
		if (width <= 0 || height <= 0) {
			display(view, url);
			return;
		}
		ImageLoader.getInstance().displayImage(url, new ImageViewAware((ImageView) view), options(),
				new ImageSize(width, height), null, null);
	}

	/** The bitmap for url from the memory cache, else decoded from the disk cache; null when neither has it. */
	public Bitmap getBitmapFromCache(String url) {
		if (url == null) {
			return null;
		}
		ImageLoader loader = ImageLoader.getInstance();
		List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(url, loader.getMemoryCache());
		for (Bitmap bitmap : cached) {
			if (!bitmap.isRecycled()) {
				return bitmap;
			}
		}
		File file = DiskCacheUtils.findInCache(url, loader.getDiskCache());
		if (file != null && file.exists()) {
			return BitmapFactory.decodeFile(file.getPath());
		}
		return null;
	}

	private DisplayImageOptions options() {
		if (options == null) {
			options = new DisplayImageOptions.Builder().showImageOnLoading(loadingImage)
					.showImageForEmptyUri(failImage).showImageOnFail(failImage).cacheInMemory(true)
					.cacheOnDisk(true).build();
		}
		return options;
	}
}
