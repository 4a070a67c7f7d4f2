// Confirm dialog of UpdateHelper: a message with cancel and OK buttons
package com.dalvatra.meiliwenhua.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

/**
 * A dialog showing one message with cancel and OK buttons, which reports the tapped button through
 * the matching callback; either callback may be null.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

	public interface CustomOnClickListener {
		public void click();
	}

	private String message;
	private CustomOnClickListener cancelClick;
	private CustomOnClickListener okClick;

	public CustomDialog(Context context, String message, CustomOnClickListener cancelClick,
			CustomOnClickListener okClick, int style) {
		super(context, R.style.Dialog_Full1);
		this.message = message;
		this.cancelClick = cancelClick;
		this.okClick = okClick;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views only exist after setContentView, so the message and click wiring are applied
		// when the dialog is first created.
		setContentView(R.layout.update_custom_dialog);
		((TextView) findViewById(R.id.custom_dialog_message)).setText(message);
		((Button) findViewById(R.id.custom_dialog_cancel)).setOnClickListener(this);
		((Button) findViewById(R.id.custom_dialog_ok)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissing comes first, so the dialog closes even without a callback, and a callback
		// that opens another dialog runs after this one is gone.
		dismiss();
		// Clicks from any other view id are ignored after dismissal.
		switch (v.getId()) {
		case R.id.custom_dialog_cancel:
			if (cancelClick != null) {
				cancelClick.click();
			}
			break;
		case R.id.custom_dialog_ok:
			if (okClick != null) {
				okClick.click();
			}
			break;
		}
	}
}
