/*
 * Lays out a white vertical panel entirely in code. The panel holds a centred header, the content
 * text inside a scroll view that takes the remaining height, and a full-width close button. All of
 * it is sized to 90% of the screen width by 80% of its height. Apart from the button's listener,
 * the dialog holds no state after the constructor.
 */
package com.dalvatra.meiliwenhua.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

/**
 * Dialog built in code. The "dlgPreview" kind previews a chapter: its header, its content and a
 * close button (R.id.btnCancel) whose click goes to the given listener.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme, String dlgName, String header, String content,
			View.OnClickListener listener, Activity owner) {
		super(context, theme);
		// The passed activity is recorded as the owner through setOwnerActivity, and can be read
		// back with getOwnerActivity.
		setOwnerActivity(owner);
		// A touch outside the panel does not cancel it.
		setCanceledOnTouchOutside(false);

		// The 15 dp padding is rounded to pixels; at density 2.0 it becomes 30 px. It pads the
		// panel's edges and the space above and below the content text.
		int pad = Utils.convertDipToPixels(context, 15);
		int screenW = context.getResources().getDisplayMetrics().widthPixels;
		int screenH = context.getResources().getDisplayMetrics().heightPixels;

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);

		TextView tvHeader = new TextView(context);
		tvHeader.setText(header);
		tvHeader.setTextColor(Color.BLACK);
		tvHeader.setTextSize(18);
		tvHeader.setGravity(Gravity.CENTER);
		root.addView(tvHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView svContent = new ScrollView(context);
		TextView tvContent = new TextView(context);
		tvContent.setText(content);
		tvContent.setTextColor(Color.DKGRAY);
		tvContent.setTextSize(15);
		tvContent.setPadding(0, pad, 0, pad);
		svContent.addView(tvContent);
		// A height of 0 with weight 1 gives the scroll view exactly the height that the header and
		// button leave. Long content then scrolls while the close button stays visible.
		root.addView(svContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		Button btnCancel = new Button(context);
		// The fixed id lets a shared listener recognise this button as R.id.btnCancel.
		btnCancel.setId(R.id.btnCancel);
		btnCancel.setText("关闭");
		btnCancel.setOnClickListener(listener);
		root.addView(btnCancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The root is laid out at 90% x 80% of the screen, truncated. A 1080 x 1920 screen gives
		// 972 x 1536 px.
		setContentView(root, new ViewGroup.LayoutParams((int) (screenW * 0.9), (int) (screenH * 0.8)));
	}
}
