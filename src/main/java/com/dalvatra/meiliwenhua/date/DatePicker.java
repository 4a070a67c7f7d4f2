package com.dalvatra.meiliwenhua.date;

// The date picker shown by date.DatePickerDialog.
import android.content.Context;
import android.util.AttributeSet;

public class DatePicker extends android.widget.DatePicker {

	public DatePicker(Context context) {
		super(context);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
