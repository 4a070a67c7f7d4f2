package com.dalvatra.meiliwenhua.util;

// Auto-advances a ViewFlow carousel on the UI thread; only the most recently started timer runs.
import android.os.Handler;
import android.os.Looper;

import com.dalvatra.meiliwenhua.widget.ViewFlow;

public class ChangePageManager {

	/** True while a timer runs; clearing it lets the next changePage2() start a new one. */
	public static boolean isStart = false;
	private static ChangePageManager running;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int pageCount;
	private ViewFlow viewFlow;
	private int period;

	private final Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			if (running != ChangePageManager.this) {
				return;
			}
			viewFlow.setSelection((viewFlow.getSelectedItemPosition() + 1) % pageCount);
			handler.postDelayed(this, period);
		}
	};

	public void init(int pageCount, ViewFlow viewFlow, int period) {
		this.pageCount = pageCount;
		this.viewFlow = viewFlow;
		this.period = period;
	}

	public void changePage2() {
		if (isStart || viewFlow == null || pageCount <= 1) {
			return;
		}
		if (running != null) {
			running.handler.removeCallbacks(running.nextPage);
		}
		running = this;
		isStart = true;
		handler.postDelayed(nextPage, period);
	}
}
