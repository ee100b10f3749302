/*
 * Gives the tests one pattern: open an activity through the manifest, act on its views, then call
 * next, which is nextIntent followed by open. waitUntil alternates main-looper idling with short
 * sleeps, so the work that screens start on other threads can post its results and have them
 * delivered. afterItsLoad is for conditions that cannot be polled: it joins the threads that
 * opening created and rethrows their failures.
 */
package com.braleria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.DirectoryServer;

/**
 * Test and run helpers: the stand-in server, waiting on the app's own threads, following the
 * intents a screen starts as the system would, and pictures of screens.
 */
public final class Screens {

	private Screens() {
	}

	/** Starts the stand-in server once per JVM and points the app at it. */
	public static DirectoryServer server() {
		DirectoryServer.startForApp();
		// Returns the server so a test can change its answers, as StartUpSyncTest does with the
		// version.
		return DirectoryServer.running();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		// The condition is checked before the deadline, so a condition that already holds returns
		// at once after one final idle.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Idling delivers the messages that background work has posted to the main thread. The
			// 20 ms sleep gives those threads time to run.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// This final idle runs anything that was posted just as the condition became true.
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the next intent the activity starts. */
	public static Intent nextIntent(Activity from) {
		// A one-element array lets the lambda store its result. getNextStartedActivity takes the
		// intent off the queue, so the same start is never returned twice.
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the activity that the intent resolves to through the manifest, and shows it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// Resolving through the package manager lets intents that carry only an action, such as
		// the splash's, reach the activity the manifest declares for them.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (ri == null) {
			throw new AssertionError("nothing answers " + intent);
		}
		Class<T> c = (Class<T>) Class.forName(ri.activityInfo.name);
		// setup takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Follows the next intent the activity starts. */
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		return open(nextIntent(from));
	}

	/** Draws the activity's window into target/NAME.png. */
	public static File shot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// The bitmap uses the decor view's laid-out size. A width or height of 0 makes
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path is relative to the working directory, and the target directory must already
		// exist for the stream to open.
		File f = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Opens a screen, waits for the threads it starts and rethrows what any of them threw. */
	public static <T> T afterItsLoad(Callable<T> open) throws Throwable {
		// This snapshot tells which threads the opening code started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler records the latest uncaught exception from any thread, and the
		// finally block restores the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		try {
			T screen = open.call();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// The screens' loads run on plain threads; the HTTP client's keep-alive timer is a daemon.
				if (!before.contains(t) && !t.isDaemon()) {
					// Each new non-daemon thread gets up to 10 seconds. A thread still running
					// after that is not reported.
					t.join(10000);
				}
			}
			ShadowLooper.idleMainLooper();
			if (thrown[0] != null) {
				// Rethrowing after the joins and the idle makes a failure on a load thread fail
				// the test itself.
				throw thrown[0];
			}
			return screen;
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
