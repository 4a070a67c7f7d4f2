/*
 * Shows every item view of a ListAdapter side by side in one horizontal LinearLayout inside the
 * scroll view. setAdapter moves the data-set observer from the old adapter to the new one and
 * fills the row. Each change the adapter reports rebuilds the whole row. A click on a child is
 * passed to the item click listener with its position and item id.
 */
package com.dalvatra.meiliwenhua.ui;

// Horizontally scrolling row of an adapter's item views (the kind strip of the library channels).

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class CustormHorizontalListView extends HorizontalScrollView {

	private final LinearLayout row;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;

	/**
	 * Both change and invalidation rebuild every child, since the row keeps no per-item state.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}

		@Override
		public void onInvalidated() {
			fillRow();
		}
	};

	public CustormHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillRow();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	private void fillRow() {
		row.removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int pos = i;
			// No convertView is passed, so each fill builds every item view again.
			final View child = adapter.getView(i, null, row);
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// There is no AdapterView to pass. The listener field is read at click
						// time, so a listener set after setAdapter still gets clicks.
						itemClickListener.onItemClick(null, child, pos, adapter.getItemId(pos));
					}
				}
			});
			row.addView(child);
		}
	}
}
