/*
 * Fetches a JSON feed from a URL built from the given date and keeps its AndroidVer string, left
 * empty when no object is parsed.
 */
package com.braleria.utilities;

import com.braleria.model.ServerInfo;

import java.net.MalformedURLException;

import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONObject;

public class VersionFeedController extends KHJSONContainer {

	private static final String ANDROID_VERSION = "AndroidVer";

	private String mAndroidVersion = "";
	
	public VersionFeedController(String _lastDate)throws MalformedURLException {
		super(ServerInfo.getVersionUrl(_lastDate));
		this.parseJson();
	}

	public String getAndroidVersion() {
		return this.mAndroidVersion;
	}
	
	/**
	 * Refetches once, then asks for the parsed object up to five times, calling setRawData(null)
	 * after each null result.
	 */
	private void parseJson() {
		JSONObject feed = null;
		
		super.refetch();
		
		for (int i = 0; i < 5; i++) {
			feed = super.jsonObject();
			
			if (feed != null) {
				break;
			} else {
				super.setRawData(null);
			}
		}
		
		if (feed != null) {
			this.mAndroidVersion = feed.optString(ANDROID_VERSION, "");
		}
	}

}
