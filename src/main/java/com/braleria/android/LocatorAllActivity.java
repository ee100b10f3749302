/*
 * Fetches the full list of recyclers from a feed on a background thread and shows it as a list
 * grouped by state, or an empty-list message when nothing comes back. createData runs the fetch,
 * constructMap marks where each state group starts, and doneCreatingData or doneNoData hands the
 * result to the UI thread. mShouldLoad tracks whether the screen is started; a result that arrives
 * while it is stopped is dropped and flagged in mLoadDropped, so onStart fetches again. Tapping a
 * row opens that recycler's details, and the options menu switches to the map or recent screens.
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

import com.braleria.adapter.ListAllAdapter;
import com.braleria.model.MiniRecycler;
import com.braleria.utilities.GetAllFeedController;

import java.util.ArrayList;
import java.util.HashMap;

import net.midario.apispecific.GingerBread;

public class LocatorAllActivity extends ListActivity
{
	public static String FROM_MAP = "map";
	public static String FROM_RECENT = "recent";
	public static final String INTENT_FROM = "com.braleria.android.locatorallactivity.intentfrom";
	
	// prevent updating the UI on dead activities
	private boolean mShouldLoad;	
	// set when a result came while the activity was stopped
	private boolean mLoadDropped;
	
	// can be null
	private ListAllAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_all_screen);
		// Loading starts here. If the activity is stopped before the feed returns, the result is
		// dropped and fetched again at the next start.
		mShouldLoad = true;
		
		View backToMain = findViewById(R.id.listall_back_to_main);
		backToMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(LocatorAllActivity.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);		
			} 			
		});	
		
		createData();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		mShouldLoad = true;
		// Only a dropped result triggers a fetch here; on the first start onCreate has already
		// begun loading and the flag is still false, so no second fetch runs.
		if (mLoadDropped)
		{
			mLoadDropped = false;
			createData();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// From here until the next onStart, a finished fetch is discarded instead of touching the
		// UI.
		mShouldLoad = false;
	}
	
	private void createData()
	{
		Thread t = new Thread() 
		{
			public void run()
			{				
				GetAllFeedController mFeedController = new GetAllFeedController();
				ArrayList<MiniRecycler> recyclers = mFeedController.getRecyclers();
				
				// A null list and an empty list are treated alike, and both lead to the empty-list
				// message.
				if (recyclers != null && recyclers.size() != 0)
				{
					// init the adapter
					mAdapter = new ListAllAdapter(LocatorAllActivity.this, recyclers, constructMap(recyclers));
					// call back to UI
					doneCreatingData();					
				} else
				{
					doneNoData();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Maps the index where each run of equal states begins to that state, comparing
	 * case-insensitively, and the map goes to the adapter with the list. For states CA, CA, ny,
	 * NY, TX the result is {0: CA, 2: ny, 4: TX}, keeping the first spelling of each run. A state
	 * that comes back after a different one starts a new entry.
	 */
	private HashMap<Integer, String> constructMap(ArrayList<MiniRecycler> recyclers)
	{
		int size = recyclers.size();
		HashMap<Integer, String> indexes = new HashMap<Integer, String>();
		String lastState = null;
		
		for (int i = 0; i < size; i++)
		{
			String currentState = recyclers.get(i).getState();
			
			if (lastState == null)
			{
				lastState = currentState;
				indexes.put(i, currentState);
			} else if (!lastState.equalsIgnoreCase(currentState))
			{
				lastState = currentState;
				indexes.put(i, currentState);
			}
		}
		
		return indexes;
	}
	
	private void doneCreatingData()
	{
		// Runs on the worker thread and records whether this result is being thrown away, so
		// onStart knows to fetch again. mAdapter has already been replaced by now, but it is only
		// attached to the list while the screen is started.
		mLoadDropped = !mShouldLoad;
		if (!mShouldLoad)
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				setListAdapter(mAdapter);
				
				ListView lv = getListView();
				
				// turn off scroll fade
				if (Build.VERSION.SDK_INT > 8)
					GingerBread.turnOffScrollFade(lv);				
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						// this is an integer that represents the selected recycler id
						Integer recyclerId = (Integer) mAdapter.getItem(position);
												
						// continue to recycler detail activity
						Intent i = new Intent(LocatorAllActivity.this, RecyclerDetailActivity.class);
						// The recycler id is sent as a decimal string, so 42 becomes "42".
						i.putExtra("com.braleria.android.recyclerdetailactivity.recyclerId", ""+recyclerId.intValue());
						startActivity(i);
					}
				});				
			}
		});
	}
	
	private void doneNoData()
	{
		mLoadDropped = !mShouldLoad;
		if (!mShouldLoad)
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{				
				// remove animation
				findViewById(R.id.recent_pbar).setVisibility(View.GONE);				
				// show txt
				TextView tv = (TextView) findViewById(R.id.no_data);
				tv.setText(getResources().getString(R.string.empty_list));
				tv.setVisibility(View.VISIBLE);			
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		int size = menu.size();
		for (int i = 0; i < size; i++)
		{
			MenuItem item = menu.getItem(i);
			int id = item.getItemId();
			
			// Hides three entries of the shared map_menu on this screen; every other item keeps
			// its current visibility.
			if (id == R.id.menu_list_all)
				item.setVisible(false);
			else if (id == R.id.menu_locate)
				item.setVisible(false);
			else if (id == R.id.menu_refresh)
				item.setVisible(false);
		}
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result;
        // Handle item selection
        switch (item.getItemId()) 
        {
	        case R.id.menu_map:
	        	Intent map = new Intent(LocatorAllActivity.this, LocatorMapActivity.class);
				startActivity(map);
				// finish removes this screen, so Back from the map does not return to the list.
				finish();
	            result = true;
	            break;
	        case R.id.menu_recent:
	        	Intent recent = new Intent(LocatorAllActivity.this, LocatorRecentActivity.class);
				startActivity(recent);
				finish();
	            result = true;
	            break;
	        default:
	        	// Items not handled here go to the default handling, and its return value is
	        	// passed on.
	        	result = super.onOptionsItemSelected(item);   
        }
        return result;
    }
}
