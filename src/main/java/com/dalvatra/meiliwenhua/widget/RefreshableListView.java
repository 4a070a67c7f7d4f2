/*
 * A ListView that adds pull-to-refresh by growing its top padding and drawing a status line in
 * that space, and load-more when the last row is reached. A downward drag that starts with the
 * list at its top cancels the list's own gesture. On release the view either enters the refreshing
 * state, calling onRefresh and holding the padding at refreshHeight, or springs back.
 * completeRefreshing ends that state. An internal scroll listener calls onLoadData at most once
 * per item count and forwards every event to the listener given to setOnScrollListener.
 */
package com.dalvatra.meiliwenhua.widget;

// ListView with pull-down refresh and load-more at the end; no header rows, so positions stay data positions.
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class RefreshableListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadData();
	}

	/**
	 * The pull resistance halves finger travel: a 200 px drag pads the top by 100 px.
	 */
	private static final int PULL_RESISTANCE = 2;

	private OnRefreshListener onRefreshListener;
	private OnScrollListener outerScrollListener;
	private final int basePaddingTop;
	private final int refreshHeight;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downY;
	private boolean trackingPull;
	private boolean pulling;
	private boolean refreshing;
	private int pullDistance;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * This is the item count at which onLoadData was last asked for; -1 means none. It blocks
	 * repeats until the count changes or completeRefreshing resets it.
	 */
	private int loadRequestedAtCount = -1;

	public RefreshableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		// The padding from XML is kept here, and the pull space is always added on top of it.
		basePaddingTop = getPaddingTop();
		refreshHeight = (int) (50 * density);
		textPaint.setColor(0xFF888888);
		textPaint.setTextSize(14 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The listener is installed on super only once; the override below merely stores the outer
		// listener, so this one keeps running.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				scrollState = state;
				// This covers a scroll that settles with the last row visible.
				if (state == SCROLL_STATE_IDLE && getCount() > 0
						&& getLastVisiblePosition() >= getCount() - 1) {
					requestLoadData();
				}
				if (outerScrollListener != null) {
					outerScrollListener.onScrollStateChanged(view, state);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// During a scroll or fling, reaching the end also triggers loading, without
				// waiting for idle.
				if (scrollState != SCROLL_STATE_IDLE && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					requestLoadData();
				}
				if (outerScrollListener != null) {
					outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount);
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		outerScrollListener = l;
	}

	/** Ends the refreshing state started by a pull and hides the refresh text. */
	public void completeRefreshing() {
		refreshing = false;
		pulling = false;
		trackingPull = false;
		loadRequestedAtCount = -1;
		setTopSpace(0);
	}

	private void requestLoadData() {
		int count = getCount();
		// Loading is skipped while refreshing, with no listener, or when already asked at this
		// count. For example, 20 rows ask once, and growing to 40 asks again.
		if (refreshing || onRefreshListener == null || count == loadRequestedAtCount) {
			return;
		}
		loadRequestedAtCount = count;
		onRefreshListener.onLoadData();
	}

	private boolean isAtTop() {
		// The list counts as at the top only when row 0 is first and its top is not above the list
		// padding; an empty list also counts.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private void setTopSpace(int space) {
		pullDistance = space;
		// Extra top padding pushes the rows down, leaving the band where dispatchDraw writes the
		// status text.
		setPadding(getPaddingLeft(), basePaddingTop + space, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			trackingPull = isAtTop();
			break;
		case MotionEvent.ACTION_MOVE:
			// If the list reaches the top during the gesture, the pull starts measuring from this
			// point instead of from the original down.
			if (!trackingPull && isAtTop()) {
				trackingPull = true;
				downY = ev.getY();
			}
			if (trackingPull) {
				int distance = (int) ((ev.getY() - downY) / PULL_RESISTANCE);
				if (distance > 0) {
					if (!pulling) {
						pulling = true;
						// A synthetic cancel stops the ListView's own scrolling and pressed state
						// once the pull takes over the gesture.
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(cancel);
						cancel.recycle();
					}
					setTopSpace(distance);
					// The event is consumed so the list does not scroll while being pulled.
					return true;
				} else if (pulling) {
					pulling = false;
					// Dragging back above the start point ends the pull; the padding returns to
					// refreshHeight if a refresh is still running, otherwise to 0.
					setTopSpace(refreshing ? refreshHeight : 0);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackingPull = false;
			if (pulling) {
				pulling = false;
				// The threshold is 50 dp of padding: at density 3 that is 150 px, which takes 300
				// px of finger travel.
				if (pullDistance >= refreshHeight && onRefreshListener != null) {
					refreshing = true;
					setTopSpace(refreshHeight);
					onRefreshListener.onRefresh();
				} else {
					setTopSpace(refreshing ? refreshHeight : 0);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pullDistance <= 0) {
			return;
		}
		String text;
		if (pulling && pullDistance >= refreshHeight) {
			text = "松开立即刷新";
		} else if (refreshing) {
			text = "正在刷新...";
		} else {
			text = "下拉刷新";
		}
		// Subtracting half of ascent+descent puts the middle of the glyphs on the padded band's
		// midline.
		float baseline = getScrollY() + basePaddingTop + pullDistance / 2f - (textPaint.ascent() + textPaint.descent()) / 2;
		canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
	}
}
