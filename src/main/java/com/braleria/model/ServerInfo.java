/*
 * Builds the REST endpoint URLs by joining a base, the API key and path segments with slashes. The
 * base comes from the braleria.server system property and falls back to a fixed default. Arguments
 * are inserted verbatim with no encoding.
 */
package com.braleria.model;

public class ServerInfo {
	private static final String URL_BASE = System.getProperty("braleria.server", "http://www.recyclerdirectory.example/rest");
	
	private static final String API_KEY 				= "YOUR_API_KEY";
	private static final String DATA_STARTUP		 	= "GetStartUpData";
	private static final String DATA_ALL_OBJECTS 		= "GetAllObjects";
	private static final String DATA_BY_BID 			= "GetRecyclerDataByBID";
	private static final String POST_CONTAINERS			= "postContainersForm";
	private static final String DATA_BY_GPS_NEW			= "GetObjectsByGPS";
	private static final String DATA_BY_GPS				= "GetListByGPS";
	private static final String DATA_VERSION			= "GetVersion";
	private static final String GET_ALL_STATES			= "GetAllStates";
	private static final String DUMMY_DATE				= "01-01-20001200";
	
	@Deprecated
	public static String getAllDataUrl(final String lastDate) {
		return URL_BASE + "/" + API_KEY + "/" + lastDate + "/" + DATA_ALL_OBJECTS;		
	}
	
	/**
	 * Coordinates follow the operation name and use Double's string form, so (41.5, -87.25) gives
	 * base/key/GetListByGPS/41.5/-87.25.
	 */
	public static String getNearbyRecyclersUrl(final double latitude, final double longitude) {
		return URL_BASE + "/" + API_KEY + "/" + DATA_BY_GPS + "/" + latitude + "/" + longitude;
	}
	
	public static String getContainerPostUrl() {
		return URL_BASE + "/" + API_KEY + "/" + POST_CONTAINERS;
	}
	
	@Deprecated
	public static String getObjectsByGpsUrl(String latitude, String longitude) {
		return URL_BASE + "/" + API_KEY + "/" + DATA_BY_GPS_NEW + "/" + latitude + "/" + longitude;
	}
	
	/**
	 * Date-based endpoints put lastDate before the operation name, the reverse of the GPS
	 * endpoints.
	 */
	public static String getStartupUrl(String lastDate) {
		return URL_BASE + "/" + API_KEY + "/" + lastDate + "/" + DATA_STARTUP;
	}
	
	public static String getVersionUrl(String lastDate) {
		return URL_BASE + "/" + API_KEY + "/" + lastDate + "/" + DATA_VERSION;
	}
	
	/**
	 * Fills the date slot with the fixed DUMMY_DATE, so the URL keeps the same segment layout as
	 * the date-based calls.
	 */
	public static String getRecyclerByBid(String bid) {
		return URL_BASE + "/" + API_KEY + "/" + DUMMY_DATE + "/" + DATA_BY_BID + "/" + bid;
	}
	
	public static String getRecylersByStateUrl() {
		return URL_BASE + "/" + API_KEY + "/" + DUMMY_DATE + "/" + GET_ALL_STATES;
	}
}
