/*
 * Drives a photo picker grid for one ImageBucket, with a camera tile at position 0 ahead of the
 * bucket's images in sorted order. Selection is persisted through FinalDb: rows loaded at
 * construction seed selectedImages, setSelect saves or deletes an ImageItem and updates that list,
 * and getView marks a cell selected when its image path appears there. Two view types keep camera
 * and image cells from being recycled into each other. The bucket's imageList is changed in place,
 * by sorting and by inserting a placeholder item.
 */
package com.dalvatra.meiliwenhua.imagechoose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.dalvatra.meiliwenhua.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 适配器
 * 
 */
class ImageAdapter extends BaseAdapter {
	/**
	 * View type codes must lie in 0 to getViewTypeCount() minus 1, as BaseAdapter expects.
	 */
	private final int ITEM_IMAGE_CODE = 0;
	private final int ITEM_CAMERA_CODE = 1;
	private final int MAX_TYPE_COUNT = 2;
	private Context context;
	private ImageBucket bucket;
	private int imageWidth, imageHeight;
	private LayoutInflater layoutInflater;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	private List<ImageItem> selectedImages;

	class ViewHolder {
		ImageView imageView;
		ImageView checkView;
		TextView textView;
	}

	public ImageAdapter(Context context, ImageBucket bucket, FinalBitmap finalBitmap, FinalDb finalDb, int imageWidth,
			int imageHeight) {
		this.context = context;
		this.bucket = bucket;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		layoutInflater = LayoutInflater.from(context);
		this.finalBitmap = finalBitmap;
		this.finalDb = finalDb;
		// Selections saved earlier are loaded here; the rest of the class allows this list to be
		// null.
		this.selectedImages = finalDb.findAll(ImageItem.class);
		// Sorting happens before the placeholder is inserted, so the camera item stays at index 0
		// and the real images follow in ImageItem order.
		Collections.sort(bucket.imageList);
		ImageItem imgItem = new ImageItem();
		imgItem.setImageId("camera");
		bucket.imageList.add(0, imgItem);
	}

	public void setImageBucket(ImageBucket bucket) {
		this.bucket = bucket;
		Collections.sort(bucket.imageList);
		// An empty bucket gets no camera tile, so getCount returns 0 for it.
		if (!bucket.imageList.isEmpty() && !(bucket.imageList.get(0).getImageId().equals("camera"))) {
			ImageItem imgItem = new ImageItem();
			imgItem.setImageId("camera");
			bucket.imageList.add(0, imgItem);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return bucket.imageList.size();
	}

	public Object getItem(int position) {
		return bucket.imageList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		ImageItem imageItem = bucket.imageList.get(position);
		// Any item whose imageId is "camera" counts as the camera tile, so every item needs a
		// non-null imageId.
		if (imageItem.getImageId().equals("camera")) {
			return ITEM_CAMERA_CODE;
		} else {
			return ITEM_IMAGE_CODE;
		}
	}

	/**
	 * 共有几种item的view
	 */
	public int getViewTypeCount() {
		return MAX_TYPE_COUNT;
	}

	/**
	 * 设置选择
	 */
	public void setSelect(int position, View parentView) {
		// The toggle reads the item's current flag, which getView has just synced with
		// selectedImages; parentView must be an image cell, since camera cells have no checkView.
		ImageItem imageItem = bucket.imageList.get(position);
		boolean lastState = imageItem.isSelected();
		ImageView checkView = (ImageView) parentView.findViewById(R.id.checkView);
		if (lastState) {
			imageItem.setSelected(false);
			checkView.setImageResource(R.drawable.unselected);
			// 转义单引号，避免拼接出错误的条件
			finalDb.deleteByWhere(ImageItem.class,
					"imageId = '" + String.valueOf(imageItem.imageId).replace("'", "''") + "'");
			if (selectedImages != null) {
				// Walking backwards lets entries be removed without skipping the next one, so
				// every copy with the same path goes.
				for (int i = selectedImages.size() - 1; i >= 0; i--) {
					if (imageItem.getImagePath().equals(selectedImages.get(i).getImagePath())) {
						selectedImages.remove(i);
					}
				}
			}
		} else {
			imageItem.setSelected(true);
			checkView.setImageResource(R.drawable.selected);
			finalDb.save(imageItem);
			if (selectedImages == null) {
				selectedImages = new ArrayList<ImageItem>();
			}
			selectedImages.add(imageItem);
		}
	}

	public View getView(int position, View convertView, ViewGroup parentView) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case ITEM_IMAGE_CODE:
				convertView = layoutInflater.inflate(R.layout.image_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				viewHolder.checkView = (ImageView) convertView.findViewById(R.id.checkView);
				break;
			case ITEM_CAMERA_CODE:
				convertView = layoutInflater.inflate(R.layout.camera_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
				break;
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ImageItem imageItem = bucket.imageList.get(position);
		switch (getItemViewType(position)) {
		case ITEM_IMAGE_CODE:
			// Image cells take the configured size on the inner ImageView.
			viewHolder.imageView.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));

			// Falls back to the full image when the thumbnail path is null, the file is empty or
			// missing (File.length() returns 0), or the check throws.
			if (imageItem.getThumbnailPath() != null) {
				try {
					File file = new File(imageItem.getThumbnailPath());
					if (file.length() == 0) {
						finalBitmap.display(viewHolder.imageView, "file://" + imageItem.getImagePath(), imageWidth,
								imageHeight);
					} else {
						finalBitmap.display(viewHolder.imageView, "file://" + imageItem.getThumbnailPath(), imageWidth,
								imageHeight);
					}
				} catch (Exception e) {
					finalBitmap.display(viewHolder.imageView, "file://" + imageItem.getImagePath(), imageWidth,
							imageHeight);
				}
			} else {
				finalBitmap.display(viewHolder.imageView, "file://" + imageItem.getImagePath(), imageWidth, imageHeight);
			}
			// Selection is matched by image path against the rows loaded at construction, kept in
			// step with later toggles.
			boolean bok = false;
			if (selectedImages != null && selectedImages.size() > 0) {
				for (int i = 0; i < selectedImages.size(); i++) {
					if (imageItem.getImagePath().equals(selectedImages.get(i).getImagePath())) {
						bok = true;
						break;
					}
				}
			}
			// Writing the flag back onto the item keeps setSelect's next toggle in step with the
			// check mark just drawn.
			if (bok) {
				imageItem.setSelected(true);
				viewHolder.checkView.setImageResource(R.drawable.selected);
			} else {
				imageItem.setSelected(false);
				viewHolder.checkView.setImageResource(R.drawable.unselected);
			}
			break;
		case ITEM_CAMERA_CODE:
			// The camera layout is the grid cell itself, so it is sized with AbsListView params
			// rather than FrameLayout ones.
			convertView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));
			break;
		}
		return convertView;
	}
}
