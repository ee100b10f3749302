/*
 * Shows a map with the user's position and a pin for each nearby recycler, and lets the user
 * re-centre, reload around the visible centre, or switch to the other locator screens. onStart
 * registers GPS updates and, unless a view-centred reload is active, finds a position and passes
 * it to createData. createData and getDataBasedOnWhereImLooking fetch recyclers on a worker
 * thread, save them through TableController into mNearbyRecyclers, and post overlay changes to the
 * UI thread, where fillMap draws the pins. mUserZoomingAround is the shared switch that stops
 * location updates and restarts from replacing a view-centred result.
 */
package com.braleria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.braleria.model.Recycler;
import com.braleria.utilities.NearbyFeedController;
import com.braleria.utilities.SettingsManager;
import com.braleria.utilities.TableController;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class LocatorMapActivity extends MapActivity {
	
	private MapView mLocatorMap;
	private MapController mMapController;
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	/**
	 * True after a refresh of the visible area; while set, onStart and the location listener leave
	 * the map alone. Choosing locate sets it back to false.
	 */
	private boolean mUserZoomingAround;
	/**
	 * Recyclers from the latest feed fetch; written by worker threads and read by fillMap and by
	 * the overlay's tap lookup, which maps a pin back to a recycler id.
	 */
	private ArrayList<Recycler> mNearbyRecyclers;
	/**
	 * Sentinel below any real coordinate, since latitude lies in -90..90 and longitude in
	 * -180..180. Positions start at LAT_LONG_DEFAULT-20 = -520, so a value under -500 means there
	 * is no fix yet.
	 */
	private final double LAT_LONG_DEFAULT = -500;
	/**
	 * Upper bound on reads of the last GPS fix in keepTryingToGetGps.
	 */
	private final int MAX_FIX_ATTEMPTS = 10;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_screen);
		// Returns to MainActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the
		// task and closes the activities above it.
		findViewById(R.id.map_back_to_main).setOnClickListener(
				new View.OnClickListener() {
                	public void onClick(View v) {
                		Intent i = new Intent(LocatorMapActivity.this, MainActivity.class);
    					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					startActivity(i);
                	}
                }
		);
		// Each new activity starts in follow-my-location mode.
		mUserZoomingAround = false;
	}
	
	@Override
	protected void onStart() {
		// start up stuff
		super.onStart();
		
		// get the view of the map
		mLocatorMap = (MapView)findViewById(R.id.braleria_map);
		mLocatorMap.setBuiltInZoomControls(true);
		mLocatorMap.setClickable(true);
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new BraleRiaLocationListener();
        // GPS updates come at most every 120000 ms (2 min) or after 1000 m of movement. They are
        // removed in onStop and registered again here on each start.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, SettingsManager.GPS_TIMER, SettingsManager.GPS_DISTANCE, mLocationListener);
        mMapController = mLocatorMap.getController();
        // Zoom is reset on every start, including returns from other screens.
        mMapController.setZoom(SettingsManager.DEFAULT_ZOOM_LEVEL);
		
        // After a view-centred refresh, the map keeps its pins across restarts instead of jumping
        // back to the user.
        if(!mUserZoomingAround) {
        	// data loading stuff
    		Criteria c = new Criteria();
    		// An empty Criteria accepts any provider; true limits the choice to enabled ones, and
    		// null comes back when none is enabled.
    		String bestProvider = mLocationManager.getBestProvider(c, true);
    		Location loc = null;
    		if(bestProvider != null) {
    			loc = mLocationManager.getLastKnownLocation(bestProvider);
    		}
    		// Start from -520, the no-fix value; a non-null last-known location overwrites both.
    		double lat = LAT_LONG_DEFAULT-20, lng = LAT_LONG_DEFAULT-20;
    		if(loc != null) {
    			lat = loc.getLatitude();
    			lng = loc.getLongitude();
    		}
    		// Example: with no provider, lat stays -520, which is below -500, so the GPS retry
    		// path runs instead of createData.
    		if (lat < LAT_LONG_DEFAULT || lng < LAT_LONG_DEFAULT) {
    			keepTryingToGetGps();
    		} else {
    			createData(lat, lng, true);
    		}
        }
	}
	
	/**
	 * Reads the GPS provider's last known fix up to MAX_FIX_ATTEMPTS times, then falls back to any
	 * enabled provider. It always ends in createData with dealWithNoData true, so a position still
	 * at -520 shows the no-fix toast instead of loading pins.
	 */
	private void keepTryingToGetGps() {
		int numTries = 0;
		double lat = LAT_LONG_DEFAULT-20, lng = LAT_LONG_DEFAULT-20;
		if(mLocationManager != null) {
			// Each pass rereads the cached last fix without waiting, so the loop ends after at
			// most 10 passes whether or not a fix appears.
			while((lat < LAT_LONG_DEFAULT || lng < LAT_LONG_DEFAULT) && numTries < MAX_FIX_ATTEMPTS) {
				final Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(loc != null) {
	    			lat = loc.getLatitude();
	    			lng = loc.getLongitude();
	    			if(!(lat < LAT_LONG_DEFAULT || lng < LAT_LONG_DEFAULT)) {
	    				break;
	    			}
	    		}
				numTries++;
			}
		}
		if(lat < LAT_LONG_DEFAULT || lng < LAT_LONG_DEFAULT) {
			// gps error, try to get the best location you can
			Location loc = getLocation();
			if(loc != null) {
    			lat = loc.getLatitude();
    			lng = loc.getLongitude();
    		}
		}
		createData(lat, lng, true);
	}
	
	/**
	 * Returns the last known location of the first enabled provider that has one, walking the
	 * provider list from its end. Returns null when the manager is missing, when no provider has a
	 * fix, or when any call throws.
	 */
	private Location getLocation() {
		if(mLocationManager != null) {
			try {
				Location l = null;
				List<String> providers = mLocationManager.getProviders(true);
				for (int i = providers.size()-1; i >= 0; --i) {
					l = mLocationManager.getLastKnownLocation(providers.get(i));
					if (l != null)
						break;
				}
				return l;
			} catch(Exception e) {
				return null;
			}
		}
		return null;
	}
    
    private void createData(final double latitude, final double longitude, final boolean dealWithNoData) {
		// spin off a thread to get the recyclers
		Thread t = new Thread() {
			public void run() {
				// A position still at the sentinel draws nothing. The onStart paths and centerOnMe
				// pass true and so get the zoom-out and toast; location updates pass false and
				// return silently.
				if(latitude < LAT_LONG_DEFAULT || longitude < LAT_LONG_DEFAULT) {
					if(dealWithNoData) {
						doneNoData();					
					}
					return;
				}
				
				// 0. mark the user's lat and long on the map
	    		GeoPoint point = new GeoPoint((int)(latitude*1e6), (int)(longitude*1e6));
	    		final List<Overlay> mapOverlays = mLocatorMap.getOverlays();
	    		Drawable drawable = getResources().getDrawable(R.drawable.my_location_pin);
		    	final BraleRiaItemizedOverlay itemizedOverlay = new BraleRiaItemizedOverlay(drawable, LocatorMapActivity.this);
		    	OverlayItem overlayitem = new OverlayItem(point, "My Location", "You are here.");
		    	itemizedOverlay.addOverlay(overlayitem);
		    	// The pin replaces the old pins on the UI thread, which draws the overlays; the
		    	// recycler pins follow in doneCreatingData.
		    	runOnUiThread(new Runnable() {
		    		public void run() {
		    			mapOverlays.clear();
		    			mapOverlays.add(itemizedOverlay);
		    		}
		    	});
    			
    			// 1. get nearby recyclers
				NearbyFeedController nfc = null;
				// A MalformedURLException leaves nfc null, so the fetch and the table update are
				// skipped and mNearbyRecyclers keeps its previous list.
				try {
					nfc = new NearbyFeedController(latitude, longitude);
				} catch (MalformedURLException e) {
					// do nothing
				}
				// 2. store and display nearby recyclers
				if (nfc != null) {
					// processRecyclers runs on this worker thread, so the database write stays off
					// the UI thread.
					mNearbyRecyclers = nfc.getNearbyRecyclers();
					processRecyclers();
				}
				
				// The popup flag is read here. doneCreatingData clears it before posting to the UI
				// thread, in the same locked step as the read, so the popup shows at most once.
				synchronized (LocatorMapActivity.class) {
					boolean result = SettingsManager.getInstance().showMapPopup(LocatorMapActivity.this);
					
					// animate is always true on this path, so the map pans to the user's pin
					// before the recycler pins are added.
					doneCreatingData(point, true, result);
				}
	    	}
			
		};
		t.start();
		 
	}
    
    /**
     * On the UI thread, pans to myLocation when animate is set, adds a pin per recycler through
     * fillMap, and shows the help dialog when showPopUp is true.
     */
    public void doneCreatingData(final GeoPoint myLocation, final boolean animate, final boolean showPopUp) {
    	if (showPopUp) { // change the result, call this before we get inside runOnUiThread()
			SettingsManager.getInstance().setShowMapPopup(this, false);
		}
    	runOnUiThread(new Runnable() {
    		public void run() {
    			if(animate) {
    				mMapController.animateTo(myLocation);
    			}
    			fillMap();
    			if(showPopUp) {
    				Resources r = getResources();
					AlertDialog.Builder b = new AlertDialog.Builder(LocatorMapActivity.this);
					b.setIcon(r.getDrawable(R.drawable.alert_icon));
					b.setTitle(r.getString(R.string.map_pop_title));
					b.setMessage(r.getString(R.string.map_pop_text));
					// Cancelable, so Back also dismisses the dialog; OK only cancels it.
					b.setCancelable(true);
					b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
					    }
					});
					AlertDialog ad = b.create();
					ad.show();
    			}
    		}
    	});
    }
    
    /**
     * Zooms out to DEFAULT_ZOOMED_OUT so a wide area shows while no fix is known; location updates
     * stay registered and may later call createData.
     */
    private void doneNoData() {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			mMapController.setZoom(SettingsManager.DEFAULT_ZOOMED_OUT);
    			Toast.makeText(LocatorMapActivity.this, "Unable to fix GPS. Continuing to try...", Toast.LENGTH_LONG).show();
    		}
    	});
    }
    
    @Override
	protected void onStop() {
		// clean up code
		super.onStop();
		// Without this, the listener would keep calling createData while the screen is hidden.
		mLocationManager.removeUpdates(mLocationListener);
	}
	
	/**
	 * Appends one overlay per recycler to the overlays already present, so callers clear the list
	 * beforehand and the user pin stays first. The pin image is the recycler's own bitmap if it
	 * has one, else the premium or the default drawable.
	 */
	private void fillMap() {
		List<Overlay> mapOverlays = mLocatorMap.getOverlays();
		 
    	GeoPoint point;
    	Resources resources = getResources();
    	for(Recycler r : mNearbyRecyclers) {
    		point = new GeoPoint((int)(r.getLatitude() * 1e6), (int)(r.getLongitude() * 1e6));
    		BraleRiaItemizedOverlay itemizedOverlay;
    		if(r.hasCustomPinImage()) {
    			itemizedOverlay = new BraleRiaItemizedOverlay(new BitmapDrawable(resources, r.getPinImage()), LocatorMapActivity.this);
    		} else {
	    		if(r.isPremium()) {
	    			Drawable drawable = resources.getDrawable(R.drawable.map_premium);
	    			itemizedOverlay = new BraleRiaItemizedOverlay(drawable, LocatorMapActivity.this);
	    		} else {
	    			Drawable drawable = resources.getDrawable(R.drawable.map_default);
	    			itemizedOverlay = new BraleRiaItemizedOverlay(drawable, LocatorMapActivity.this);
	    		}
    		}
	    	// The title holds the two address lines joined by a space and the snippet holds the
	    	// business name; getNearbyRecyclerId rebuilds the same pair to find the recycler when
	    	// the pin is tapped.
	    	OverlayItem overlayitem = new OverlayItem(point, r.getAddress1() + " " + r.getAddress2(), r.getBusinessName());
	    	itemizedOverlay.addOverlay(overlayitem);
	    	mapOverlays.add(itemizedOverlay);
    	}
    	
    	// Forces a redraw so the new pins appear at once.
    	mLocatorMap.invalidate();
	}
	
	/**
	 * MapActivity requires this; no route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
        return false;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.map_menu, menu);
		return true;
	}
	
	/**
	 * Hides this screen's own entry in the shared map_menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int c = menu.size();
		for(int i = 0; i < c; i++) {
			MenuItem mi = menu.getItem(i);
			int id = mi.getItemId();
			if(id == R.id.menu_map) {
				mi.setVisible(false);
				break;
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.menu_locate:
				// Locate returns to follow mode and re-centres on the device's position.
				mUserZoomingAround = false;
				centerOnMe();
				break;
			case R.id.menu_refresh:
				// Refresh switches to view mode, so later fixes and restarts keep the reloaded
				// area.
				mUserZoomingAround = true;
				getDataBasedOnWhereImLooking();
				break;
			case R.id.menu_recent:
				Intent i = new Intent(LocatorMapActivity.this, LocatorRecentActivity.class);
				startActivity(i);
				// finish removes this map from the back stack once the other locator screen
				// starts.
				finish();
				break;
			case R.id.menu_list_all:
				Intent intent = new Intent(this, LocatorAllActivity.class);
	    		intent.putExtra("com.braleria.android.locatorallactivity.intentfrom", LocatorAllActivity.FROM_MAP);
	    		startActivity(intent);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Asks the best enabled provider for its last fix up to 20 times, then tries every enabled
	 * provider through getLocation. With a fix, it clears all pins, pans there and reloads through
	 * createData; without one, it shows a short error toast.
	 */
	private void centerOnMe() {
		Location loc = null;
		int numTries = 0;
		do {
			Criteria c = new Criteria();
			String bestProvider = mLocationManager.getBestProvider(c, true);
			if(bestProvider != null) {
				loc = mLocationManager.getLastKnownLocation(bestProvider);
			}
			numTries++;
		} while (loc == null && numTries < 20);
		
		if (loc == null) {
			loc = getLocation();
		}
		
		if(loc != null) {
			List<Overlay> mapOverlays = mLocatorMap.getOverlays();
			mapOverlays.clear();
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
			GeoPoint point = new GeoPoint((int)(lat*1e6), (int)(lng*1e6));
			mMapController.animateTo(point);
			createData(lat, lng, true);
		} else {
			Toast.makeText(this, "Error fixing your GPS coordinates", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void getDataBasedOnWhereImLooking() {
		// The centre is read here on the UI thread; the fetch and the table writes run on the
		// thread, and the pins go back to the UI thread.
		final GeoPoint mapCenter = mLocatorMap.getMapCenter();
		// spin off a thread to get the recyclers
		Thread t = new Thread() {
			public void run() {
    			// These are microdegrees held as doubles. A centre at 45500000 gives 45.5 for the
    			// feed after dividing by 1e6, and casting back gives the same int for the pin.
    			final double lat = mapCenter.getLatitudeE6();
    			final double lng = mapCenter.getLongitudeE6();
    			
    			// 1. get nearby recyclers
				NearbyFeedController nfc = null;
				try {
					nfc = new NearbyFeedController(lat/1e6, lng/1e6);
				} catch (MalformedURLException e) {
					Log.e(LocatorMapActivity.class.getName(), "error creating NearbyFeedController()");
				}
				
				// 2. store and display nearby recyclers
				if(nfc != null) {
					mNearbyRecyclers = nfc.getNearbyRecyclers();
					processRecyclers();
				}
				
				// Runs even when the fetch failed, and then redraws the centre pin with the
				// previous recycler list.
				runOnUiThread(new Runnable() {
					public void run() {
		    			List<Overlay> mapOverlays = mLocatorMap.getOverlays();
		    			mapOverlays.clear();
		    			// The pin carries the My Location label but sits at the map centre, not at
		    			// the device.
		    			GeoPoint point = new GeoPoint((int)lat, (int)lng);
		    			Drawable drawable = getResources().getDrawable(R.drawable.my_location_pin);
				    	BraleRiaItemizedOverlay itemizedOverlay = new BraleRiaItemizedOverlay(drawable, LocatorMapActivity.this.getParent());
				    	OverlayItem overlayitem = new OverlayItem(point, "My Location", "You are here.");
				    	itemizedOverlay.addOverlay(overlayitem);
				    	mapOverlays.add(itemizedOverlay);
						
						fillMap();
					}
				});
	    	}
		};
		t.start();
	}
	
	/**
	 * Saves the fetched list to the local table through TableController and closes it right away;
	 * both callers run it on worker threads.
	 */
	private void processRecyclers() {
    	TableController tc = new TableController(LocatorMapActivity.this);
    	tc.updateRecyclers(mNearbyRecyclers);
    	tc.close();
	}
	
	/**
	 * Holds the pins that share one marker image; every overlay built in this file gets a single
	 * item, and taps look that item back up in mNearbyRecyclers.
	 */
	public class BraleRiaItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		public BraleRiaItemizedOverlay(Drawable defaultMarker) {
		  // boundCenterBottom anchors the image so its bottom centre sits on the point, like a pin
		  // tip.
		  super(boundCenterBottom(defaultMarker));
		}
		/**
		 * Behaves like the one-argument form; the context is not stored.
		 */
		public BraleRiaItemizedOverlay(Drawable defaultMarker, Context context) {
			super(boundCenterBottom(defaultMarker));
		}
		
		/**
		 * Returns the id of the recycler whose name and joined address match exactly, else the
		 * first recycler with the same name, else -1. Example: the user pin has the snippet You
		 * are here., so the result is -1 unless a recycler bears that name.
		 */
		private int getNearbyRecyclerId(String businessName, String address) {
			int id = -1;
			for(Recycler r : mNearbyRecyclers) {
    			if(r.getBusinessName().equals(businessName) && address.equals(r.getAddress1() + " " + r.getAddress2())) {
    				id = r.getId();
    				break;
    			}
    		}
			if(id != -1) {
				return id;
			}
			// no exact match, fall back to the first recycler with the same name
			for(Recycler r : mNearbyRecyclers) {
				if(r.getBusinessName().equals(businessName)) {
					id = r.getId();
    				break;
    			}
    		}
			
			return id;
		}
		
		@Override
		protected boolean onTap(int index) {
			try {
				OverlayItem item = mOverlays.get(index);
		    	// fillMap put the business name in the snippet and the address in the title, so
		    	// they are read back crosswise here.
		    	String businessName = item.getSnippet();
		    	String address = item.getTitle();
		    	final int recyclerId = getNearbyRecyclerId(businessName, address);
		        AlertDialog.Builder dialog = new AlertDialog.Builder(LocatorMapActivity.this);
		        dialog.setTitle(item.getSnippet());
		        dialog.setMessage(item.getTitle());
		        dialog.setMessage(item.getTitle());
		        // Not cancelable, so the user must pick Go or Cancel.
		        dialog.setCancelable(false);
		        dialog.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                // With an id of -1, Go only closes the dialog.
		                if(recyclerId != -1) {
		                	Intent intent = new Intent(LocatorMapActivity.this, RecyclerDetailActivity.class);
							// The id is sent as a string, the same form the recent list uses.
							intent.putExtra("com.braleria.android.recyclerdetailactivity.recyclerId", "" + recyclerId);
							startActivity(intent);
		                }
		            }
		        });
		        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });
		        AlertDialog alert = dialog.create();
		        alert.show();
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), "error: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
	        // Returning true marks the tap as handled.
	        return true;
		}
		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}
		public void addOverlay(OverlayItem overlay) {
		    mOverlays.add(overlay);
		    // populate makes ItemizedOverlay read size and createItem again; it has to follow
		    // every change to mOverlays.
		    populate();
		}
		@Override
		public int size() {
			return mOverlays.size();
		}
	}
	
	/**
	 * Receives the GPS updates registered in onStart.
	 */
	private class BraleRiaLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Only in follow mode does a new fix reload the pins; dealWithNoData false keeps a
			// failed position silent.
			if(!mUserZoomingAround) {
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				createData(lat, lng, false);
			}
		}
	
		@Override
		public void onProviderDisabled(String provider) {
			
		}
	
		@Override
		public void onProviderEnabled(String provider) {
			
		}
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}
	
}
