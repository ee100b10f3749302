/*
 * Fetches the full recycler list once and parses each array element into a MiniRecycler. The
 * sorted result is cached in one list, and every call returns that same list.
 */
package com.braleria.utilities;

import android.util.Log;

import com.braleria.model.MiniRecycler;
import com.braleria.model.ServerInfo;

import java.util.ArrayList;
import java.util.Collections;

import net.midario.khtoolbox.webservices.KHHttpHandler;

import org.json.JSONArray;

public class GetAllFeedController {
	private ArrayList<MiniRecycler> _recyclers;
	
	public GetAllFeedController() {
		_recyclers = new ArrayList<MiniRecycler>();
	}
	
	public ArrayList<MiniRecycler> getRecyclers() {
		// An empty cache triggers a fetch, so a failed or empty response is retried on the next
		// call. Any exception is logged and leaves the list as it stands.
		if (_recyclers.size() == 0) {
			try {
				String text = KHHttpHandler.getJson(ServerInfo.getRecylersByStateUrl());
				JSONArray jArray = new JSONArray(text);
				constructRecyclers(jArray);
				// Orders the list by MiniRecycler's natural ordering.
				Collections.sort(_recyclers);
			} catch (Exception e) {
				Log.e("GetAllFeedController.getRecyclers()", "error constructing jsonArray");
			}
		} 
		return _recyclers;
	}
	
	private void constructRecyclers(JSONArray jArray) {
		if (jArray != null) {
			MiniRecycler tempRecycler = null;
			int size = jArray.length();
			for (int i = 0; i < size; i++) {
				try {
					// A bad element is logged and skipped; the remaining elements still load.
					tempRecycler = new MiniRecycler(jArray.getJSONObject(i));
					_recyclers.add(tempRecycler);
				} catch (Exception e) {
					Log.e("GetAllFeedController.constructRecyclers()", "error parsing specific json object");
				}
			}
		} 
	}
}
