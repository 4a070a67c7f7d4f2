// Pages of ImagePreview: one chosen picture per page, decoded to fit the screen.
package com.dalvatra.meiliwenhua.imagechoose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.util.BitmapTools;

import java.util.List;

/**
 * Reads the list passed in without copying it, so changes to that list appear after
 * notifyDataSetChanged.
 */
public class ImagePreviewAdapter extends BaseAdapter {

	private Context context;
	private List<ImageItem> data;
	/**
	 * These set the size of each page view and are passed to BitmapTools as the decode target.
	 */
	private int screenWidth;
	private int screenHeight;

	public ImagePreviewAdapter(Context context, List<ImageItem> data, int screenWidth, int screenHeight) {
		this.context = context;
		this.data = data;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A new page view is sized to the full screen and drawn on black; recycled views keep
		// those settings.
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundColor(Color.BLACK);
		} else {
			imageView = (ImageView) convertView;
		}
		// The bitmap is decoded again on each getView call, on the calling thread; this adapter
		// keeps no cache.
		Bitmap bitmap = BitmapTools.decodeSampledBitmapFromResource(data.get(position).getImagePath(),
				screenWidth, screenHeight);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// The placeholder is set when decoding returns null, so a recycled view never keeps
			// the previous page's picture.
			imageView.setImageResource(R.drawable.load_icon);
		}
		return imageView;
	}
}
