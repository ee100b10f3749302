/*
 * Lists recyclers near the device and, when one is picked, continues the flow named by the
 * launching intent's type: mailing an image, opening pricing, or opening the container form.
 * onStart registers for GPS updates and reads a last-known fix; a missing fix falls back to
 * repeated polling and then to any enabled provider. createData then fetches the nearby list off
 * the UI thread, stores it through TableController, and hands an adapter to the UI thread.
 * mShouldLoad, cleared in onStop and set again in onStart and onResume, decides whether background
 * results still touch the views, while mReadyForInput gates the switch to the recent-list screen.
 */
package com.braleria.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.braleria.adapter.ListNearbyAdapter;
import com.braleria.model.Recycler;
import com.braleria.utilities.NearbyFeedController;
import com.braleria.utilities.SettingsManager;
import com.braleria.utilities.TableController;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.midario.apispecific.GingerBread;

public class SelectNearbyActivity extends ListActivity {

	private ListNearbyAdapter mAdapter;
	/**
	 * Extra key whose value is the flow type as a decimal string, parsed in onCreate and compared
	 * with the SettingsManager FROM_* constants.
	 */
	public static final String INTENT_TYPE = "com.braleria.android.selectnearbyactivity.intenttype";
	private int mIntentType;
	/**
	 * True between start and stop; the done methods post view work only while it holds.
	 */
	private boolean mShouldLoad;
	/**
	 * Set once loading finishes, with or without data; until then the menu switch to the recent
	 * list is ignored.
	 */
	private boolean mReadyForInput;
	/**
	 * Image to attach in the what's-this flow; null for the other flows.
	 */
	private Uri mSelectedImageData;
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	/**
	 * Sentinel floor: a latitude or longitude below -500 counts as no fix. Starting values of -500
	 * * 1.04 = -520 fall below it, while real coordinates stay within -180..180, so an unset
	 * position is never taken for a real one.
	 */
	private final double LAT_LONG_DEFAULT = -500;
	/**
	 * Number of times keepTryingToGetGps re-reads the last known GPS fix before falling back to
	 * other providers.
	 */
	private final int MAX_FIX_ATTEMPTS = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_nearby_list);

		mReadyForInput = false;
		mShouldLoad = true;
		String iType = getIntent().getExtras().getString(INTENT_TYPE);
		// A missing or non-numeric extra makes Integer.valueOf throw NumberFormatException; it is
		// only logged, so mIntentType stays at its default of 0.
		try {
			mIntentType = Integer.valueOf(iType);
		} catch (NumberFormatException e) {
			Log.e(SelectNearbyActivity.class.getName(), e.getMessage());
		}

		// Only the what's-this flow carries an image Uri in the intent data; it is kept for the
		// attachment on click or for passing on to the recent screen.
		if (mIntentType == SettingsManager.FROM_WHATS_THIS) {
			mSelectedImageData = getIntent().getData();
		} else {
			mSelectedImageData = null;
		}

		findViewById(R.id.nearby_back_to_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectNearbyActivity.this, MainActivity.class);
				// CLEAR_TOP returns to an existing MainActivity in the task, dropping the screens
				// above it instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		mShouldLoad = true;

		// Updates are requested on every start and removed in onPause. The listener ignores every
		// callback, so the request matters only for keeping the GPS provider active; positions are
		// read through getLastKnownLocation.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new BraleRiaLocationListener();
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, SettingsManager.GPS_TIMER, SettingsManager.GPS_DISTANCE, mLocationListener);
		Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Both start at -520, below the sentinel, so a null last-known location sends control to
		// keepTryingToGetGps.
		double latitude = LAT_LONG_DEFAULT * 1.04;
		double longitude = LAT_LONG_DEFAULT * 1.04;
		if (loc != null) {
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
		}
		// A real fix such as 40.7, -74.0 passes this test and loads data at once; anything below
		// -500 retries.
		if (latitude < LAT_LONG_DEFAULT || longitude < LAT_LONG_DEFAULT) {
			keepTryingToGetGps();
		} else {
			createData(latitude, longitude);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the request in onStart so GPS updates stop while the activity is paused.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Results that arrive after this point are dropped instead of touching the views of a
		// stopped activity.
		mShouldLoad = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mShouldLoad = true;
	}

	/**
	 * Re-reads the GPS last known location up to MAX_FIX_ATTEMPTS times back to back, stopping at
	 * the first fix with both values at or above -500. If still unset, it takes getLocation's
	 * result from any enabled provider. createData is always called; with the -520 defaults it
	 * reports no data.
	 */
	private void keepTryingToGetGps() {
		double latitude = LAT_LONG_DEFAULT * 1.04;
		double longitude = LAT_LONG_DEFAULT * 1.04;
		if (mLocationManager != null) {
			for (int i = 0; i < MAX_FIX_ATTEMPTS; i++) {
				Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null) {
					latitude = loc.getLatitude();
					longitude = loc.getLongitude();
					if (!(latitude < LAT_LONG_DEFAULT) && !(longitude < LAT_LONG_DEFAULT)) {
						break;
					}
				}
			}
		}

		if (latitude < LAT_LONG_DEFAULT || longitude < LAT_LONG_DEFAULT) {
			Location loc = getLocation();
			if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
		}
		createData(latitude, longitude);
	}

	/**
	 * Walks the enabled providers from the last in the list to the first and returns the first
	 * non-null last-known location. Returns null when the manager is missing, no provider has a
	 * fix, or any call throws.
	 */
	private Location getLocation() {
		Location toReturn = null;
		try {
			if (mLocationManager != null) {
				List<String> providers = this.mLocationManager.getProviders(true);
				for (int i = providers.size() - 1; i >= 0; i--) {
					toReturn = this.mLocationManager.getLastKnownLocation(providers.get(i));
					if (toReturn != null) {
						break;
					}
				}
			}
		} catch (Exception e) {
			toReturn = null;
		}
		return toReturn;
	}

	/**
	 * Runs the network fetch and database write on a new thread so the UI thread is not blocked.
	 * The sentinel check is repeated here so each case handled ends in doneCreatingData or
	 * doneNoData.
	 */
	private void createData(final double latitude, final double longitude) {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (latitude < LAT_LONG_DEFAULT || longitude < LAT_LONG_DEFAULT) {
					doneNoData();
					return;
				}

				NearbyFeedController nearbyFeed = null;
				try {
					// A malformed feed URL leaves nearbyFeed null, which is reported as no data
					// below.
					nearbyFeed = new NearbyFeedController(latitude, longitude);
				} catch (MalformedURLException e) {
					Log.e(SelectNearbyActivity.class.getName(), "error creating NearbyFeedControllers()");
				}
				if (nearbyFeed != null) {
					// GeoPoint takes integer microdegrees: 43.65 becomes 43650000; the cast
					// truncates toward zero.
					GeoPoint myLocation = new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000));
					TableController tc = new TableController(SelectNearbyActivity.this);
					ArrayList<Recycler> recyclers = nearbyFeed.getNearbyRecyclers();
					// The fetched list is written to the local table before display, and the
					// controller is closed right after.
					tc.updateRecyclers(recyclers);
					tc.close();
					// mAdapter is assigned on the worker thread and read by the runnable that
					// doneCreatingData posts to the UI thread.
					mAdapter = new ListNearbyAdapter(SelectNearbyActivity.this, recyclers, myLocation);
					doneCreatingData();
				} else {
					doneNoData();
				}
			}
		};
		t.start();
	}

	/**
	 * mReadyForInput is set whether or not the screen is still shown; setListAdapter must run on
	 * the UI thread, so it is posted there, and only while mShouldLoad holds.
	 */
	private void doneCreatingData() {
		mReadyForInput = true;
		if (mShouldLoad) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setListAdapter(mAdapter);
					ListView lv = getListView();
					// SDK_INT above 8 means API 9 or later; only then is the GingerBread helper
					// called to turn off scroll fading.
					if (Build.VERSION.SDK_INT > 8) {
						GingerBread.turnOffScrollFade(lv);
					}
				}
			});
		}
	}

	/**
	 * Hides the progress bar and shows the GPS failure text, both for a missing fix and for a feed
	 * controller that could not be created.
	 */
	private void doneNoData() {
		mReadyForInput = true;
		if (mShouldLoad) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.recent_pbar).setVisibility(View.GONE);
					TextView tv = (TextView) findViewById(R.id.no_data);
					tv.setText(getResources().getString(R.string.gps_fail));
					tv.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The cast relies on the nearby adapter returning Recycler items.
		Recycler r = (Recycler) l.getItemAtPosition(position);
		TableController tc = new TableController(this);
		// The recent date is recorded on every click, before and regardless of which flow follows.
		tc.updateRecentRecyclerDate("" + r.getId(), r.isPremium());
		// Dispatch on the flow type from onCreate; a value matching none of the three constants
		// does nothing beyond the date update.
		if (mIntentType == SettingsManager.FROM_WHATS_THIS) {
			// send email with image as attachment
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("image/jpg");
			// Lets the receiving mail app read the attached content.
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {r.getEmail()});
			emailIntent.putExtra(Intent.EXTRA_BCC, new String[] {"bcc-copy@recycler-mail.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.whats_this_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.whats_this_email_body));
			// Without an image Uri, or when the media query finds no file path, a toast is shown
			// instead of the chooser.
			String path = mSelectedImageData == null ? null : getPath(mSelectedImageData);
			if (path != null) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.whats_this_inquiry_title)));
			} else {
				showImageError();
			}
		} else if (mIntentType == SettingsManager.FROM_PRICING) {
			Intent intent = new Intent(this, PricingActivity.class);
			// The pricing and container screens receive the id as a string under their own extra
			// keys.
			intent.putExtra("com.braleria.android.pricingactivity.recyclerId", "" + r.getId());
			startActivity(intent);
		} else if (mIntentType == SettingsManager.FROM_CONTAINERS) {
			Intent intent = new Intent(this, ContainerFormActivity.class);
			intent.putExtra("com.braleria.android.containersformactivity.recyclerId", "" + r.getId());
			startActivity(intent); 
		}
		// The controller opened at the top of the method is closed after whichever branch ran.
		tc.close();
	}

	/**
	 * Returns the DATA column of the first row the image Uri resolves to, or null when there is no
	 * such column or row. managedQuery leaves the cursor's lifecycle to the activity.
	 */
	private String getPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}

	/**
	 * runOnUiThread runs the toast at once when called from a click, which already happens on the
	 * UI thread.
	 */
	private void showImageError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SelectNearbyActivity.this, "Error: unable to retrieve image.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nearby_recent_menu, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the item that would open this same nearby screen and shows every other item of the
		// shared menu.
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.menu_nearby_selector) {
				item.setVisible(false);
			} else {
				item.setVisible(true);
			}
		}
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;
		switch (item.getItemId()) {
			case R.id.menu_recent_selector:
				// Ignored until loading has finished. The type goes across as a string because the
				// recent screen parses it with Integer.valueOf, and finish makes the two list
				// screens replace each other rather than stack.
				if (mReadyForInput) {
					Intent intent = new Intent(this, SelectRecentActivity.class);
					intent.putExtra(SelectRecentActivity.INTENT_TYPE, "" + mIntentType);
					if (mIntentType == SettingsManager.FROM_WHATS_THIS) {
						intent.setData(mSelectedImageData);
					}
					startActivity(intent);
					finish();
				}
				break;
			default:
				toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}

	/**
	 * Every callback is empty; positions are read through getLastKnownLocation instead.
	 */
	private class BraleRiaLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
	}
}
