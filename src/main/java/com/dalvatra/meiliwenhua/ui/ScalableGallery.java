// Full-screen gallery of ImageViewActivity and ComicsViewActivity: one page per swipe, pinch to zoom the shown picture, drag to move it while zoomed.
package com.dalvatra.meiliwenhua.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

public class ScalableGallery extends Gallery {

	private static final float MAX_SCALE = 3f;

	public Activity parentActivity;

	private ScaleGestureDetector scaleDetector;
	/**
	 * The page scaled above 1, if any. resetZoom puts it back to normal size and place.
	 */
	private View zoomedView;

	public ScalableGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				View view = getSelectedView();
				if (view == null) {
					return false;
				}
				// Scale stays within 1..3. For example, 2 × 1.8 = 3.6 is cut to 3.
				float scale = Math.max(1f, Math.min(MAX_SCALE, view.getScaleX() * detector.getScaleFactor()));
				view.setScaleX(scale);
				view.setScaleY(scale);
				// At scale 1 this goes back to null, so swipes turn pages again.
				zoomedView = scale > 1f ? view : null;
				clampTranslation(view);
				return true;
			}
		});
	}

	private boolean isZoomed() {
		View view = getSelectedView();
		// Only a zoomed selected page counts. A page left zoomed after the selection moved does
		// not block swiping.
		return view != null && view == zoomedView && view.getScaleX() > 1f;
	}

	/** Keeps the zoomed picture covering the view, so no edge is dragged inside it. */
	private void clampTranslation(View view) {
		// The view scales about its centre, so it overhangs each side by half the growth. Width
		// 1000 at scale 2 allows ±500.
		float maxX = view.getWidth() * (view.getScaleX() - 1f) / 2f;
		float maxY = view.getHeight() * (view.getScaleY() - 1f) / 2f;
		view.setTranslationX(Math.max(-maxX, Math.min(maxX, view.getTranslationX())));
		view.setTranslationY(Math.max(-maxY, Math.min(maxY, view.getTranslationY())));
	}

	private void resetZoom() {
		if (zoomedView != null) {
			zoomedView.setScaleX(1f);
			zoomedView.setScaleY(1f);
			zoomedView.setTranslationX(0);
			zoomedView.setTranslationY(0);
			zoomedView = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Multi-touch and pinches are kept from the Gallery, so a pinch does not scroll pages.
		if (event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isZoomed()) {
			View view = getSelectedView();
			// The scroll distance is the previous position minus the current one, so it is
			// subtracted to follow the finger.
			view.setTranslationX(view.getTranslationX() - distanceX);
			view.setTranslationY(view.getTranslationY() - distanceY);
			clampTranslation(view);
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling while zoomed does nothing; the picture is moved only by dragging.
		if (isZoomed()) {
			return true;
		}
		// A fling moves one picture, like the arrow keys.
		resetZoom();
		// A positive velocityX is a swipe to the right, which shows the previous picture.
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}
}
