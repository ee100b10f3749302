package com.braleria.utilities;

import android.util.Log;

import com.braleria.model.Recycler;
import com.braleria.model.ServerInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the feed of nearby Recyclers for list view and map on the Search Screen
 *
 */
public class NearbyFeedController extends KHJSONContainer {
	
	/**
	 * Filled only by parseJson. It is replaced with an empty list on every updateFeed.
	 */
	private ArrayList<Recycler> mRecyclers;
				
	/**
	 * Construct the Nearby Recycler feed
	 * creates an array list for its recycled entities
	 * 
	 * @param latitude starting coordinate
	 * @param longitude starting coordinate
	 * @throws MalformedURLException 
	 */
	public NearbyFeedController(double latitude, double longitude) throws MalformedURLException {
		super(ServerInfo.getNearbyRecyclersUrl(latitude, longitude));
		
		mRecyclers = new ArrayList<Recycler>();	
	}
	
	/**
	 * Retrieves an ArrayList of Recyclers close to the current location
	 * if the ArrayList has not been retrieved yet, then it fetches
	 * and parses them
	 * 
	 * @return all recyclers within the Recycler queue
	 */
	public ArrayList<Recycler> getNearbyRecyclers() {
		// An empty list triggers a refetch and a parse. An area with no recyclers therefore
		// refetches on every call.
		if (mRecyclers == null || mRecyclers.isEmpty()) {
			parseJson();
		}
		
		return mRecyclers;
	}
	
	/**
	 * Retrieves a fresh list of those Recyclers close to the passed parameters
	 * 
	 * @param latitude current latitude of user
	 * @param longitude current longitude of user
	 */
	public void updateFeed(double latitude, double longitude) {
		try {
			// If the new URL is malformed, the previous URL is kept and still refetched.
			setUrlForData(new URL(ServerInfo.getNearbyRecyclersUrl(latitude, longitude)));
		} catch (MalformedURLException e) {}
		refetch();
		// Clearing the list here defers parsing until the next getNearbyRecyclers call.
		mRecyclers = new ArrayList<Recycler>();
	}
	
	/**
	 * Parses the fetched JSON packets and constructs objects out of them
	 */
	private boolean parseJson() {
		boolean success = false;
		JSONArray feed = null;
		super.refetch();
    	//This thing will keep trying 5 times to get its data. Please don't change this.
    	for (int i = 0; i < 5; i++) {
    		feed = super.jsonArray();
    		if (feed != null) {
    			break;
    		}
    		super.setRawData(null);
    	}
		if (feed != null) {		
			JSONObject current;
			int numberOfRecyclers = feed.length();
			for (int i = 0; i < numberOfRecyclers; i++) {
				try {
					current = feed.getJSONObject(i);
					Recycler r = Recycler.constructFromJson(current);
					// Entries that fail to build or parse are skipped and the remaining recyclers
					// are kept.
					if (r != null) {
						mRecyclers.add(r);
					}
				} catch (JSONException e) {
					Log.e("NearbyFeedController.parseJson()", "error parsing recycler");
				}
			}
		}
		
		return success;
	}
}
