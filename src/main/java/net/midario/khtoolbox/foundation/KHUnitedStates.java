package net.midario.khtoolbox.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class for listing states and their 2 letter abbreviations.
 * 
 */
public class KHUnitedStates {

    /**
     * Built once at class load. It is unmodifiable, so getAbbrStatePairs can return it directly;
     * callers get UnsupportedOperationException on any change.
     */
    private static final Map<String, String> ABBR_STATE = createMap();

    /**
     * Creates a map of State Names and their abbreviations.
     * 
     * @return Map of States and their abbreviations
     */
    private static Map<String, String> createMap() {
	// Keys are uppercase two-letter codes, which getFullName matches by uppercasing its input.
	Map<String, String> result = new HashMap<String, String>();
	result.put("AK", "Alaska");
	result.put("AL", "Alabama");
	result.put("AR", "Arkansas");
	result.put("AZ", "Arizona");
	result.put("CA", "California");
	result.put("CO", "Colorado");
	result.put("CT", "Connecticut");
	result.put("DC", "District Of Columbia");
	result.put("DE", "Delaware");
	result.put("FL", "Florida");
	result.put("GA", "Georgia");
	result.put("HI", "Hawaii");
	result.put("IA", "Iowa");
	result.put("ID", "Idaho");
	result.put("IL", "Illinois");
	result.put("IN", "Indiana");
	result.put("KS", "Kansas");
	result.put("KY", "Kentucky");
	result.put("LA", "Louisiana");
	result.put("MA", "Massachusetts");
	result.put("MD", "Maryland");
	result.put("ME", "Maine");
	result.put("MI", "Michigan");
	result.put("MN", "Minnesota");
	result.put("MO", "Missouri");
	result.put("MS", "Mississippi");
	result.put("MT", "Montana");
	result.put("NC", "North Carolina");
	result.put("ND", "North Dakota");
	result.put("NE", "Nebraska");
	result.put("NH", "New Hampshire");
	result.put("NJ", "New Jersey");
	result.put("NM", "New Mexico");
	result.put("NV", "Nevada");
	result.put("NY", "New York");
	result.put("OH", "Ohio");
	result.put("OK", "Oklahoma");
	result.put("OR", "Oregon");
	result.put("PA", "Pennsylvania");
	result.put("RI", "Rhode Island");
	result.put("SC", "South Carolina");
	result.put("SD", "South Dakota");
	result.put("TN", "Tennessee");
	result.put("TX", "Texas");
	result.put("UT", "Utah");
	result.put("VA", "Virginia");
	result.put("VT", "Vermont");
	result.put("WA", "Washington");
	result.put("WI", "Wisconsin");
	result.put("WV", "West Virginia");
	result.put("WY", "Wyoming");
	return Collections.unmodifiableMap(result);
    }
    
    /**
     * Returns an ArrayList of all the state names, with their postal
     * abbreviations prepended as follows: "[abbr] - [state name]"
     * 
     * @return ArrayList of states with their abbreviations
     */
    public static ArrayList<String> getStatesIncludingAbbr() {
	ArrayList<String> returnArray = new ArrayList<String>();
	// HashMap iteration order is unspecified, so this list is not alphabetical, and its order is
	// not guaranteed to stay the same.
	Iterator<String> it = ABBR_STATE.keySet().iterator();
	while (it.hasNext()) {
	    String key = it.next();
	    returnArray.add(key + " - " + ABBR_STATE.get(key));
	}

	return returnArray;
    }

    /**
     * Returns an ArrayList of all the state names.
     * 
     * @return ArrayList of states
     */
    public static ArrayList<String> getStates() {
	ArrayList<String> returnArray = new ArrayList<String>();
	// Same unspecified key order as getStatesIncludingAbbr.
	Iterator<String> it = ABBR_STATE.keySet().iterator();
	while (it.hasNext()) {
	    String key = it.next();
	    returnArray.add(ABBR_STATE.get(key));
	}

	return returnArray;
    }

    /**
     * Given a 2-letter abbreviation of a state, returns the full state name.
     * Returns null if the name isn't found.
     * 
     * @param abbr
     *            2-letter state abbreviation
     * @return The name of the state
     */
    public static String getFullName(String abbr) {
	// Null input throws NullPointerException; an unknown code returns null.
	return ABBR_STATE.get(abbr.toUpperCase());
    }

    /**
     * Returns a Map of all abbreviations and state names.
     * 
     * @return Map of states
     */
    public static Map<String, String> getAbbrStatePairs() {
	return ABBR_STATE;
    }
    
    /**
     * Retrieves the 2 letter abbreviation for the given state name.
     * 
     * @param stateName
     * 				The name of the state. Must have a valid state
     * 				If not found, or invalid input, returns empty string.
     * @return The 2 letter state abbreviation.
     * 
     */
    public static String getAbbreviationFromState(String stateName) {
    	String returnVal = "";
    	
    	// The match is exact and case-sensitive, e.g. "District Of Columbia" with a capital O.
    	// Names are unique, so at most one entry matches. Null or unknown names return an empty
    	// string.
    	for (Map.Entry<String, String> entry : ABBR_STATE.entrySet()) {
    		if (entry.getValue().equals(stateName)) {
    			returnVal = entry.getKey();
    		}
    	}
    	
    	return returnVal;
    }
}
