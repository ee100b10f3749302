/*
 * Robolectric tests of the container request. One test runs from the main menu through the intro,
 * the nearby list, the contact form, the quantity list and the metal choices to the post. Others
 * check the form's rules, quantity parsing, the menu route to recent recyclers and the
 * no-container views. Every test uses the server returned by Screens.server(), which records each
 * posted body as a JSONObject in containerRequests(). Tests count that list before submitting and
 * read its last entry after, so bodies left by earlier tests do not matter. The helpers form,
 * fill, pick and quantity each drive one screen and return what the next Screens.next or
 * Screens.nextIntent call needs.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.braleria.model.ServerInfo;

import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DirectoryServer;

/** A containers request from the main menu to the server's answer, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ContainersTest {

	@Before
	public void server() {
		// The returned server is not kept here; every later step fetches it again through
		// Screens.server().
		Screens.server();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location chicago = new Location(LocationManager.GPS_PROVIDER);
		chicago.setLatitude(41.85);
		chicago.setLongitude(-87.66);
		// A last known GPS fix is set before any activity is built, so screens that read the
		// position at start already have one.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, chicago);
	}

	@Test
	public void twoRollOffsWithSteelReachTheServerWholeAndItsAnswerShows() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.containers_button).performClick();
		// Each Screens.next call takes the activity started by the one passed in, so the clicks
		// must follow the screens' own order.
		ContainersActivity intro = Screens.next(main);
		intro.findViewById(R.id.container_start_button).performClick();
		SelectNearbyActivity nearby = Screens.next(intro);
		// pick returns the nearby list's activity, so Screens.next here yields the form that row 0
		// started; that row's recycler is the recyclerID 1001 in the body below.
		ContainerFormActivity form = Screens.next(pick(nearby.getListView(), 0));
		// fill taps next after setting the fields, so the quantity screen follows; these three
		// values reappear unchanged in the posted JSON and in the answer's message.
		ContainerSelectActivity select = Screens.next(fill(form, "Dana Weld", "312-555-0199", "dana@weld.example"));
		// Row 0 gets quantity 2, which is sent as containerID 1 with quantity 2 and shown as 2 x
		// the container's name.
		quantity(select, 0, "2");
		select.findViewById(R.id.container_confirm_request).performClick();
		ContainerMetalActivity metals = Screens.next(select);
		// Checking cbox_1 sets metalSteelIron to 1; the four unchecked metals go out as 0.
		metals.findViewById(R.id.cbox_1).performClick();
		int before = Screens.server().containerRequests().size();
		// This is the dialog showing before submit; the answer is recognised below as a different
		// dialog object, not by its text.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		metals.findViewById(R.id.container_submit_request).performClick();
		// The post runs off the UI thread: the tap returns before the answer.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		// Polls until a new dialog replaces the one captured before the tap, which happens once
		// the answer has been handled.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);

		List<JSONObject> got = Screens.server().containerRequests();
		assertEquals(before + 1, got.size());
		// Compared as one string, so this also fixes the order in which the keys are put into the
		// JSONObject, since Android's org.json writes them in insertion order.
		assertEquals("{\"containers\":[{\"containerID\":1,\"quantity\":2}],\"email\":\"dana@weld.example\","
				+ "\"name\":\"Dana Weld\",\"phone\":\"312-555-0199\",\"recyclerID\":1001,\"metalSteelIron\":1,"
				+ "\"metalCopperPipe\":0,\"metalInsulatedWire\":0,\"metalAluminum\":0,\"metalOther\":0}",
				got.get(got.size() - 1).toString());
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Request received", shadowOf(answer).getTitle().toString());
		assertEquals("Lakeshore Metal Recovery received your request for 2 x 10 Yard Roll-off (metals: steel/iron)."
				+ " They will contact you at 312-555-0199 or dana@weld.example.", shadowOf(answer).getMessage().toString());
		// Dismissing the answer starts the main screen; only the target class is checked, not any
		// flags.
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), Screens.nextIntent(metals).getComponent().getClassName());
	}

	@Test
	public void recentListThroughTheMenuKeepsTheContainersType() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectNearbyActivity.class)
				.putExtra(SelectNearbyActivity.INTENT_TYPE, "11");
		SelectNearbyActivity nearby = Robolectric.buildActivity(SelectNearbyActivity.class, start).setup().get();
		// Picking row 1 makes that recycler a recent one; the form intent it starts is read off,
		// so the next intent read is the menu's.
		Screens.nextIntent(pick(nearby.getListView(), 1));
		shadowOf(nearby).clickMenuItem(R.id.menu_recent_selector);
		SelectRecentActivity recent = Screens.next(nearby);
		// The date header opens no form.
		pick(recent.getListView(), 0);
		assertNull(shadowOf(recent).getNextStartedActivity());
		Intent form = Screens.nextIntent(pick(recent.getListView(), 1));
		assertEquals(ContainerFormActivity.class.getName(), form.getComponent().getClassName());
		// The id travels as a string extra and is the recycler picked at nearby row 1.
		assertEquals("1002", form.getStringExtra(ContainerFormActivity.RECYCLER_ID));
	}

	@Test
	public void formChecksGiveEachWrongMixItsMessage() throws Exception {
		ContainerFormActivity form = form("1002");
		// Each row holds a name, a phone, an email and the expected toast. One wrong field gets
		// its own message, two wrong fields share one, and all three empty get a general one. A
		// blank name counts as empty. The email rows reject a domain without a dot, a doubled @
		// and a dot right after the @.
		String[][] cases = {
				{"", "", "", "Please enter your information."},
				{"Dana", "312-555-0199", "dana@weld", "Please re-enter your email."},
				{"Dana", "312-555-0199", "dana@@weld.example", "Please re-enter your email."},
				{"Dana", "312-555-0199", "dana@.weld.example", "Please re-enter your email."},
				{"Dana", "555-01", "dana@weld", "Please re-enter your email and phone number."},
				{"  ", "555-01", "dana@weld.example", "Please re-enter your name and phone number."},
				{"Dana", "555-01", "dana@weld.example", "Please re-enter your phone number."},
				{"", "312-555-0199", "dana@weld.example", "Please re-enter your name."}};
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2]);
			// The inputs form the assertion message, so a failing case names itself; each fill
			// raises a new toast, so the latest one belongs to this case.
			assertEquals(c[0] + "|" + c[1] + "|" + c[2], c[3], ShadowToast.getTextOfLatestToast());
			// No wrong mix may start the next screen.
			assertEquals(null, shadowOf(form).getNextStartedActivity());
		}
	}

	@Test
	public void quantityParseEmptyConfirmAndNoMetalSendsOther() throws Throwable {
		// Built through a controller so the lifecycle can be stepped below; the intent is the one
		// that a valid fill of recycler 1002's form starts.
		ActivityController<ContainerSelectActivity> controller = Robolectric.buildActivity(ContainerSelectActivity.class,
				Screens.nextIntent(fill(form("1002"), "Dana Łęcka", "312-555-0199", "dana@weld.example"))).setup();
		ContainerSelectActivity select = controller.get();
		// The quantity rows load after setup, so taps wait for the adapter.
		Screens.waitUntil(() -> select.getListAdapter() != null);
		select.findViewById(R.id.container_confirm_request).performClick();
		assertEquals("No container quantities provided.", ShadowToast.getTextOfLatestToast());
		// Text that does not parse is refused with a toast that quotes it.
		quantity(select, 0, "lots");
		assertEquals("Error: 'lots' is not a number or is too large.", ShadowToast.getTextOfLatestToast());
		quantity(select, 0, "3");
		// Leaving the screen and coming back keeps the quantity.
		Screens.afterItsLoad(() -> controller.pause().stop().restart().resume());
		select.findViewById(R.id.container_confirm_request).performClick();
		ContainerMetalActivity metals = Screens.next(select);
		int before = Screens.server().containerRequests().size();
		// No metal is checked, so the body carries metalOther 1 and every named metal as 0.
		metals.findViewById(R.id.container_submit_request).performClick();
		Screens.waitUntil(() -> Screens.server().containerRequests().size() > before);
		List<JSONObject> got = Screens.server().containerRequests();
		JSONObject sent = got.get(got.size() - 1);
		// Row 0 of this recycler is containerID 2.
		assertEquals("[{\"containerID\":2,\"quantity\":3}]", sent.getJSONArray("containers").toString());
		assertEquals(1, sent.getInt("metalOther"));
		assertEquals(0, sent.getInt("metalSteelIron"));
		// The non-ASCII letters in the name reach the server unchanged.
		assertEquals("Dana Łęcka", sent.getString("name"));

		// A server that answers with an empty body: no dialog, and nothing thrown on the post's thread.
		String path = new URL(ServerInfo.getContainerPostUrl()).getPath();
		// Replaces the post path's handler with one that answers 200 with a zero-length body.
		Screens.server().register(path, ex -> DirectoryServer.send(ex, 200, "application/json", new byte[0]));
		try {
			AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
			Screens.afterItsLoad(() -> metals.findViewById(R.id.container_submit_request).performClick());
			assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// Removed even when an assertion fails, so this handler does not outlive the test.
			Screens.server().http().removeContext(path);
		}
	}

	@Test
	public void recyclerWithoutContainersOrIdShowsTheNoContainersView() throws Exception {
		ContainerFormActivity none = form("1004");
		// Recycler 1004 has no containers: the no-data view shows once its load is done, and the
		// data view stays hidden.
		Screens.waitUntil(() -> none.findViewById(R.id.container_no_data).isShown());
		assertFalse(none.findViewById(R.id.container_data).isShown());
		// Without a recycler id, the no-data view shows straight after setup and the spinner never
		// shows.
		ContainerFormActivity noId = Robolectric.buildActivity(ContainerFormActivity.class).setup().get();
		assertTrue(noId.findViewById(R.id.container_no_data).isShown());
		assertFalse(noId.findViewById(R.id.container_spinner).isShown());
	}

	/** Opens the form as the selection lists open it; waits for the fields when the recycler has containers. */
	private static ContainerFormActivity form(String recyclerId) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ContainerFormActivity.class)
				.putExtra(ContainerFormActivity.RECYCLER_ID, recyclerId);
		ContainerFormActivity form = Robolectric.buildActivity(ContainerFormActivity.class, i).setup().get();
		// Recycler 1004 never shows the data view, so waiting for it would only end on a timeout.
		if (!recyclerId.equals("1004")) {
			Screens.waitUntil(() -> form.findViewById(R.id.container_data).isShown());
		}
		return form;
	}

	private static Activity fill(ContainerFormActivity form, String name, String phone, String email) {
		((EditText) form.findViewById(R.id.enter_name)).setText(name);
		((EditText) form.findViewById(R.id.enter_phone)).setText(phone);
		((EditText) form.findViewById(R.id.enter_email)).setText(email);
		// Tapping next with the fields set either raises a toast or starts the next screen; the
		// form is returned for Screens.next or for the toast check.
		form.findViewById(R.id.container1_next_button).performClick();
		return form;
	}

	/** Waits for the list's rows and taps one; returns the list's activity. */
	private static Activity pick(ListView list, int position) {
		// Waits until the row exists, since rows load after the activity starts; the row id passed
		// is the position.
		Screens.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		list.performItemClick(null, position, position);
		return (Activity) list.getContext();
	}

	private static void quantity(ContainerSelectActivity select, int row, String text) {
		// Tapping a row opens a dialog whose view is the quantity EditText.
		pick(select.getListView(), row);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(text);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close so that the next step sees the entered quantity.
		Screens.waitUntil(() -> !ask.isShowing());
	}
}
