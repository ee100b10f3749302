/*
 * Shows one recycler's metal price list; the recycler id arrives as an intent extra. onCreate
 * wires up the views and calls createData. On a worker thread, createData fetches metals from the
 * feed, saves each one through the table controller, tracks the newest metal date and builds the
 * adapter. The worker then calls doneCreatingData or doneNoData, which post view updates to the UI
 * thread only while mShouldLoad is set. The lifecycle methods toggle that flag, and onStart reruns
 * the load if a result was dropped. Once a load has finished, the options menu switches the
 * adapter's list type and hides the entry for the type already shown.
 */
package com.braleria.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.braleria.adapter.PricingAdapter;
import com.braleria.model.BusinessMetal;
import com.braleria.model.Recycler;
import com.braleria.utilities.RecyclerFeedController;
import com.braleria.utilities.TableController;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.midario.apispecific.GingerBread;

public class PricingActivity extends ListActivity {

	/**
	 * Built on the worker thread in createData and null when there is no recycler id or no metals,
	 * so the menu handlers check it before use.
	 */
	private PricingAdapter mAdapter;
	/**
	 * Intent extra key for the recycler id; a missing extras bundle leaves the id null, which
	 * leads to the no-data view.
	 */
	public static final String RECYCLER_ID = "com.braleria.android.pricingactivity.recyclerId";
	// List type: 0 = non-ferrous, 1 = ferrous, 2 = electronic
	private int mCurrentType;
	private String mRecyclerId;
    private TextView mRecyclersName;
    private TextView mAsOfDate;
    private View mData;
    private View mNoData;
    private View mProgressBar;
    /**
     * Set to true by onCreate, onStart and onResume, and to false by onStop.
     */
    private boolean mShouldLoad;
    // set when a result came while the activity was stopped
    private boolean mLoadDropped;
    /**
     * False until a load finishes, with or without data, so menu selections made earlier change
     * neither the title nor the type.
     */
    private boolean mReadyForInput;
    private TextView mMetalType;
    
