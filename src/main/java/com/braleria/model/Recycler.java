/*
 * Holds one recycler's listing (identity, address, contact details, coordinates, descriptive text,
 * flags and map-pin data) as mutable fields with plain getters and setters. Instances come either
 * from the full constructor or from constructFromJson, which reads one server JSON object by fixed
 * key names and returns null when any key it reads is missing or mistyped. Specializations are
 * kept as a single comma-joined string: the array setter builds it and getSpecializeInArray splits
 * it again. Coordinates in degrees are turned into a map GeoPoint on demand. The pin bitmap is
 * never parsed; it starts null and is attached later through setPinImage.
 */
package com.braleria.model;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class Recycler {
	/**
	 * Key names in the server's JSON record. constructFromJson reads every one of these plus
	 * MapPin, and rejects the whole record if any is absent.
	 */
	private static final String ID_KEY = "BID";
	private static final String NAME_KEY = "BusinessName";
	private static final String ADDRESS1_KEY = "Address1";
	private static final String ADDRESS2_KEY = "Address2";
	private static final String CITY_KEY = "City";
	private static final String STATE_KEY = "State";
	private static final String ZIP_KEY = "ZipCode";
	private static final String PHONE_KEY = "Phone";
	private static final String FAX_KEY = "Fax";
	private static final String EMAIL_KEY = "Email";
	private static final String LATITUDE_KEY = "Latitude";
	private static final String LONGITUDE_KEY = "Longitude";
	private static final String URL_KEY = "WebURL";
	private static final String HOURS_KEY = "HoursOfOperation";
	private static final String ABOUT_KEY = "AboutUs";
	private static final String STATUS_KEY = "Status";
	private static final String REMOVED_KEY = "isRemoved";
	private static final String COUNTRY_KEY = "Country";
	private static final String PREMIUM_KEY = "Premium";
	
	/**
	 * Names the pin image URL. The bitmap itself is never read from the JSON.
	 */
	private static final String MAP_PIN_KEY = "MapPin";
	
	
	
	private int mId;
	private String mBusinessName;
	private String mAddress1;
	private String mAddress2;
	private String mCity;
	private String mState;
	private String mZip;
	private String mPhone;
	private String mFax;
	private String mEmail;
	/**
	 * Latitude and longitude are in decimal degrees; getGeoPoint scales them by one million.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mUrl;
	private String mOperatingHours;
	private String mAbout;
	private String mStatus;
	private boolean mIsRemoved;
	private String mCountry;
	/**
	 * Comma-joined list of specialties. constructFromJson always sets it to the empty string, so
	 * it only gets content through the constructor or setSpecialization.
	 */
	private String mSpecializeIn;
	private boolean mIsPremium;
	private String mPinUrl;
	/**
	 * Null means no custom pin, which is exactly what hasCustomPinImage tests; constructFromJson
	 * always leaves it null.
	 */
	private Bitmap mPinImage; 
	
	
	/**
	 * Stores every argument as given, with no validation or null checks. The argument order
	 * follows the field order, with specialize between country and isPremium.
	 */
	public Recycler(int id, String businessName, String address1, String address2, String city,
			String state, String zip, String phone, String fax, String email, double latitude,
			double longitude, String url, String operatingHours, String about, String status,
				boolean isRemoved, String country, String specialize, boolean isPremium, 
					String pinUrl, Bitmap pinImage) {
		mId = id;
		mBusinessName = businessName;
		mAddress1 = address1;
		mAddress2 = address2;
		mCity = city;
		mState = state;
		mZip = zip;
		mPhone = phone;
		mFax = fax;
		mEmail = email;
		mLatitude = latitude;
		mLongitude = longitude;
		mUrl = url;
		mOperatingHours = operatingHours;
		mAbout = about;
		mStatus = status;
		mIsRemoved = isRemoved;
		mCountry = country;
		mSpecializeIn = specialize;
		mIsPremium = isPremium;
		mPinUrl = pinUrl;
		mPinImage = pinImage;
	}
	
	public boolean hasCustomPinImage() {
		return (mPinImage != null);
	}
	
	public void setPinImage(Bitmap pinImage) {
		mPinImage = pinImage;
	}
	
	public Bitmap getPinImage() {
		return mPinImage;
	}
	
	public String getMapPinUrl() {
		return mPinUrl;
	}
	
	public boolean isPremium() {
		return mIsPremium;
	}
	
	public boolean isRemoved() {
		return mIsRemoved;
	}
	
	public void setIsRemoved(boolean value) {
		mIsRemoved = value;
	}
	
	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public void setAbout(String mAbout) {
		this.mAbout = mAbout;
	}
	
	public String getAbout() {
		return mAbout;
	}
	
	public void setOperatingHours(String mOperatingHours) {
		this.mOperatingHours = mOperatingHours;
	}

	public String getOperatingHours() {
		return mOperatingHours;
	}
	
	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}
	
	public double getLongitude() {
		return mLongitude;
	}
	
	public void setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void setFax(String mFax) {
		this.mFax = mFax;
	}
	
	public String getFax() {
		return mFax;
	}
	
	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public void setZip(String mZip) {
		this.mZip = mZip;
	}
	
	public String getZip() {
		return mZip;
	}
	
	public void setState(String mState) {
		this.mState = mState;
	}
	
	public String getState() {
		return mState;
	}
	
	public void setCity(String mCity) {
		this.mCity = mCity;
	}
	
	public String getCity() {
		return mCity;
	}
	
	public void setAddress2(String mAddress2) {
		this.mAddress2 = mAddress2;
	}
	
	public String getAddress2() {
		return mAddress2;
	}
	
	public void setAddress1(String mAddress1) {
		this.mAddress1 = mAddress1;
	}
	
	public String getAddress1() {
		return mAddress1;
	}
	
	public void setBusinessName(String mBusinessName) {
		this.mBusinessName = mBusinessName;
	}
	
	public String getBusinessName() {
		return mBusinessName;
	}
	
	public void setId(int mId) {
		this.mId = mId;
	}
	
	public int getId() {
		return mId;
	}
	
	public String getCountry() {
		return mCountry;
	}
	
	public void setCountry(String country) {
		mCountry = country;
	}
	
	public String getSpecializeInString() {
		return mSpecializeIn;
	}
	
	/**
	 * Splits on every comma with no trimming, so "a, b" gives "a" and " b". An empty string gives
	 * a one-element array holding "", and String.split drops trailing empty entries.
	 */
	public String[] getSpecializeInArray() {
		return mSpecializeIn.split(",");
	}
	
	/**
	 * Joins the array with commas and no trailing separator, e.g. {"metal","glass"} becomes
	 * "metal,glass", and an empty array yields "". An element that itself contains a comma comes
	 * back as two entries from getSpecializeInArray.
	 */
	public void setSpecialization(String[] specialties) {
		String temp = "";
		for (int i = 0; i < specialties.length; i++) {
			if (i == specialties.length - 1) {
				temp += specialties[i];
			} else {
				temp += specialties[i] + ",";
			}
		}
		mSpecializeIn = temp;
	}
	
	/**
	 * Stored as is; getSpecializeInArray splits it on commas exactly as given.
	 */
	public void setSpecialization(String specialties) {
		mSpecializeIn = specialties;
	}
	
	public GeoPoint getGeoPoint() {
		// GeoPoint takes integer microdegrees, so each coordinate is multiplied by 1e6 and
		// truncated toward zero. For example, 41.8781136 becomes 41878113 and -87.6297982 becomes
		// -87629798.
		return new GeoPoint((int)(mLatitude * 1e6), (int)(mLongitude * 1e6));
	}

	/**
	 * Every getter below throws JSONException on a missing or mistyped key. That exception is
	 * caught, so a partial record yields null rather than a half-filled object, and callers must
	 * check for null.
	 */
	public static Recycler constructFromJson(JSONObject current) {
		Recycler recycler = null;
		
		try  {
			int id = current.getInt(ID_KEY);
			String businessName = current.getString(NAME_KEY);
			String address1 = current.getString(ADDRESS1_KEY);
			String address2 = current.getString(ADDRESS2_KEY);
			String city = current.getString(CITY_KEY);
			String state = current.getString(STATE_KEY);
			String zip = current.getString(ZIP_KEY);
			String phone = current.getString(PHONE_KEY);
			String fax = current.getString(FAX_KEY);
			String email = current.getString(EMAIL_KEY);
			double latitude = current.getDouble(LATITUDE_KEY);
			double longitude = current.getDouble(LONGITUDE_KEY);
			String url = current.getString(URL_KEY);
			String operatingHours = current.getString(HOURS_KEY);
			String about = current.getString(ABOUT_KEY);
			String status = current.getString(STATUS_KEY);
			boolean isRemoved = current.getBoolean(REMOVED_KEY);
			String country = current.getString(COUNTRY_KEY);
			// A literal "null" text and a null reference both become an empty country; the other
			// string fields keep whatever text was read.
			if (country == null || country.equals("null")) {
				country = "";
			}
			boolean isPremium = current.getBoolean(PREMIUM_KEY);
			String mapPinUrl = current.getString(MAP_PIN_KEY);
			
			// Specialization is passed as "" and the pin image as null, because this method reads
			// neither from the record.
			recycler = new Recycler(id, businessName, address1, address2, city, state, zip, phone, 
					fax, email, latitude, longitude, url, operatingHours, about, status, isRemoved,
					   country, "", isPremium, mapPinUrl, null);
			
		} catch (JSONException e) {
			
		}
		return recycler;
	}
}
