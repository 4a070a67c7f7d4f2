// The order screen's tab strip: the same strip as PagerSlidingTabStrip.
package com.dalvatra.meiliwenhua.ui;

import android.content.Context;
import android.util.AttributeSet;

public class WPagerSlidingTabStrip extends PagerSlidingTabStrip {

	public WPagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
