package com.dalvatra.meiliwenhua.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a bottom-aligned view in or out by animating its bottom margin: a hidden view (margin
 * -height) rises to margin 0 and shows; a shown view sinks below the edge and is set GONE.
 */
public class ExpandAnimation extends Animation {

	private final View animatedView;
	private final ViewGroup.MarginLayoutParams layoutParams;
	private final int marginStart;
	private final int marginEnd;
	private final boolean hideAtEnd;
	private boolean ended = false;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		animatedView = view;
		layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		hideAtEnd = view.getVisibility() == View.VISIBLE;
		marginStart = layoutParams.bottomMargin;
		marginEnd = hideAtEnd ? -view.getHeight() : 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			layoutParams.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
			animatedView.requestLayout();
		} else if (!ended) {
			layoutParams.bottomMargin = marginEnd;
			animatedView.requestLayout();
			if (hideAtEnd) {
				animatedView.setVisibility(View.GONE);
			}
			ended = true;
		}
	}
}
