/*
 * Opens RecyclerDetailActivity with a recycler-id extra and checks four things: its fields, the
 * recent stamp, the unknown-id case and the intent each action button sends. detail() is the
 * shared entry point and waits for the information panel, so tests read loaded fields. confirm()
 * clicks an action, checks that nothing starts while the confirmation dialog is open, presses Yes
 * and returns the intent that follows.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.braleria.utilities.TableController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecyclerDetailTest {

	@Before
	public void server() {
		Screens.server();
	}

	/** Opens the detail as the lists and the map do, and waits until it has loaded. */
	static Activity detail(String id) throws Exception {
		Activity d = Screens.open(new Intent(RuntimeEnvironment.getApplication(), RecyclerDetailActivity.class)
				.putExtra("com.braleria.android.recyclerdetailactivity.recyclerId", id));
		// The panel becomes visible once loading ends, including for an id that matches nothing,
		// as the 9999 test shows.
		Screens.waitUntil(() -> d.findViewById(R.id.recycler_detail_information).isShown());
		return d;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheRecyclerAndStampsItRecent() throws Exception {
		Activity d = detail("1001");
		assertEquals("Lakeshore Metal Recovery", text(d, R.id.recycler_banner_name));
		assertEquals("Chicago, IL", text(d, R.id.rdetail_address2));
		assertEquals("(312) 555-0142", text(d, R.id.rdetail_phone));
		// The specialization text is one bullet per item, joined by newlines.
		assertEquals("\u2022 Copper\n\u2022 Brass\n\u2022 Aluminum\n\u2022 Roll-off service", text(d, R.id.rdetail_specialization));
		assertTrue(d.findViewById(R.id.preferred_yes).isShown());
		Screens.shot(d, "recycler-detail");

		// Opening the detail alone stores 1001 as the first recent recycler.
		TableController tc = new TableController(d);
		Cursor c = tc.getRecentRecyclers(20);
		assertTrue(c.moveToFirst());
		assertEquals(1001, c.getInt(TableController.RECENT_ID_ORDINAL));
		c.close();
		tc.close();
	}

	@Test
	public void unknownIdGivesBlankFieldsAndNoActions() throws Exception {
		// 9999 matches no recycler. The fields stay empty, the preferred layout is gone, and
		// clicking call or pricing raises no dialog and starts nothing.
		Activity d = detail("9999");
		assertEquals("", text(d, R.id.recycler_banner_name));
		assertEquals("", text(d, R.id.rdetail_phone));
		assertEquals(View.GONE, d.findViewById(R.id.preferred_layout).getVisibility());
		d.findViewById(R.id.recycler_call).performClick();
		d.findViewById(R.id.recycler_pricing).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	/** Clicks the button; nothing starts before the dialog's Yes, then returns what Yes starts. */
	static Intent confirm(Activity d, int button) {
		d.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Idling first runs anything the click posted, so a start that was queued before Yes would
		// show up here.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(d).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// nextIntent waits, so a start posted after the Yes click is still caught.
		return Screens.nextIntent(d);
	}

	@Test
	public void eachActionSendsItsIntentAfterConfirming() throws Exception {
		Activity d = detail("1001");
		Intent call = confirm(d, R.id.recycler_call);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The tel URI keeps only the digits of the phone number that is shown.
		assertEquals("tel:3125550142", call.getDataString());

		Intent mail = confirm(d, R.id.recycler_email);
		// Mail goes out as a chooser that wraps a send intent of type message/rfc822.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", send.getType());
		assertEquals("sales@lakeshoremetal.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		assertEquals("http://www.lakeshoremetal.example", confirm(d, R.id.recycler_web).getDataString());
		// The geo URI centers on 0,0 and queries the recycler's coordinates, with its name in
		// parentheses.
		assertEquals("geo:0,0?q=41.8493,-87.6617 (Lakeshore Metal Recovery)", confirm(d, R.id.recycler_address).getDataString());

		// Pricing and containers start at once, with no dialog, each carrying the id as a string.
		d.findViewById(R.id.recycler_pricing).performClick();
		assertEquals("1001", Screens.nextIntent(d).getStringExtra(PricingActivity.RECYCLER_ID));
		d.findViewById(R.id.recycler_containers).performClick();
		assertEquals("1001", Screens.nextIntent(d).getStringExtra(ContainerFormActivity.RECYCLER_ID));

		// A site that already names its scheme is left as it is; a non-premium yard offers the join page.
		Activity other = detail("1005");
		assertEquals("http://www.creamcitymetals.example", confirm(other, R.id.recycler_web).getDataString());
		Activity free = detail("1002");
		// Recycler 1002 is not premium, so preferred_no is the button that opens a view intent.
		free.findViewById(R.id.preferred_no).performClick();
		assertEquals(Intent.ACTION_VIEW, Screens.nextIntent(free).getAction());
	}
}
