/*
 * Robolectric tests for the app's SQLite layer. Each test gets a fresh TableController over the
 * application context, fills tables through it and reads them back through its query methods; the
 * rows often come from feed controllers that read the server returned by Screens.server(). One
 * test reads the stored recycler_table schema straight from the database file. Another replaces
 * that file with an empty one and checks that a new controller still gives a working table. The
 * last checks how the recent, all-recyclers, metal and container queries filter and order their
 * rows.
 */
package com.braleria.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.braleria.android.MetalListActivity;
import com.braleria.android.R;
import com.braleria.android.Screens;
import com.braleria.model.BusinessContainer;
import com.braleria.model.BusinessMetal;
import com.braleria.model.Recycler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private Context mContext;
	private TableController mTc;

	@Before
	public void open() {
		// Screens.server() is called before the controller is built; its returned server is not
		// kept here.
		Screens.server();
		mContext = RuntimeEnvironment.getApplication();
		mTc = new TableController(mContext);
	}

	@After
	public void close() {
		// Closes whichever controller mTc holds at the end, so a test that builds its own
		// controller must store it in mTc.
		mTc.close();
	}

	@Test
	public void freshInstallCopiesTheAssetAndUpgradesIt() {
		// A separate read-only handle shows the schema exactly as stored in the file, apart from
		// how TableController maps it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("braleRia_v1").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("PRAGMA table_info(recycler_table)", null);
		List<String> columns = new ArrayList<String>();
		while (c.moveToNext()) {
			columns.add(c.getString(1));
		}
		c.close();
		db.close();
		assertEquals(23, columns.size());
		assertEquals("dateTouched", columns.get(BraleRiaDatabaseController.RECYCLER_LAST_TOUCHED_ORDINAL));
		// The last five columns, ordinals 18 through 22, must have exactly these names in this
		// order.
		assertEquals(List.of("specials", "country", "isPremium", "pinUrl", "pinImage"), columns.subList(18, 23));

		// With no metals stored yet, the metal list shows its empty text.
		MetalListActivity list = Robolectric.buildActivity(MetalListActivity.class).setup().get();
		TextView noData = (TextView) list.findViewById(R.id.no_data);
		// The empty text may appear only after the list finishes loading, so the check polls
		// instead of reading once.
		Screens.waitUntil(() -> noData.getVisibility() == View.VISIBLE);
		assertEquals(mContext.getString(R.string.empty_list), noData.getText().toString());
	}

	@Test
	public void recyclerWithPinAndSpecialtiesReadsBackWhole() throws Exception {
		RecyclerFeedController rfc = new RecyclerFeedController("1001", RecyclerFeedController.FromActivity.RECYCLER_DETAIL);
		Recycler fed = rfc.getRecycler();
		// The specialties come from the same controller before storing, so the array read back can
		// be compared with getSpecialties().
		fed.setSpecialization(rfc.getSpecialties());
		mTc.updateRecycler(fed);

		Recycler r = mTc.getRecyclerById("1001");
		assertEquals("Lakeshore Metal Recovery", r.getBusinessName());
		assertEquals(fed.getAddress1(), r.getAddress1());
		assertEquals(fed.getCountry(), r.getCountry());
		assertEquals(fed.getLatitude(), r.getLatitude(), 1e-9);
		assertArrayEquals(rfc.getSpecialties(), r.getSpecializeInArray());
		assertTrue(r.isPremium());
		assertEquals(fed.getMapPinUrl(), r.getMapPinUrl());
		assertTrue(r.hasCustomPinImage());
		assertEquals(56, r.getPinImage().getHeight());

		// A pin the server lacks leaves the recycler without an image, but stored.
		mTc.updateRecycler(new Recycler(2001, "Gone Pin Yard", "", "", "", "IL", "", "", "", "", 41.9, -87.6, "", "",
				"", "Active", false, "US", "", true, Screens.server().baseUrl().replace("/rest", "/pins/gone.png"), null));
		// The pin URL is the server's base URL with "/rest" swapped for a pin path the server does
		// not serve, yet the row is still written and can be read back by id.
		assertEquals("Gone Pin Yard", mTc.getRecyclerById("2001").getBusinessName());
		assertFalse(mTc.getRecyclerById("2001").hasCustomPinImage());
	}

	@Test
	public void emptyFileOfAFailedCopyIsCopiedAgain() {
		mTc.close();
		mContext.deleteDatabase("braleRia_v1");
		SQLiteDatabase empty = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("braleRia_v1"), null);
		// The replacement file has no tables but carries user version 4. A controller opened on it
		// must still give a working recycler_table, which the zero-row query then shows.
		empty.setVersion(4);
		empty.close();
		mTc = new TableController(mContext);
		Cursor all = mTc.getRecyclersAlphaByStateName();
		assertEquals(0, all.getCount());
		all.close();
	}

	@Test
	public void queriesFilterAndOrderTheirRows() throws Exception {
		// Stores the recyclers the nearby feed returns for this point; the all-recyclers count
		// below expects seven of them.
		mTc.updateRecyclers(new NearbyFeedController(42.5, -87.8).getNearbyRecyclers());

		// Only stamped rows are recent, newest first, within the limit, also when the phone has moved
		// one time zone west between the two.
		TimeZone zone = TimeZone.getDefault();
		// At 23:xx UTC, GMT+01:00 would already be the next day, so the pair shifts to GMT and
		// GMT-01:00. Either way both stamps fall on one local date, and the clock reading for the
		// second is an hour earlier, e.g. 14:05 then 13:05.
		boolean lastUtcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) == 23;
		try {
			TimeZone.setDefault(TimeZone.getTimeZone(lastUtcHour ? "GMT" : "GMT+01:00"));
			mTc.updateRecentRecyclerDate("1002", false);
			// The pause puts the second stamp more than a second after the first in real time, so
			// the expected order cannot come from a tie.
			Thread.sleep(1100);
			TimeZone.setDefault(TimeZone.getTimeZone(lastUtcHour ? "GMT-01:00" : "GMT"));
			mTc.updateRecentRecyclerDate("1005", true);
		} finally {
			TimeZone.setDefault(zone);
		}
		// column(..., 0) reads the id in column 0; a limit of 1 keeps only the newest.
		assertEquals(List.of(1005, 1002), column(mTc.getRecentRecyclers(10), 0));
		assertEquals(List.of(1005), column(mTc.getRecentRecyclers(1), 0));

		// All recyclers: by state, then by name ignoring case.
		Cursor all = mTc.getRecyclersAlphaByStateName();
		String previous = "";
		while (all.moveToNext()) {
			// The key joins state and lowercased name with "|", so compareTo checks state order
			// first and name order within a state; the empty starting value lets the first row
			// pass.
			String key = all.getString(TableController.LIST_ALL_STATE_ORDINAL) + "|"
					+ all.getString(TableController.LIST_ALL_NAME_ORDINAL).toLowerCase();
			assertTrue(key + " after " + previous, key.compareTo(previous) >= 0);
			previous = key;
		}
		assertEquals(7, all.getCount());
		all.close();

		// Business metals and containers come back by their recycler's id only.
		for (String id : new String[] {"1001", "1002"}) {
			RecyclerFeedController rfc = new RecyclerFeedController(id, RecyclerFeedController.FromActivity.PRICING);
			for (BusinessMetal bm : rfc.getMetals()) {
				mTc.updateBusinessMetal(bm);
			}
			int metalCount = rfc.getMetals().size();
			// resetFeed must refetch the same number of metals rather than leave the list empty.
			rfc.resetFeed();
			assertEquals(metalCount, rfc.getMetals().size());
			rfc = new RecyclerFeedController(id, RecyclerFeedController.FromActivity.CONTAINER_FORM);
			for (BusinessContainer bc : rfc.getContainers()) {
				mTc.updateBusinessContainer(bc);
			}
		}
		Cursor metals = mTc.getBusinessMetalsByRecyclerId("1001");
		assertTrue(metals.getCount() > 0);
		// Every stored metal row returned for 1001 must carry recycler id 1001.
		for (Object recyclerId : column(metals, BraleRiaDatabaseController.BM_RECYCLER_ID_ORDINAL)) {
			assertEquals(1001, recyclerId);
		}
		// Recycler 1002 must have exactly two stored containers, and no other recycler's rows.
		assertEquals(List.of(1002, 1002), column(mTc.getBusinessContainersByRecyclerId("1002"),
				BraleRiaDatabaseController.BC_RECYCLER_ID_ORDINAL));
	}

	/**
	 * Reads the int at index from each remaining row and then closes the cursor, so callers pass a
	 * fresh cursor and cannot reuse it.
	 */
	private static List<Integer> column(Cursor c, int index) {
		List<Integer> values = new ArrayList<Integer>();
		while (c.moveToNext()) {
			values.add(c.getInt(index));
		}
		c.close();
		return values;
	}
}
