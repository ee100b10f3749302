package com.braleria.utilities;

import android.util.Log;

import com.braleria.model.BusinessContainer;
import com.braleria.model.BusinessMetal;
import com.braleria.model.Recycler;
import com.braleria.model.ServerInfo;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the feed of a particular recycler to be used in various screens on the app
 * including:
 * 	- Recycler Detail
 * 	- Container Form
 * 	- Pricing
 *
 */
public class RecyclerFeedController extends KHJSONContainer {
	
	/**
	 * Selects which one section of the feed parseJson builds. The sections for the other screens
	 * stay empty.
	 */
	public static enum FromActivity {RECYCLER_DETAIL, CONTAINER_FORM, PRICING};
	
	private Recycler mRecycler;
	private ArrayList<BusinessMetal> mMetals;
	private ArrayList<BusinessContainer> mContainers;
	private String [] mSpecialties;
	private FromActivity mWhichActivity;
	
	private final String JSON_CONTAINERS = "Containers";
	private final String JSON_METALS = "Metals";
	private final String JSON_PROFILE = "Profile";
	private final String SPECIALIZE_ITEM_KEY = "ProfileName";
	private final String RECYCLER_KEY = "recycler";
	
	/**
	 * Initializes the feed to the Recycler with passed in Recycler id
	 * Creates arrays to contain recycled entities
	 * 
	 * @param recyclerId unique id of recycler to feed the controller
	 * @param whichActivity enum value describing which screen has called this
	 * 			it controls which pieces of the feed are constructed
	 * @throws MalformedURLException raised if the feed url is malformed
	 */
	public RecyclerFeedController(String recyclerId, FromActivity whichActivity) throws MalformedURLException {
		super(ServerInfo.getRecyclerByBid(recyclerId));
		
		mWhichActivity = whichActivity;
		
		resetFeed();
		
		// The fetch and parse happen inside the constructor, on the calling thread.
		parseJson();
	}
	
	/*
	 * GETTER METHODS
	 */
	
	/**
	 * Returns the array of BusinessMetals
	 * if it's null, it parses the JSON to retrieve them
	 * 
	 * @return array of BusinessMetals managed by the controller
	 */
	public ArrayList<BusinessMetal> getMetals() {
		// resetFeed nulls every field and parseJson gives the lists new values, so a getter
		// refetches once after a reset. mRecycler stays null outside RECYCLER_DETAIL or when the
		// recycler is missing, so each getRecycler call refetches.
		if (mMetals == null) {
			parseJson();
		}
		
		return mMetals;
	}
	
	/**
	 * Returns the array of BusinessContainers
	 * if it's null, it parses the JSON to retrieve them
	 * 
	 * @return array of BusinessContainers managed by controller
	 */
	public ArrayList<BusinessContainer> getContainers() {
		if (mContainers == null) {
			parseJson();
		}
		
		return mContainers;
	}
	
	/**
	 * Returns Array of Strings representing the specialties of the feed's recycler
	 * 
	 * @return String array of specialties
	 */
	public String [] getSpecialties() {
		if (mSpecialties == null) {
			parseJson();
		}
		
		return mSpecialties;
	}
	
	/**
	 * Returns the recycler object retrieved from the feed
	 * 
	 * @return Recycler object with all feed specifications
	 */
	public Recycler getRecycler() {
		if (mRecycler == null) {
			parseJson();
		}
		
		return mRecycler;
	}
	
	/*
	 * MISC METHODS
	 */
	
	/**
	 * Resets the feed of the Controller
	 * used to retrieve fresh information
	 */
	public void resetFeed() {
		// This clears the parsed values without refetching. The next getter call fetches anew.
		mMetals = null;
		mContainers = null;
		mSpecialties = null;
		mRecycler = null;
	}
	
	/*
	 * PRIVATE METHODS
	 */
	
