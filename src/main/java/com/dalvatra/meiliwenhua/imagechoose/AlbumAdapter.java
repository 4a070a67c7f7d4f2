/*
 * Lists photo albums, one row per ImageBucket, showing the album name and its image count in
 * parentheses. Rows are inflated once and reused through a ViewHolder kept in the view tag. The
 * bucket list is held by reference, so a caller that changes it must call notifyDataSetChanged for
 * the rows to follow.
 */
package com.dalvatra.meiliwenhua.imagechoose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

import java.util.List;

/**
 * 相册展示控件的适配器
 * 
 */
class AlbumAdapter extends BaseAdapter {
	private Context context;
	private List<ImageBucket> buckets;
	private LayoutInflater layoutInflater;

	public AlbumAdapter(Context context, List<ImageBucket> buckets) {
		this.context = context;
		this.buckets = buckets;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// The bucket list must be non-null, since size() is called on it directly.
		return buckets.size();
	}

	public Object getItem(int position) {
		return buckets.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parentView) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.album_layout, null);
			viewHolder.albumName = (TextView) convertView.findViewById(R.id.albumTxt);
			viewHolder.albumCount = (TextView) convertView.findViewById(R.id.countTxt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ImageBucket imageBucket = buckets.get(position);
		viewHolder.albumName.setText(imageBucket.bucketName);
		// The count is shown wrapped in parentheses, e.g. a count of 12 displays as "(12)".
		viewHolder.albumCount.setText("(" + imageBucket.count + ")");
		return convertView;
	}

	class ViewHolder {
		TextView albumName, albumCount;
	}
}
