/*
 * Lists default metals of one category chosen from the options menu. They are loaded on a
 * background thread through TableController into a DefaultMetalAdapter. The result is applied on
 * the UI thread only while the activity is started; a result that arrives after onStop sets
 * mLoadDropped, and the next onStart loads again. Menu choices are ignored until a load has
 * finished, after which they switch the title and the adapter's list type in place without a new
 * query. Tapping a row opens MetalDetailActivity with that metal's name, description and picture
 * path.
 */
package com.braleria.android;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.braleria.adapter.DefaultMetalAdapter;
import com.braleria.model.DefaultMetal;
import com.braleria.utilities.TableController;

import net.midario.apispecific.GingerBread;

public class MetalListActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metal_list_screen);

		// mShouldLoad is set before the load starts, so a result arriving during creation is
		// applied. mReadyForInput stays false until the thread reports back.
		mShouldLoad = true;
		mReadyForInput = false;
		createData();
		// list types: 0 = non-ferrous, 1 = ferrous, 2 = electronic
		mCurrent = DefaultMetalAdapter.NON_FERROUS;

		// button to go back to main screen:
		this.findViewById(R.id.dm_back_to_main).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent mainIntent = new Intent(MetalListActivity.this,
								MainActivity.class);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
					}
				});

		mTitle = (TextView) findViewById(R.id.metal_list_title);
		mTitle.setText(TITLE_METAL_LIST + TITLE_NON_FERROURS);
	}

	private final String TITLE_METAL_LIST = "Metal List";
	private final String TITLE_FERROURS = " (Ferrous)";
	private final String TITLE_NON_FERROURS = " (Non-Ferrous)";
	private final String TITLE_ELECTRONIC = " (Electronic)";
	private TextView mTitle;
	private DefaultMetalAdapter mAdapter;
	/**
	 * The current list category, one of the DefaultMetalAdapter constants. It decides the title,
	 * the adapter's list type and which menu item is hidden.
	 */
	private int mCurrent;
	/**
	 * False until the load finishes, with or without data; category selections made before then
	 * are swallowed.
	 */
	private boolean mReadyForInput;
	/**
	 * True from onStart or onResume until onStop. It decides whether a finished load is applied to
	 * the views or dropped.
	 */
	private boolean mShouldLoad;
	// set when a result came while the activity was stopped
	private boolean mLoadDropped;

	@Override
	public void onStart() {
		super.onStart();
		mShouldLoad = true;
		// Reruns a load whose result was discarded while the activity was stopped, so returning to
		// the screen still shows the list.
		if (mLoadDropped) {
			mLoadDropped = false;
			createData();
		}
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

	private void createData() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				TableController controller = new TableController(
						MetalListActivity.this);
				Cursor cursor = controller.getDefaultMetals();
				// A null or empty cursor leads to the no-data message. Otherwise the adapter is
				// built for the current category.
				if (cursor == null || cursor.getCount() == 0)
				// no data
				{
					mAdapter = null;
					doneNoData();
				} else {
					mAdapter = new DefaultMetalAdapter(MetalListActivity.this,
							cursor, mCurrent);
					doneCreatingData();
				}
				// The cursor and the controller are closed on this thread in both branches, after
				// the UI update has only been queued.
				if (cursor != null) {
					cursor.close();
				}
				controller.close();
			}
		};
		thread.start();
	}

	private void doneCreatingData() {
		mReadyForInput = true;
		// Example: a load that finishes after onStop finds mShouldLoad false, so nothing is posted
		// and mLoadDropped is set for onStart to retry.
		mLoadDropped = !mShouldLoad;
		if (mShouldLoad) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setListAdapter(mAdapter);
					ListView listView = getListView();
					if (Build.VERSION.SDK_INT > 8) {
						GingerBread.turnOffScrollFade(listView);
					}
					listView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// The adapter maps the clicked position to a DefaultMetal; a
									// null result is ignored.
									DefaultMetal metal = (DefaultMetal) mAdapter
											.getItem(position);
									if (metal != null) {
										// get metal info and go to detail:
										Intent intent = new Intent(
												MetalListActivity.this,
												MetalDetailActivity.class);
										// The three extras use the keys MetalDetailActivity reads
										// back.
										intent
												.putExtra(
														MetalDetailActivity.METAL_NAME,
														metal.getName());
										intent
												.putExtra(
														MetalDetailActivity.METAL_DESCRIPTION,
														metal.getDescription());
										intent
												.putExtra(
														MetalDetailActivity.METAL_IMAGE,
														metal.getPictureUrl());
										startActivity(intent);
									}
								}
							});
				}
			});
		}
	}

	private void doneNoData() {
		mReadyForInput = true;
		mLoadDropped = !mShouldLoad;
		if (mShouldLoad) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The progress bar is hidden and the empty-list text is shown in its place.
					View pbar = findViewById(R.id.recent_pbar);
					pbar.setVisibility(View.GONE);
					TextView noData = (TextView) findViewById(R.id.no_data);
					noData.setText(getResources().getString(
							R.string.empty_list));
					noData.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pricing_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the menu item for the category already shown and shows all others. For example,
		// with FERROUS current the ferrous item is hidden, while non-ferrous, electronic and any
		// other items stay visible.
		int size = menu.size();
		for (int i = 0; i < size; ++i) {
			MenuItem item = menu.getItem(i);
			int itemId = item.getItemId();
			if (itemId == R.id.menu_ferrous
					&& mCurrent == DefaultMetalAdapter.FERROUS) {
				item.setVisible(false);
			} else if (itemId == R.id.menu_nonferrous
					&& mCurrent == DefaultMetalAdapter.NON_FERROUS) {
				item.setVisible(false);
			} else if (itemId == R.id.menu_electronic
					&& mCurrent == DefaultMetalAdapter.ELECTRONIC) {
				item.setVisible(false);
			} else {
				item.setVisible(true);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The three category items return true even when ignored, so the selection counts as
		// handled. Other items go to the superclass.
		boolean result = true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_ferrous: {
			if (mReadyForInput) {
				mTitle.setText(TITLE_METAL_LIST + TITLE_FERROURS);
				mCurrent = DefaultMetalAdapter.FERROUS;
				// Switching only changes the adapter's list type and notifies it; the data is not
				// queried again. With no adapter, as in the no-data case, only the title and
				// mCurrent change.
				if (mAdapter != null) {
					mAdapter.setListType(mCurrent);
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case R.id.menu_nonferrous: {
			if (mReadyForInput) {
				mTitle.setText(TITLE_METAL_LIST + TITLE_NON_FERROURS);
				mCurrent = DefaultMetalAdapter.NON_FERROUS;
				if (mAdapter != null) {
					mAdapter.setListType(mCurrent);
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case R.id.menu_electronic: {
			if (mReadyForInput) {
				mTitle.setText(TITLE_METAL_LIST + TITLE_ELECTRONIC);
				mCurrent = DefaultMetalAdapter.ELECTRONIC;
				if (mAdapter != null) {
					mAdapter.setListType(mCurrent);
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}
		}
		return result;
	}
}
