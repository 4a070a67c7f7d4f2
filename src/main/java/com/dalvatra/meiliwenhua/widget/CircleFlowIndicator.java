/*
 * Draws a row of page dots for a ViewFlow, sized from its adapter's item count. The ViewFlow
 * passes itself in through setViewFlow. onScrolled turns its horizontal scroll offset into a
 * fractional page, so the pink dot slides between dots during a swipe. onSwitched snaps to a whole
 * page and re-measures when the item count differs from the one last measured.
 */
package com.dalvatra.meiliwenhua.widget;

// Page dots for a ViewFlow: one grey dot per page, the current page's dot in pink.
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View implements FlowIndicator {

	private ViewFlow viewFlow;
	private float position;
	/**
	 * -1 never equals a real count, so the first onSwitched always requests a layout.
	 */
	private int measuredCount = -1;
	private final float radius;
	private final float spacing;
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 4 * density;
		spacing = 6 * density;
		activePaint.setColor(0xFFFE6599);
		inactivePaint.setColor(0xFFCCCCCC);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		position = view.getSelectedItemPosition();
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		if (viewFlow != null && viewFlow.getWidth() > 0) {
			// With a scroll of 540 px on a 1080 px flow, position becomes 0.5 and the active dot
			// is drawn halfway between the first and second dots.
			position = (float) h / viewFlow.getWidth();
			invalidate();
		}
	}

	@Override
	public void onSwitched(View view, int position) {
		this.position = position;
		if (getCount() != measuredCount) {
			requestLayout();
		}
		invalidate();
	}

	private int getCount() {
		if (viewFlow == null || viewFlow.getAdapter() == null) {
			return 0;
		}
		return viewFlow.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		measuredCount = count;
		// The width is count dots of diameter 2r plus count-1 gaps. At density 2 with 5 pages:
		// 5*16 + 4*12 = 128 px, plus padding.
		int w = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
				+ Math.max(0, count - 1) * spacing);
		int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float step = 2 * radius + spacing;
		float total = count * 2 * radius + (count - 1) * spacing;
		float startX = getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2 + radius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(startX + i * step, cy, radius, inactivePaint);
		}
		// Position is clamped to [0, count-1], so the active dot never leaves the row.
		float p = Math.max(0, Math.min(position, count - 1));
		canvas.drawCircle(startX + p * step, cy, radius, activePaint);
	}
}
