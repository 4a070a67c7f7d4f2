/*
 * Gallery of zoomable photos that handles pinch zoom, panning of an enlarged photo, and a double
 * tap that resets zoom. Each gesture acts on the selected item, and only when that item is a
 * PhotosImageView. The gallery is its own touch listener, so an event reaches onTouch first for
 * the pinch. onTouch returns false, so the event then goes to onTouchEvent for tap timing and on
 * to the base Gallery. onScroll pans the photo while its edge still lies past the screen, and
 * otherwise lets the gallery move to the next item.
 */
package com.dalvatra.meiliwenhua.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class PhotosGallery extends Gallery implements  View.OnTouchListener {

	private PhotosImageView imageView;
	 private Context context;
	
	float imageX=0;
	private float baseValue;
	private float originalScale;
	/**
	 * Set by a first tap, then cleared by a move or by a timer thread after about 300 ms. It is
	 * volatile because that thread writes it.
	 */
	volatile boolean isFY=false;
	float downY;
	Boolean IsScroll=true;

	private int SCREEN_WIDTH ;//屏幕宽度
	private int SCREEN_HEIGHT;//屏幕高度

	public PhotosGallery(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PhotosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PhotosGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		setOnTouchListener(this);
		
		SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT = context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Returning false after postTranslate keeps the scroll from reaching super, so the gallery
	 * stays on this photo. When no branch matches, an edge has reached the screen and super
	 * scrolls the gallery instead. Example: screen 1080x1920, iw 1600, ih 2400, top -100 (bottom
	 * 2300), left -300 (right 1300), distanceX 20, distanceY 0. This matches the first branch and
	 * translates by (-20, 0).
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		View view = getSelectedView();
		if (view instanceof PhotosImageView) {
			if (IsScroll) {
				imageView = (PhotosImageView) view;
				// Entries 2 and 5 of the 3x3 matrix are the x and y translation, that is, the
				// scaled image's left and top edges.
				float[] values = new float[9];
				imageView.getImageMatrix().getValues(values);// 获取缩放后图像的坐标

				// 获取缩放后图像的实际宽
				int iw = (int) (imageView.getScale() * imageView
						.getImageWidth());
				// 获取缩放后图像的实际高
				int ih = (int) (imageView.getScale() * imageView
						.getImageHeight());

				if (iw > SCREEN_WIDTH || ih > SCREEN_HEIGHT) {
					float left = values[2];
					float right = left + iw;
					float top = values[5];
					float buttom = top + ih;

					Log.e("tblr", "top:"+top+";buttom:"+buttom+";left:"+left+";right:"+right);
					
					Rect rect = new Rect();
					imageView.getGlobalVisibleRect(rect);

					// 拉动图片
					if (distanceY >= 0 && top<=0 && buttom>=SCREEN_HEIGHT) {
						if (distanceX >= 0 && right>=SCREEN_WIDTH) {
							imageView.postTranslate(-distanceX, -distanceY);
							return false;
						} else if (distanceX <= 0 && left<=0) {
							imageView.postTranslate(-distanceX, -distanceY);
							return false;
						} else if (distanceX<0 && left>=0) {
							imageView.postTranslate(0, -distanceY);
							return false;
						}
					} else if (distanceY<=0 && buttom>=SCREEN_HEIGHT && top<=0) {
						if (distanceX >= 0 && right>=SCREEN_WIDTH) {
							imageView.postTranslate(-distanceX, -distanceY);
							return false;
						} else if (distanceX <= 0 && left<=0) {
							imageView.postTranslate(-distanceX, -distanceY);
							return false;
						} else if (distanceX<0 && left>=0) {
							imageView.postTranslate(0, -distanceY);
							return false;
						}
					} else if (distanceY >= 0 && buttom>=SCREEN_HEIGHT && top>=0) {
						if (distanceX >= 0 && right>=SCREEN_WIDTH) {
							imageView.postTranslate(-distanceX, -distanceY);
							return false;
						} else if (distanceX <= 0 && left<=0) {
							imageView.postTranslate(-distanceX, -distanceY);
							return false;
						} else if (distanceX<0 && left>=0) {
							imageView.postTranslate(0, -distanceY);
							return false;
						}
					} else if (distanceY<=0 && buttom<=SCREEN_HEIGHT && top<=0) {
						if (distanceX >= 0 && right>=SCREEN_WIDTH) {
							imageView.postTranslate(-distanceX, -distanceY);
							return false;
						} else if (distanceX <= 0 && left<=0) {
							imageView.postTranslate(-distanceX, -distanceY);
							return false;
						} else if (distanceX<0 && left>=0) {
							imageView.postTranslate(0, -distanceY);
							return false;
						}
					}else if (distanceY<=0 && buttom>=SCREEN_HEIGHT && top>=0) {
						if (distanceX >= 0 && right>=SCREEN_WIDTH) {
							imageView.postTranslate(-distanceX, 0);
							return false;
						} else if (distanceX <= 0 && left<=0) {
							imageView.postTranslate(-distanceX, 0);
							return false;
						} 
					}else if (distanceY>=0 && buttom<=SCREEN_HEIGHT && top<=0) {
						if (distanceX >= 0 && right>=SCREEN_WIDTH) {
							imageView.postTranslate(-distanceX, 0);
							return false;
						} else if (distanceX <= 0 && left<=0) {
							imageView.postTranslate(-distanceX, 0);
							return false;
						} 
					}
				}
			}
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	/**
	 * Ignores flings without calling super, so a fast swipe never starts a gallery fling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final View view = getSelectedView();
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
					//当前界面放大之后向左滑动(上一界面为放大过的),返回到最初的大小
					if(((int)imageX<SCREEN_WIDTH&&(int)(imageView.getScale() * imageView.getWidth())>SCREEN_WIDTH)||
							((int)imageX>SCREEN_WIDTH&&(int)(imageView.getScale() * imageView.getWidth())<SCREEN_WIDTH)||
							((int)imageX==SCREEN_WIDTH)){
						
					}else{
						// Reached when the displayed width did not cross the screen width during
						// the gesture. A second up while isFY is still set counts as a double tap.
						// It resets scale to 1 unless the scaled image width equals the screen
						// width exactly.
						if (isFY) {
							isFY = false;
							int iw = (int) (imageView.getScale() * imageView
									.getImageWidth());
							// 获取缩放后图像的实际高
							int ih = (int) (imageView.getScale() * imageView
									.getImageHeight());

							if (iw <= SCREEN_WIDTH&&iw>=SCREEN_WIDTH) {

							} else {
								// 还原图片大小
								imageView.zoomTo(1, 0, 0);
							}
						} else {
							// First tap opens the double-tap window. The thread sleeps 100 ms per
							// pass and clears isFY after three passes. Example: a second up at 200
							// ms resets the zoom, while one at 400 ms opens a new window instead.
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
	 * Scale is originalScale times the current finger distance divided by the first distance,
	 * centred on the midpoint. For example, 200 px at first, 300 px now and originalScale 2 give
	 * zoomTo(3). Only the first finger's down resets baseValue, so the first two-finger move sets
	 * it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final View view = getSelectedView();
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

						imageView.zoomTo(value, (x2 - x1) / 2 + x1, (y2 - y1) / 2 + y1);
					}
				}
				break;
			}
		}
		return false;
	}
}
