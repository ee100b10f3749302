/*
 * Holds app-wide constants and one lazily created instance that reads and writes a few values in a
 * single SharedPreferences file. Two last-query timestamps are stored as text in DATE_FORMAT, and
 * each getter returns a fixed default until its setter has run once. A map-popup flag defaults to
 * true. The version string lives only in memory on the instance. Every preference accessor needs a
 * Context to open the file, so callers must pass one each time.
 */
package com.braleria.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsManager {

	public static final String ELECTRONIC_KEYWORD = "elect";
	public static final String FERROUS_KEYWORD = "ferrous";

	public static final String NON_FERROUS_KEYWORD = "non";
	public static final String OWN_THIS_URL = "http://www.recycler-app.example/home/jointoday";
	public static final String BRALERIA_URL = "http://www.recycler-app.example";
	public static final String BRALERIA_SIGNUP_URL = BRALERIA_URL + "/home/products";
	public static final String BRALERIA_EMAIL = "support@recycler-app.example";

	public static final String EPA_URL = "http://www.epa.gov/wastes/conserve/materials/ecycling/basic.htm";

	public static final String YOUTUBE_URL = "http://www.youtube.com/user/exampleapp";
	public static final String TWITTER_URL = "http://twitter.com/exampleapp";
	public static final String FACEBOOK_URL = "http://www.facebook.com/pages/Example-App/000000000000000#!/pages/Example-App/000000000000000";

	public static final int FROM_PRICING = 10;
	public static final int FROM_CONTAINERS = 11;
	public static final int FROM_WHATS_THIS = 22;

	// Allows the GPS to locate within 1000 meters
	public static final float GPS_DISTANCE = 1000f;

	// Make a GPS timeout of 2 minutes
	public static final long GPS_TIMER = 2 * 60 * 1000;

	public static final String MAP_PIN_LIMIT = "100";
	// Amount of scaling done to the map pins that are downloaded from the
	// server, as a fraction of the original size.
	public static final float MAP_PIN_SCALE = .85f;

	/**
	 * In SimpleDateFormat, four or more E or M letters give the full day and month names, and the
	 * quoted ', ' and ' ' parts are literal separators.
	 */
	public static final String RECENT_DATE_FORMAT = "EEEEEEEEE', 'MMMMMMMMM' 'dd', 'yyyy";
	public static final int DEFAULT_ZOOM_LEVEL = 10;
	public static final int DEFAULT_ZOOMED_OUT = 3;
	
	/**
	 * Set on the first getInstance call and reused by every later call.
	 */
	private static SettingsManager mSettings = null;
	private final String SHOWN_MAP_INFO = "showMapInfo";
	private final String BRALERIA_PREFS = "braleRiaSettings";
	private final String LAST_QUERY_DATE = "LastQueryDate";
	private final String LAST_QUERY_DATE_INITIAL = "LastInitialDate";
	
	/**
	 * Pattern for the stored last-query text: month-day-year, then hour (00-23) and minute with no
	 * separator, 14 characters in all, in the default locale and time zone because none is given.
	 */
	private final String DATE_FORMAT = "MM-dd-yyyyHHmm";
	private final String BRALERIA_PHONE = "5555550100";
	/**
	 * Returned by the getters while the matching key has never been written; both defaults follow
	 * DATE_FORMAT.
	 */
	private final String DEFAULT_DATE = "03-01-20111215";
	private final String DEFAULT_DATE_INITIAL = "01-01-20101200";
	
	/**
	 * Not persisted, so it is empty in a new process until setVersionNumber runs.
	 */
	private String mAndroidVersion = "";

	private SettingsManager() {

	}
	
	/**
	 * Lazily builds the single instance on first use.
	 */
	public static SettingsManager getInstance() {
		if (mSettings == null) {
			mSettings = new SettingsManager();
		}
	
		return mSettings;
	}

	public String getVersionNumber () {
		return mAndroidVersion;
	}
	
	public void setVersionNumber (String _version) {
		this.mAndroidVersion = _version;
	}
	
	public String getLastQueryDateForGetAll(Context activity) {
		// Mode 0 is private mode, and every accessor opens the same file name, so all of them see
		// one shared set of keys.
		SharedPreferences storedInfo = activity.getSharedPreferences(BRALERIA_PREFS, 0);
		return storedInfo.getString(LAST_QUERY_DATE, DEFAULT_DATE);
	}

	/**
	 * Overwrites the stored value with the current device time each call, with no check against
	 * the previous value.
	 */
	public void setLastQueryDateForGetAll(Context activity) {
		SharedPreferences storedInfo = activity.getSharedPreferences(BRALERIA_PREFS, 0);
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		SharedPreferences.Editor changed = storedInfo.edit();
		changed.putString(LAST_QUERY_DATE, sdf.format(new Date()));
		// commit writes synchronously, so the new value is on disk before this method returns.
		changed.commit();
	}
	
	public String getLastQueryDateForGetInitial(Context activity) {
		SharedPreferences storedInfo = activity.getSharedPreferences(BRALERIA_PREFS, 0);
		return storedInfo.getString(LAST_QUERY_DATE_INITIAL,
				DEFAULT_DATE_INITIAL);
	}

	public void setLastQueryDateForGetInitial (Context activity) {
		SharedPreferences storedInfo = activity.getSharedPreferences(
				BRALERIA_PREFS, 0);
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		SharedPreferences.Editor changed = storedInfo.edit();
		changed.putString(LAST_QUERY_DATE_INITIAL, sdf.format(new Date()));
		changed.commit();
	}
	
	/**
	 * Defaults to true, so the popup shows until setShowMapPopup stores false.
	 */
	public boolean showMapPopup(Context activity) {
		SharedPreferences storedInfo = activity.getSharedPreferences(BRALERIA_PREFS, 0);
		return storedInfo.getBoolean(SHOWN_MAP_INFO, true);
	}

	public void setShowMapPopup(Context activity, boolean value) {
		SharedPreferences storedInfo = activity.getSharedPreferences(BRALERIA_PREFS, 0);
		SharedPreferences.Editor changed = storedInfo.edit();
		changed.putBoolean(SHOWN_MAP_INFO, value);
		changed.commit();
	}
	
	public String getBraleriaPhoneNumber () {
		return BRALERIA_PHONE;
	}
}
