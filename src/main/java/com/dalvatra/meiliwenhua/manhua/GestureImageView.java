// Picture that fits its view and can be pinch-zoomed, dragged, flung and double-tapped; scales are relative to the fitted size.
package com.dalvatra.meiliwenhua.manhua;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The matrix maps the drawable into the view. scale records the zoom relative to the fitted size,
 * so 1 means fitted and the range is minScale to maxScale. Each change of zoom or pan goes through
 * keepInBounds before setImageMatrix.
 */
public class GestureImageView extends ImageView {

	/**
	 * A double tap switches between the fitted size and this zoom, capped at maxScale.
	 */
	private static final float DOUBLE_TAP_SCALE = 2f;

	private Matrix matrix = new Matrix();
	private float minScale = 1f;
	private float maxScale = 5f;
	/**
	 * fit resets it to 1, and only zoomTo changes it otherwise.
	 */
	private float scale = 1f;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	private Animation animation;
	/**
	 * The time of the previous frame, used to pass the elapsed time to Animation.update.
	 */
	private long lastFrame;

	/**
	 * Posts itself again about every 16 ms while update returns true, passing the real elapsed
	 * milliseconds; it stops when the animation is cleared or reports that it is done.
	 */
	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (animation == null) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			boolean more = animation.update(GestureImageView.this, now - lastFrame);
			lastFrame = now;
			if (more) {
				postDelayed(this, 16);
			} else {
				animation = null;
			}
		}
	};

	public GestureImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The pinch factor multiplies the current scale: at scale 2, a factor of 1.1 asks
				// for 2.2, which zoomTo then clamps.
				zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report scrolls, flings and
				// taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags are ignored during a pinch so the two-finger movement does not also pan
				// the picture.
				if (!scaleDetector.isInProgress()) {
					// distanceX and distanceY are the old position minus the new one, so they are
					// negated to move the picture with the finger.
					moveBy(-distanceX, -distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings pan only when zoomed in; at the fitted size keepInBounds would centre the
				// picture again anyway.
				if (scale > 1f) {
					FlingAnimation fling = new FlingAnimation();
					fling.setVelocityX(velocityX);
					fling.setVelocityY(velocityY);
					fling.setListener(new FlingAnimationListener() {
						@Override
						public void onMove(float x, float y) {
							moveBy(x, y);
						}

						@Override
						public void onComplete() {
						}
					});
					animate(fling);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (scale > 1f) {
					zoomTo(1f, e.getX(), e.getY());
				} else {
					// For example, with maxScale at 1.5 a double tap zooms to 1.5 instead of 2.
					zoomTo(Math.min(DOUBLE_TAP_SCALE, maxScale), e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A confirmed single tap, one that is not part of a double tap, is passed on as an
				// ordinary click.
				return performClick();
			}
		});
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new picture refits, which drops any zoom and pan; a new view size does the same below.
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new touch stops any running fling so the finger takes over at once.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			animation = null;
			removeCallbacks(animator);
		}
		// With two fingers down, the parent is asked not to take over the gesture, so a pinch is
		// not read as a page swipe.
		if (event.getPointerCount() > 1 && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Touches are always consumed here; the parent can still intercept one-finger moves unless
		// told not to.
		return true;
	}

	/** Lets a ViewPager page on only when the picture has no more to show in that direction. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = imageRect();
		if (rect == null) {
			return false;
		}
		if (direction < 0) {
			// The half-pixel margins absorb float rounding: a left edge at -0.3 still counts as
			// being at the edge.
			return rect.left < -0.5f;
		}
		return rect.right > getWidth() + 0.5f;
	}

	private void animate(Animation animation) {
		removeCallbacks(animator);
		this.animation = animation;
		lastFrame = SystemClock.uptimeMillis();
		// 16 ms is about one frame at 60 Hz.
		postDelayed(animator, 16);
	}

	/** Scales the drawable to fit the view, centred. */
	private void fit() {
		// setImageDrawable may run inside ImageView's constructor, before the fields are set
		if (matrix == null) {
			return;
		}
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		matrix.reset();
		scale = 1f;
		// With no drawable, no view size yet, or no intrinsic size (a colour drawable reports -1),
		// the matrix stays identity until a later call can fit.
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			setImageMatrix(matrix);
			return;
		}
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// The smaller ratio keeps the whole picture visible: a 2000×1000 picture in a 1000×1000
		// view gives min(0.5, 1) = 0.5, so it is drawn 1000×500 with 250 px above and below.
		float fitScale = Math.min(vw / dw, vh / dh);
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((vw - dw * fitScale) / 2, (vh - dh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private void zoomTo(float target, float focusX, float focusY) {
		// Targets are clamped to minScale..maxScale before the ratio is taken.
		if (target < minScale) {
			target = minScale;
		} else if (target > maxScale) {
			target = maxScale;
		}
		// The matrix is scaled by the ratio to the current scale about the focus point, so that
		// point stays still; going from scale 2 to a target of 3 applies 1.5.
		float delta = target / scale;
		matrix.postScale(delta, delta, focusX, focusY);
		scale = target;
		keepInBounds();
		setImageMatrix(matrix);
	}

	private void moveBy(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		keepInBounds();
		setImageMatrix(matrix);
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		// The drawable's bounds in view coordinates under the current matrix.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/** Centres the picture where it is smaller than the view and leaves no gap at the edges where it is larger. */
	private void keepInBounds() {
		RectF rect = imageRect();
		if (rect == null) {
			return;
		}
		int vw = getWidth(), vh = getHeight();
		float dx = 0, dy = 0;
		// A narrower picture is centred: one 600 wide at left 50 in a view 1000 wide moves by
		// 400/2 - 50 = 150, to left 200.
		if (rect.width() <= vw) {
			dx = (vw - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < vw) {
			dx = vw - rect.right;
		}
		if (rect.height() <= vh) {
			dy = (vh - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < vh) {
			dy = vh - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}
}
