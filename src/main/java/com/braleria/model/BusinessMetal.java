/*
 * Model for one metal entry tied to a recycler, with a price, category, picture link, removed flag
 * and last-change time. constructFromJson builds one from a JSON object by reading each key named
 * by the constants, and it turns the change-time string into a Date through constructDate.
 * Instances sort by metal name through compareTo. Every field except the date has a setter; the
 * date is fixed at construction.
 */
package com.braleria.model;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessMetal implements Comparable<BusinessMetal> {
	private int mId;
	private int mRecyclerId;
	/**
	 * Kept as the raw string from JSON with no numeric parsing, so its format is whatever the JSON
	 * held.
	 */
	private String mPrice;
	private String mMetal;
	private String mDescription;
	private String mPictureUrl;
	private String mCategory;
	private boolean mIsRemoved;
	private Date mDate;
	
	private static final String ID_KEY = "BMID";
	private static final String RECYCLER_ID_KEY = "BID";
	private static final String PRICE_KEY = "MetalPrice";
	private static final String METAL_KEY = "Metal";
	private static final String DESCRIPTION_KEY = "MetalDescription";
	private static final String URL_KEY = "PictureURL";
	private static final String CATEGORY_KEY = "MetalCategory";
	private static final String REMOVED_KEY = "isRemoved";
	/**
	 * Its value is expected to hold a millisecond count between parentheses, which constructDate
	 * extracts.
	 */
	private static final String CHANGE_DATE_KEY = "changedSinceTime";
	
	public BusinessMetal(final int id, final int recyclerId, final String price,
			final String metal, final String description, final String pictureUrl,
			final String category, final boolean isRemoved, final Date date) {
		mId = id;
		mRecyclerId = recyclerId;
		mPrice = price;
		mMetal = metal;
		mDescription = description;
		mPictureUrl = pictureUrl;
		mCategory = category;
		mIsRemoved = isRemoved;
		mDate = date;
	}

	/**
	 * @param isRemoved the isRemoved to set
	 */
	public void setRemoved(boolean isRemoved) {
		mIsRemoved = isRemoved;
	}

	/**
	 * @return the isRemoved
	 */
	public boolean isRemoved() {
		return mIsRemoved;
	}

	/**
	 * @param metalCategory the metalCategory to set
	 */
	public void setCategory(String metalCategory) {
		mCategory = metalCategory;
	}

	/**
	 * @return the metalCategory
	 */
	public String getCategory() {
		return mCategory;
	}

	/**
	 * @param pictureUrl the pictureUrl to set
	 */
	public void setPictureUrl(String pictureUrl) {
		mPictureUrl = pictureUrl;
	}

	/**
	 * @return the pictureUrl
	 */
	public String getPictureUrl() {
		return mPictureUrl;
	}

	/**
	 * @param decription the decription to set
	 */
	public void setDecription(String decription) {
		mDescription = decription;
	}

	/**
	 * @return the decription
	 */
	public String getDecription() {
		return mDescription;
	}

	/**
	 * @param metal the metal to set
	 */
	public void setMetal(String metal) {
		mMetal = metal;
	}

	/**
	 * @return the metal
	 */
	public String getMetal() {
		return mMetal;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		mPrice = price;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return mPrice;
	}

	/**
	 * @param recyclerId the recyclerId to set
	 */
	public void setRecyclerId(int recyclerId) {
		mRecyclerId = recyclerId;
	}

	/**
	 * @return the recyclerId
	 */
	public int getRecyclerId() {
		return mRecyclerId;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		mId = id;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return mDate;
	}

	/**
	 * Every key is required. A missing key or a value of the wrong type throws JSONException,
	 * which is logged with the whole object and makes the result null, so callers must check for
	 * null.
	 */
	public static BusinessMetal constructFromJson(JSONObject current) {
		try {
			int id = current.getInt(ID_KEY);
			int recyclerId = current.getInt(RECYCLER_ID_KEY);
			String price = current.getString(PRICE_KEY);
			String metal = current.getString(METAL_KEY);
			String description = current.getString(DESCRIPTION_KEY);
			String pictureUrl = current.getString(URL_KEY);
			String category = current.getString(CATEGORY_KEY);
			boolean isRemoved = current.getBoolean(REMOVED_KEY);
			Date date = BusinessMetal.constructDate(current.getString(CHANGE_DATE_KEY));
			return new BusinessMetal(id, recyclerId, price, metal, description,
					pictureUrl, category, isRemoved, date);
		}
		catch(JSONException e) {
			Log.e("BusinessMetal", "error parsing JSON: " + current.toString());
		}
		return null;
	}

	private static Date constructDate(String jsonString) {
		// Takes the text between the first '(' and the first ')'; for example "x(1500)y" gives
		// "1500", which becomes a Date 1500 ms after the epoch.
		String time = jsonString.substring(jsonString.indexOf('(') + 1, jsonString.indexOf(')'));
		Date newDate = null;
		try {
			newDate = new Date(Long.parseLong(time));
		}
		catch(Exception e) {
			// If the text is not a valid long, the current time is used instead, so a bad value
			// still yields a Date rather than failing the whole parse.
			newDate = new Date();
		}
		return newDate;
	}

	@Override
	public int compareTo(BusinessMetal other) {
		// A null other makes this instance compare as smaller, so non-null entries sort ahead of
		// null.
		if(other == null) {
			return -1;
		}
		// Ordering is by metal name only and is case-sensitive, so "Zinc" sorts before
		// "aluminium"; entries with equal names compare as 0.
		return getMetal().compareTo(other.getMetal());
	}
}
