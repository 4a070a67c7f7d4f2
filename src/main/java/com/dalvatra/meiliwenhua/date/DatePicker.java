package com.dalvatra.meiliwenhua.date;

// The date picker shown by date.DatePickerDialog.
import android.content.Context;

public class DatePicker extends android.widget.DatePicker {

	public DatePicker(Context context) {
		super(context);
	}
}
