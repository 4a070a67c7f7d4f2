// Zoomable picture of PhotosGallery/PhotosPageView: the bitmap arrives fitted to the screen, and scale 1 is that size.
package com.dalvatra.meiliwenhua.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * An ImageView drawn through its own matrix. imageWidth and imageHeight give the unscaled picture
 * size, scale is the zoom factor kept in [1, 3], and each zoom, new bitmap or size change runs
 * center() so the picture stays centred or flush with the edges.
 */
public class PhotosImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;

	/**
	 * This matrix is the only on-screen transform; its scale must stay equal to the scale field,
	 * which center() uses to compute the picture size.
	 */
	private final Matrix matrix = new Matrix();
	private int imageWidth;
	private int imageHeight;
	private float scale = 1f;

	public PhotosImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public float getScale() {
		return scale;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The bitmap's size is used only when no size was set through the setters, so sizes set
		// earlier win and also stay for later bitmaps.
		if (bm != null && (imageWidth <= 0 || imageHeight <= 0)) {
			imageWidth = bm.getWidth();
			imageHeight = bm.getHeight();
		}
		// Each new bitmap starts from an identity matrix at scale 1 before it is centred.
		scale = 1f;
		matrix.reset();
		center();
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Centring depends on getWidth and getHeight, which are 0 before layout, so it is redone
		// once the view has a real size.
		center();
		setImageMatrix(matrix);
	}

	/** Scales to the given size (1 = fitted) around the point (centerX, centerY). */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (scale < MIN_SCALE) {
			scale = MIN_SCALE;
		} else if (scale > MAX_SCALE) {
			scale = MAX_SCALE;
		}
		// The matrix is scaled by a ratio: going from 1.5 to a requested 4 clamps to 3 and
		// post-scales by 2 about the given point.
		float delta = scale / this.scale;
		matrix.postScale(delta, delta, centerX, centerY);
		this.scale = scale;
		center();
		setImageMatrix(matrix);
	}

	/**
	 * Panning is not clamped here; the next zoomTo, new bitmap or size change pulls the picture
	 * back through center().
	 */
	public void postTranslate(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	/** Centres the picture on each axis where it is smaller than the view, and closes gaps at the edges where it is larger. */
	private void center() {
		float[] values = new float[9];
		matrix.getValues(values);
		float width = imageWidth * scale;
		float height = imageHeight * scale;
		float left = values[Matrix.MTRANS_X];
		float top = values[Matrix.MTRANS_Y];
		float dx = 0, dy = 0;
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// A picture 800 px wide in a 1080 px view is moved so its left edge sits at 140.
		if (width <= viewWidth) {
			dx = (viewWidth - width) / 2 - left;
		} else if (left > 0) {
			dx = -left;
		} else if (left + width < viewWidth) {
			dx = viewWidth - (left + width);
		}
		if (height <= viewHeight) {
			dy = (viewHeight - height) / 2 - top;
		} else if (top > 0) {
			dy = -top;
		} else if (top + height < viewHeight) {
			dy = viewHeight - (top + height);
		}
		matrix.postTranslate(dx, dy);
	}
}
