/*
 * Robolectric tests of the main menu and the EPA screen. Each menu button must open its screen,
 * and each quick link must open its page in a VIEW intent. Every screen's back-to-main button must
 * return to MainActivity with FLAG_ACTIVITY_CLEAR_TOP. Setup opens and closes a TableController
 * before each test, and Screens.shot renders screens with native graphics.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.braleria.utilities.TableController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The main menu and the EPA screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

	@Before
	public void setUp() {
		Screens.server();
		// The bundled database is in place, as after start-up.
		new TableController(RuntimeEnvironment.getApplication()).close();
	}

	@Test
	public void buttonsOpenTheirScreensAndQuickLinksTheirPages() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.shot(main, "main");
		// Pairs of a button id and the activity class it must start.
		Object[][] screens = {
				{R.id.locator_button, LocatorMapActivity.class}, {R.id.pricing_button, SelectNearbyActivity.class},
				{R.id.containers_button, ContainersActivity.class}, {R.id.whats_this_button, WhatsThisActivity.class},
				{R.id.metal_list_button, MetalListActivity.class}, {R.id.about_us_button, AboutActivity.class},
				{R.id.ql_questions, EpaActivity.class}};
		for (Object[] s : screens) {
			main.findViewById((Integer) s[0]).performClick();
			// Screens.next builds the started activity, so its class and intent can be checked.
			Activity screen = Screens.next(main);
			assertEquals(s[1], screen.getClass());
			if (screen instanceof SelectNearbyActivity) {
				// Pricing reaches the nearby list with type "10"; ContainersTest uses "11" for the
				// containers route.
				assertEquals("10", screen.getIntent().getStringExtra(SelectNearbyActivity.INTENT_TYPE));
			}
		}
		// Pairs of a view id and the page URI it must open.
		Object[][] links = {
				{R.id.braleria_call, "http://www.company.example/home/products"},
				{R.id.ql_braleria_url, "http://www.company.example"},
				{R.id.ql_youtube, "http://www.youtube.com/user/exampleapp"},
				{R.id.ql_fb, "http://www.facebook.com/pages/Example-App/100000000000000#!/pages/Example-App/100000000000000"},
				{R.id.ql_twitter, "http://twitter.com/exampleapp"}};
		for (Object[] l : links) {
			main.findViewById((Integer) l[0]).performClick();
			Intent page = Screens.nextIntent(main);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			// Compared as parsed Uris, so the string must match exactly, fragment included.
			assertEquals(Uri.parse((String) l[1]), page.getData());
		}
	}

	@Test
	public void epaButtonOpensTheEpaPage() throws Exception {
		EpaActivity epa = Robolectric.buildActivity(EpaActivity.class).setup().get();
		Screens.shot(epa, "epa");
		// The button opens the EPA page through a VIEW intent.
		epa.findViewById(R.id.epa_button).performClick();
		Intent page = Screens.nextIntent(epa);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("http://www.epa.gov/wastes/conserve/materials/ecycling/basic.htm"), page.getData());
	}

	@Test
	public void everyScreensMainButtonReturnsToMain() throws Exception {
		// Pairs of a screen class and the id of its main button.
		Object[][] screens = {
				{LocatorMapActivity.class, R.id.map_back_to_main}, {LocatorRecentActivity.class, R.id.recent_back_to_main},
				{LocatorAllActivity.class, R.id.listall_back_to_main}, {RecyclerDetailActivity.class, R.id.recycer_back_to_main},
				{SelectNearbyActivity.class, R.id.nearby_back_to_main}, {SelectRecentActivity.class, R.id.recent_back_to_main},
				{PricingActivity.class, R.id.pricing_back_to_main}, {MetalListActivity.class, R.id.dm_back_to_main},
				{MetalDetailActivity.class, R.id.mdetail_back_to_main}, {ContainersActivity.class, R.id.container_back_to_main},
				{ContainerFormActivity.class, R.id.cform_back_to_main}, {ContainerSelectActivity.class, R.id.cform2_back_to_main},
				{ContainerMetalActivity.class, R.id.cform3_back_to_main}, {WhatsThisActivity.class, R.id.whats_this_back_to_main},
				{AboutActivity.class, R.id.about_back_to_main}, {EpaActivity.class, R.id.epa_back_to_main}};
		// Each screen gets the extras it is started with: a recycler id, the list type, a metal.
		Bundle extras = new Bundle();
		// Every recycler-id key gets 1001, so any screen that loads a recycler has one.
		for (String key : new String[] {RecyclerDetailActivity.RECYCLER_ID, PricingActivity.RECYCLER_ID,
				ContainerFormActivity.RECYCLER_ID, ContainerSelectActivity.RECYCLER_ID, ContainerMetalActivity.RECYCLER_ID}) {
			extras.putString(key, "1001");
		}
		extras.putString(SelectNearbyActivity.INTENT_TYPE, "10");
		extras.putString(SelectRecentActivity.INTENT_TYPE, "10");
		// An image path under metals, for the metal detail screen.
		extras.putString(MetalDetailActivity.METAL_IMAGE, "metals/cast_iron.png");
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Class<Activity> c = (Class<Activity>) s[0];
			// Each screen is built with the same bundle; setup runs create, start and resume so
			// that the button exists.
			Activity screen = Robolectric.buildActivity(c, new Intent().putExtras(extras)).setup().get();
			screen.findViewById((Integer) s[1]).performClick();
			Intent back = Screens.nextIntent(screen);
			// The simple class name is the assertion message, so a failure names the screen.
			assertEquals(c.getSimpleName(), MainActivity.class.getName(), back.getComponent().getClassName());
			// With CLEAR_TOP, the screens above a running MainActivity are closed instead of a new
			// one being stacked on top.
			assertTrue(c.getSimpleName(), (back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}
}
