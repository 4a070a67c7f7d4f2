// Stand-in for multi-image-selector's starter (me.nereo.multi_image_selector.MultiImageSelector).
// Opens MultiImageSelectorActivity, which returns the picked paths in the extra "select_result".
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MultiImageSelector {

	private int count = 9;
	private ArrayList<String> origin;

	public static MultiImageSelector create(Context context) {
		return new MultiImageSelector();
	}

	/** This picker has no camera entry. */
	public MultiImageSelector showCamera(boolean show) {
		return this;
	}

	public MultiImageSelector count(int count) {
		this.count = count;
		return this;
	}

	/** This picker always lets several images be picked. */
	public MultiImageSelector multi() {
		return this;
	}

	public MultiImageSelector origin(ArrayList<String> paths) {
		origin = paths;
		return this;
	}

	public void start(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, count);
		if (origin != null) {
			intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, origin);
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
