// Family B's on/off switch: a tap flips it and tells the listener; turnOn()/turnOff() set it silently.
package com.dalvatra.meiliwenhua.ui;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchButton extends com.dalvatra.meiliwenhua.util.SwitchButton {

	public interface OnStateChangeListener {
		void onStateChanged(boolean isOn);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void turnOn() {
		setState(true);
	}

	public void turnOff() {
		setState(false);
	}

	public void setOnStateChangeListener(final OnStateChangeListener listener) {
		setOnChangeListener(new OnChangeListener() {
			@Override
			public void onChange(com.dalvatra.meiliwenhua.util.SwitchButton sb, boolean state) {
				listener.onStateChanged(state);
			}
		});
	}
}
