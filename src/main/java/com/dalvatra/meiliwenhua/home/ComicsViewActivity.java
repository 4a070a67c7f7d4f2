/*
 * Shows one chapter's images in a swipeable, zoomable gallery, starting at the image index passed
 * in the Intent. onCreate copies each image's file path into arrayPath, then updateBanner binds
 * the gallery adapter and a selection listener. The title bar shows a one-based "position / total"
 * counter that the listener updates on every swipe.
 */
package com.dalvatra.meiliwenhua.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.data.ChapterInfo;
import com.dalvatra.meiliwenhua.ui.ScalableGallery;
import com.dalvatra.meiliwenhua.ui.ScalableGalleryItemAdapter;

import java.util.ArrayList;

/**
 * Function: 看漫画
 *
 */
public class ComicsViewActivity extends BaseActivity {

	public static final int IMAGE_COMMON=0;

	ScalableGallery gallery=null;
	int current;
	int totalCount=0;
	TextView tvTitle=null;
	ArrayList<ChapterInfo.ContentImage> arrayImage=new ArrayList<ChapterInfo.ContentImage>();
	ArrayList<String> arrayPath=new ArrayList<String>();
	String photo="";
	LinearLayout topLayout;
	String viewName="";
	boolean bottomShowFlg=true;
	private ScalableGalleryItemAdapter mAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//无title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comics_view);
		showWaitingView();
		Intent it = getIntent();
		// Zero-based index of the image to open first, 0 when absent.
		current = it.getIntExtra("index",0);
		((TextView)findViewById(R.id.tvTopTitle)).setText(it.getStringExtra("TITLE"));
		((ImageView)findViewById(R.id.ivTopBack)).setOnClickListener(this);
		TextView tvTopRight=(TextView)findViewById(R.id.tvTopRight);

		arrayImage=(ArrayList<ChapterInfo.ContentImage>)it.getSerializableExtra("IMAGE_ARR");
		// The adapter takes plain path strings, so the paths are copied out of the image objects.
		for(int i=0;i<arrayImage.size();i++){
			arrayPath.add(arrayImage.get(i).filePath);
		}
		//相册数量
		totalCount = arrayImage.size();
		gallery = (ScalableGallery)findViewById(R.id.gallery);
		gallery.parentActivity=this;
		tvTitle=(TextView)findViewById(R.id.tvTopTitle);
		// tvTitle is the same view that got the book title, so the counter replaces it; for
		// example, index 0 of 12 images shows "1 / 12".
		tvTitle.setText(Integer.toString(current + 1) + " / " + totalCount);
		updateBanner();
		// Runs after updateBanner has bound the adapter, so the starting index refers to loaded
		// items.
		gallery.setSelection(current);
		hideWaitingView();
	}

	//按返回键
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.ivTopBack:
				finish();
				break;
			default:
				break;
		}
	}

	/** 画廊控件绑定 */
	private void updateBanner() {
		// Set on the adapter class before it is constructed, so it is available to the adapter
		// built below.
		ScalableGalleryItemAdapter.parentActivity = this;
		//适配器
		mAdapter = new ScalableGalleryItemAdapter(this,"normal",arrayPath);
		gallery.setAdapter(mAdapter);
		//滚动监听事件
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
									   long arg3) {
				// Keeps current and the counter in step with the image in view.
				current = pos;
				tvTitle.setText(Integer.toString(current + 1) + " / " + totalCount);
			}
		});
		//点击事件
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
									long arg3) {
			}
		});
	}
}
