package com.dalvatra.meiliwenhua.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An emoticon in text: the drawable scaled to smileSize pixels, centred on the text line (the
 * line's own font metrics decide the centre, so textSize is not needed).
 */
public class SmileSpan extends ImageSpan {

	private final int smileSize;

	public SmileSpan(Context context, int resourceId, int smileSize, int textSize) {
		super(context, resourceId);
		this.smileSize = smileSize;
	}

	@Override
	public Drawable getDrawable() {
		Drawable d = super.getDrawable();
		if (d != null) {
			d.setBounds(0, 0, smileSize, smileSize);
		}
		return d;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (fm != null) {
			Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
			int fontHeight = pfm.descent - pfm.ascent;
			if (smileSize > fontHeight) {
				// Grow the line so the picture fits, keeping it centred on the text.
				int extra = (smileSize - fontHeight) / 2;
				fm.ascent = pfm.ascent - extra;
				fm.top = fm.ascent;
				fm.descent = pfm.descent + (smileSize - fontHeight - extra);
				fm.bottom = fm.descent;
			} else {
				fm.ascent = pfm.ascent;
				fm.top = pfm.top;
				fm.descent = pfm.descent;
				fm.bottom = pfm.bottom;
			}
		}
		return smileSize;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
		// Centre of the text line: the baseline y moved up by half the glyph height.
		int centre = y + (pfm.descent + pfm.ascent) / 2;
		canvas.save();
		canvas.translate(x, centre - smileSize / 2);
		d.draw(canvas);
		canvas.restore();
	}
}
