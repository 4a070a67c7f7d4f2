/*
 * Shows a stack of tappable rows, either a fixed three-row photo menu or rows passed in by the
 * caller, and returns the tapped row's id. onCreate builds one TextView per item and tags it with
 * that item's id. onClick sends that tag back, or cancels for the cancel button and the outside
 * area.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ActionItem;

import java.util.ArrayList;

/**
 * Bottom sheet of buttons plus 取消. In: "actionList" (ActionItem rows) or "isLogoSelector".
 * Out: RESULT_OK with int "selected" = the tapped row's id.
 */
public class ActionSheetActivity extends BaseActivity {
	public static final int RETURN_TYPE_LOGO_LARGE = 1;
	public static final int RETURN_TYPE_LOGO_GALLERY = 2;
	public static final int RETURN_TYPE_LOGO_CAMERA = 3;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_sheet);

		ArrayList<ActionItem> actionList = null;
		// The logo-selector flag wins over a passed list. With neither, no rows are built and only
		// the cancel controls work.
		if (getIntent().getBooleanExtra("isLogoSelector", false)) {
			actionList = new ArrayList<ActionItem>();
			actionList.add(new ActionItem(RETURN_TYPE_LOGO_LARGE, "查看大图", 0));
			actionList.add(new ActionItem(RETURN_TYPE_LOGO_CAMERA, "拍  照", 0));
			actionList.add(new ActionItem(RETURN_TYPE_LOGO_GALLERY, "选择本地图片", 1));
		} else if (getIntent().getSerializableExtra("actionList") != null) {
			actionList = (ArrayList<ActionItem>) getIntent().getSerializableExtra("actionList");
		}

		LinearLayout llActions = (LinearLayout) findViewById(R.id.llActions);
		if (actionList != null) {
			int height = Utils.convertDipToPixels(this, 48);
			for (int i = 0; i < actionList.size(); i++) {
				ActionItem item = actionList.get(i);
				// A 1-pixel divider comes before every row except the first, so three rows get two
				// lines.
				if (i > 0) {
					View line = new View(this);
					line.setBackgroundColor(getResources().getColor(R.color.line_gray));
					llActions.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				}
				TextView tv = new TextView(this);
				tv.setText(item.title);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(16);
				// Style 1 is pink; any other style uses the main text colour.
				tv.setTextColor(getResources().getColor(item.style == 1 ? R.color.text_color_pink : R.color.text_main));
				// The id in the tag is what onClick returns, so rows are told apart by their tag
				// and not by their view id.
				tv.setTag(item.id);
				tv.setOnClickListener(this);
				llActions.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			}
		}
		findViewById(R.id.tvCancel).setOnClickListener(this);
		findViewById(R.id.vOutside).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
		case R.id.vOutside:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			// A view without an Integer tag falls through here and is ignored, and the sheet stays
			// open.
			if (v.getTag() instanceof Integer) {
				Intent data = new Intent();
				data.putExtra("selected", (Integer) v.getTag());
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		}
	}
}
