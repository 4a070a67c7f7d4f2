// Stand-in for multi-image-selector's picker screen (me.nereo.multi_image_selector.MultiImageSelectorActivity):
// lists the device's images by file name; the user ticks up to the given count and presses OK.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MultiImageSelectorActivity extends Activity {

	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
	public static final String EXTRA_RESULT = "select_result";

	private final ArrayList<String> paths = new ArrayList<String>();
	/** Picked paths in the order they were picked. */
	private final ArrayList<String> selected = new ArrayList<String>();
	private int maxCount;
	private ListView listView;
	private TextView countText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maxCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
		loadImages();

		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setPadding(pad, pad, pad, pad);
		countText = new TextView(this);
		bar.addView(countText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button ok = new Button(this);
		ok.setText("完成");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra(EXTRA_RESULT, selected);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		bar.addView(ok);
		root.addView(bar);

		ArrayList<String> names = new ArrayList<String>();
		for (String p : paths) {
			names.add(new File(p).getName());
		}
		// Each row here is only a file name with a tick box, and no thumbnails are drawn, unlike
		// the library's picker, which shows the images themselves as a thumbnail grid.
		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				if (!listView.isItemChecked(position)) {
					selected.remove(path);
				} else if (selected.size() >= maxCount) {
					listView.setItemChecked(position, false);
					Toast.makeText(MultiImageSelectorActivity.this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					selected.add(path);
				}
				showCount();
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		ArrayList<String> origin = getIntent().getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		if (origin != null) {
			for (String p : origin) {
				int position = paths.indexOf(p);
				if (position >= 0 && !selected.contains(p) && selected.size() < maxCount) {
					selected.add(p);
					listView.setItemChecked(position, true);
				}
			}
		}
		showCount();

		setContentView(root);
	}

	private void showCount() {
		countText.setText(selected.size() + "/" + maxCount);
	}

	/** Newest first from MediaStore; where MediaStore lists none, the files in the pictures folder. */
	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (path != null && new File(path).isFile()) {
						paths.add(path);
					}
				}
			} finally {
				cursor.close();
			}
		}
		if (paths.isEmpty()) {
			addImageFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		}
	}

	private void addImageFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				addImageFiles(f);
			} else {
				String name = f.getName().toLowerCase(Locale.US);
				if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
						|| name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp")) {
					paths.add(f.getAbsolutePath());
				}
			}
		}
	}
}
