/*
 * Shows a full-screen progress dialog for an update download that the user cannot dismiss.
 * onCreate inflates the layout and binds the bar and the label, and setPrecent writes one value to
 * both.
 */
package com.dalvatra.meiliwenhua.update;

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
		super(context, R.style.Dialog_Full1);
	}

	public UpdateDialog(Context context) {
		this(context, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_download);
		// Back and outside taps cannot close it, so it ends only when code calls dismiss.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		progress = (ProgressBar)findViewById(R.id.progress);
		progress.setClickable(false);
		precentText = (TextView)findViewById(R.id.precent);
	}
	
	/**
	 * Works only after show(), since the views are bound in onCreate; e.g. 42 sets the bar to 42
	 * and the label to "42%".
	 */
	public void setPrecent(int p){
		progress.setProgress(p);
		precentText.setText(p+"%");
	}

}
