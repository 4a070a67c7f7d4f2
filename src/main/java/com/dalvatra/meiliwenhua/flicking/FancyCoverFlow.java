/*
 * A Gallery whose children get a static transformation that scales and fades each by its distance
 * from the centre, while the drawing order puts the selected child on top.
 */
package com.dalvatra.meiliwenhua.flicking;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Cover flow: a Gallery whose side covers shrink and fade with their distance from the centre.
 */
@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {
	private static final float UNSELECTED_SCALE = 0.75f;
	private static final float UNSELECTED_ALPHA = 0.5f;

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setStaticTransformationsEnabled(true);
		setChildrenDrawingOrderEnabled(true);
		// Full unselected alpha turns off Gallery's own dimming, so only this class's fade
		// applies.
		setUnselectedAlpha(1.0f);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The selected cover is drawn last, so it lies on top of its overlapping neighbours.
		int selected = getSelectedItemPosition() - getFirstVisiblePosition();
		if (selected < 0 || selected >= childCount)
			return i;
		if (i == childCount - 1)
			return selected;
		// Skips the selected index so each child is drawn once: with 5 children and selected 2 the
		// order is 0, 1, 3, 4, 2.
		return i >= selected ? i + 1 : i;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = getWidth() / 2;
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();
		// 0 at the centre and capped at 1 one child width away; width 200 and distance 100 give
		// 0.5, hence scale 0.875 and alpha 0.75. A zero width yields 0 and avoids dividing by
		// zero.
		float offset = childWidth == 0 ? 0 : Math.min(1f, Math.abs(center - childCenter) / (float) childWidth);

		float scale = 1f - (1f - UNSELECTED_SCALE) * offset;
		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);
		t.setAlpha(1f - (1f - UNSELECTED_ALPHA) * offset);
		Matrix m = t.getMatrix();
		// Scaling about the child's own middle keeps it centred rather than shrinking toward its
		// top-left corner.
		m.setScale(scale, scale, childWidth / 2f, child.getHeight() / 2f);
		return true;
	}
}
