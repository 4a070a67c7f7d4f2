package com.dalvatra.meiliwenhua.fragment;

import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.readAll;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.PopupWindow;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
		return start(type, nextIntent(from, type));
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
			return JSON.parseObject(new String(readAll(conn.getInputStream()), "UTF-8"));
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
