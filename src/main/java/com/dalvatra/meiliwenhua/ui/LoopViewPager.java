package com.dalvatra.meiliwenhua.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Endless banner pager. The adapter is wrapped with a copy of the last page before the first and
 * a copy of the first after the last; when a scroll settles on a copy the pager jumps to the page
 * it copies, so advancing past the last banner shows the first. getAdapter() and the page change
 * listeners (e.g. a CirclePageIndicator) see the real pages and positions; getCurrentItem() and
 * setCurrentItem() work on the wrapped pages, so current + 1 always moves one page on.
 */
public class LoopViewPager extends ViewPager {

	private PagerAdapter realAdapter;
	private OnPageChangeListener outerListener;
	private final List<OnPageChangeListener> outerListeners = new ArrayList<OnPageChangeListener>();
	private int scrollState = SCROLL_STATE_IDLE;

	private final Runnable leaveCopy = new Runnable() {
		@Override
		public void run() {
			int count = getRealCount();
			if (count > 1 && scrollState == SCROLL_STATE_IDLE) {
				int current = getCurrentItem();
				if (current == 0) {
					setCurrentItem(count, false);
				} else if (current == count + 1) {
					setCurrentItem(1, false);
				}
			}
		}
	};

	private final OnPageChangeListener loopListener = new OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int realPos = toRealPosition(position);
			if (realPos == getRealCount() - 1) {
				// between the last page and a copy of the first: keep the indicator on the last dot
				positionOffset = 0;
				positionOffsetPixels = 0;
			}
			for (OnPageChangeListener l : listeners()) {
				l.onPageScrolled(realPos, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			int realPos = toRealPosition(position);
			for (OnPageChangeListener l : listeners()) {
				l.onPageSelected(realPos);
			}
			if (scrollState == SCROLL_STATE_IDLE) {
				// a jump without scrolling, e.g. setCurrentItem(i, false), gets no idle state change;
				// a smooth scroll starts after this call and is handled when it settles
				post(leaveCopy);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (state == SCROLL_STATE_IDLE) {
				leaveCopy.run();
			}
			for (OnPageChangeListener l : listeners()) {
				l.onPageScrollStateChanged(state);
			}
		}
	};

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.addOnPageChangeListener(loopListener);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		realAdapter = adapter;
		super.setAdapter(adapter == null ? null : new LoopAdapter(adapter));
		if (getRealCount() > 1) {
			setCurrentItem(1, false);
		}
	}

	/**
	 * Moving on from a copy whose scroll has not settled yet: first jump to the page it copies.
	 */
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		int count = getRealCount();
		int current = getCurrentItem();
		if (count > 1 && current == count + 1 && item > current) {
			super.setCurrentItem(1, false);
			item -= count;
		} else if (count > 1 && current == 0 && item < current) {
			super.setCurrentItem(count, false);
			item += count;
		}
		super.setCurrentItem(item, smoothScroll);
	}

	/**
	 * The adapter given to setAdapter.
	 */
	@Override
	public PagerAdapter getAdapter() {
		return realAdapter;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		outerListener = listener;
	}

	@Override
	public void addOnPageChangeListener(OnPageChangeListener listener) {
		outerListeners.add(listener);
	}

	@Override
	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		outerListeners.remove(listener);
	}

	@Override
	public void clearOnPageChangeListeners() {
		outerListeners.clear();
	}

	private List<OnPageChangeListener> listeners() {
		List<OnPageChangeListener> all = new ArrayList<OnPageChangeListener>(outerListeners);
		if (outerListener != null) {
			all.add(outerListener);
		}
		return all;
	}

	private int getRealCount() {
		return realAdapter == null ? 0 : realAdapter.getCount();
	}

	private int toRealPosition(int position) {
		int count = getRealCount();
		if (count <= 1) {
			return position;
		}
		int realPos = (position - 1) % count;
		return realPos < 0 ? realPos + count : realPos;
	}

	private class LoopAdapter extends PagerAdapter {

		private final PagerAdapter adapter;
		private int lastCount;

		LoopAdapter(PagerAdapter adapter) {
			this.adapter = adapter;
			lastCount = adapter.getCount();
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					int previous = lastCount;
					lastCount = LoopAdapter.this.adapter.getCount();
					notifyDataSetChanged();
					if (previous <= 1 && lastCount > 1) {
						setCurrentItem(1, false);
					}
				}
			});
		}

		@Override
		public int getCount() {
			int count = adapter.getCount();
			return count > 1 ? count + 2 : count;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return adapter.instantiateItem(container, toRealPosition(position));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			adapter.destroyItem(container, toRealPosition(position), object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return adapter.isViewFromObject(view, object);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			adapter.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			adapter.finishUpdate(container);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			adapter.setPrimaryItem(container, toRealPosition(position), object);
		}

		@Override
		public int getItemPosition(Object object) {
			return adapter.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return adapter.getPageTitle(toRealPosition(position));
		}

		@Override
		public Parcelable saveState() {
			return adapter.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			adapter.restoreState(state, loader);
		}
	}
}
