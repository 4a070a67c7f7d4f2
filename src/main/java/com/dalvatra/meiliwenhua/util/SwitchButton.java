/*
 * A custom view holding one boolean. setState changes it and redraws without notifying anyone. A
 * tap reaches performClick, which toggles the state, redraws and calls the change listener.
 * onMeasure asks for 50 x 28 dp plus padding. onDraw paints a pill-shaped track in the on or off
 * colour, with a white knob at the right end when on and at the left end when off.
 */
package com.dalvatra.meiliwenhua.util;

// On/off switch drawn as a rounded track with a round knob; a click flips it and tells the listener.
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SwitchButton extends View {

	public interface OnChangeListener {
		void onChange(SwitchButton sb, boolean state);
	}

	private static final int COLOR_ON = 0xFFFE6599;
	private static final int COLOR_OFF = 0xFFCCCCCC;

	private boolean state;
	private OnChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without being clickable the view would not receive taps, so performClick would never
		// run.
		setClickable(true);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public void setState(boolean state) {
		this.state = state;
		invalidate();
	}

	@Override
	public boolean performClick() {
		state = !state;
		invalidate();
		if (listener != null) {
			listener.onChange(this, state);
		}
		// The listener fires before the normal click handling, so any OnClickListener already sees
		// the new state.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// At density 2 this requests 100 x 56 px plus padding; resolveSize lets an exact or
		// at-most parent spec override it.
		int w = (int) (50 * density) + getPaddingLeft() + getPaddingRight();
		int h = (int) (28 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		float h = bottom - top;
		if (right - left <= 0 || h <= 0) {
			return;
		}
		float radius = h / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(state ? COLOR_ON : COLOR_OFF);
		rect.set(left, top, right, bottom);
		canvas.drawRoundRect(rect, radius, radius, paint);

		// For a 56 px tall track, the radius is 28, the inset 5.6 and the knob radius 22.4; the
		// knob centre sits one radius from the chosen end.
		float inset = h / 10;
		float knobRadius = radius - inset;
		float cx = state ? right - radius : left + radius;
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(cx, top + radius, knobRadius, paint);
	}
}
