package com.dalvatra.meiliwenhua.ui;

// Vertical scroll view of the detail pages.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewExt extends ScrollView {

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
