/*
 * Loads the startup feed during construction and splits it into info text, default metals and
 * default containers, which the getters then only return. parseJson walks the top-level array.
 * Elements without a Name key carry info text; elements with one name a model whose myObject value
 * is parsed into a list. Each level logs or swallows its own JSON errors, so a bad element drops
 * only itself. If no array is obtained, getInfo returns null and both lists stay empty.
 */
package com.braleria.utilities;

import android.util.Log;

import com.braleria.model.DefaultContainer;
import com.braleria.model.DefaultMetal;
import com.braleria.model.BraleRiaInfo;
import com.braleria.model.ServerInfo;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInitialFeedController extends KHJSONContainer {
	private final String NAME_KEY 				= "Name";
	/**
	 * Sentinel default for optString; a real value equal to "NoKey" is treated as absent.
	 */
	private final String KEY_DOES_NOT_EXIST		= "NoKey";
	
	private final String OBJECT_KEY				= "myObject";
	
	private final String MARKETING_KEY			= "MarketingSplash";
	private final String ABOUT_KEY				= "AboutInfo";
	private final String JOIN_KEY				= "JoinInfo";
	private final String DEFAULT_METAL_KEY		= "DefaultMetals";
	private final String DEFAULT_CONTAINER_KEY	= "DefaultContainers";
	
	private BraleRiaInfo mBraleriaInfo;
	private ArrayList<DefaultContainer> mContainers;
	private ArrayList<DefaultMetal> mMetals;
	
	/**
	 * The lists must exist before parseJson runs, because it appends to them.
	 */
	public GetInitialFeedController(String lastDate) throws MalformedURLException {
        super(ServerInfo.getStartupUrl(lastDate));
        mBraleriaInfo = null;
        mContainers = new ArrayList<DefaultContainer>();
        mMetals = new ArrayList<DefaultMetal>();
        parseJson();
	}
	
	public ArrayList<DefaultMetal> getDefaultMetals() {
		return mMetals;
	}
	
	public ArrayList<DefaultContainer> getDefaultContainers() {
		return mContainers;
	}
	
	public BraleRiaInfo getInfo() {
		return mBraleriaInfo;
	}
	
	private void parseJson() {
		JSONArray feed = null;
		String tempValue;
		super.refetch();
		// retry parsing the fetched data a few times
		for (int i = 0; i < 5; i++) {
			feed = super.jsonArray();
			if (feed != null) {
				break;
			}
			// Clears the raw data after a miss before the next attempt; after five misses feed
			// stays null.
			super.setRawData(null);	
		}
		if (feed != null) {
			int length = feed.length();
			// Created only once an array is obtained, so info stays null otherwise. Later info
			// records set further fields on this same object.
			mBraleriaInfo = new BraleRiaInfo();
			
			for (int i = 0; i < length; i++) {
				try {
					JSONObject current = feed.getJSONObject(i);
					//first try to handle the fields from BraleRiaInfo
					tempValue = current.optString(NAME_KEY, KEY_DOES_NOT_EXIST);
					if (tempValue.equals(KEY_DOES_NOT_EXIST)) {
						handleBraleRiaInfo(current);
					} else {
						handleModelArray(current, tempValue);
					}
				} catch (JSONException e) {
				}
			}
		}
	}
	
	/**
	 * Applies only the first key found, in the order MarketingSplash, AboutInfo, JoinInfo. An
	 * object carrying several of these uses only the first, and one carrying none is ignored. A
	 * key repeated in a later element overwrites the earlier value.
	 */
	private void handleBraleRiaInfo(JSONObject current) {
		String temp = current.optString(MARKETING_KEY, KEY_DOES_NOT_EXIST);
		if (!temp.equals(KEY_DOES_NOT_EXIST)) {
			mBraleriaInfo.setMarketingSplash(temp);
		} else {
			temp = current.optString(ABOUT_KEY, KEY_DOES_NOT_EXIST);
			if (!temp.equals(KEY_DOES_NOT_EXIST)) {
				mBraleriaInfo.setAboutInfo(temp);
			} else {
				temp = current.optString(JOIN_KEY, KEY_DOES_NOT_EXIST);
				if (!temp.equals(KEY_DOES_NOT_EXIST)) {
					mBraleriaInfo.setJoinInfo(temp);
				}
			}
		}
	}
	
	private void handleModelArray(JSONObject current, String currentModel) {
		JSONArray jArray = null;
		
		try {
			// The value is read as text and parsed into an array. Failure leaves jArray null,
			// which is logged below.
			String data = current.getString(OBJECT_KEY);
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			
		}
		if (jArray != null) {
			// Only DefaultMetals and DefaultContainers are used; other names are logged and
			// dropped.
			if (currentModel.equals(DEFAULT_METAL_KEY)) {
				constructDefaultMetals(jArray);
			} else if (currentModel.equals(DEFAULT_CONTAINER_KEY)) {
				constructDefaultContainers(jArray);
			} else {
				Log.e("GetAllFeedController", "(2) Extra info that was not parsed.");
			}
		} else {
			Log.e("GetAllFeedController", "Error parsing JSON Array.");
		}
	}
	
	private void constructDefaultContainers(JSONArray dContainers) {
		DefaultContainer dc = null;
		int length = dContainers.length();
		
		for (int i = 0; i < length; i++) {
			try {
				JSONObject current = dContainers.getJSONObject(i);
				dc = DefaultContainer.constructFromJson(current);
				// Null results are skipped, and the remaining entries keep their feed order.
				if (dc != null) {
					mContainers.add(dc);
				}
			} catch (JSONException e) {
				Log.e("GetAllFeedController", "Error parsing JSON in constructDefaultContainers()");
			}
		}
	}
	
	private void constructDefaultMetals(JSONArray dMetals) {
		DefaultMetal dm = null;
		int length = dMetals.length();
		for (int i = 0; i < length; i++) {
			try {
				JSONObject current = dMetals.getJSONObject(i);
				dm = DefaultMetal.constructFromJson(current);
				// Null results are skipped, as with containers.
				if (dm != null) {
					mMetals.add(dm);
				}
			} catch (JSONException e) {
				Log.e("GetAllFeedController", "Error parsing JSON in constructDefaultMetals()");
			}
		}
	}
}
