/*
 * Hosts a single BookListSingleLineFragment whose query comes from the intent's GET_TYPE, CAT_ID
 * and TYPE_ID extras, and shows the TITLE extra in the top bar; the back arrow finishes the
 * screen.
 */
package com.dalvatra.meiliwenhua.home;

// One book list (a kind, a section's "more", or by price) under a title bar.

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;

public class BookListActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_list);
		Intent it = getIntent();
		((TextView) findViewById(R.id.tvTopTitle)).setText(it.getStringExtra("TITLE"));
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		// When the activity is recreated, the fragment manager restores the fragment itself, so
		// adding it again would stack a second list.
		if (savedInstanceState == null) {
			// GET_TYPE falls back to 1 when the extra is missing.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.flContainer, BookListSingleLineFragment.newInstance(0, it.getIntExtra("GET_TYPE", 1),
							it.getStringExtra("CAT_ID"), it.getStringExtra("TYPE_ID")))
					.commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;
		}
	}
}
