/*
 * Lists recent recyclers read from the local table on a worker thread, together with the device's
 * position from LocationSingleton, and opens a recycler's details when a row is tapped. onStart
 * begins the load, and the thread hands the result to doneCreatingData or doneNoData. Those two
 * post UI changes only while mShouldLoad is true. onStart and onResume set that flag and onStop
 * clears it, so a load that finishes after the screen is hidden changes nothing. The menu hides
 * the recent, locate and refresh entries, and the map and list-all entries replace this screen.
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

import com.google.android.maps.GeoPoint;
import com.braleria.adapter.ListRecentAdapter;
import com.braleria.utilities.LocationSingleton;
import com.braleria.utilities.TableController;

import net.midario.apispecific.GingerBread;

public class LocatorRecentActivity extends ListActivity {

    private ListRecentAdapter mAdapter;
    /**
     * Gate for posting results to the UI; it is false between onStop and the next onStart or
     * onResume.
     */
    private boolean mShouldLoad;

    public void onCreate(Bundle savedInstanceState) {
        // start it up
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_screen);

        // back to main
        findViewById(R.id.recent_back_to_main).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        final Intent i = new Intent(
                                LocatorRecentActivity.this,
                                MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                }
        );
    }

    @Override
    public void onStart() {
        // lets load the data
        super.onStart();
        mShouldLoad = true;
        // Fresh data loads on every start, so returning from a detail screen reloads the list.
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

    private void createData() {
        // spin off a thread to get the recyclers
        Thread t = new Thread() {
            public void run() {
                // The position is handed to the adapter together with the rows.
                final GeoPoint myLocation = LocationSingleton.getInstance().getLocation(LocatorRecentActivity.this);
                TableController tc = new TableController(LocatorRecentActivity.this);
                Cursor c = tc.getRecentRecyclers(20);

                // An empty result shows the no-data message instead of a list.
                if (c.getCount() == 0) {
                    doneNoData();
                } else {
                    // mAdapter is written here and read on the UI thread by doneCreatingData and
                    // by the click listener.
                    mAdapter = new ListRecentAdapter(LocatorRecentActivity.this, c, myLocation);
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

    private void doneCreatingData() {
        // If the screen stopped before the load ended, the result is dropped.
        if (mShouldLoad) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setListAdapter(mAdapter);
                    ListView lv = getListView();
                    // SDK_INT above 8 means Gingerbread (API 9) or later, where the helper turns
                    // off the list's scroll fade.
                    if (Build.VERSION.SDK_INT > 8) {
                        GingerBread.turnOffScrollFade(lv);
                    }
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Rows map to recycler ids; title rows report TITLE_ID and open
                            // nothing.
                            Integer recyclerId = (Integer) mAdapter.getItem(i);
                            if (recyclerId.intValue() != ListRecentAdapter.TITLE_ID) {
                                Intent intent = new Intent(LocatorRecentActivity.this, RecyclerDetailActivity.class);
                                // The id is sent as a string, the same form the map screen uses.
                                intent.putExtra("com.braleria.android.recyclerdetailactivity.recyclerId", "" + recyclerId.intValue());
                                startActivity(intent);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Hides the progress bar and shows the empty-list text.
     */
    private void doneNoData() {
        if (mShouldLoad) {
            runOnUiThread(new Runnable() {
                public void run() {
                    findViewById(R.id.recent_pbar).setVisibility(View.GONE);
                    TextView tv = (TextView) findViewById(R.id.no_data);
                    tv.setText(getResources().getString(R.string.empty_list));
                    tv.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.map_menu, menu);
        return true;
    }

    /**
     * Hides this screen's own entry and the map-only actions; continue moves on once an id has
     * matched.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int c = menu.size();
        for (int i = 0; i < c; i++) {
            MenuItem mi = menu.getItem(i);
            int id = mi.getItemId();
            if (id == R.id.menu_recent) {
                mi.setVisible(false);
                continue;
            }
            if (id == R.id.menu_locate) {
                mi.setVisible(false);
                continue;
            }
            if (id == R.id.menu_refresh) {
                mi.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_map:
                Intent i = new Intent(LocatorRecentActivity.this, LocatorMapActivity.class);
                startActivity(i);
                // finish drops this screen so the back stack does not pile up locator screens.
                finish();
                break;
            case R.id.menu_list_all:
                Intent intent = new Intent(this, LocatorAllActivity.class);
                intent.putExtra("com.braleria.android.locatorallactivity.intentfrom", LocatorAllActivity.FROM_RECENT);
                startActivity(intent);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
