// Emoticon pane of the chat bar: a grid of the emoticon keys beside a delete key.
package com.dalvatra.meiliwenhua.emo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyEmoticonPallete {

	/**
	 * Seven grid columns plus one cell-wide column for the delete key split the pane width into
	 * eight equal shares.
	 */
	private static final int COLUMNS = 7;

	private final Context mContext;
	private final LinearLayout mPane;
	private final String[] mKeys;
	/**
	 * Both sizes stay 0 until setPaneSize is called; at 0 the pane keeps its own layout size and
	 * cells fall back to 40 dp.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	public MyEmoticonPallete(Context context, LinearLayout pane, String[] keys) {
		mContext = context;
		mPane = pane;
		// A null key array becomes an empty one, which gives an empty grid beside the delete key.
		mKeys = keys == null ? new String[0] : keys;
	}

	/**
	 * Call this before initEmoticon, because the sizes are read only there.
	 */
	public void setPaneSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Each emoticon view carries its key as tag, the delete key carries "emdt"; a tap goes to
	 * listener.
	 */
	public void initEmoticon(final View.OnClickListener listener) {
		// Removing the old views first lets initEmoticon run again without stacking a second grid
		// and delete key.
		mPane.removeAllViews();
		mPane.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams lp = mPane.getLayoutParams();
		if (lp != null && mWidth > 0 && mHeight > 0) {
			lp.width = mWidth;
			lp.height = mHeight;
			mPane.setLayoutParams(lp);
		}

		float density = mContext.getResources().getDisplayMetrics().density;
		// Example: a 720 px pane gives 720 / 8 = 90 px cells and 15 px padding; with no width at
		// density 2, cells are 80 px and padding is 13 px.
		final int cell = mWidth > 0 ? mWidth / (COLUMNS + 1) : (int) (40 * density);
		final int padding = cell / 6;

		GridView grid = new GridView(mContext);
		grid.setNumColumns(COLUMNS);
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mKeys.length;
			}

			@Override
			public Object getItem(int position) {
				return mKeys[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view already has its size, padding and listener, so only the image
				// and the tag change for each position.
				ImageView iv = (ImageView) convertView;
				if (iv == null) {
					iv = new ImageView(mContext);
					iv.setLayoutParams(new AbsListView.LayoutParams(cell, cell));
					iv.setPadding(padding, padding, padding, padding);
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setOnClickListener(listener);
				}
				String key = mKeys[position];
				// Each key must name a drawable in this package; getIdentifier returns 0 for a
				// name it cannot find.
				iv.setImageResource(mContext.getResources().getIdentifier(key, "drawable", mContext.getPackageName()));
				iv.setTag(key);
				return iv;
			}
		});
		// A width of 0 with weight 1 gives the grid all the width the delete key leaves free.
		mPane.addView(grid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		TextView delete = new TextView(mContext);
		delete.setText("删除");
		delete.setTextSize(14);
		delete.setTextColor(0xFF666666);
		delete.setGravity(Gravity.CENTER);
		delete.setTag("emdt");
		delete.setOnClickListener(listener);
		// The delete key is one cell wide and takes the full height of the pane.
		mPane.addView(delete, new LinearLayout.LayoutParams(cell, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
