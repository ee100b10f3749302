/*
 * Robolectric tests of the recycler map. With a GPS fix, the map pins the fix and each nearby
 * recycler, one ItemizedOverlay per pin, and tapping a pin opens a dialog that leads to the
 * recycler's detail. Without a fix it toasts and zooms out. The first-visit popup shows only once,
 * refresh reloads around the map centre off the main thread, and location updates move the pins
 * without adding overlays. Pins are found by their item's snippet, and markers are compared pixel
 * by pixel with the app's drawables.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.braleria.utilities.TableController;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocatorMapTest {

	@Before
	public void server() {
		Screens.server();
	}

	/** Gives the location service a last known GPS fix. */
	private static void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Main -> Locator, as the user goes; waits until the pins are in. */
	private static LocatorMapActivity openMap(int pins) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.locator_button).performClick();
		LocatorMapActivity map = Screens.next(main);
		// pins counts overlays including the "You are here." pin, so 8 is the fix plus 7
		// recyclers; with 0 the call returns at once.
		Screens.waitUntil(() -> overlays(map).size() >= pins);
		return map;
	}

	private static List<Overlay> overlays(LocatorMapActivity map) {
		return ((MapView) map.findViewById(R.id.braleria_map)).getOverlays();
	}

	/** The overlay whose item has this snippet (recycler name or "You are here."). */
	private static ItemizedOverlay<?> pin(LocatorMapActivity map, String snippet) {
		// Each overlay holds a single item, so item 0's snippet identifies the pin; a missing pin
		// fails with an AssertionError.
		for (Overlay o : overlays(map)) {
			ItemizedOverlay<?> io = (ItemizedOverlay<?>) o;
			if (io.getItem(0).getSnippet().equals(snippet)) {
				return io;
			}
		}
		throw new AssertionError("no pin " + snippet);
	}

	private static Bitmap bitmap(Object drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	private static Bitmap res(int id) {
		return bitmap(RuntimeEnvironment.getApplication().getResources().getDrawable(id));
	}

	@Test
	public void fixPinsNearbyRecyclersAndPinTapOpensDetails() throws Exception {
		fix(41.87, -87.68);
		LocatorMapActivity map = openMap(8);
		// Microdegrees: 41.87 becomes 41870000.
		GeoPoint me = new GeoPoint(41870000, -87680000);
		assertEquals(me, pin(map, "You are here.").getItem(0).getPoint());
		// The map centres on the fix.
		assertEquals(me, ((MapView) map.findViewById(R.id.braleria_map)).getMapCenter());
		// Recycler markers are 56 pixels high, as is the pin image the table keeps for recycler
		// 1001.
		assertEquals(56, bitmap(pin(map, "Lakeshore Metal Recovery").getMarker()).getHeight());
		// Premium recyclers, default recyclers and the fix use different drawables; sameAs
		// compares their pixels.
		assertTrue(bitmap(pin(map, "Prairie State Recycling").getMarker()).sameAs(res(R.drawable.map_premium)));
		assertTrue(bitmap(pin(map, "Halsted Scrap & Salvage").getMarker()).sameAs(res(R.drawable.map_default)));
		assertTrue(bitmap(pin(map, "You are here.").getMarker()).sameAs(res(R.drawable.my_location_pin)));
		// A second table connection on the map's context, closed again after the read.
		TableController tc = new TableController(map);
		assertEquals(56, tc.getRecyclerById("1001").getPinImage().getHeight());
		tc.close();
		Screens.shot(map, "locator-map");

		MapView view = map.findViewById(R.id.braleria_map);
		// tap returns true when a pin is hit; the dialog gives the recycler's name and address.
		assertTrue(view.tap(pin(map, "Halsted Scrap & Salvage").getItem(0).getPoint()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Halsted Scrap & Salvage", shadowOf(d).getTitle());
		assertEquals("1750 N Halsted Example St Gate B", shadowOf(d).getMessage());
		// The positive button starts the detail with the recycler's id as a string.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent go = Screens.nextIntent(map);
		assertEquals(RecyclerDetailActivity.class.getName(), go.getComponent().getClassName());
		assertEquals("1002", go.getStringExtra(RecyclerDetailActivity.RECYCLER_ID));
	}

	@Test
	public void popupShowsOnFirstVisitOnly() throws Exception {
		fix(43.03, -87.93);
		openMap(8);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.map_pop_title), shadowOf(first).getTitle());
		// Cleared so the second visit is judged on its own; whatever suppresses the popup outlives
		// the first activity.
		ShadowAlertDialog.reset();
		openMap(8);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noFixToastsAndZoomsOut() throws Exception {
		// No fix is given, so openMap returns without waiting for pins.
		LocatorMapActivity map = openMap(0);
		Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to fix GPS. Continuing to try...", ShadowToast.getTextOfLatestToast());
		// The map zooms out to level 3 and has no overlays at all.
		assertEquals(3, ((MapView) map.findViewById(R.id.braleria_map)).getZoomLevel());
		assertTrue(overlays(map).isEmpty());
	}

	@Test
	public void refreshLoadsAroundTheMapCentre() throws Exception {
		fix(41.87, -87.68);
		LocatorMapActivity map = openMap(8);
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		map.onPrepareOptionsMenu(menu);
		// The map item is hidden on the map itself.
		assertFalse(menu.findItem(R.id.menu_map).isVisible());
		MapView view = map.findViewById(R.id.braleria_map);
		GeoPoint milwaukee = new GeoPoint(43030000, -87930000);
		view.getController().animateTo(milwaukee);
		// Notes any request made on the main thread.
		boolean[] onMain = {false};
		// HttpURLConnection asks the default ResponseCache before each request, so get runs on the
		// requesting thread; returning null lets the request go to the network.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI u, String m, Map<String, List<String>> h) {
				onMain[0] |= Looper.getMainLooper().isCurrentThread();
				return null;
			}
			public CacheRequest put(URI u, URLConnection c) {
				return null;
			}
		});
		try {
			shadowOf(map).clickMenuItem(R.id.menu_refresh);
			// After refresh, the "You are here." pin moves to the new map centre.
			Screens.waitUntil(() -> pin(map, "You are here.").getItem(0).getPoint().equals(milwaukee));
		} finally {
			// Reset in finally so the recording cache does not stay installed for later tests.
			ResponseCache.setDefault(null);
		}
		assertFalse(onMain[0]);
		// Still 8 overlays: the reload replaces the pins rather than adding to them.
		assertEquals(8, overlays(map).size());
		// nearest first: the first recycler pinned is the one nearest the centre
		assertEquals("Cream City Metals", ((ItemizedOverlay<?>) overlays(map).get(1)).getItem(0).getSnippet());
	}

	@Test
	public void locationUpdatesMoveThePinsWithoutPilingThemUp() throws Exception {
		fix(41.87, -87.68);
		LocatorMapActivity map = Robolectric.buildActivity(LocatorMapActivity.class).setup().get();
		Screens.waitUntil(() -> overlays(map).size() >= 8);
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(43.03);
		moved.setLongitude(-87.93);
		moved.setTime(System.currentTimeMillis());
		// simulateLocation delivers the new fix to the listeners the activity registered.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
		GeoPoint there = new GeoPoint(43030000, -87930000);
		Screens.waitUntil(() -> overlays(map).size() >= 8 && pin(map, "You are here.").getItem(0).getPoint().equals(there));
		// The moved fix replaces the old pins, so the count stays at 8 instead of growing.
		assertEquals(8, overlays(map).size());
	}
}
