/*
 * Tests the photo-inquiry flow. WhatsThisActivity gets a picture from a gallery pick or a camera
 * capture, then opens SelectNearbyActivity with INTENT_TYPE "22" and the photo URI as its data.
 * Picking a recycler there, or in the recent list, sends a chooser that wraps an ACTION_SEND mail
 * carrying the photo. setUp gives every test the server and a GPS fix. assertMail checks the
 * mail's fixed strings and that the attachment is a file URI built from the photo's MediaStore
 * DATA column.
 */
package com.braleria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** A photo from the gallery or the camera, mailed to a recycler picked from a list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhatsThisTest {

	/**
	 * The recipient expected for the first recycler row in both the nearby and recent lists.
	 */
	private static final String LAKESHORE = "sales@lakeshoremetal.example";

	@Before
	public void setUp() {
		Screens.server();
		// The fix uses the same coordinates as recycler 1001 in RecyclerDetailTest's geo URI, so
		// that recycler sorts first.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.8493);
		here.setLongitude(-87.6617);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void galleryPhotoIsMailedToTheRecyclerPickedNearbyOrRecent() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.whats_this_button).performClick();
		WhatsThisActivity what = Screens.next(main);
		what.findViewById(R.id.choose_existing_button).performClick();
		// The gallery is started for a result, so the returned photo comes back through
		// onActivityResult.
		Intent gallery = shadowOf(what).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		// The gallery answers with a photo the MediaStore holds.
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "scrap.jpg");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserting into Robolectric's MediaStore yields a content URI that a DATA query can later
		// resolve to a file path.
		Uri photo = what.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		shadowOf(what).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

		SelectNearbyActivity nearby = Screens.next(what);
		assertEquals("22", nearby.getIntent().getStringExtra(SelectNearbyActivity.INTENT_TYPE));
		ListView list = nearby.getListView();
		// The nearby list holds seven rows for this fix.
		Screens.waitUntil(() -> list.getCount() == 7);
		Screens.shot(nearby, "whats-this-nearby");
		list.performItemClick(null, 0, 0);
		Intent mail = assertMail(Screens.nextIntent(nearby), LAKESHORE, photo);
		// Every mail carries this fixed BCC.
		assertArrayEquals(new String[] {"bcc-copy@recycler-mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));

		// The menu swaps to the recent list, which now holds the recycler just picked.
		shadowOf(nearby).clickMenuItem(R.id.menu_recent_selector);
		SelectRecentActivity recent = Screens.next(nearby);
		ListView recentList = recent.getListView();
		// Two rows are expected: a date header and the recycler that was just picked.
		Screens.waitUntil(() -> recentList.getCount() == 2);
		Screens.shot(recent, "whats-this-recent");
		// The date header above it sends nothing.
		Intent before = shadowOf(recent).peekNextStartedActivity();
		recentList.performItemClick(null, 0, 0);
		assertSame(before, shadowOf(recent).peekNextStartedActivity());
		// Position 1 is the recycler row under the header.
		recentList.performItemClick(null, 1, 1);
		assertMail(Screens.nextIntent(recent), LAKESHORE, photo);
	}

	@Test
	public void cameraPhotoIsTheFileAttached() throws Exception {
		ActivityController<WhatsThisActivity> c = Robolectric.buildActivity(WhatsThisActivity.class).setup();
		c.get().findViewById(R.id.take_photo_button).performClick();
		IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// This is the MediaStore entry that the activity created before starting the camera.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The system recreates the screen while the camera is open. The camera writes into the
		// MediaStore entry it was given and returns no data.
		c.recreate();
		// The result arrives at the recreated instance with null data. The nearby intent's data
		// must still equal the URI given to the camera, so that URI has to survive the recreation.
		shadowOf(c.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		SelectNearbyActivity nearby = Screens.next(c.get());
		assertEquals(photo, nearby.getIntent().getData());
		ListView list = nearby.getListView();
		Screens.waitUntil(() -> list.getCount() > 0);
		list.performItemClick(null, 0, 0);
		assertMail(Screens.nextIntent(nearby), LAKESHORE, photo);
	}

	@Test
	public void missingPhotoAndRefusedCameraAreReported() throws Exception {
		// The gallery answers OK without a photo: no list opens.
		WhatsThisActivity what = Robolectric.buildActivity(WhatsThisActivity.class).setup().get();
		what.findViewById(R.id.choose_existing_button).performClick();
		// A RESULT_OK with an empty intent has no photo URI, so it produces the error toast and
		// starts no list.
		shadowOf(what).receiveResult(shadowOf(what).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertEquals("Error: could not retrieve image.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(what).getNextStartedActivity());

		// A recycler list reached with type 22 but no photo, or with one whose provider names no
		// file, sends no mail.
		ShadowContentResolver.registerProviderInternal("com.braleria.test.photos", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
				row.addRow(new Object[] {"scrap.jpg"});
				return row;
			}
			public String getType(Uri u) { return "image/jpeg"; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// Both a null URI and the provider's URI lead to the error toast and no mail after a row
		// is clicked.
		for (Uri photo : new Uri[] {null, Uri.parse("content://com.braleria.test.photos/7")}) {
			// Resetting makes the toast wait match only the toast raised in this round.
			ShadowToast.reset();
			Intent noPhoto = new Intent(what, SelectNearbyActivity.class).setData(photo)
					.putExtra(SelectNearbyActivity.INTENT_TYPE, "22");
			SelectNearbyActivity nearby = Robolectric.buildActivity(SelectNearbyActivity.class, noPhoto).setup().get();
			ListView list = nearby.getListView();
			Screens.waitUntil(() -> list.getCount() > 0);
			list.performItemClick(null, 0, 0);
			Screens.waitUntil(() -> "Error: unable to retrieve image.".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(nearby).getNextStartedActivity());
		}

		// A device whose media store refuses a new picture (no storage for it): no camera starts.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			// An insert that throws stands for a store that cannot accept a new picture.
			public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException("Unknown URI " + u); }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		what.findViewById(R.id.take_photo_button).performClick();
		assertEquals(what.getString(R.string.unsupported), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(what).getNextStartedActivity());
	}

	/** Checks the chooser's mail and returns it. */
	private static Intent assertMail(Intent chooser, String to, Uri photo) {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(c.getString(R.string.whats_this_inquiry_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpg", mail.getType());
		assertArrayEquals(new String[] {to}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(c.getString(R.string.whats_this_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(c.getString(R.string.whats_this_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
		try (Cursor file = c.getContentResolver().query(photo, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			file.moveToFirst();
			assertEquals(Uri.parse("file://" + file.getString(0)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		return mail;
	}
}
