package com.braleria.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metal entry without the recycler id, price or change date that BusinessMetal carries. It reads
 * the same "Metal", "MetalDescription" and "MetalCategory" keys.
 */
public class DefaultMetal {
	/**
	 * Differs from the id key BusinessMetal reads ("BMID"), so the two classes cannot share JSON
	 * objects for the id.
	 */
	private static final String ID_KEY = "MetalID";
	private static final String NAME_KEY = "Metal";
	private static final String DESCRIPTION_KEY = "MetalDescription";
	private static final String URL_KEY = "PictureURL";
	private static final String CATEGORY_KEY = "MetalCategory";
	private static final String REMOVED_KEY = "isRemoved";

	private int mId;
	private String mName;
	private String mDescription;
	private String mPictureUrl;
	private String mCategory;
	private boolean mIsRemoved;
	/**
	 * @param id
	 * @param name
	 * @param description
	 * @param pictureUrl
	 * @param category
	 * @param isRemoved
	 */
	public DefaultMetal(final int id, final String name,
			final String description, final String pictureUrl,
			final String category, final boolean isRemoved) {
		super();
		mId = id;
		mName = name;
		mDescription = description;
		mPictureUrl = pictureUrl;
		mCategory = category;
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
	 * @param description the mDescription to set
	 */
	public void setDescription(String description) {
		mDescription = description;
	}
	/**
	 * @return the mDescription
	 */
	public String getDescription() {
		return mDescription;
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
	 * @param category the mCategory to set
	 */
	public void setCategory(String category) {
		mCategory = category;
	}
	/**
	 * @return the mCategory
	 */
	public String getCategory() {
		return mCategory;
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
	 * All six keys are required. Any JSONException is logged and null is returned, so callers must
	 * check for null. current must be non-null.
	 */
	public static DefaultMetal constructFromJson(JSONObject current) {
		try {
			int id = current.getInt(ID_KEY);
			String name = current.getString(NAME_KEY);
			String description = current.getString(DESCRIPTION_KEY);
			String pictureUrl = current.getString(URL_KEY);
			String category = current.getString(CATEGORY_KEY);
			boolean isRemoved = current.getBoolean(REMOVED_KEY);
			return new DefaultMetal(id, name, description, pictureUrl,
					category, isRemoved);
		}
		catch(JSONException e) {
			Log.e("DefaultMetal", "error parsing JSON: " + current.toString());
		}
		return null;
	}
}
