/*
 * Lists recently used recyclers from the local table and, on a pick, continues one of three flows:
 * mail the image, open pricing, or open the container form. onStart calls createData, which on a
 * worker thread reads the current location and the recent rows, builds the adapter and posts
 * either the list or an empty message to the UI thread. The item click listener is attached
 * together with the adapter. mShouldLoad decides whether background results still touch the views,
 * and mReadyForInput lets the menu switch to the nearby screen once loading is done.
 */
package com.braleria.android;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.braleria.adapter.ListRecentAdapter;
import com.braleria.model.Recycler;
import com.braleria.utilities.LocationSingleton;
import com.braleria.utilities.SettingsManager;
import com.braleria.utilities.TableController;

import net.midario.apispecific.GingerBread;

public class SelectRecentActivity extends ListActivity {

	private ListRecentAdapter mAdapter;
	/**
	 * Extra key holding the flow type as a decimal string, written by the nearby screen's menu
	 * switch and parsed in onCreate.
	 */
	public static final String INTENT_TYPE = "com.braleria.android.selectrecentactivity.intenttype";
	private int mIntentType;
	/**
	 * Cleared in onStop; background results post view work only while it is true.
	 */
	private boolean mShouldLoad;
	/**
	 * Becomes true when loading ends; gates the menu switch to the nearby screen.
	 */
	private boolean mReadyForInput;
	private Uri mSelectedImageData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_screen);

		mReadyForInput = false;
		mShouldLoad = true;
		String iType = getIntent().getExtras().getString(INTENT_TYPE);
		try {
			// A missing or non-numeric value is only logged, leaving mIntentType at 0.
			mIntentType = Integer.valueOf(iType);
		} catch (NumberFormatException e) {
			Log.e(SelectNearbyActivity.class.getName(), e.getMessage());
		}

		if (mIntentType == SettingsManager.FROM_WHATS_THIS) {
			// The image Uri travels in the intent data only for the what's-this flow.
			mSelectedImageData = getIntent().getData();
		} else {
			mSelectedImageData = null;
		}

		findViewById(R.id.recent_back_to_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectRecentActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		mShouldLoad = true;
		// The list is rebuilt on every start, not only on create.
		createData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mShouldLoad = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mShouldLoad = true;
	}

	/**
	 * Runs the location lookup and the database query off the UI thread. Only a non-null cursor
	 * with zero rows counts as empty; a null cursor still goes to the adapter branch. The cursor
	 * and controller are closed at the end of the worker thread.
	 */
	private void createData() {
		Thread t = new Thread() {
			@Override
			public void run() {
				GeoPoint myLocation = LocationSingleton.getInstance().getLocation(SelectRecentActivity.this);
				TableController tc = new TableController(SelectRecentActivity.this);
				Cursor c = tc.getRecentRecyclers(20);
				if (c != null && c.getCount() == 0) {
					mAdapter = null;
					doneNoData();
				} else {
					mAdapter = new ListRecentAdapter(SelectRecentActivity.this, c, myLocation);
					doneCreatingData();
				}
				if (c != null) {
					c.close();
				}
				tc.close();
			}
		};
		t.start();
	}

	/**
	 * Sets the adapter, turns off scroll fading on API 9 or later, and attaches the click
	 * listener, all on the UI thread and only while mShouldLoad is true; mReadyForInput is set
	 * either way.
	 */
	private void doneCreatingData() {
		mReadyForInput = true;
		if (mShouldLoad) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setListAdapter(mAdapter);
					ListView lv = getListView();
					if (Build.VERSION.SDK_INT > 8) {
						GingerBread.turnOffScrollFade(lv);
					}
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The adapter's items are recycler ids, so the full Recycler is read
							// from the table to get its email. Header rows are TITLE_ID and open nothing.
							Integer recyclerId = (Integer) mAdapter.getItem(position);
							if (recyclerId.intValue() == ListRecentAdapter.TITLE_ID) {
								return;
							}
							TableController tc = new TableController(SelectRecentActivity.this);
							// Dispatch on the flow type; a value matching none of the constants
							// opens nothing.
							if (mIntentType == SettingsManager.FROM_WHATS_THIS) {
								// The full row is read only for the mail flow; the other two need
								// just the id.
								Recycler r = tc.getRecyclerById("" + recyclerId.intValue());
								// send email with image as attachment
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.setType("image/jpg");
								// Grants the receiving mail app read access to the attachment.
								emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {r.getEmail()});
								emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.whats_this_subject));
								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.whats_this_email_body));

								// No image Uri, or no file path behind it, gives a toast instead
								// of the chooser; the listener already runs on the UI thread, so
								// the toast is shown directly.
								String path = mSelectedImageData == null ? null : getPath(mSelectedImageData);
								if (path != null) {
									emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
									startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.whats_this_inquiry_title)));
								} else {
									Toast.makeText(SelectRecentActivity.this, "Error: unable to retrieve image.", Toast.LENGTH_SHORT).show();
								}
							} else if (mIntentType == SettingsManager.FROM_PRICING) {
								Intent intent = new Intent(SelectRecentActivity.this, PricingActivity.class);
								intent.putExtra("com.braleria.android.pricingactivity.recyclerId", "" + recyclerId.intValue());
								startActivity(intent);
							} else if (mIntentType == SettingsManager.FROM_CONTAINERS) {
								Intent intent = new Intent(SelectRecentActivity.this, ContainerFormActivity.class);
								intent.putExtra("com.braleria.android.containersformactivity.recyclerId", "" + recyclerId.intValue());
								startActivity(intent); 
							}
							// The header case returned before the controller was opened, so each
							// path that opens it also closes it here.
							tc.close();
						}
					});
				}
			});
		}
	}

	/**
	 * Hides the progress bar and shows the empty-list message in place of the list.
	 */
	private void doneNoData() {
		mReadyForInput = true;
		if (mShouldLoad) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.recent_pbar).setVisibility(View.GONE);
					TextView tv = (TextView) findViewById(R.id.no_data);
					tv.setText(getResources().getString(R.string.empty_list));
					tv.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Returns the DATA column of the first row behind the image Uri, or null when there is no such
	 * column or row. managedQuery leaves the cursor's lifecycle to the activity.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nearby_recent_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			MenuItem item = menu.getItem(i);
			// Hides the item that would reopen this recent screen, showing the rest of the shared
			// menu.
			if (item.getItemId() == R.id.menu_recent_selector) {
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
			case R.id.menu_nearby_selector:
				// Acts only after loading ends; hands over the flow type as a string and, for
				// what's-this, the image Uri, then finishes so the two screens do not stack.
				if (mReadyForInput) {
					Intent intent = new Intent(this, SelectNearbyActivity.class);
					intent.putExtra(SelectNearbyActivity.INTENT_TYPE, "" + mIntentType);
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
}
