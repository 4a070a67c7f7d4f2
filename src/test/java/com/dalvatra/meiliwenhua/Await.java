package com.dalvatra.meiliwenhua;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wangli.FinalHttp;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Waits for the app's background requests: idles the main looper until a condition holds. */
public final class Await {
	private Await() {
	}

	public static void until(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not reached in time");
	}

	/** Waits until every FinalHttp request sent so far is answered, then handles the answers. */
	public static void answered() {
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(FinalHttp.class, "EXECUTOR");
		until(() -> requests.getActiveCount() == 0);
		idleFor(100);
	}

	/** Runs the main looper's tasks that fall due within the given time. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
