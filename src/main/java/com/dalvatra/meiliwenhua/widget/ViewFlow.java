/*
 * A horizontal AdapterView that creates a child for every adapter item up front and lays them side
 * by side one view width apart. It shows a page by scrolling to currentScreen times width. A
 * DataSetObserver rebuilds all children whenever the adapter changes. Touches become a drag after
 * horizontal travel passes the touch slop. On release, a fast fling moves one page; otherwise the
 * nearest page is chosen. A Scroller animates the move through computeScroll. Page changes and
 * every scroll offset go to an optional FlowIndicator.
 */
package com.dalvatra.meiliwenhua.widget;

// Horizontal pager AdapterView: one child per adapter item, one item per page, swiped page by page.
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * The snap velocity is scaled to pixels: at density 2 it is 1200 px/s.
	 */
	private static final int SNAP_VELOCITY_DP = 600;

	private Adapter adapter;
	private DataSetObserver dataSetObserver;
	private FlowIndicator indicator;
	/**
	 * This is the index of the page shown; it is 0 when the adapter is empty.
	 */
	private int currentScreen;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int maximumVelocity;
	private int snapVelocity;
	private float lastMotionX;
	private float lastMotionY;
	/**
	 * This stays true while a finger drags horizontally, and it stops onLayout from snapping the
	 * scroll back to the page.
	 */
	private boolean dragging;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		snapVelocity = (int) (SNAP_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// The plain setAdapter always starts at page 0.
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		// Unregistering the old observer stops the previous adapter from rebuilding this view.
		if (this.adapter != null && dataSetObserver != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			dataSetObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					rebuildChildren();
				}

				@Override
				public void onInvalidated() {
					rebuildChildren();
				}
			};
			adapter.registerDataSetObserver(dataSetObserver);
		}
		// The start position is not clamped here; rebuildChildren lowers it when it is at or past
		// the count, so 7 with 5 items becomes 4.
		currentScreen = initialPosition;
		rebuildChildren();
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		indicator = flowIndicator;
		// The indicator must be non-null. It is first bound, so it measures against this adapter,
		// then told the current page.
		indicator.setViewFlow(this);
		indicator.onSwitched(getSelectedView(), currentScreen);
	}

	@Override
	public View getSelectedView() {
		// Returns null when no child exists at that index, for example when the adapter is empty.
		return currentScreen < getChildCount() ? getChildAt(currentScreen) : null;
	}

	@Override
	public int getSelectedItemPosition() {
		return currentScreen;
	}

	@Override
	public void setSelection(int position) {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			return;
		}
		// The position is clamped to the last page, so 9 with 5 items selects 4.
		position = Math.max(0, Math.min(position, count - 1));
		// A running animation is aborted so it cannot later scroll away from the newly chosen
		// page.
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		currentScreen = position;
		// This jumps without animation. Before layout the width is 0, and onLayout later scrolls
		// to currentScreen times the real width.
		scrollTo(position * getWidth(), 0);
		invalidate();
		notifySwitched();
	}

	private void rebuildChildren() {
		// Old children are collected before removeAllViewsInLayout detaches them, and child i is
		// offered back as item i's convertView.
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			}
			// Adding in layout avoids a layout pass per child; a single requestLayout follows the
			// loop.
			addViewInLayout(child, -1, params, true);
		}
		// Shrinking moves the page back into range: page 4 with 3 items becomes 2, and an empty
		// adapter gives 0.
		if (currentScreen >= count) {
			currentScreen = Math.max(0, count - 1);
		}
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		// Clearing dragging lets onLayout realign the scroll to the current page.
		dragging = false;
		scrollTo(currentScreen * getWidth(), 0);
		requestLayout();
		invalidate();
		notifySwitched();
	}

	private void notifySwitched() {
		if (indicator != null) {
			indicator.onSwitched(getSelectedView(), currentScreen);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			// With an unspecified width, the screen width is used so pages still get a real size.
			widthSize = getResources().getDisplayMetrics().widthPixels;
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Every child is measured to exactly the padded page width; its height comes from the
		// parent spec and its own height parameter.
		int pageWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
		int childWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding,
					child.getLayoutParams().height);
			child.measure(childWidthSpec, childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}

		int height;
		// For example, an at-most spec of 800, a tallest child of 600 and 20 px of padding give
		// 620; an exact spec is used as given.
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = maxChildHeight + verticalPadding;
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(widthSize, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i starts at i times the full view width, so pages are one view width apart
			// even though each child is narrower by the horizontal padding.
			int left = i * width + getPaddingLeft();
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
		// The scroll is realigned only when idle, so a layout during a drag or animation does not
		// make the page jump.
		if (!dragging && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no children there is nothing to page, so events are left to others.
		if (getChildCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = x;
			lastMotionY = y;
			// If the scroller is still moving at touch down, the gesture is intercepted at once so
			// the finger can catch the page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			releaseVelocityTracker();
			break;
		}
		// Returning true takes the rest of the gesture away from the touched child.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
				// Touching mid-animation stops it and continues as a drag from the current offset.
				dragging = true;
			}
			lastMotionX = x;
			lastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(x, y);
			if (dragging) {
				// A finger moving left lowers x, which gives a positive delta and scrolls toward
				// the next page.
				int delta = (int) (lastMotionX - x);
				lastMotionX = x;
				int maxScroll = (getChildCount() - 1) * getWidth();
				// The offset is clamped to [0, (count-1) * width], so there is no overscroll past
				// the first or last page.
				int newX = Math.max(0, Math.min(getScrollX() + delta, maxScroll));
				scrollTo(newX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Velocity is measured in pixels per second and capped at the system's maximum
				// fling velocity.
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();
				// A positive velocity means the finger moved right, so the flow goes to the
				// previous page; a fling moves one page whatever its speed.
				if (velocityX > snapVelocity && currentScreen > 0) {
					snapToScreen(currentScreen - 1);
				} else if (velocityX < -snapVelocity && currentScreen < getChildCount() - 1) {
					snapToScreen(currentScreen + 1);
				} else {
					snapToDestination();
				}
			}
			dragging = false;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				snapToDestination();
			}
			dragging = false;
			releaseVelocityTracker();
			break;
		}
		return true;
	}

	private void startDragIfHorizontal(float x, float y) {
		if (dragging) {
			return;
		}
		float dx = Math.abs(x - lastMotionX);
		float dy = Math.abs(y - lastMotionY);
		// A drag needs movement past the slop with the horizontal part larger than the vertical
		// one; mostly vertical moves are left to the parent.
		if (dx > touchSlop && dx > dy) {
			dragging = true;
			// Resetting the anchor here keeps the first scroll step from jumping by the slop
			// distance.
			lastMotionX = x;
			ViewParent parent = getParent();
			if (parent != null) {
				// This stops a scrolling parent from taking the rest of the gesture away.
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		if (width == 0) {
			return;
		}
		// This rounds to the nearest page: with width 1080, scroll 600 gives (600+540)/1080 = 1,
		// and scroll 500 gives 0.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int newX = whichScreen * getWidth();
		int delta = newX - getScrollX();
		// The duration is twice the distance in milliseconds, capped at 400: 100 px takes 200 ms,
		// and 540 px takes 400.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 400));
		boolean changed = whichScreen != currentScreen;
		// currentScreen changes when the animation starts, so the indicator is told at once, not
		// when the scroll settles.
		currentScreen = whichScreen;
		invalidate();
		if (changed) {
			notifySwitched();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Redrawing keeps frames coming until the scroller reports it has finished.
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (indicator != null) {
			// Every offset change reaches the indicator, whether from a drag, an animation frame
			// or a jump.
			indicator.onScrolled(h, v, oldh, oldv);
		}
	}
}
