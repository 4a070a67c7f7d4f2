/*
 * Loads an image sampled down by powers of two until its longer side is at most 1280 pixels. It
 * shows the image in a CropView with a fixed-ratio frame and writes the framed region as a JPEG.
 * CropView keeps imageRect, where the bitmap is drawn, and frame, both in view coordinates, plus
 * the scale between bitmap and view. getCropRect divides by that scale to map the frame back to
 * bitmap pixels, and saveCrop cuts that region from the same decoded bitmap. The scale and both
 * rectangles are only set once onSizeChanged has run.
 */
package com.dalvatra.meiliwenhua.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crop screen. In: "image-path" (source file), "dest-path" (where the crop is written), "aspectX",
 * "aspectY". The frame keeps that ratio; drag it to move, drag its lower right corner to resize.
 * Out: RESULT_OK with "image-path" = the cropped file.
 */
public class CropImage extends BaseActivity {
	private static final int MAX_SIDE = 1280;

	private String srcPath;
	private String destPath;
	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		srcPath = getIntent().getStringExtra("image-path");
		destPath = getIntent().getStringExtra("dest-path");
		// With no dest-path, the crop overwrites the source file.
		if (destPath == null)
			destPath = srcPath;
		int aspectX = getIntent().getIntExtra("aspectX", 1);
		int aspectY = getIntent().getIntExtra("aspectY", 1);

		((TextView) findViewById(R.id.tvTopTitle)).setText("裁剪");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvTopRight).setOnClickListener(this);

		bitmap = srcPath == null ? null : decode(srcPath);
		if (bitmap == null) {
			shortToast("图片加载失败");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Non-positive aspect values fall back to 1, which also keeps CropView's ratio division
		// from dividing by zero.
		cropView = new CropView(this, bitmap, aspectX <= 0 ? 1 : aspectX, aspectY <= 0 ? 1 : aspectY);
		((FrameLayout) findViewById(R.id.flCrop)).addView(cropView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private static Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions. A file that cannot be decoded gives
		// non-positive sizes and yields null.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int sample = 1;
		// Doubles the sample until the longer side fits, e.g. for 4000 px: 4000, then 2000, then
		// 1000, so the sample is 4.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.tvTopRight:
			saveCrop();
			break;
		default:
			break;
		}
	}

	private void saveCrop() {
		Rect r = cropView.getCropRect();
		// An empty rectangle is reported as a failure, and the screen stays open.
		if (r.width() <= 0 || r.height() <= 0) {
			shortToast("裁剪失败");
			return;
		}
		FileOutputStream out = null;
		try {
			Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
			File dest = new File(destPath);
			if (dest.getParentFile() != null)
				dest.getParentFile().mkdirs();
			out = new FileOutputStream(dest);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Nulling the stream after closing keeps the finally block from closing it twice. The
			// result is set only after the write succeeds.
			out.close();
			out = null;
			Intent data = new Intent();
			data.putExtra("image-path", dest.getPath());
			setResult(RESULT_OK, data);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			shortToast("裁剪失败");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Shows the image fitted in the view and a frame of the given ratio over it. */
	static class CropView extends View {
		private final Bitmap bitmap;
		private final float ratio;
		private final RectF imageRect = new RectF();
		private final RectF frame = new RectF();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final float handle;
		private float scale = 1f;
		private int mode;
		private float lastX, lastY;

		CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
			super(context);
			this.bitmap = bitmap;
			// Height over width, so the frame's height is always its width times ratio; 16:9 gives
			// 0.5625.
			this.ratio = aspectY / (float) aspectX;
			this.handle = Utils.convertDipToPixels(context, 30);
			setBackgroundColor(Color.BLACK);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The smaller factor fits the whole bitmap inside the view, centred on both axes.
			scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
			float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
			imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			// The frame starts at 80% of the largest ratio-keeping size that fits the image, e.g.
			// an image drawn at 1000x500 with ratio 1 gives min(1000, 500)*0.8 = a 400 square.
			float fw = Math.min(imageRect.width(), imageRect.height() / ratio) * 0.8f;
			float fh = fw * ratio;
			frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
					imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
		}

		/** The frame in the bitmap's pixels. */
		Rect getCropRect() {
			// Offsets from the image's corner divided by scale give bitmap pixels. They are
			// clamped to the bitmap so that rounding cannot pass its edges.
			int left = Math.max(0, Math.round((frame.left - imageRect.left) / scale));
			int top = Math.max(0, Math.round((frame.top - imageRect.top) / scale));
			int right = Math.min(bitmap.getWidth(), Math.round((frame.right - imageRect.left) / scale));
			int bottom = Math.min(bitmap.getHeight(), Math.round((frame.bottom - imageRect.top) / scale));
			return new Rect(left, top, right, bottom);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, null, imageRect, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, paint);
			canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, paint);
			canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, paint);
			canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.WHITE);
			canvas.drawRect(frame, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(frame.right - handle / 3, frame.bottom - handle / 3, frame.right, frame.bottom, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch near the lower right corner resizes (mode 2), and one inside the frame
				// moves it (mode 1). The corner is tested first. Elsewhere mode 0 returns false,
				// and the gesture is not consumed.
				if (Math.abs(x - frame.right) < handle && Math.abs(y - frame.bottom) < handle)
					mode = 2;
				else if (frame.contains(x, y))
					mode = 1;
				else
					mode = 0;
				lastX = x;
				lastY = y;
				return mode != 0;
			case MotionEvent.ACTION_MOVE:
				if (mode == 1) {
					// The step is clamped so that the frame stays inside imageRect on every side.
					float dx = Math.max(imageRect.left - frame.left, Math.min(x - lastX, imageRect.right - frame.right));
					float dy = Math.max(imageRect.top - frame.top, Math.min(y - lastY, imageRect.bottom - frame.bottom));
					frame.offset(dx, dy);
				} else if (mode == 2) {
					// The width is kept at least twice the handle size. It is then capped so that
					// the right edge and the ratio-derived bottom both stay inside the image.
					float w = Math.max(handle * 2, x - frame.left);
					w = Math.min(w, Math.min(imageRect.right - frame.left, (imageRect.bottom - frame.top) / ratio));
					frame.right = frame.left + w;
					frame.bottom = frame.top + w * ratio;
				}
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			default:
				mode = 0;
				return true;
			}
		}
	}
}
