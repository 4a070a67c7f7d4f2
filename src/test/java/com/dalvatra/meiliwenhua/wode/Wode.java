package com.dalvatra.meiliwenhua.wode;

import static com.dalvatra.meiliwenhua.Screens.adapter;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;

import org.robolectric.shadows.ShadowActivity;

/** Little helpers shared by the "my account" job tests. */
final class Wode {
	private Wode() {
	}

	/** Taps into a field (it takes the focus, which Robolectric's activity reports only when told) and types. */
	static void typeInto(Activity a, int id, String text) {
		View field = a.findViewById(id);
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		type(a, id, text);
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	static void answer(Activity to, ShadowActivity.IntentForResult asked, Activity finished) {
		shadowOf(to).receiveResult(asked.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		Await.idleFor(100);
	}

	/** Picks a row of AreaChooseActivity by name and hands its answer back. */
	static void chooseArea(Activity to, ShadowActivity.IntentForResult asked, String name) {
		AreaChooseActivity area = start(AreaChooseActivity.class, asked.intent);
		rowWith((ListView) area.findViewById(R.id.address), R.id.address, name).performClick();
		answer(to, asked, area);
	}

	/** A shown row of the list whose TextView id has this text. */
	static View rowWith(AbsListView list, int id, String text) {
		Adapter adapter = adapter(list);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (text.equals(text(row, id))) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The host's fragment of this class. */
	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
