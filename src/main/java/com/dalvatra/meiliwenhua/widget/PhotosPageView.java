/*
 * ViewPager version of the photo viewer: pinch zoom in onTouch and double-tap reset in
 * onTouchEvent. Both act on the current item's page when that page is a PhotosImageView. The pager
 * is its own touch listener, and onTouch returns false, so each event then reaches onTouchEvent
 * and finally ViewPager's paging. isFY is shared between the UI thread and a short-lived timer
 * thread that closes the double-tap window.
 */
package com.dalvatra.meiliwenhua.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PhotosPageView extends ViewPager implements
		View.OnTouchListener {
	private PhotosImageView imageView;

	private Context context;

	float imageX = 0;
	private float baseValue;
	private float originalScale;
	volatile boolean isFY = false;
	float downY;
	Boolean IsScroll = true;

	private int SCREEN_WIDTH;// 屏幕宽度
	private int SCREEN_HEIGHT;// 屏幕高度

	public PhotosPageView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PhotosPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		setOnTouchListener(this);

		SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT = context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The current item's page. The pager keeps only the pages near it, not in item order, so it is
	 * the child that lies the current item's number of page widths along. */
	private View currentPage() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Example: page width 1080, no padding and page margin 40 give a stride of 1120. A
			// child at left 2240 maps to 2240 / 1120 = 2 and matches current item 2.
			if (Math.round((float) (child.getLeft() - getPaddingLeft())
					/ (getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin())) == getCurrentItem()) {
				return child;
			}
		}
		return null;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * A first single-finger up opens a window that a timer thread closes after about 300 ms. A
	 * second up inside that window resets scale to 1, and a move cancels the window. Nothing
	 * happens if the displayed width crossed the screen width during the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View view = currentPage();
		if (view instanceof PhotosImageView) {
			if (event.getPointerCount() < 2) {
				imageView = (PhotosImageView) view;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					imageX = imageView.getScale() * imageView.getWidth();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					isFY = false;
					break;
				case MotionEvent.ACTION_UP:
					// 当前界面放大之后向左滑动(上一界面为放大过的),返回到最初的大小
					if (((int) imageX < SCREEN_WIDTH && (int) (imageView.getScale() * imageView
							.getWidth()) > SCREEN_WIDTH)
							|| ((int) imageX > SCREEN_WIDTH && (int) (imageView
									.getScale() * imageView.getWidth()) < SCREEN_WIDTH)
							|| ((int) imageX == SCREEN_WIDTH)) {

					} else {
						if (isFY) {
							isFY = false;
							int iw = (int) (imageView.getScale() * imageView
									.getImageWidth());
							// 获取缩放后图像的实际高
							int ih = (int) (imageView.getScale() * imageView
									.getImageHeight());

							if (iw <= SCREEN_WIDTH && iw >= SCREEN_WIDTH) {

							} else {
								// 还原图片大小
								imageView.zoomTo(1, 0, 0);
							}
						} else {
							isFY = true;
							new Thread() {
								float time = 0;

								@Override
								public void run() {
									while (isFY) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										time += 100f;

										if (time >= 300) {
											isFY = false;
										}
									}
								}
							}.start();
						}
					}
					break;
				default:
					break;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Zoom is centred at (x1 + x2) / 2, (y1 + y2) / 2. For example, a first distance of 200,
	 * current distance 100 and originalScale 1 give zoomTo(0.5). A null currentPage fails the
	 * instanceof test, so the event is left alone.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View view = currentPage();
		if (view instanceof PhotosImageView) {
			imageView = (PhotosImageView) view;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				originalScale = imageView.getScale();
				baseValue = 0;
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				final float x1, x2, y1, y2;
				if (event.getPointerCount() == 2) {
					x1 = event.getX(1);
					y1 = event.getY(1);
					x2 = event.getX(0);
					y2 = event.getY(0);
					// 计算两触点间的距离
					float value = (float) Math.sqrt((x2 - x1) * (x2 - x1)
							+ (y2 - y1) * (y2 - y1));

					if (baseValue == 0) {
						baseValue = value;
					} else {
						// baseValue看成第一次两触点间的距离
						// value看成缩放倍率
						value /= baseValue;
						// 调用缩放函数
						value = originalScale * value;

						imageView.zoomTo(value, (x1 + x2) / 2, (y1 + y2) / 2);
					}
				}
				break;
			}
		}
		return false;
	}
}
