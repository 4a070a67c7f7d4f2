/*
 * Supplies a list of image URLs to a Gallery, making one ImageView per position that the image
 * loader fills asynchronously. The same placeholder drawable shows while loading, for an empty URI
 * and on failure, and results are cached in memory and on disk. A recycled view has its scale and
 * translation reset to identity, so zoom or pan left from an earlier item does not carry over to
 * the next one.
 */
package com.dalvatra.meiliwenhua.ui;

// Adapter of ScalableGallery: one full-size picture per URL, loaded with the image loader.

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalvatra.meiliwenhua.R;

import java.util.ArrayList;

public class ScalableGalleryItemAdapter extends BaseAdapter {

	public static Activity parentActivity;

	private final Context context;
	/**
	 * "normal" selects FIT_CENTER. Any other value, including null, selects CENTER_CROP, because
	 * the comparison is called on the literal.
	 */
	private final String mode;
	private final ArrayList<String> urls;
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.showImageOnLoading(R.drawable.home_load_img)
			.showImageForEmptyUri(R.drawable.home_load_img)
			.showImageOnFail(R.drawable.home_load_img)
			.build();

	public ScalableGalleryItemAdapter(Context context, String mode, ArrayList<String> urls) {
		this.context = context;
		this.mode = mode;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		this.urls = urls == null ? new ArrayList<String>() : urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		// A null convertView fails the instanceof test and takes the create branch.
		if (convertView instanceof ImageView) {
			iv = (ImageView) convertView;
			iv.setScaleX(1f);
			iv.setScaleY(1f);
			iv.setTranslationX(0);
			iv.setTranslationY(0);
		} else {
			iv = new ImageView(context);
			iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The scale type is set only when a view is created, so a recycled view keeps the type
			// it was built with.
			iv.setScaleType("normal".equals(mode) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
		}
		ImageLoader.getInstance().displayImage(urls.get(position), iv, options);
		return iv;
	}
}
