/*
 * Checks that the splash starts the marketing screen through an intent whose action is the
 * marketing class name and which has no component, so only the manifest can route it. The test
 * resolves it the same way the system would, then checks that the marketing start button is shown
 * and that the splash is finishing.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void server() {
		Screens.server();
	}

	@Test
	public void splashHandsOnToMarketingThroughTheManifest() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Screens.nextIntent(splash);
		assertEquals(MarketingActivity.class.getName(), next.getAction());
		// A null component proves that the routing depends on the manifest's intent filter, not on
		// a class reference.
		assertEquals(null, next.getComponent());
		Activity marketing = Screens.open(next);
		assertTrue(marketing instanceof MarketingActivity);
		assertTrue(marketing.findViewById(R.id.splash_start_button).isShown());
		assertTrue(splash.isFinishing());
	}
}
