package com.braleria.model;

public class BraleRiaInfo {

	/**
	 * Both constructors leave the id at 1 until setId is called.
	 */
	private int mId = 1;
	private String mMarketingSplash;
	private String mAboutInfo;
	private String mJoinInfo;
	
	public BraleRiaInfo(String marketingSplash, String aboutInfo, String joinInfo) {
		mMarketingSplash = marketingSplash;
		mAboutInfo = aboutInfo;
		mJoinInfo = joinInfo;
	}

	/**
	 * Empty strings rather than null, so anythingToUpdate can call equals on every field.
	 */
	public BraleRiaInfo() {
		mMarketingSplash = "";
		mAboutInfo = "";
		mJoinInfo = "";
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * @param joinInfo the joinInfo to set
	 */
	public void setJoinInfo(String joinInfo) {
		mJoinInfo = joinInfo;
	}

	/**
	 * @return the joinInfo
	 */
	public String getJoinInfo() {
		return mJoinInfo;
	}

	/**
	 * @param aboutInfo the aboutInfo to set
	 */
	public void setAboutInfo(String aboutInfo) {
		mAboutInfo = aboutInfo;
	}

	/**
	 * @return the aboutInfo
	 */
	public String getAboutInfo() {
		return mAboutInfo;
	}

	/**
	 * @param marketingSplash the marketingSplash to set
	 */
	public void setMarketingSplash(String marketingSplash) {
		mMarketingSplash = marketingSplash;
	}

	/**
	 * @return the marketingSplash
	 */
	public String getMarketingSplash() {
		return mMarketingSplash;
	}

	/**
	 * @return true if any field is not empty
	 */
	public boolean anythingToUpdate() {
		// All three fields must be non-null. A null passed to the three-argument constructor or to
		// a setter makes equals throw here.
		return (!mMarketingSplash.equals("") || !mAboutInfo.equals("") || !mJoinInfo.equals("" ));
	}

	@Override
	public String toString() {
		// For example, fields "a", "b" and "c" give "a : b : c".
		return mMarketingSplash + " : " + mAboutInfo + " : " + mJoinInfo;
	}

	
}
