/*
 * On each page selection, walks the children of the dots layout and marks only the child whose
 * index equals the page as selected, clearing all others. A position past the last child leaves no
 * dot selected. Scroll callbacks do nothing.
 */
package com.dalvatra.meiliwenhua.util;

// Marks the dot of the shown page selected among a ViewPager's page dots.
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

public class CirclePagerChangerListener implements ViewPager.OnPageChangeListener {
	private LinearLayout circles;

	public CirclePagerChangerListener(Context context, LinearLayout circles, ViewPager viewPager) {
		this.circles = circles;
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < circles.getChildCount(); i++) {
			circles.getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
