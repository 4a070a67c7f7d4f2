/*
 * Runs a photo picker that lists the device's image albums, shows one album's images in a
 * three-column grid and lets the user mark at most two of them. The selection is kept in the
 * shared FinalDb as ImageItem rows, so both the "预览(n)" counter and the preview screen read it
 * from there. loadAlbum builds the album list from AlbumHelper, adds an extra bucket that merges
 * every album, and sorts the list, so index 0 is the default album. A grid item whose imageId is
 * "camera" starts the system camera, and onActivityResult either reloads the albums or removes the
 * unused MediaStore entry.
 */
package com.dalvatra.meiliwenhua.imagechoose;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.SubActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageChooser extends SubActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	private TextView tv_complete;
	private GridView imageGrid;
	private ListView albumList;

	/**
	 * The grid adapter shows the current bucket and changes selection state, and the album adapter
	 * lists the buckets from loadAlbum.
	 */
	private ImageAdapter imageAdapter;
	private AlbumAdapter albumAdapter;

	private int screenWidth;
	private int screenHeight;
	private int imageWidth;
	private int imageHeight;

	private TextView previewTxt;
	private TextView albumTxt;
	private FrameLayout albumFrameLayout;

	private AlbumHelper helper;
	private List<ImageBucket> buckets;

	private FinalBitmap finalBitmap;
	private FinalDb finalDb;

	/**
	 * The number of chosen images, always re-read from the ImageItem rows in finalDb before use,
	 * so it can't drift from what is stored.
	 */
	private int selectedCount;

	/**
	 * The MediaStore row made for the latest camera capture; onActivityResult deletes it if the
	 * capture isn't confirmed.
	 */
	private Uri cameraUri;
	
	private ImageItem cameraItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_chooser_layout);
		init();
	}

	private void init() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		this.screenWidth = metric.widthPixels;
		this.screenHeight = metric.heightPixels;
		
		// Three equal square cells with 4 px left for the gaps, e.g. a 1080 px wide screen gives
		// (1080-4)/3 = 358 px.
		imageWidth = (screenWidth-4)/3;
		imageHeight = imageWidth;

		finalDb = MyApplication.getInstance().getFinalDb();
		finalBitmap = MyApplication.getInstance().getFinalBitmap(
				ImageChooser.this);
		finalBitmap.configRecycleImmediately(true);

		// Must run before the adapters are built, because both read buckets and index 0 is the
		// album shown at start.
		loadAlbum();

		imageGrid = (GridView) findViewById(R.id.imageGrid);
		imageGrid
				.setColumnWidth(imageWidth);
		imageAdapter = new ImageAdapter(ImageChooser.this,
				buckets.get(0), finalBitmap, finalDb, imageWidth, imageHeight);
		imageGrid.setAdapter(imageAdapter);
		
		tv_complete = (TextView) findViewById(R.id.tv_complete);
		tv_complete.setOnClickListener(this);
		
		albumTxt = (TextView) findViewById(R.id.albumTxt);
		albumTxt.setText(buckets.get(0).bucketName);
		albumTxt.setOnClickListener(this);

		previewTxt = (TextView) findViewById(R.id.previewTxt);
		selectedCount = finalDb.findAll(ImageItem.class).size();
		previewTxt.setText("预览(" + selectedCount + ")");
		previewTxt.setOnClickListener(this);

		albumList = (ListView) findViewById(R.id.albumList);
		albumList.setCacheColorHint(0);
		albumAdapter = new AlbumAdapter(ImageChooser.this, buckets);
		albumList.setAdapter(albumAdapter);

		albumFrameLayout = (FrameLayout) findViewById(R.id.albumFrameLayout);

		imageGrid.setOnItemClickListener(this);
		albumList.setOnItemClickListener(this);
	}
	
	/**
	 * Reuses AlbumHelper's cached bucket list unless hasBuildImagesBucketList is false, in which
	 * case getImagesBucketList(true) is called instead.
	 */
	private void loadAlbum(){
		helper = AlbumHelper.getHelper();
		helper.init(ImageChooser.this);
		
		if (helper.hasBuildImagesBucketList) {
			buckets = helper.getImagesBucketList(false);
		} 
		else buckets = helper.getImagesBucketList(true);
		ImageBucket imageBucket = new ImageBucket();
		imageBucket.bucketName = "所有图片";
		imageBucket.count = helper.totalNum;
		imageBucket.imageList = new ArrayList<ImageItem>();
		// Each album's images are appended to the combined bucket, so an image appears both in its
		// own album and in the combined one.
		for(int i=0; i<buckets.size(); i++){
			ImageBucket iBucket = buckets.get(i);
			// drop the camera placeholder entry before merging
			if(iBucket.imageList.get(0).imageId.equals("camera")){
				// This removes the entry from the album's own list as well, not only from the copy
				// merged into the combined bucket.
				iBucket.imageList.remove(0);
			}
			imageBucket.imageList.addAll(iBucket.imageList);
		}
		buckets.add(imageBucket);
		// The sort uses ImageBucket's own ordering; later code takes whatever lands at index 0 as
		// the default album.
		Collections.sort(buckets);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.albumTxt:
			Animation myAnim = AnimationUtils.loadAnimation(ImageChooser.this,
					android.R.anim.fade_in);
			albumFrameLayout.setVisibility(View.VISIBLE);
			albumFrameLayout.startAnimation(myAnim);
			// The album label's listener is removed while the panel is open, so another tap can't
			// restart the fade-in; hiddenAlbumFrameLayout puts it back.
			v.setOnClickListener(null);
			break;
		case R.id.tv_complete:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.previewTxt:
			Intent intent = new Intent(ImageChooser.this, ImagePreview.class);
			startActivity(intent);
			break;
		}
	}

	public void onBackPressed() {
		switch (albumFrameLayout.getVisibility()) {
		case View.VISIBLE:
			hiddenAlbumFrameLayout();
			break;
		case View.GONE:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	private void hiddenAlbumFrameLayout() {
		Animation myAnim = AnimationUtils.loadAnimation(
				ImageChooser.this, android.R.anim.fade_out);
		albumFrameLayout.startAnimation(myAnim);
		albumFrameLayout.setVisibility(View.GONE);
		albumTxt.setOnClickListener(ImageChooser.this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.imageGrid:
			ImageItem item = (ImageItem) imageAdapter.getItem(position);
			if(item.imageId.equals("camera")){
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues(); 
				// An empty MediaStore image row is created first, so the camera writes the photo
				// to that URI.
				cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(intent, 0);
			} else {
				selectedCount = finalDb.findAll(ImageItem.class).size();
				if(item.isSelected){
					imageAdapter.setSelect(position, view);
					selectedCount--;
				} else {
					// A new selection is allowed only while 0 or 1 images are already chosen; a
					// third attempt shows the toast and changes nothing.
					if(selectedCount<2){
						imageAdapter.setSelect(position, view);
						selectedCount++;
					} else {
						Toast.makeText(ImageChooser.this, "选择图片最多不超过2张", Toast.LENGTH_SHORT).show();
					}
				}
				previewTxt.setText("预览" + "(" + selectedCount + ")");
			}
			break;
		case R.id.albumList:
			// The position maps straight into buckets because albumAdapter was given the same
			// list.
			ImageBucket imageBucket = buckets.get(position);
			imageAdapter.setImageBucket(imageBucket);
			albumTxt.setText(imageBucket.bucketName);
			hiddenAlbumFrameLayout();
			break;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 0 && resultCode == RESULT_OK){
			// Clearing the flag makes loadAlbum rebuild the buckets from the media store, so the
			// photo just taken appears; the grid then switches to the album at index 0.
			helper.hasBuildImagesBucketList = false;
			loadAlbum();
			imageAdapter.setImageBucket(buckets.get(0));
			albumAdapter.notifyDataSetChanged();
			albumTxt.setText(buckets.get(0).bucketName);
		} else if (cameraUri != null) {
			// A cancelled or failed capture leaves the inserted row empty, so it is deleted.
			getContentResolver().delete(cameraUri, null, null);
		}
	}
	
}
