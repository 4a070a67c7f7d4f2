/*
 * A full-screen gallery over a list of image strings from the "dynamicImages" extra, opened at the
 * position given by "index". The title shows the total count and the one-based current position
 * and is refreshed on every gallery selection. For IMAGE_COMMON, both the on-screen back arrow and
 * the hardware back key finish the activity through onClick.
 */
package com.dalvatra.meiliwenhua.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.ui.ScalableGallery;
import com.dalvatra.meiliwenhua.ui.ScalableGalleryItemAdapter;

import java.util.ArrayList;

public class ImageViewActivity extends BaseActivity {
	public final static int IMAGE_COMMON = 0;
	public int call_type;

	ScalableGallery gallery = null;
	int totalCount = 0;
	int current;
	TextView tvTitle = null;
	LinearLayout topLayout;

	ArrayList<String> arrayImage = new ArrayList<String>();

	String photo = "";
	String viewName = "";

	private ScalableGalleryItemAdapter mAdapter;

	boolean bottomShowFlg = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_view);

		Intent it = getIntent();
		// current is zero-based. For example, 5 images with index 2 produce the title "5 中 3".
		current = it.getIntExtra("index", 0);
		call_type = it.getIntExtra("call_type", IMAGE_COMMON);

		((ImageView) findViewById(R.id.ivTopBack)).setOnClickListener(this);
		TextView view = (TextView) findViewById(R.id.tvTopRight);

		switch (call_type) {
		case IMAGE_COMMON:
			// Only IMAGE_COMMON loads images; any other call_type leaves the list empty and
			// totalCount at 0.
			arrayImage.addAll(getIntent().getStringArrayListExtra("dynamicImages"));
			totalCount = arrayImage.size();
			break;
		default:
			break;
		}

		gallery = (ScalableGallery) findViewById(R.id.gallery);
		gallery.parentActivity = this;
		tvTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTitle.setText(totalCount + " 中 "
				+ Integer.toString(current + 1));

		// The adapter must be attached before setSelection, so the starting position refers to
		// loaded items.
		updateBanner();
		gallery.setSelection(current);
	}

	// 后退键
	@Override
	public void onBackPressed() {
		if (call_type == IMAGE_COMMON) {
			// Back is routed through the arrow's click so both paths share the onClick handling.
			findViewById(R.id.ivTopBack).performClick();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivTopBack:
			// For call types other than IMAGE_COMMON the arrow does nothing.
			if (call_type == IMAGE_COMMON) {
				finish();
			}
			break;

		}
	}

	private void updateBanner() {
		// parentActivity is a static field on the adapter class, so it is set before the adapter
		// is built.
		ScalableGalleryItemAdapter.parentActivity = this;
		mAdapter = new ScalableGalleryItemAdapter(this, "normal",arrayImage);
		gallery.setAdapter(mAdapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// current is kept in step with the gallery so the title reflects what is on
				// screen.
				current = position;
				tvTitle.setText(totalCount + " 中 " + Integer.toString(current + 1));
			}
		});
		// Item clicks are deliberately ignored.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
	      });
    }

}
