package com.dalvatra.meiliwenhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.home.ReplyActivity;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Little helpers the job tests share: typing, reading, tapping, toasts, the screens started, list rows, files. */
public final class Screens {
	private Screens() {
	}

	/** Types the text into the screen's field. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The text of the TextView with this id under a view. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of the screen's TextView with this id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the dialog's TextView with this id. */
	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Every text shown under a view. */
	public static List<String> texts(ViewGroup parent) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof TextView) {
				texts.add(((TextView) v).getText().toString());
			} else if (v instanceof ViewGroup) {
				texts.addAll(texts((ViewGroup) v));
			}
		}
		return texts;
	}

	/** The text of the TextView with this id in each row of a list, its header rows left out. */
	public static List<String> texts(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			texts.add(text(row(list, i), id));
		}
		return texts;
	}

	/** The double-tap guard's last tap is a static of the app: a test starts with none. */
	public static void forgetTaps() throws Exception {
		Field last = ButCommonUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, Long.MIN_VALUE / 2);
	}

	/** Taps after the double-tap guard's half second. */
	public static void tap(View v) {
		Await.idleFor(600);
		v.performClick();
	}

	/** Waits until the latest toast shows this text. */
	public static void waitForToast(String toast) {
		try {
			Await.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			throw new AssertionError("no toast " + toast + ", last: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Taps the view at once and waits until the latest toast shows this text. */
	public static void tapAndWaitForToast(View v, String toast) {
		ShadowToast.reset();
		v.performClick();
		waitForToast(toast);
	}

	/** Taps the screen's view with this id at once and waits until the latest toast shows this text. */
	public static void tapAndWaitForToast(Activity a, int id, String toast) {
		tapAndWaitForToast(a.findViewById(id), toast);
	}

	/** Taps the view after the double-tap guard's half second and waits until the latest toast shows this text. */
	public static void tapAfterGuardAndWaitForToast(View v, String toast) {
		ShadowToast.reset();
		tap(v);
		waitForToast(toast);
	}

	/** Taps the screen's view with this id after the double-tap guard's half second and waits for the toast. */
	public static void tapAfterGuardAndWaitForToast(Activity a, int id, String toast) {
		tapAfterGuardAndWaitForToast(a.findViewById(id), toast);
	}

	/** Opens a screen with this intent. */
	public static <T extends Activity> T start(Class<T> type, Intent it) {
		return Robolectric.buildActivity(type, it).setup().get();
	}

	/** The intent of the screen `from` started, which must be of this class. */
	public static Intent nextIntent(Activity from, Class<?> type) {
		Await.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		return it;
	}

	/** The screen `from` started, opened with the intent it was given. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return start(type, nextIntent(from, type));
	}

	/** The screen started for a result (each start is seen once); of this class unless the class is null. */
	public static ShadowActivity.IntentForResult nextForResult(Activity from, Class<?> type) {
		Await.until(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult it = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).getNextStartedActivity();
		if (type != null) {
			assertEquals(type.getName(), it.intent.getComponent().getClassName());
		}
		return it;
	}

	/** Types the account into family B's login screen, taps 登录 and waits for the toast. */
	public static LoginActivity login(String phone, String pwd, String toast) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.etPhone, phone);
		type(a, R.id.etPwd, pwd);
		tapAndWaitForToast(a, R.id.tvLogin, toast);
		return a;
	}

	/** Logs in through family B's login screen and lets its login broadcast go out. */
	public static void login(String phone, String pwd) {
		login(phone, pwd, "登录成功！");
		Await.idleFor(600); // the login broadcast goes out half a second later
	}

	/** Opens the ReplyActivity the screen asked for, types the text and hands its result back. */
	public static void write(Activity from, String content) {
		Await.until(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(ReplyActivity.class.getName(), asked.intent.getComponent().getClassName());
		ReplyActivity reply = start(ReplyActivity.class, asked.intent);
		type(reply, R.id.etValue, content);
		reply.findViewById(R.id.tvSubmit).performClick();
		assertTrue(reply.isFinishing());
		shadowOf(from).receiveResult(asked.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
	}

	/** Checks the text of the latest dialog (layout alertdialoginfo) and taps its confirm button. */
	public static void confirmDialog(String text) {
		// a waiting dialog can be the latest one until the confirm dialog opens
		Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.info) != null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(text, ((TextView) dlg.findViewById(R.id.info)).getText().toString());
		dlg.findViewById(R.id.ok).performClick();
	}

	/** The ListView of the pull-to-refresh list lvList under a view. */
	public static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.lvList)).getRefreshableView();
	}

	/** The ListView of the screen's pull-to-refresh list lvList. */
	public static ListView list(Activity a) {
		return list(a.getWindow().getDecorView());
	}

	/** The ListView of the fragment's pull-to-refresh list lvList. */
	public static ListView list(Fragment f) {
		return list(f.getView());
	}

	/** A list's adapter, the wrapper of its header rows left out. */
	public static Adapter adapter(AdapterView<?> list) {
		Adapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	/** The rows of a list or grid, its header and footer rows left out. */
	public static int rows(AdapterView<?> list) {
		Adapter adapter = adapter(list);
		if (adapter != null && list instanceof StaggeredGridView) {
			StaggeredGridView grid = (StaggeredGridView) list;
			return adapter.getCount() - grid.getHeaderViewsCount() - grid.getFooterViewsCount();
		}
		return adapter == null ? 0 : adapter.getCount();
	}

	/** A fresh view of row i (a list's header rows left out): its taps work like the shown row's. */
	public static View row(AdapterView<?> list, int i) {
		int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		return list.getAdapter().getView(headers + i, null, list);
	}

	/** Taps row i as a finger does (a list's header rows left out). */
	public static void tapRow(AdapterView<?> list, int i) {
		int position = (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0) + i;
		list.performItemClick(row(list, i), position, position);
	}

	/** A small real picture file on the phone, in the format its name ends with. */
	public static File picture(String name, int rgb) throws Exception {
		return picture(name, rgb, 64, 48);
	}

	/** A real picture file of this size on the phone, in the format its name ends with. */
	public static File picture(String name, int rgb, int width, int height) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, new Color(rgb).getRGB());
			}
		}
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
		return file;
	}

	/** A GET through the proxy, as the image loader and the downloader do: the body's bytes. */
	public static byte[] fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			assertEquals(200, conn.getResponseCode());
			return readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/** All the bytes of a stream. */
	public static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
