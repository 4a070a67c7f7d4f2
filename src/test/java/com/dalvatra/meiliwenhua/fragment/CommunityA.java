package com.dalvatra.meiliwenhua.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.MainFragmentActivity;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.imagechoose.ImageItem;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.wangli.FinalHttp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Little helpers shared by the community tests: screens opened and closed, taps, and what other members do on the server. */
abstract class CommunityA {
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void freshProcess() {
		FinalHttp.getInstance().clearCache();
		SheQuHomeActivity.shepupage = 0;
		MainFragmentActivity.page = 0;
		ShadowToast.reset();
	}

	/** Closes the screens the test opened, as leaving the app does; the tabs' fragments are shared singletons. */
	@After
	public void closeScreens() {
		Collections.reverse(opened);
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
	}

	<T extends Activity> T start(Class<T> type, Intent it) {
		ActivityController<T> c = Robolectric.buildActivity(type, it).setup();
		opened.add(c);
		Await.idleFor(100);
		return c.get();
	}

	/** Back on a screen after another one closed over it. */
	void resume(Activity a) {
		for (ActivityController<?> c : opened) {
			if (c.get() == a) {
				c.pause().resume();
				Await.idleFor(100);
				return;
			}
		}
	}

	/** The screen `from` started, opened with the intent it was given. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		return start(type, started(from, type));
	}

	static Intent started(Activity from, Class<?> type) {
		Await.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		return it;
	}

	/** The home page's 社区 tile, as a logged-in user reaches the community. */
	SheQuHomeActivity openCommunity() {
		MainFragmentActivity main = start(MainFragmentActivity.class, null);
		tapCommunityTile(main);
		return next(main, SheQuHomeActivity.class);
	}

	static void tapCommunityTile(MainFragmentActivity main) {
		Await.until(() -> main.findViewById(R.id.sygridview) != null);
		GridView tiles = (GridView) main.findViewById(R.id.sygridview);
		tiles.performItemClick(tiles, 6, 6);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Await.idleFor(100);
	}

	static void tapAndWaitForToast(View v, String toast) {
		ShadowToast.reset();
		v.performClick();
		Await.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void tapAndWaitForToast(Activity a, int id, String toast) {
		tapAndWaitForToast(a.findViewById(id), toast);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The row on screen at the adapter position, once the list has laid it out. */
	static View row(AbsListView list, int position) {
		for (int i = 0; i < 100; i++) {
			Await.idleFor(50);
			int child = position - list.getFirstVisiblePosition();
			if (child >= 0 && child < list.getChildCount()) {
				return list.getChildAt(child);
			}
		}
		throw new AssertionError("row " + position + " not shown");
	}

	static Dialog latestDialog() {
		Await.idleFor(100);
		return ShadowDialog.getLatestDialog();
	}

	/** Picks an emoji from the panel the 表情 button opened. */
	static void pickEmoji(int index) {
		Await.idleFor(100);
		PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView faces = (GridView) panel.getContentView().findViewById(R.id.faceGradView);
		faces.performItemClick(faces, index, index);
		Await.idleFor(100);
	}

	/** A small real picture file on the phone. */
	static File picture(String name, int rgb) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, new Color(rgb).getRGB());
			}
		}
		ImageIO.write(image, "png", file);
		return file;
	}

	/** Chosen pictures as the image chooser keeps them: ImageItem rows in FinalDb. */
	static void choose(File... pictures) {
		int id = 1;
		for (File picture : pictures) {
			ImageItem item = new ImageItem();
			item.setImageId(String.valueOf(id++));
			item.setImagePath(picture.getAbsolutePath());
			item.setSelected(true);
			AppApplication.instance.getFinalDb().save(item);
		}
	}

	// ---- the server, as other members and the site see it ----

	/** A GET on the replacement server's path with the given name/value pairs; the answer as JSON. */
	static JSONObject call(String path, String... params) throws Exception {
		StringBuilder url = new StringBuilder("http://www.community-test.example").append(path);
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return JSON.parseObject(new String(out.toByteArray(), "UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/** A member uploads a photo into one of their albums. */
	static void upload(String userId, String albumId, File photo) throws Exception {
		String boundary = "----photo" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "user_id", userId }, { "catid", "0" }, { "albumid", albumId } };
		for (String[] f : fields) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"" + photo.getName()
				+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		body.write(java.nio.file.Files.readAllBytes(photo.toPath()));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL("http://www.community-test.example/profile/api/add_swfuploadpicweb.php").openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.getOutputStream().write(body.toByteArray());
		assertEquals(200, conn.getResponseCode());
		conn.disconnect();
	}

	static JSONArray rows(JSONObject reply) {
		Object data = reply.get("data");
		return data instanceof JSONArray ? (JSONArray) data : new JSONArray();
	}

	/** A member posts to their feed. */
	static void post(String userId, String message) throws Exception {
		call("/profile/api/add_ecs_home_dynamic.php", "user_id", userId, "message", message, "morepicweb", "", "picnum", "0");
	}

	/** What a member's feed holds, newest first. */
	static JSONArray feedOf(String userId) throws Exception {
		return rows(call("/profile/api/get_ecs_home_feed.php", "user_id", userId, "currentPage", "1", "pageSize", "1000"));
	}

	static JSONArray albumsOf(String userId) throws Exception {
		return rows(call("/profile/api/get_ecs_home_album.php", "user_id", userId));
	}

	static JSONArray photosIn(String userId, String albumId) throws Exception {
		return rows(call("/profile/api/get_ecs_home_pic.php", "user_id", userId, "albumid", albumId));
	}
}
