package com.braleria.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container as offered by one business, parsed from server JSON. mCount is local state and is
 * never read from JSON.
 */
public class BusinessContainer {
	private int mId;
	private int mRecyclerId;
	private int mContainerId;
	private String mName;
	private String mDescription;
	private String mPictureUrl;
	private boolean mIsRemoved;
	private int mCount;
	
	private static final String ID_KEY = "BCID";
	/**
	 * Same key that BusinessMetal reads for its recycler id.
	 */
	private static final String RECYCLER_ID_KEY = "BID";
	/**
	 * Same key DefaultContainer uses as its own id, so it links this entry to a default container.
	 */
	private static final String CONTAINER_ID_KEY = "ContainerID";
	private static final String NAME_KEY = "ContainerName";
	private static final String DESCRIPTION_KEY = "ConDescription";
	private static final String URL_KEY = "PictureURL";
	private static final String REMOVED_KEY = "isRemoved";
	
	public BusinessContainer(final int id, final int recyclerId, final int containerId,
			final String name, final String description, final String pictureUrl, final boolean isRemoved) {
		mId = id;
		mRecyclerId = recyclerId;
		mContainerId = containerId;
		mName = name;
		mDescription = description;
		mPictureUrl = pictureUrl;
		mIsRemoved = isRemoved;
		// The count always starts at zero and changes only through setCount.
		mCount = 0;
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
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param containerId the containerId to set
	 */
	public void setContainerId(int containerId) {
		mContainerId = containerId;
	}

	/**
	 * @return the containerId
	 */
	public int getContainerId() {
		return mContainerId;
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
	 * @param count the count to set
	 */
	public void setCount(int count) {
		mCount = count;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return mCount;
	}

	/**
	 * All seven keys are required. A missing or mistyped key is logged and null is returned, so
	 * callers must check for null. current must be non-null, since the catch calls toString on it.
	 */
	public static BusinessContainer constructFromJson(JSONObject current) {
		try {
			int id = current.getInt(ID_KEY);
			int recyclerId = current.getInt(RECYCLER_ID_KEY);
			int containerId = current.getInt(CONTAINER_ID_KEY);
			String name = current.getString(NAME_KEY);
			String description = current.getString(DESCRIPTION_KEY);
			String pictureUrl = current.getString(URL_KEY);
			boolean isRemoved = current.getBoolean(REMOVED_KEY);
			return new BusinessContainer(id, recyclerId, containerId, name, description,
					pictureUrl, isRemoved);
		}
		catch(JSONException e) {
			Log.e("BusinessContainer", "error parsing JSON: " + current.toString());
		}
		return null;
	}
}
