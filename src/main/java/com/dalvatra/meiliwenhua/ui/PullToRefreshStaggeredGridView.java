package com.dalvatra.meiliwenhua.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.dalvatra.meiliwenhua.R;

/**
 * Pull-down refresh around etsy's StaggeredGridView (two columns unless the layout sets
 * column_count). It adds no header rows of its own.
 */
public class PullToRefreshStaggeredGridView extends PullToRefreshAdapterViewBase<StaggeredGridView> {

	public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
		StaggeredGridView grid = new StaggeredGridView(context, attrs);
		// its own id, so it does not save its state under the id of this wrapper
		grid.setId(R.id.ptr_staggered_grid);
		return grid;
	}
}
