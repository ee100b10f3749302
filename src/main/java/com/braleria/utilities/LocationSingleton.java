/*
 * Holds one shared device position as a GeoPoint and fills it lazily from the location service on
 * the first request. getLocation reads the GPS provider's last fix, then repeats that read a fixed
 * number of times, then falls back to the last fix of any enabled provider. setGeoPoint stores the
 * result, or null when either coordinate is below the -500 mark.
 */
package com.braleria.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import java.util.List;

public class LocationSingleton {
	
	private static LocationSingleton mLocationHolder = null;
	/**
	 * Values below this mark mean no fix. The -520 starting values sit below it, so latitude and
	 * longitude keep signalling a miss until a provider returns a location.
	 */
	private final double LAT_LONG_DEFAULT = -500;
	private final int MAX_FIX_ATTEMPTS = 10;
	
	private GeoPoint mMyLocation;
	
	private LocationSingleton() {
		mMyLocation = null;
	}
	
	public static LocationSingleton getInstance() {
		if (mLocationHolder == null) {
			mLocationHolder = new LocationSingleton();
		}
		
		return mLocationHolder;
	}
	
	public void setLocation(GeoPoint location) {
		mMyLocation = location;
	}
	
	public void setLocation(double latitude, double longitude) {
		setGeoPoint(latitude, longitude);
	}
	
	public GeoPoint getLocation(Context context) {
		// Once a GeoPoint is stored, it is returned without asking the location service again. A
		// failed lookup leaves the field null, so the next call tries again.
		if (mMyLocation == null) {
			LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        double latitude = -520, longitude = -520;
			Location loc = mLocationManager
	        					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
				         
	        if ((latitude < LAT_LONG_DEFAULT) || (longitude < LAT_LONG_DEFAULT)) {
	        	//Can't find a fix, but we're going to try a handful of attempts again
            	keepTryingToGetGps(mLocationManager);
            } else {
            	setGeoPoint(latitude, longitude);
            }
		}
		
		return mMyLocation;
	}
	
	private void keepTryingToGetGps(LocationManager mLocationManager) {
		double latitude = -520, longitude = -520;
		if (mLocationManager != null) {
			for (int i = 0; i < MAX_FIX_ATTEMPTS; i++) {
				Location loc = mLocationManager
	        					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        	
        		if (loc != null) {
					latitude = loc.getLatitude();
					longitude = loc.getLongitude();
					if (!((latitude < LAT_LONG_DEFAULT) || (longitude < LAT_LONG_DEFAULT))) {
						break;
					}
                }
			}
		}
        if (((latitude < LAT_LONG_DEFAULT)) || (longitude < LAT_LONG_DEFAULT)) {
        	//Still can't find a fix, take the most recent
        	Location loc = getLocation(mLocationManager);
        	if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
        }
        setGeoPoint(latitude, longitude);
	}
	
	/*
	 * Retrieves the most recent location found in the location manager
	 * returns that location
	 */
	private Location getLocation(LocationManager mLocationManager) {
		Location location = null;
		try {
			if (mLocationManager != null) {
				List<String> providerList = mLocationManager.getProviders(true);
				// Providers are checked from the end of the enabled list back to the start, and
				// the first one with a last known location wins. An exception leaves the result
				// null.
				for (int i = providerList.size() - 1; i >=0; i--) {
					location = mLocationManager.getLastKnownLocation(providerList.get(i));
					if (location != null) {
						return location;
					}
				}
			}
		} catch (Exception e) {}
		return location;
	}
	
	/*
	 * Sets up this class's GeoPoint with passed latitude and longitude values
	 * if latitude and longitude are bad values it sets it to null
	 */
	private void setGeoPoint(double latitude, double longitude) {
		if ((latitude < LAT_LONG_DEFAULT) || (longitude < LAT_LONG_DEFAULT)) {
			mMyLocation = null;
		} else {
			// GeoPoint stores integer microdegrees, so a latitude of 45.5 becomes 45500000, and
			// the cast drops any digits past the sixth decimal place.
			mMyLocation = new GeoPoint((int) (latitude * 1000000), 
										(int) (longitude * 1000000));
		}
	}
}
