/*
 * Builds an AlertDialog whose body is a date picker preset from the constructor arguments, and
 * routes both buttons to the dialog's own onClick. Only the positive button reaches the listener;
 * the negative button just lets the dialog close.
 */
package com.dalvatra.meiliwenhua.date;

// A date dialog: 确定 reports the picked year, month (0-based) and day to the listener.
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final DatePicker datePicker;
	private final OnDateSetListener listener;

	public DatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
			int dayOfMonth) {
		super(context);
		this.listener = listener;
		datePicker = new DatePicker(context);
		// With a null change listener, the picked value is read only when the positive button is
		// pressed.
		datePicker.init(year, monthOfYear, dayOfMonth, null);
		setView(datePicker);
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			// Clearing focus commits any value still being typed into a picker field before it is
			// read.
			datePicker.clearFocus();
			listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth());
		}
	}
}
