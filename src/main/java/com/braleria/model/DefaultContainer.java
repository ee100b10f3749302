package com.braleria.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container not tied to a business. Its id key, "ContainerID", is the same one BusinessContainer
 * stores as its container id.
 */
public class DefaultContainer {
	private int mId;
	private String mName;
	private String mPictureUrl;
	private boolean mIsRemoved;
	
	private static final String ID_KEY = "ContainerID";
	private static final String NAME_KEY = "ContainerName";
	private static final String URL_KEY = "PictureURL";
	private static final String REMOVED_KEY = "isRemoved";

	/**
	 * @param id
	 * @param name
	 * @param pictureUrl
	 * @param isRemoved
	 */
	public DefaultContainer(final int id, final String name,
			final String pictureUrl, final boolean isRemoved) {
		mId = id;
		mName = name;
		mPictureUrl = pictureUrl;
		mIsRemoved = isRemoved;
	}

	/**
	 * @param id the mId to set
	 */
	public void setId(int id) {
		mId = id;
	}

	/**
	 * @return the mId
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @param name the mName to set
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param pictureUrl the mPictureUrl to set
	 */
	public void setPictureUrl(String pictureUrl) {
		mPictureUrl = pictureUrl;
	}

	/**
	 * @return the mPictureUrl
	 */
	public String getPictureUrl() {
		return mPictureUrl;
	}

	/**
	 * @param isRemoved the mIsRemoved to set
	 */
	public void setRemoved(boolean isRemoved) {
		mIsRemoved = isRemoved;
	}

	/**
	 * @return the mIsRemoved
	 */
	public boolean isRemoved() {
		return mIsRemoved;
	}

	/**
	 * All four keys are required. A missing or mistyped key is logged and null is returned, so
	 * callers must check for null.
	 */
	public static DefaultContainer constructFromJson(JSONObject current) {
		try {
			int id = current.getInt(ID_KEY);
			String name = current.getString(NAME_KEY);
			String url = current.getString(URL_KEY);
			boolean isRemoved = current.getBoolean(REMOVED_KEY);
			return new DefaultContainer(id, name, url, isRemoved);
		}
		catch(JSONException e) {
			// current must be non-null, since it is printed here.
			Log.e("DefaultContainer", "error parsing JSON: " + current.toString());
		}
		return null;
	}
}
