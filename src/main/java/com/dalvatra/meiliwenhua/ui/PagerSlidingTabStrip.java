// Scrolling row of the pager's page titles, with a line under the current tab.
package com.dalvatra.meiliwenhua.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;

	private int tabCount = 0;
	private int currentPosition = 0;
	/**
	 * Fraction, from 0 to 1, of the swipe from currentPosition to the next page. onDraw uses it to
	 * slide the line.
	 */
	private float currentPositionOffset = 0f;
	private int selectedPosition = 0;

	private int indicatorColor = 0xFFD9416E;
	private int textColor = 0xFF333333;
	private final int indicatorHeight;
	private final int tabPadding;

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Pages without a tab, for example after the adapter grew without
			// notifyDataSetChanged, are ignored.
			if (position >= tabCount) {
				return;
			}
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			// The scroll follows the swipe. Half a swipe over a 200-pixel tab moves it 100 pixels.
			scrollToChild(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			setSelectTextColor(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Once the pager settles, the strip scrolls to exactly the current tab.
			if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
				scrollToChild(pager.getCurrentItem(), 0);
			}
		}
	};

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Together with weight 1 on each tab, this stretches the tabs to fill the width when they
		// fit.
		setFillViewport(true);
		// A HorizontalScrollView is a ViewGroup and skips onDraw by default. The line needs it.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
	}

	/**
	 * Titles come from the pager's adapter (getPageTitle); tapping a tab shows its page.
	 */
	public void setViewPager(ViewPager pager) {
		// The adapter must be set on the pager first, because notifyDataSetChanged reads its count
		// and titles.
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		this.pager = pager;
		pager.addOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the tabs from the adapter's current count and titles.
	 */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		// Needs setViewPager to have run first; pager is null until then.
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = pager.getAdapter().getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
		}
		// The line and the highlighted title start at the pager's current page.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		selectedPosition = currentPosition;
		updateTabStyles();
		invalidate();
	}

	/**
	 * Colour of the line and of the selected tab's title.
	 */
	public void setIndicatorTxtColor(int color) {
		indicatorColor = color;
		updateTabStyles();
		invalidate();
	}

	/**
	 * Shows the title at position in the indicator colour, the others in the plain text colour.
	 */
	public void setSelectTextColor(int position) {
		selectedPosition = position;
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selectedPosition ? indicatorColor : textColor);
		}
	}

	private void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		// Keeps the current tab roughly centred.
		int x = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
		// Example: a tab at left 400 and 100 wide, in a strip 300 wide, gives x = 400 - 100 = 300.
		// Values below 0 are clamped.
		scrollTo(Math.max(0, x), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		View current = tabsContainer.getChildAt(currentPosition);
		if (current == null) {
			return;
		}
		float left = current.getLeft();
		float right = current.getRight();
		// While swiping, the line slides between the current and the next tab.
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && next != null) {
			// Linear blend: an offset of 0.25 from left 0 toward a next tab at left 100 puts the
			// line's left at 25.
			left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
		}
		int height = getHeight();
		indicatorPaint.setColor(indicatorColor);
		// The line is indicatorHeight (2dp) tall at the bottom edge.
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}
}
