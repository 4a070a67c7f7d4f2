// Cells of the emoji panel (PopwindowTools): one emoji picture each, in the order of the list.
package com.dalvatra.meiliwenhua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvatra.meiliwenhua.faceutils.ChatEmoji;

import java.util.List;

/**
 * Each cell is a bare ImageView, so no layout is inflated. getItemId returns the position, because
 * the list gives no other identity.
 */
public class FaceAdapter extends BaseAdapter {

	private Context context;
	private List<ChatEmoji> data;
	private int size;

	public FaceAdapter(Context context, List<ChatEmoji> data) {
		this.context = context;
		this.data = data;
		// The cell side is 36 dp in pixels, truncated. At density 2.0 it is 72 px, so every cell
		// is 72 x 72.
		size = (int) (36 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only a newly made view gets its size, scale type and padding. A recycled view keeps
		// them, and only its picture and description are set again below.
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The padding is a sixth of the side on each edge. With 72 px that is 12 px, which
			// leaves a 48 px box that CENTER_INSIDE fits the emoji into without enlarging it.
			int padding = size / 6;
			imageView.setPadding(padding, padding, padding, padding);
		} else {
			imageView = (ImageView) convertView;
		}
		ChatEmoji emoji = data.get(position);
		imageView.setImageResource(emoji.getFaceId());
		imageView.setContentDescription(emoji.getCharacter());
		return imageView;
	}
}
