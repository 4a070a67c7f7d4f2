/*
 * Shows the chosen images as swipeable pages with a dot indicator. The images are every ImageItem
 * row in the shared FinalDb, which ImageChooser fills when the user selects images. The data is
 * read once in init, so the list doesn't update while this screen is open.
 */
package com.dalvatra.meiliwenhua.imagechoose;

import android.os.Bundle;
import android.util.DisplayMetrics;

import com.wangli.FinalDb;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.SubActivity;
import com.dalvatra.meiliwenhua.widget.CircleFlowIndicator;
import com.dalvatra.meiliwenhua.widget.ViewFlow;

import java.util.List;

public class ImagePreview extends SubActivity {
	
	private ViewFlow viewFlow;
	private CircleFlowIndicator indicator;
	private ImagePreviewAdapter adapter;
	private int screenWidth;
	private int screenHeight;
	
	private List<ImageItem> data;
	
	private FinalDb finalDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview_layout);
		init();
	}
	
	private void init(){
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		this.screenWidth = metric.widthPixels;
		this.screenHeight = metric.heightPixels;
		
		finalDb = MyApplication.getInstance().getFinalDb();
		// Every stored ImageItem is loaded, and the order of the pages follows the order the
		// database returns them in.
		data = finalDb.findAll(ImageItem.class);
		
		viewFlow = (ViewFlow) findViewById(R.id.viewFlow);
		indicator = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indicator);
		// Screen width and height are passed to the adapter so it can size each page to the
		// display.
		adapter =new ImagePreviewAdapter(ImagePreview.this, data, screenWidth, screenHeight);
		viewFlow.setAdapter(adapter);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
}
