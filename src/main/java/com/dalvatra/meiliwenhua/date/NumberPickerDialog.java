/*
 * One shared instance shows a dialog that cannot be cancelled, holding a message, a NumberPicker
 * limited to a min–max range, and a confirm button. Each show call builds a new dialog and a new
 * picker, replacing the previous ones, and registers a lifecycle callback. When the showing
 * activity is destroyed, that callback drops the dialog, picker and listener, unless a later show
 * has already replaced the dialog. Pressing confirm hands the current picker to the listener, so
 * setOnPickerListener must be called again after such a release.
 */
package com.dalvatra.meiliwenhua.date;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

public class NumberPickerDialog implements View.OnClickListener {
	private static NumberPickerDialog numberPickerDialog;
	private OnNumberPickerListener listener;
	private NumberPicker np;
	private Dialog dialog;

	private NumberPickerDialog() {

	}

	/**
	 * Created on first call; every later call returns the same object, so its listener and dialog
	 * are shared by all callers.
	 */
	public static NumberPickerDialog newInstance() {
		if (numberPickerDialog == null) {
			numberPickerDialog = new NumberPickerDialog();
		}
		return numberPickerDialog;
	}

	public void setOnPickerListener(OnNumberPickerListener l) {
		this.listener = l;
	}

	private Dialog createNumberPickerDialog(Context context, int minValue, int maxValue, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.number_picker_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.np_dialog);
		TextView tipTextView = (TextView) v.findViewById(R.id.msgTxt);
		tipTextView.setText(msg);
        Button sureBtn = (Button) v.findViewById(R.id.sureBtn);
		sureBtn.setOnClickListener(this);
		np = (NumberPicker) v.findViewById(R.id.numberPicker);
		np.setMinValue(minValue);
		np.setMaxValue(maxValue);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		Dialog numberPickerDialog = new Dialog(context, R.style.NPWidget_Holo_NumberPicker);
		// Back and outside touches cannot close the dialog, so only dismiss() or destroying its
		// window ends it.
		numberPickerDialog.setCancelable(false);
		numberPickerDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return numberPickerDialog;
	}

	public void show(Context context, int minValue, int maxValue, String msg) {
		this.dialog = createNumberPickerDialog(context, minValue, maxValue, msg);
		this.dialog.show();
		// Runs after show so the callback captures the dialog just created.
		releaseOnDestroy(context);
	}

	private void releaseOnDestroy(final Context context) {
		// Only an Activity has a lifecycle to follow, so other contexts keep their references
		// until the next show.
		if (!(context instanceof Activity)) {
			return;
		}
		final Dialog shown = this.dialog;
		final Application app = ((Activity) context).getApplication();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				// The callback is registered application-wide, so it ignores every activity except
				// the one that showed this dialog.
				if (activity != context) {
					return;
				}
				app.unregisterActivityLifecycleCallbacks(this);
				// Compares against the dialog captured at show time; if a newer show replaced it,
				// the newer dialog's fields are left alone.
				if (dialog == shown) {
					dialog = null;
					np = null;
					listener = null;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/**
	 * Acts only on the latest dialog; earlier dialogs replaced by show are no longer reachable
	 * from here.
	 */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sureBtn:
			listener.ensure(np);
			break;
		default:
			break;
		}
	}

	public interface OnNumberPickerListener {
		public void cancle();
		public void ensure(NumberPicker np);
	}

}
