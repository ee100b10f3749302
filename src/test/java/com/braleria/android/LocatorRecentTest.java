/*
 * Robolectric tests of the recently opened recyclers. Opening a detail puts the recycler under
 * Today with its distance from the fix, and an empty history shows the empty text.
 * ListRecentAdapter groups cursor rows by day, with a title row before each day. LocationSingleton
 * keeps its position across tests in the same JVM, so tests clear it before and after use. The row
 * helper inflates a fresh row view and reads one TextView; LocatorAllTest uses it too.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braleria.adapter.ListRecentAdapter;
import com.braleria.utilities.LocationSingleton;
import com.google.android.maps.GeoPoint;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocatorRecentTest {

	@Before
	public void server() {
		Screens.server();
	}

	/** The position is kept for the JVM's later tests; leave no fix behind. */
	@After
	public void forgetLocation() {
		// The cast picks the GeoPoint overload of setLocation for null.
		LocationSingleton.getInstance().setLocation((GeoPoint) null);
	}

	static String row(ListAdapter a, ListView parent, int position, int textId) {
		return ((TextView) a.getView(position, null, parent).findViewById(textId)).getText().toString();
	}

	static LocatorRecentActivity recent() throws Exception {
		return Screens.open(new Intent(RuntimeEnvironment.getApplication(), LocatorRecentActivity.class));
	}

	@Test
	public void openedRecyclerHeadsTheListUnderTodayWithItsDistance() throws Exception {
		// Cleared first so the position comes from the fix below, not from an earlier test.
		LocationSingleton.getInstance().setLocation((GeoPoint) null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.8781);
		here.setLongitude(-87.6298);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Opening the detail records recycler 1002 as recent.
		RecyclerDetailTest.detail("1002");

		LocatorRecentActivity r = recent();
		Screens.waitUntil(() -> r.getListAdapter() != null);
		ListView lv = r.getListView();
		ListAdapter a = r.getListAdapter();
		// One Today title row plus the one recycler row.
		assertEquals(2, a.getCount());
		assertEquals("Today", row(a, lv, 0, R.id.recent_title));
		assertEquals("Halsted Scrap & Salvage", row(a, lv, 1, R.id.list_name));
		// The distance from the fix to the recycler, in miles to one decimal place.
		assertEquals("2.6 miles", row(a, lv, 1, R.id.list_distance));
		Screens.shot(r, "recent-list");

		// Row 1 is the recycler; position 0 is the title.
		lv.performItemClick(null, 1, 1);
		assertEquals("1002", Screens.nextIntent(r).getStringExtra(RecyclerDetailActivity.RECYCLER_ID));
		shadowOf(r).clickMenuItem(R.id.menu_list_all);
		assertEquals(LocatorAllActivity.class.getName(), Screens.nextIntent(r).getComponent().getClassName());
		shadowOf(r).clickMenuItem(R.id.menu_map);
		assertEquals(LocatorMapActivity.class.getName(), Screens.nextIntent(r).getComponent().getClassName());
	}

	@Test
	public void noneOpenedYetShowsTheEmptyText() throws Exception {
		LocatorRecentActivity r = recent();
		TextView empty = (TextView) r.findViewById(R.id.no_data);
		// The empty view shows once loading finds no recent recyclers.
		Screens.waitUntil(empty::isShown);
		assertEquals(r.getString(R.string.empty_list), empty.getText().toString());
	}

	@Test
	public void rowsAreGroupedByDayNewestFirst() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar old = Calendar.getInstance();
		old.set(2012, Calendar.MARCH, 5, 10, 0);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Both "now" rows share one text, so they fall on the same day and keep their cursor
		// order.
		String now = new java.util.Date().toString();
		// Stored as Date.toString() text and given in text order, not time order.
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "name", "dateTouched", "latitude", "longitude", "isPremium"});
		c.addRow(new Object[] {1, "Old", old.getTime().toString(), 41.8, -87.6, 0});
		c.addRow(new Object[] {2, "Now", now, 41.8, -87.6, 1});
		c.addRow(new Object[] {3, "Before", yesterday.getTime().toString(), 41.8, -87.6, 0});
		c.addRow(new Object[] {4, "Also now", now, 41.8, -87.6, 0});
		ListRecentAdapter a = new ListRecentAdapter(activity, c, null);
		ListView lv = new ListView(activity);

		// A title row opens each day: Today, then Yesterday, then older days written out in full
		// with the weekday. Days run newest first even though the cursor gives the rows in text
		// order.
		String[] expected = {"Today", "Now", "Also now", "Yesterday", "Before", "Monday, March 05, 2012", "Old"};
		assertEquals(expected.length, a.getCount());
		for (int i = 0; i < expected.length; i++) {
			boolean title = i == 0 || i == 3 || i == 5;
			assertEquals(expected[i], row(a, lv, i, title ? R.id.recent_title : R.id.list_name));
		}
		// Title rows give TITLE_ID as their item, and recycler rows give their _id, so row 1 gives
		// 2.
		assertEquals(ListRecentAdapter.TITLE_ID, a.getItem(3));
		assertEquals(2, a.getItem(1));
		// Only the premium row (isPremium 1) shows the premium image.
		assertEquals(View.VISIBLE, a.getView(1, null, lv).findViewById(R.id.list_premium_image).getVisibility());
		assertEquals(View.GONE, a.getView(2, null, lv).findViewById(R.id.list_premium_image).getVisibility());
	}
}
