package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ImageViewFactory {

	/** An ImageView of w x h pixels for a horizontal LinearLayout, with the given left and top margins. */
	public static ImageView createImageView(Context context, int w, int h, int marginLeft, int marginTop) {
		ImageView imageView = new ImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
		params.setMargins(marginLeft, marginTop, 0, 0);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}
}
