/*
 * Compact record of a recycler's id, name, state, country and premium flag. It is built either
 * from a JSON object with short keys or from plain values, and it sorts by state, then by name.
 */
package com.braleria.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniRecycler implements Comparable<MiniRecycler> {
    public static final String ID_KEY ="ID";
	private int _id;
    public static final String NAME_KEY = "nm";
	private String _name;
    public static final String STATE_KEY ="st";
	private String _state;
    public static final String COUNTRY_KEY = "co";
	private String _country;
    public static final String PREMIUM_KEY = "pm";
	private boolean _isPremium;

	/**
	 * Each key is read in its own try, so a missing or wrongly typed value only falls back to its
	 * default ("" for strings, 0 for the id, false for premium) and never stops construction.
	 */
	public MiniRecycler(JSONObject jo) {
		try {
			_name = jo.getString(NAME_KEY);
		}
		catch(JSONException e) {
			_name = "";
		}
		try {
			_id = jo.getInt(ID_KEY);
		}
		catch(JSONException e) {
			_id = 0;
		}
		try {
			_state = jo.getString(STATE_KEY);
		}
		catch(JSONException e) {
			_state = "";
		}
		try {
			_country = jo.getString(COUNTRY_KEY);
		}
		catch(JSONException e) {
			_country = "";
		}
		try {
			_isPremium = jo.getBoolean(PREMIUM_KEY);
		}
		catch(JSONException e) {
			_isPremium = false;
		}
	}

	public MiniRecycler(String name, int id, String state, String country, boolean isPremium) {
		_name = name;
		_id = id;
		_state = state;
		_country = country;
		_isPremium = isPremium;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		_id = id;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return _id;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		_state = state;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return _state;
	}

	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		_country = country;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return _country;
	}

	/**
	 * @return the premium
	 */
	public boolean isPremium() {
		return _isPremium;
	}

	public int compareTo(MiniRecycler other) {
		// State is compared ignoring case, and name only breaks ties. For example, states "ab" and
		// "AB" compare as 0, so names "apple" and "Birch" then decide, with "apple" first.
		int value = _state.compareToIgnoreCase(other.getState());
		if(value == 0) {
			value = _name.compareToIgnoreCase(other.getName());
		}
		return value;
	}
}
