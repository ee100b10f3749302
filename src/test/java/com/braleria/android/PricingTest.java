/*
 * Covers the pricing flow with the default time zone set to America/Chicago before each test and
 * restored afterward, because the as-of date text depends on it. The first test sets a last known
 * GPS fix, follows Main, then the nearby list, then pricing, then the detail, and checks that
 * choosing a recycler stores it as recent. The second test walks the category menu of one
 * recycler. The third covers a missing location fix and a recycler without prices. The helpers
 * text, shown and visibleMenu turn a view, the price adapter or the options menu into one string,
 * so each assertion compares a single value.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braleria.model.BusinessMetal;
import com.braleria.utilities.TableController;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** Main -> Pricing -> nearby recycler -> its prices -> metal detail, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PricingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void server() {
		Screens.server();
		// The as-of date is the device's day; the stand-in's recyclers are in Chicago.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
	}

	@After
	public void restoreZone() {
		// Without this, the Chicago default would carry over into later test classes in the same
		// JVM.
		TimeZone.setDefault(zone);
	}

	@Test
	public void mainPricingNearbyRecyclerListsPricesAsOfNewestChange() throws Exception {
		// The nearby list measures distance from this fix, which is why the first row reads "0.1
		// miles".
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.85);
		here.setLongitude(-87.66);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MainActivity main = Screens.open(new Intent(MainActivity.class.getName()));
		main.findViewById(R.id.pricing_button).performClick();
		SelectNearbyActivity nearby = Screens.next(main);
		ListView recyclers = nearby.getListView();
		Screens.waitUntil(() -> recyclers.getChildCount() > 0);
		assertEquals("Lakeshore Metal Recovery", text(recyclers.getChildAt(0), R.id.list_name));
		assertEquals("0.1 miles", text(recyclers.getChildAt(0), R.id.list_distance));

		shadowOf(recyclers).performItemClick(0);
		PricingActivity pricing = Screens.next(nearby);
		// Opening pricing from the nearby list must leave exactly one recent recycler, which the
		// count of 1 checks.
		TableController tc = new TableController(app);
		Cursor recent = tc.getRecentRecyclers(20);
		assertEquals(1, recent.getCount());
		recent.close();
		tc.close();
		// pricing_data is shown only after the load completes, so every read below sees the loaded
		// rows.
		Screens.waitUntil(() -> pricing.findViewById(R.id.pricing_data).isShown());
		Screens.shot(pricing, "pricing");
		assertEquals("Lakeshore Metal Recovery", text(pricing.getWindow().getDecorView(), R.id.pricing_recycler_name));
		assertEquals("Current as of March 12, 2024", text(pricing.getWindow().getDecorView(), R.id.as_of_date));
		// Each row becomes "metal price;". The menu checks in the next test show that the first
		// list is the Non-Ferrous category.
		assertEquals("#2 Copper $3.10;Aluminum Cans $0.55;Bare Bright Copper $3.45;Yellow Brass $2.05/lb;", shown(pricing));

		shadowOf(pricing.getListView()).performItemClick(0);
		MetalDetailActivity detail = Screens.next(pricing);
		assertEquals("#2 Copper", text(detail.getWindow().getDecorView(), R.id.mdetail_name));
	}

	@Test
	public void pricingSplitsCategoriesByMenuAndDatesByNewestChange() throws Exception {
		// The recycler is opened directly by id. Its as-of date differs from the first test's, so
		// the date follows the newest change of the recycler that was opened.
		PricingActivity p = Screens.open(new Intent(app, PricingActivity.class).putExtra(PricingActivity.RECYCLER_ID, "1003"));
		Screens.waitUntil(() -> p.findViewById(R.id.pricing_data).isShown());
		assertEquals("Current as of March 4, 2024", text(p.getWindow().getDecorView(), R.id.as_of_date));
		assertEquals("Insulated Copper Wire $1.40;Stainless Steel $0.60;", shown(p));
		// The item for the current category is hidden. Here Non-Ferrous is missing, which shows
		// that Non-Ferrous is the category on screen.
		assertEquals("Ferrous;Electronic;", visibleMenu(p));

		shadowOf(p).clickMenuItem(R.id.menu_ferrous);
		assertEquals("Price List (Ferrous)", text(p.getWindow().getDecorView(), R.id.pricing_title));
		assertEquals("Heavy Melting Steel $185/ton;", shown(p));
		assertEquals("Non-Ferrous;Electronic;", visibleMenu(p));

		shadowOf(p).clickMenuItem(R.id.menu_electronic);
		assertEquals("Price List (Electronic)", text(p.getWindow().getDecorView(), R.id.pricing_title));
		// "CALL" comes through as the price text unchanged.
		assertEquals("Cell Phones CALL;Circuit Boards $2.75;", shown(p));
		assertEquals("Non-Ferrous;Ferrous;", visibleMenu(p));
	}

	@Test
	public void noFixAndNoMetalsShowTheirNoDataViews() throws Exception {
		SelectNearbyActivity nearby = Screens.open(new Intent(app, SelectNearbyActivity.class)
				.putExtra(SelectNearbyActivity.INTENT_TYPE, "10"));
		Screens.waitUntil(() -> nearby.findViewById(R.id.no_data).isShown());
		assertEquals(app.getString(R.string.gps_fail), text(nearby.getWindow().getDecorView(), R.id.no_data));
		assertEquals("Recent;", visibleMenu(nearby));
		shadowOf(nearby).clickMenuItem(R.id.menu_recent_selector);
		// Switching to the recent list finishes the nearby screen instead of keeping it behind.
		assertTrue(nearby.isFinishing());
		SelectRecentActivity recent = Screens.next(nearby);
		Screens.waitUntil(() -> recent.findViewById(R.id.no_data).isShown());
		assertEquals("Nearby;", visibleMenu(recent));
		shadowOf(recent).clickMenuItem(R.id.menu_nearby_selector);
		// Switching back carries over the same INTENT_TYPE value, "10".
		assertEquals("10", Screens.nextIntent(recent).getStringExtra(SelectNearbyActivity.INTENT_TYPE));

		// This recycler has no metals, so no_pricing_data shows and pricing_data stays hidden.
		PricingActivity p = Screens.open(new Intent(app, PricingActivity.class).putExtra(PricingActivity.RECYCLER_ID, "1006"));
		Screens.waitUntil(() -> p.findViewById(R.id.no_pricing_data).isShown());
		assertFalse(p.findViewById(R.id.pricing_data).isShown());
	}

	/**
	 * The cast means the id must name a TextView somewhere under root.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Casts each adapter item to BusinessMetal and appends "metal price;", for example "Heavy
	 * Melting Steel $185/ton;". An empty adapter gives "".
	 */
	private static String shown(PricingActivity p) {
		ListAdapter a = p.getListView().getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			BusinessMetal m = (BusinessMetal) a.getItem(i);
			s.append(m.getMetal()).append(' ').append(m.getPrice()).append(';');
		}
		return s.toString();
	}

	/**
	 * Builds a fresh RoboMenu and calls onCreateOptionsMenu and then onPrepareOptionsMenu, as the
	 * system does before showing the menu. Visibility therefore reflects the activity's current
	 * state. Hidden items are skipped, giving strings such as "Ferrous;Electronic;".
	 */
	private static String visibleMenu(Activity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				s.append(menu.getItem(i).getTitle()).append(';');
			}
		}
		return s.toString();
	}
}