    /**
     * Title pieces are concatenated, e.g. TITLE_PRICE_LIST + TITLE_FERROURS gives "Price List
     * (Ferrous)".
     */
    private final String TITLE_PRICE_LIST = "Price List";
    private final String TITLE_FERROURS = " (Ferrous)";
    private final String TITLE_NON_FERROURS = " (Non-Ferrous)";
    private final String TITLE_ELECTRONIC = " (Electronic)";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pricing_screen);
		
        mShouldLoad = true;
		
        mData = findViewById(R.id.pricing_data);
        mNoData = findViewById(R.id.no_pricing_data);
        mProgressBar = findViewById(R.id.recent_pbar);
        mAsOfDate = (TextView) findViewById(R.id.as_of_date);
        
        // Get the recycler id from the intent that started this activity
        try {
			// getExtras() returns null when the activity was started without extras; the catch
			// turns that, or any other failure, into a null id.
			mRecyclerId = this.getIntent().getExtras().getString(RECYCLER_ID);
		} catch (Exception e) {
			mRecyclerId = null;
		}
        
        mReadyForInput = false;
        
		// Set before createData so the adapter built on the worker thread starts with the
		// non-ferrous type, matching the title set below.
		mCurrentType = PricingAdapter.NON_FERROUS;
		
		findViewById(R.id.pricing_back_to_main).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// It's important to set the FLAG_ACTIVITY_CLEAR_TOP flags here,
		    	// so that when the MainActivity is entered, any previous instances
		    	// are removed Otherwise, there would be an instance of MainActivity and
		    	// a new instance of the 2nd activity on the stack
				Intent intent = new Intent(PricingActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PricingActivity.this.startActivity(intent);
			}
		});
		
		findViewById(R.id.no_pricing_back_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the other back button, this only closes this activity instead of clearing
				// the stack down to MainActivity.
				finish();
			}
		});
		
		mRecyclersName = (TextView) findViewById(R.id.pricing_recycler_name);
		mMetalType = (TextView) findViewById(R.id.pricing_title);
		mMetalType.setText(TITLE_PRICE_LIST + TITLE_NON_FERROURS);
		
        // Called last, so every view field is already found before the worker's results can be
        // posted to it.
        createData(mRecyclerId);
		
	}

	@Override
	public void onStart() {
		super.onStart();
        // Re-enables posting of load results to the views; onStop clears it. A result dropped
        // while stopped is loaded again.
        mShouldLoad = true;
        if (mLoadDropped) {
        	mLoadDropped = false;
        	// Starts a fresh thread that fetches again with the same id rather than reusing the
        	// dropped result.
        	createData(mRecyclerId);
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
        mShouldLoad = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Only sets the flag; unlike onStart, it does not reload a dropped result.
        mShouldLoad = true;
	}
	
    // Load up the ListAdapter with our array list of business metals
    private void createData(final String recyclerId) {
        Thread thread = new Thread() {
        	public void run() {
        		// A new TableController for each run, closed at the end of run.
        		TableController tc = new TableController(PricingActivity.this);
        		ArrayList<BusinessMetal> metals = new ArrayList<BusinessMetal>();
        		String recyclerName = null;
                RecyclerFeedController rfc;
                // Stays 0 when no metal has a date, which createDateString shows as "?".
                long latestDate = 0;
        		if (recyclerId != null) {
        			rfc = null;
                    try {
						rfc = new RecyclerFeedController(recyclerId, RecyclerFeedController.FromActivity.PRICING);
					} catch (MalformedURLException e) {
					}
        			// The rfc is null if the feed URL was malformed.
                    if (rfc != null) {
	        			metals = rfc.getMetals();
	        			for (BusinessMetal bm : metals) {
	        				tc.updateBusinessMetal(bm);
	        				Date date = bm.getDate();
	        				if (date != null) {
	        					long currentDate = date.getTime();
	        					// Keeps the largest millisecond value, e.g. dates at 1000 and 5000
	        					// leave 5000.
	        					if (currentDate > latestDate)
	        						latestDate = currentDate;
	        				}
	        			}
        			}
        			// The name comes from the table controller even when the feed could not be
        			// built; it stays null if no recycler matches.
        			Recycler recycler = tc.getRecyclerById(recyclerId);
        			if (recycler != null) {
        				recyclerName = recycler.getBusinessName();
        			}
        		}
        		// An empty list covers both a malformed feed URL, where metals stays the empty
        		// list, and a feed that returns no metals.
        		if (recyclerId == null || metals.size() == 0) {
        			mAdapter = null;
        			doneNoData();
        		} else {
	        		// Assigned on the worker thread and read later in the runnable posted to the
	        		// UI thread.
	        		mAdapter = new PricingAdapter(PricingActivity.this, metals, mCurrentType);
	        		String theDate = createDateString(latestDate);
	        		doneCreatingData(recyclerName, theDate);
        		}
        		tc.close();
        	}
        };
        
        thread.start();
    }
    
    // Post any work that needs to be done on the UI Thread.
    private void doneCreatingData(final String recyclerName, final String theDate) {
    	// Set before mShouldLoad is checked, so the menu responds even when the view update is
    	// skipped.
    	mReadyForInput = true;
    	// mShouldLoad is false between onStop and the next onStart or onResume; view updates are
    	// skipped then, so the list is not set in that case until onStart loads it again.
    	mLoadDropped = !mShouldLoad;
    	if (mShouldLoad) {
	        runOnUiThread(new Runnable() {
	        	public void run() {
	                // Keeps the layout's existing text when no recycler record was found.
	                if (recyclerName != null)
	                	mRecyclersName.setText(recyclerName);
	                mAsOfDate.setText(theDate);
	                setListAdapter(mAdapter);
	                // Visibility follows the adapter's count, not the list size checked in
	                // createData.
	                if (mAdapter.getCount() > 0) {
	                	setDataVisible();
	                } else {
	                	setNoDataVisible();
	                }
					ListView lv = getListView();
					// SDK_INT above 8 means API level 9 or newer; the helper is called only there.
					if (Build.VERSION.SDK_INT > 8) {
						GingerBread.turnOffScrollFade(lv);
					}
					// The listener reads mAdapter at click time, so it uses whatever adapter the
					// field holds then.
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							BusinessMetal bm = (BusinessMetal)mAdapter.getItem(position);
							if (bm != null) {
								Intent intent = new Intent(PricingActivity.this, MetalDetailActivity.class);
								// Literal extra keys that the detail activity must use to read
								// these values.
								intent.putExtra("com.braleria.android.metaldetailactivity.name", bm.getMetal());
								intent.putExtra("com.braleria.android.metaldetailactivity.description", bm.getDecription());
								intent.putExtra("com.braleria.android.metaldetailactivity.image", bm.getPictureUrl());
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
    	// Same drop bookkeeping as doneCreatingData, so onStart reruns the load if this result
    	// arrived while the activity was stopped.
    	mLoadDropped = !mShouldLoad;
    	if (mShouldLoad) {
	        runOnUiThread(new Runnable() {
	        	public void run() {
	                setNoDataVisible();
	        	}
	        });
    	}
    }
    
    /**
     * Builds the "as of" label: 0 gives "Current as of ?"; a time whose Calendar.MONTH is 2 and
     * DAY_OF_MONTH is 5 gives "Current as of March 5, " followed by the year.
     */
    private String createDateString(long theTime) {
    	String result = "Current as of ";
    	if (theTime != 0) {
    		String month = "January";
	    	// Calendar.getInstance uses the default time zone, so the day shown can differ from
	    	// the timestamp's UTC day.
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.setTimeInMillis(theTime);
	    	int day = calendar.get(Calendar.DAY_OF_MONTH);
	    	int monthNumber = calendar.get(Calendar.MONTH);
	    	int year = calendar.get(Calendar.YEAR);
	    	// Calendar.MONTH is zero-based, so 0 maps to January and 11 to December.
	    	switch (monthNumber) {
	    	case 0:
	    		month = "January";
	    		break;
	    	case 1:
	    		month = "February";
	    		break;
	    	case 2:
	    		month = "March";
	    		break;
	    	case 3:
	    		month = "April";
	    		break;
	    	case 4:
	    		month = "May";
	    		break;
	    	case 5:
	    		month = "June";
	    		break;
	    	case 6:
	    		month = "July";
	    		break;
	    	case 7:
	    		month = "August";
	    		break;
	    	case 8:
	    		month = "September";
	    		break;
	    	case 9:
	    		month = "October";
	    		break;
	    	case 10:
	    		month = "November";
	    		break;
	    	case 11:
	    		month = "December";
	    		break;
	    	}
	    	result += (month + " " + day + ", " + year);
    	} else {
    		result += "?";
    	}
    	return result;
    }
    
    /**
     * Both visibility helpers hide the progress bar, so whichever runs first ends the loading
     * state.
     */
    private void setNoDataVisible() {
    	mProgressBar.setVisibility(View.GONE);
    	mData.setVisibility(View.GONE);
    	mNoData.setVisibility(View.VISIBLE);
    }
    
    private void setDataVisible() {
    	mProgressBar.setVisibility(View.GONE);
    	mNoData.setVisibility(View.GONE);
    	mData.setVisibility(View.VISIBLE);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pricing_menu, menu);
		return true;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	int size = menu.size();
    	for (int i = 0; i < size; i++) {
    		MenuItem item = menu.getItem(i);
    		int id = item.getItemId();
    		// Hides only the item for the type already shown; every other item, including any with
    		// other ids, is made visible.
    		if (id == R.id.menu_ferrous && mCurrentType == PricingAdapter.FERROUS) {
    			item.setVisible(false);
    		} else if (id == R.id.menu_nonferrous && mCurrentType == PricingAdapter.NON_FERROUS) {
    			item.setVisible(false);
    		} else if (id == R.id.menu_electronic && mCurrentType == PricingAdapter.ELECTRONIC) {
    			item.setVisible(false);
    		} else {
    			item.setVisible(true);
    		}

    	}
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_ferrous:
        	// Before the first load finishes, the selection is still consumed by returning true
        	// but changes nothing.
        	if (mReadyForInput) {
        		mMetalType.setText(TITLE_PRICE_LIST + TITLE_FERROURS);
	        	mCurrentType = PricingAdapter.FERROUS;
	        	// With no adapter, the no-data view shows whichever type is chosen.
	        	if (mAdapter != null) {
	        		mAdapter.setListType(mCurrentType);
	        		// The count is checked after the type change, so the visible view matches the
	        		// newly selected list.
	        		mAdapter.notifyDataSetChanged();
	                if (mAdapter.getCount() > 0) {
	                	setDataVisible();
	                } else {
	                	setNoDataVisible();
	                }
	        	} else {
	        		setNoDataVisible();
	        	}
        	}
            return true;
        // Same steps as the ferrous case, with the non-ferrous type and title.
        case R.id.menu_nonferrous:
        	if (mReadyForInput) {
        		mMetalType.setText(TITLE_PRICE_LIST + TITLE_NON_FERROURS);
	        	mCurrentType = PricingAdapter.NON_FERROUS;
	        	if (mAdapter != null) {
	        		mAdapter.setListType(mCurrentType);
	        		mAdapter.notifyDataSetChanged();
	                if (mAdapter.getCount() > 0) {
	                	setDataVisible();
	                } else {
	                	setNoDataVisible();
	                }
	        	} else {
	        		setNoDataVisible();
	        	}
        	}
            return true;
        // Same steps as the ferrous case, with the electronic type and title.
        case R.id.menu_electronic:
        	if (mReadyForInput) {
        		mMetalType.setText(TITLE_PRICE_LIST + TITLE_ELECTRONIC);
	        	mCurrentType = PricingAdapter.ELECTRONIC;
	        	if (mAdapter != null) {
	        		mAdapter.setListType(mCurrentType);
	        		mAdapter.notifyDataSetChanged();
	                if (mAdapter.getCount() > 0) {
	                	setDataVisible();
	                } else {
	                	setNoDataVisible();
	                }
	        	} else {
	        		setNoDataVisible();
	        	}
        	}
            return true;
        default:
            // Any other menu id goes to the framework's default handling.
            return super.onOptionsItemSelected(item);
        }
    }	

}
