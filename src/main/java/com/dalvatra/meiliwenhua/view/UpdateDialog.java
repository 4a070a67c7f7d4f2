/*
 * Full-screen dialog that shows download progress as a bar and a percentage label and cannot be
 * cancelled by the user.
 */
package com.dalvatra.meiliwenhua.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

public class UpdateDialog extends Dialog {

	private ProgressBar progress;

	private TextView precentText;

	public UpdateDialog(Context context, int theme) {
		super(context, R.style.Dialog_Full);
	}

	public UpdateDialog(Context context) {
		this(context, 0);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_download);
		// Neither the back key nor outside touches close it, so its owner must dismiss it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setClickable(false);
		precentText = (TextView) findViewById(R.id.precent);
	}

	/**
	 * Works only after onCreate has run, which happens on the first show; before that both views
	 * are null. Example: 42 sets the bar to 42 and the label to 42%.
	 */
	public void setPrecent(int precent){
		progress.setProgress(precent);
		precentText.setText(precent+"%");
	}
}
