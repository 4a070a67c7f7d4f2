/*
 * Keeps at most one loading dialog in a lazily created singleton. show dismisses the current
 * dialog first, then builds a fresh one from R.layout.loading_dialog. The dialog field is set only
 * after show succeeds, so dismiss finds either null or a dialog that was shown.
 */
package com.dalvatra.meiliwenhua.dialog;

// One process-wide modal spinner: shown with show(), closed by a later newInstance().dismiss().
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

public class LoadingDialog {
	private static LoadingDialog loadingDialog;
	private Dialog dialog;

	protected LoadingDialog() {
	}

	/**
	 * synchronized keeps two threads from creating separate instances, but show and dismiss are
	 * not locked and belong on the UI thread.
	 */
	public static synchronized LoadingDialog newInstance() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog();
		}
		return loadingDialog;
	}

	public void show(Context context, String msg) {
		if (context == null) {
			return;
		}
		// Showing a dialog on a finishing activity fails, so the call does nothing in that case.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		dismiss();
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		TextView tvMsg = (TextView) v.findViewById(R.id.loading_msg);
		// An empty or null msg keeps the layout's default text.
		if (!TextUtils.isEmpty(msg)) {
			tvMsg.setText(msg);
		}
		Dialog d = new Dialog(context, R.style.LoadingDialogStyle);
		d.setCanceledOnTouchOutside(false);
		d.setContentView(v);
		try {
			d.show();
			dialog = d;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void dismiss() {
		Dialog d = dialog;
		// The field is cleared before dismissing, so a dismiss that fails is not tried again.
		dialog = null;
		if (d == null || !d.isShowing()) {
			return;
		}
		try {
			d.dismiss();
		} catch (RuntimeException e) {
			// the owning activity is already gone
			e.printStackTrace();
		}
	}
}
