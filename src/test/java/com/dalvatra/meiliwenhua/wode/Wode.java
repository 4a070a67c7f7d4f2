package com.dalvatra.meiliwenhua.wode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Little helpers shared by the "my account" job tests. */
final class Wode {
	private Wode() {
	}

	/** The double-tap guard's last tap is a static of the app: a test starts with none. */
	static void forgetTaps() throws Exception {
		Field last = ButCommonUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, Long.MIN_VALUE / 2);
	}

	static void login(String phone, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.etPhone, phone);
		type(a, R.id.etPwd, pwd);
		tapAndWaitForToast(a, R.id.tvLogin, "登录成功！");
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps into a field (it takes the focus, which Robolectric's activity reports only when told) and types. */
	static void typeInto(Activity a, int id, String text) {
		View field = a.findViewById(id);
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		type(a, id, text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps after the double-tap guard's half second. */
	static void tap(View v) {
		Await.idleFor(600);
		v.performClick();
	}

	static void tapAndWaitForToast(View v, String toast) {
		ShadowToast.reset();
		tap(v);
		waitForToast(toast);
	}

	static void tapAndWaitForToast(Activity a, int id, String toast) {
		tapAndWaitForToast(a.findViewById(id), toast);
	}

	static void waitForToast(String toast) {
		try {
			Await.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			throw new AssertionError("no toast " + toast + ", last: " + ShadowToast.getTextOfLatestToast());
		}
	}

	static <T extends Activity> T start(Class<T> type, Intent it) {
		return Robolectric.buildActivity(type, it).setup().get();
	}

	static Intent nextIntent(Activity from, Class<?> type) {
		Await.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		return it;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		return start(type, nextIntent(from, type));
	}

	/** The screen started for a result, which the caller later answers with {@link #answer}. */
	static ShadowActivity.IntentForResult nextForResult(Activity from, Class<?> type) {
		Await.until(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult it = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).getNextStartedActivity();
		if (type != null) {
			assertEquals(type.getName(), it.intent.getComponent().getClassName());
		}
		return it;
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

	static ListAdapter adapter(AbsListView list) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	static int rows(AbsListView list) {
		ListAdapter adapter = adapter(list);
		return adapter == null ? 0 : adapter.getCount();
	}

	static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	static ListView list(Fragment f) {
		return ((PullToRefreshListView) f.getView().findViewById(R.id.lvList)).getRefreshableView();
	}

	/** A shown row of the list whose TextView id has this text. */
	static View rowWith(AbsListView list, int id, String text) {
		ListAdapter adapter = adapter(list);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (text.equals(text(row, id))) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static View row(AbsListView list, int position) {
		return adapter(list).getView(position, null, list);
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

	/** The latest dialog's confirm button (layout alertdialoginfo). */
	static void confirmDialog(String text) {
		Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(text, ((TextView) dlg.findViewById(R.id.info)).getText().toString());
		dlg.findViewById(R.id.ok).performClick();
	}
}