	/**
	 * Takes the raw JSON data and parses it to retrieve feed objects
	 * BusinessMetals, BusinessContainers, Specialties and Recycler
	 */
	private boolean parseJson() {
		boolean success = false;
		JSONObject feed = null;
		// One fetch, then up to 5 reads of the result as an object. The raw data is set to null
		// between failed reads.
		super.refetch();
		// The construct methods add to these lists, so each parse starts them empty.
		mMetals = new ArrayList<BusinessMetal>();
		mContainers = new ArrayList<BusinessContainer>();
		mSpecialties = new String [0];
		//This thing will keep trying 5 times to get its data. Please don't change this.
    	for (int i = 0; i < 5; i++) {
    		feed = super.jsonObject();
    		if (feed != null) {
    			break;
    		}
    		super.setRawData(null);
    	}
		if (feed != null) {	
			if (mWhichActivity == FromActivity.RECYCLER_DETAIL) {
				JSONObject recycler = null;
				try { 
					// A missing "recycler" key throws and leaves recycler null, so mRecycler stays
					// null.
					recycler = feed.getJSONObject(RECYCLER_KEY);
				} catch (JSONException e) {}
				
				if (recycler != null) {
					mRecycler = Recycler.constructFromJson(recycler);
					if (mRecycler == null) {
						Log.e("RecyclerFeedController.parseJson()", "couldn't parse recycler");
					}
				}
				
				JSONArray profiles = null;
				try {
					profiles = feed.getJSONArray(JSON_PROFILE);
				} catch (JSONException e) {
					Log.e("RecyclerFeedController.parseJson()", "error parsing json profiles");
				}
				
				if (profiles != null) {
					constructProfiles(profiles);
				}
			}
			if (mWhichActivity == FromActivity.CONTAINER_FORM) {
				JSONArray containers = null;
				try {
					containers = feed.getJSONArray(JSON_CONTAINERS);
				} catch (JSONException e) {
					Log.e("RecyclerFeedController.parseJson()", "error parsing json containers");
				}
				
				if (containers != null) {
					constructContainers(containers);
				}
			}
			if (mWhichActivity == FromActivity.PRICING) {
				JSONArray metals = null;
				try {
					metals = feed.getJSONArray(JSON_METALS);
				} catch (JSONException e) {
					Log.e("RecyclerFeedController.parseJson()", "error parsing json metals");
				}
				
				if (metals != null) {
					constructMetals(metals);
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Constructs BusinessContainers out of passed JSONArray
	 * 
	 * @param containers JSONArray of all containers found in the feed
	 */
	private void constructContainers(JSONArray containers) {
		// Entries that are not objects, or that BusinessContainer rejects, are skipped. The others
		// are appended to mContainers.
		int length = containers.length();
		for (int i = 0; i < length; i++) {
			JSONObject current;
			try {
				current = containers.getJSONObject(i);
				BusinessContainer bc = BusinessContainer.constructFromJson(current);
				if (bc != null) {
					mContainers.add(bc);
				}
			} catch (JSONException e) {}
		}
	}
	
	/**
	 * Constructs BusinessMetals out of passed JSONArray
	 * 
	 * @param metals JSONArray of all metals found in the feed
	 */
	private void constructMetals(JSONArray metals) {
		// Entries that are not objects, or that BusinessMetal rejects, are skipped. The others are
		// appended to mMetals.
		int length = metals.length();
		for (int i = 0; i < length; i++) {
			JSONObject current;
			try {
				current = metals.getJSONObject(i);
				BusinessMetal bm = BusinessMetal.constructFromJson(current);
				if (bm != null) {
					mMetals.add(bm);
				}
			} catch (JSONException e) {}
		}
	}
	
	/**
	 * Constructs Array of Strings out of all the specialities found in the feed
	 * 
	 * @param profiles JSONArray of all specialties found in the feed
	 */
	private void constructProfiles(JSONArray profiles) {
		// Joins every ProfileName with commas, then splits the result. For example,
		// [{"ProfileName":"Steel"},{"ProfileName":"Copper"}] becomes "Steel,Copper" and then
		// {"Steel","Copper"}. A name containing a comma becomes two entries. A trailing comma left
		// by a failed last entry is dropped by split.
		int length = profiles.length();
		String profileValue = "";
		for (int i = 0; i < length; i++) {
			JSONObject current;
			try {
				current = profiles.getJSONObject(i);
				if (i == length - 1) {
					profileValue += current.getString(SPECIALIZE_ITEM_KEY);
				} else {
					profileValue += current.getString(SPECIALIZE_ITEM_KEY) + ",";
				}
			} catch (JSONException e) {}
		}
		
		// If no names were read, the array stays empty as parseJson left it.
		if (!profileValue.equals("")) {
			mSpecialties = profileValue.split(",");
		}
	}
}
