/*
 * Opens whatever activity the manifest names as launcher for the package, follows the one intent
 * it starts, then prints both class names and the path of the PNG that Screens.shot writes. It
 * asserts nothing and fails only if resolving, waiting or drawing fails.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Starts the app from its launcher activity against the
 * stand-in server, follows the screens it opens by itself, and leaves target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		Screens.server();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.braleria.android");
		Activity screen = Screens.open(launch);
		System.out.println("started " + screen.getClass().getName());
		// If the launcher activity starts nothing within the wait limit of Screens.waitUntil, this
		// throws.
		screen = Screens.next(screen);
		System.out.println("showing " + screen.getClass().getName() + ": "
				+ Screens.shot(screen, "app-start").getAbsolutePath());
	}
}
