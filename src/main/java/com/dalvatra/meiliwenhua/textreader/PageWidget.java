// Reader page view with a plain page turn: the current page stays while the finger is down, the next page shows when it lifts.
package com.dalvatra.meiliwenhua.textreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class PageWidget extends View {

	private int mWidth;
	private int mCornerX;
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private boolean mTouching = false;

	public PageWidget(Context context, int w, int h) {
		super(context);
		mWidth = w;
	}

	public void setBitmaps(Bitmap cur, Bitmap next) {
		mCurPageBitmap = cur;
		mNextPageBitmap = next;
		postInvalidate();
	}

	public void abortAnimation() {
		mTouching = false;
	}

	// the touched half decides the direction: left half turns back, right half turns on
	public void calcCornerXY(float x, float y) {
		mCornerX = x <= mWidth / 2 ? 0 : mWidth;
	}

	public boolean DragToRight() {
		return mCornerX == 0;
	}

	public boolean doTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap page = mTouching ? mCurPageBitmap : mNextPageBitmap;
		if (page == null) {
			page = mCurPageBitmap;
		}
		if (page != null) {
			canvas.drawBitmap(page, 0, 0, null);
		} else {
			canvas.drawColor(0xfff5ecd7);
		}
	}
}
