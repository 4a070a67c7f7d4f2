// Reads the phone's pictures from the media store and groups them by folder.
package com.dalvatra.meiliwenhua.imagechoose;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One shared instance, from getHelper, caches the folders from the last read. init has to be
 * called with a context before getImagesBucketList, because both queries use the resolver that
 * init sets.
 */
public class AlbumHelper {

	/**
	 * Created on the first getHelper call and kept in a static field for the rest of the process.
	 */
	private static AlbumHelper instance;

	/**
	 * Taken from the application context, so the helper holds no activity; the first init sets it
	 * and later init calls keep it.
	 */
	private ContentResolver cr;

	/** Whether the folders have been read since the last forced refresh */
	public boolean hasBuildImagesBucketList = false;

	/** Number of pictures in all folders */
	public int totalNum;

	/** Folders as last read, in the order first met */
	private LinkedHashMap<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		if (cr == null) {
			cr = context.getApplicationContext().getContentResolver();
		}
	}

	/**
	 * The folders, each with at least one picture. A new list of new buckets on every call, since the caller adds to
	 * and sorts them; refresh reads the media store again.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		// The media store is read on the first call and on each refresh; other calls reuse the
		// folders from the last read.
		if (refresh || !hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		// isSelected is not copied, so every returned item starts unselected whatever was set on
		// earlier copies.
		List<ImageBucket> list = new ArrayList<ImageBucket>();
		for (ImageBucket bucket : bucketList.values()) {
			ImageBucket copy = new ImageBucket();
			copy.bucketName = bucket.bucketName;
			copy.count = bucket.count;
			copy.imageList = new ArrayList<ImageItem>();
			for (ImageItem item : bucket.imageList) {
				ImageItem itemCopy = new ImageItem();
				itemCopy.setImageId(item.getImageId());
				itemCopy.setImagePath(item.getImagePath());
				itemCopy.setThumbnailPath(item.getThumbnailPath());
				copy.imageList.add(itemCopy);
			}
			list.add(copy);
		}
		return list;
	}

	private void buildImagesBucketList() {
		// Thumbnails are read first so each picture can take its thumbnail path while the main
		// cursor is walked.
		HashMap<String, String> thumbnails = getThumbnails();
		// The map and the total are reset so a refresh does not count pictures twice.
		bucketList.clear();
		totalNum = 0;
		String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
		// Rows come newest-modified first, so each folder lists its newest pictures first; folders
		// keep the order in which their newest picture was met, since the map keeps insertion
		// order.
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					String id = cur.getString(cur.getColumnIndex(MediaStore.Images.Media._ID));
					String bucketId = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					String bucketName = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					String path = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
					// 相机刚插入、尚未写入文件的记录没有路径
					if (path == null || path.length() == 0) {
						continue;
					}
					// A missing folder id is replaced so all such pictures share one bucket; a
					// missing folder name becomes 其他.
					if (bucketId == null) {
						bucketId = "";
					}
					ImageBucket bucket = bucketList.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = bucketName != null ? bucketName : "其他";
						bucket.imageList = new ArrayList<ImageItem>();
						bucketList.put(bucketId, bucket);
					}
					ImageItem item = new ImageItem();
					item.setImageId(id);
					item.setImagePath(path);
					// This is null when the picture has no thumbnail row.
					item.setThumbnailPath(thumbnails.get(id));
					bucket.imageList.add(item);
					// count stays equal to the size of imageList; for example, three pictures in
					// one folder end with count 3 and add 3 to totalNum.
					bucket.count++;
					totalNum++;
				}
			} finally {
				cur.close();
			}
		}
		// Set even when the query returned no cursor, so later calls without refresh return
		// whatever was read, possibly nothing, instead of querying again.
		hasBuildImagesBucketList = true;
	}

	/** Thumbnail paths by picture id */
	private HashMap<String, String> getThumbnails() {
		HashMap<String, String> thumbnails = new HashMap<String, String>();
		String[] columns = new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
		Cursor cur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, null, null, null);
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					String imageId = cur.getString(cur.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
					String path = cur.getString(cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
					// Rows missing either column are skipped; if one picture has several thumbnail
					// rows, the last one read wins.
					if (imageId != null && path != null) {
						thumbnails.put(imageId, path);
					}
				}
			} finally {
				cur.close();
			}
		}
		return thumbnails;
	}
}
