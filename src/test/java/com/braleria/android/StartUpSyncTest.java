/*
 * Tests the start-up sync against the server, whose Android version is set to "1.0" before each
 * test. The first test runs a full first sync, then a second start that fetches only changes, and
 * checks table counts, the marketing text and the About text. The second test starts with a
 * last-query date newer than every change and checks the empty and default texts, including after
 * the info table loses its row. The third test checks the version dialog. The tests open the
 * braleRia_v1 database directly to change rows behind the app.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;


import com.braleria.utilities.SettingsManager;
import com.braleria.utilities.TableController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpSyncTest {

	/**
	 * Kept so that a test can change the server's version after setup.
	 */
	private DirectoryServer mServer;

	@Before
	public void server() {
		mServer = Screens.server();
		mServer.setAndroidVersion("1.0");
	}

	@Test
	public void startUpSyncFillsTheScreensAndLaterAsksOnlyForChanges() throws Exception {
		// Read before any sync so the test can show the sync stored a different date.
		String neverSynced = SettingsManager.getInstance().getLastQueryDateForGetInitial(RuntimeEnvironment.getApplication());
		Activity marketing = Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		marketing.findViewById(R.id.splash_start_button).performClick();
		Activity two = Screens.next(marketing);
		TextView text = (TextView) two.findViewById(R.id.marketing_splash_text);
		// The second marketing screen fills its text from the sync, so the check waits until the
		// text is non-empty.
		Screens.waitUntil(() -> text.getText().length() > 0);
		assertTrue(text.getText().toString().startsWith("Find scrap metal recyclers near you"));
		assertNotEquals(neverSynced, SettingsManager.getInstance().getLastQueryDateForGetInitial(two));

		TableController tc = new TableController(two);
		// After the first sync there are 13 default metals and 5 dc_table rows.
		assertEquals(13, count(tc.getDefaultMetals()));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(two.getDatabasePath("braleRia_v1").getPath(), null, 0);
		assertEquals(5, count(db.rawQuery("SELECT * FROM dc_table", null)));
		// A second start asks only for what changed since the first: a metal lost locally stays lost.
		db.delete("dm_table", "_id=?", new String[] {"1"});
		db.close();
		Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		// The count drops from 13 to 12, which shows that the second start did not send metal 1
		// again.
		assertEquals(12, count(tc.getDefaultMetals()));
		tc.close();

		// About shows the server's about text, phone number removed, website on its own line.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView aboutText = (TextView) about.findViewById(R.id.about_text);
		// The About text loads asynchronously, so the test waits for the website line that the app
		// rearranges.
		Screens.waitUntil(() -> aboutText.getText().toString().contains("\nwww.company.example"));
		String shown = aboutText.getText().toString();
		assertTrue(shown.contains("for Android"));
		assertFalse(shown.contains("iPhone") || shown.contains("1-800-555-0100"));
	}

	@Test
	public void firstStartWithoutTextsShowsAnEmptyMarketingTextAndTheLayoutsAboutText() throws Throwable {
		// The app's last query is newer than every change on the server, so the sync brings no texts.
		SettingsManager.getInstance().setLastQueryDateForGetInitial(RuntimeEnvironment.getApplication());
		Activity marketing = Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		marketing.findViewById(R.id.splash_start_button).performClick();
		// The expected text here is empty, so there is nothing to poll for. afterItsLoad joins the
		// load threads instead, and surfaces anything they threw.
		Activity two = Screens.afterItsLoad(() -> Screens.next(marketing));
		assertEquals("", ((TextView) two.findViewById(R.id.marketing_splash_text)).getText().toString());
		two.findViewById(R.id.splash_start_button_again).performClick();
		assertTrue(Screens.next(two) instanceof MainActivity);
		AboutActivity about = Screens.afterItsLoad(() -> Robolectric.buildActivity(AboutActivity.class).setup().get());
		// With no synced text, About falls back to the about_default resource string.
		assertEquals(about.getString(R.string.about_default), ((TextView) about.findViewById(R.id.about_text)).getText().toString());

		// An info table that has lost its row shows the same.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(about.getDatabasePath("braleRia_v1").getPath(), null, 0);
		// A null where clause deletes every row.
		db.delete("braleRia_info_table", null, null);
		db.close();
		// The screen is built directly, without the splash, so no sync runs before it reads the
		// now-empty table.
		two = Screens.afterItsLoad(() -> Robolectric.buildActivity(MarketingActivityTwo.class).setup().get());
		assertEquals("", ((TextView) two.findViewById(R.id.marketing_splash_text)).getText().toString());
		about = Screens.afterItsLoad(() -> Robolectric.buildActivity(AboutActivity.class).setup().get());
		assertEquals(about.getString(R.string.about_default), ((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}

	@Test
	public void versionButtonComparesTheServersVersion() throws Exception {
		mServer.setAndroidVersion("1.1");
		// This sync stores the server's "1.1" as the online version, and the main screen reports
		// an update.
		Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals("There is an update to braleRia. Please check the Android Market.", versionMessage());
		for (String online : new String[] {"1.0", "0.9", ""}) {
			// Each loop value overwrites the stored online version directly. "1.0", "0.9" and the
			// empty string all produce the current message.
			SettingsManager.getInstance().setVersionNumber(online);
			// The online value is passed as the assertion message, so a failure names the version
			// that broke.
			assertEquals(online, "Your app is current.", versionMessage());
		}
	}

	/**
	 * Builds a new MainActivity each time and reads the latest dialog, so every call reflects the
	 * version stored just before it.
	 */
	private static String versionMessage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.version_button).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Closes the cursor after counting, so callers can pass a query result inline.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}
}
