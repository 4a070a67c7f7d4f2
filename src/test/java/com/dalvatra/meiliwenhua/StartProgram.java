package com.dalvatra.meiliwenhua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.ServerRule;

/**
 * Starts the program as its host would: the replacement server with the proxy settings pointing at
 * it (ServerRule), MyApplication from the manifest (Robolectric), then the manifest's launcher
 * activity, followed only as far as its own buttons go. Writes a PNG of each screen to
 * target/screens/. Not a test: surefire's default includes leave it out; run it with
 * {@code mvn -B test -Dtest=StartProgram}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();
		settle(1000);
		int shot = 1;
		ViewPager guide = screen.findViewById(R.id.vp_pages);
		if (guide != null) {
			for (int page = 0; page < guide.getAdapter().getCount(); page++) {
				guide.setCurrentItem(page, false);
				Await.idleFor(300);
				save(screen, shot++ + "-guide" + (page + 1));
			}
			screen.findViewById(R.id.start).performClick();
		}
		Intent next = shadowOf(screen).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		settle(6000);
		save(main, shot + "-main");
	}

	/** Lets the program run for a while: its replies arrive and its main looper works through them. */
	private static void settle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Await.idleFor(100);
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + new File(dir, name + ".png").getAbsolutePath());
	}
}
