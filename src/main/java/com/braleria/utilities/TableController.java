/*
 * Mirrors server model objects into a local SQLite database and reads them back as Cursors or as a
 * Recycler. The constructor opens a writable database through BraleRiaDatabaseController at once;
 * close drops the helper so that a later open builds a new one. Recycler rows are upserted by
 * trying an update and inserting when no row matched, while the other tables are refreshed by
 * deleting the row with the same _id and inserting a fresh one. updateRecycler first reads the
 * stored row, so it can reuse an unchanged map pin image instead of downloading and rescaling it.
 * SQL failures are logged and swallowed rather than thrown.
 */
package com.braleria.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.braleria.model.BusinessContainer;
import com.braleria.model.BusinessMetal;
import com.braleria.model.DefaultContainer;
import com.braleria.model.DefaultMetal;
import com.braleria.model.BraleRiaInfo;
import com.braleria.model.Recycler;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.midario.khtoolbox.utility.KHImageCache;

public class TableController {
	
	/**
	 * Column positions in the Cursor from getRecentRecyclers; they follow the order of its SELECT
	 * list.
	 */
	public static final int RECENT_ID_ORDINAL = 0;
	public static final int RECENT_NAME_ORDINAL = 1;
	public static final int RECENT_DATE_ORDINAL = 2;
	public static final int RECENT_LATITUDE_ORDINAL = 3;
	public static final int RECENT_LONGITUDE_ORDINAL = 4;
	public static final int RECENT_PREMIUM_ORDINAL = 5;
	
	/**
	 * Column positions in the Cursor from getRecyclersAlphaByStateName, matching its SELECT list.
	 */
	public static final int LIST_ALL_ID_ORDINAL = 0;
	public static final int LIST_ALL_NAME_ORDINAL = 1;
	public static final int LIST_ALL_STATE_ORDINAL = 2;
	
	/**
	 * Target pin height in pixels; the width scales by the same factor to keep the aspect ratio.
	 */
	private static final float DESIRED_MAP_PIN_HEIGHT = 56f;
	
	private SQLiteDatabase mDb;
	private BraleRiaDatabaseController mBraleRiaDatabase;
	private Context mContext;

	public TableController (Context context) {
		this.mContext = context;
		this.mDb = null;
		this.mBraleRiaDatabase = null;
		this.open();
	}
	
	/**
	 * Needs both fields set; close clears only the helper, so after close this is false and open
	 * rebuilds both.
	 */
	private boolean isOpen() {
		return mBraleRiaDatabase != null && mDb != null;
	}
	
	/**
	 * Returns this so a call can be chained; it does nothing if the database is already open.
	 */
	public TableController open() {
		if (!isOpen()) {
			this.mBraleRiaDatabase = new BraleRiaDatabaseController(this.mContext);
			this.mDb = mBraleRiaDatabase.getWritableDatabase();		
		}
		
		return this;
	}	
	
	/**
	 * The helper field is nulled in finally even if closing throws, so the next open always
	 * creates a fresh helper.
	 */
	public void close() {
		try {
			this.mBraleRiaDatabase.close();
		} catch (Exception e) {
			Log.e("TableController.close()", e.getMessage());
		} finally {
			this.mBraleRiaDatabase = null;	
		}
	}
	
	/**
	 * The list must be non-null; each element costs a database read, a possible download, and a
	 * write.
	 */
	public void updateRecyclers(List<Recycler> _list) {
		for (Recycler recycler : _list) {
			this.updateRecycler(recycler);
		}
	}
	
	public void updateRecycler(Recycler _recycler) {
		
		// Looks up the current row by id turned into text; a null result means the recycler is
		// new.
		Recycler recyclerFromDb = this.getRecyclerById(_recycler.getId() + "");
		
		String webPinUrl = _recycler.getMapPinUrl();
		String dbPinUrl = null;
		Bitmap dbPinImage = null;
		
		if (recyclerFromDb != null) {
			dbPinUrl = recyclerFromDb.getMapPinUrl();
			dbPinImage = recyclerFromDb.getPinImage();
		}
		
		// A null or empty web URL skips the download and keeps the stored image, but
		// updateRecyclerData then writes a null pinImage, because it clears the image whenever the
		// URL is empty.
		if (webPinUrl != null && !webPinUrl.equals("")) {
			
			// Reuse the stored pin image when the pin URL has not changed
			Bitmap pinBitmap = null;
			if (webPinUrl.equals(dbPinUrl)) {
				pinBitmap = dbPinImage;
			}
			
			// Reached when the URL is new or changed, or when no stored image could be decoded for
			// the same URL.
			if (pinBitmap == null) {
				// Download the pin and scale it to the desired height
				Drawable gottenDrawable = KHImageCache.retrieveDrawableForUrl(webPinUrl);				
				// Any drawable that is not a BitmapDrawable leaves pinBitmap null, as a failed
				// download does.
				if (gottenDrawable instanceof BitmapDrawable) {
					pinBitmap = ((BitmapDrawable)gottenDrawable).getBitmap();
				}
				// A failed download leaves the image null, so the row is still written, without a
				// new pin image.
				if (pinBitmap != null) {
					// Example: a 80x112 pin gives heightScale 56/112 = 0.5, so scaledHeight is 56
					// and scaledWidth is 40.
					float heightScale = DESIRED_MAP_PIN_HEIGHT / pinBitmap.getHeight();
					int scaledHeight = (int)(pinBitmap.getHeight() * heightScale);
					int scaledWidth = (int)(pinBitmap.getWidth() * heightScale);
					pinBitmap = Bitmap.createScaledBitmap(pinBitmap, scaledWidth, scaledHeight, false);
				}
			}
			
			_recycler.setPinImage(pinBitmap);
		} else {
			_recycler.setPinImage(dbPinImage);
		}		
		
		this.updateRecyclerData(_recycler);
	}
	
	/**
	 * Builds every column from the model and writes it; booleans are stored as 1 or 0 to match the
	 * isRemoved=0 filters in the queries.
	 */
	private void updateRecyclerData(Recycler _recycler) {
		if (_recycler != null) {
			String recyclerId = String.valueOf(_recycler.getId());
			
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", _recycler.getId());
			initialValues.put("about", _recycler.getAbout());
			initialValues.put("addressA", _recycler.getAddress1());
			initialValues.put("addressB", _recycler.getAddress2());
			initialValues.put("city", _recycler.getCity());
			initialValues.put("email", _recycler.getEmail());
			initialValues.put("fax", _recycler.getFax());
			initialValues.put("hours", _recycler.getOperatingHours());
			initialValues.put("latitude", _recycler.getLatitude());
			initialValues.put("longitude", _recycler.getLongitude());
			initialValues.put("name", _recycler.getBusinessName());
			initialValues.put("phone", _recycler.getPhone());
			initialValues.put("isRemoved", _recycler.isRemoved() ? 1 : 0);
			initialValues.put("state", _recycler.getState());
			initialValues.put("status", _recycler.getStatus());
			initialValues.put("url", _recycler.getUrl());
			initialValues.put("zip", _recycler.getZip());
			initialValues.put("country", _recycler.getCountry());
			initialValues.put("isPremium", _recycler.isPremium() ? 1 : 0);
			String urlofImage = _recycler.getMapPinUrl();
			Bitmap imageofMapPin = _recycler.getPinImage();
			
			initialValues.put("pinUrl", urlofImage);
				
			// With no image the pinImage column is left out, so an update keeps whatever blob the
			// row already holds.
			if (imageofMapPin != null) {
				if (urlofImage != null && !urlofImage.equals("")) {
					try {		
						ByteArrayOutputStream stream = new ByteArrayOutputStream();		
						// PNG is lossless, so the quality argument of 100 has no effect on the
						// stored bytes; any compression error leaves pinImage out of this write.
						imageofMapPin.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] imageInBytes = stream.toByteArray();
						initialValues.put("pinImage", imageInBytes);
						
					} catch (Exception e) {
					}
				} else {
					_recycler.setPinImage(null);
					initialValues.put("pinImage", (byte[])null);
				}
			}
			
			String specials = _recycler.getSpecializeInString();
			
			// An empty specialization is not written, so an existing row keeps its old specials
			// value.
			if (specials != null && !specials.equals("")) {
				initialValues.put("specials", _recycler.getSpecializeInString());
			}
		
			try {
				// Update first and insert only when no row matched, so an existing row keeps
				// columns this method does not set, such as dateTouched.
				int numRowChanged = mDb.update("recycler_table", initialValues, "_id=?", new String[] {recyclerId});
				
				if (numRowChanged == 0) {
					mDb.insert("recycler_table", null, initialValues);
				}
			} catch (SQLiteException se) {				
				Log.e("TableController", "Unable to insert Recycler: " + _recycler.getId());
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}		
		}
	}
	
	/**
	 * Only touches an existing row; an id not in the table changes nothing. dateTouched holds
	 * GMT text that sorts as time and that the Date(String) constructor reads back.
	 */
	public void updateRecentRecyclerDate(String id, boolean isPremium) {
		
		// Locale.US keeps the digits ASCII, and the year-first, zero-padded fields make text order
		// match time order for ORDER BY dateTouched.
		SimpleDateFormat touched = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss 'GMT'", Locale.US);
		touched.setTimeZone(TimeZone.getTimeZone("GMT"));
		ContentValues initialValues = new ContentValues();
		initialValues.put("dateTouched", touched.format(new Date()));
		initialValues.put("isPremium", isPremium);
		
		try {		
			mDb.update("recycler_table", initialValues, "_id=?", new String[] {id});
		} catch (SQLiteException se) {				
			Log.e("TableController", "Unable to update Recycler for recent: " + id);
		} catch (Exception e) {
			Log.e("TableController", "Asycnhronous issue; db probably closed. : " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reopens the database if needed, which none of the other update methods do.
	 */
	public void updateBraleRiaInfo (BraleRiaInfo _info) {
		
		if (_info != null) {
			if (!this.isOpen()) {
				this.open();
			}
			
			try {
				// The old row is deleted before the insert so the same _id can be written again;
				// if the delete fails, the insert below still runs.
				mDb.delete("braleRia_info_table", "_id=?", new String[] { _info.getId() + "" });
			} catch (SQLiteException e) {
				Log.e("TableController", "Unable to delete BraleRiaInfo");
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}			
			
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", _info.getId());
			initialValues.put("about", _info.getAboutInfo());
			initialValues.put("joinInfo", _info.getJoinInfo());
			initialValues.put("market", _info.getMarketingSplash());
			
			try {
				mDb.insert("braleRia_info_table", null, initialValues);
			} catch (SQLiteException e) {
				Log.e("TableController", "Unable to insert BraleRiaInfo");
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}
		}
	}
	
	/**
	 * Replaces the whole row: delete by _id, then insert, so columns not set here end up at their
	 * defaults.
	 */
	public void updateDefaultMetal (DefaultMetal _metal) {
		
		if (_metal != null) {
			
			try {
				mDb.delete("dm_table", "_id=?", new String[] { _metal.getId() + ""});
			} catch (SQLiteException e) {
				Log.e("TableController", "Unable to delete DefaultMetal: " + _metal.getId());
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}			
						
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", _metal.getId());
			initialValues.put("category", _metal.getCategory());
			initialValues.put("description", _metal.getDescription());
			initialValues.put("name", _metal.getName());
			initialValues.put("isRemoved", _metal.isRemoved() ? 1 : 0);
			initialValues.put("pictureUrl", _metal.getPictureUrl());
			
			try {
				mDb.insert("dm_table", null, initialValues);
			} catch (SQLiteException e) {
				Log.e("TableController", "Unable to insert DefaultMetal: " + _metal.getId());
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}
		}
	}
	
	/**
	 * Same delete-then-insert replacement as the other model tables, keyed on the container's _id.
	 */
	public void updateDefaultContainer (DefaultContainer _container) {
		
		if (_container != null) {
			
			try {
				mDb.delete("dc_table", "_id=?", new String[] { _container.getId() + "" });
			}  catch (SQLiteException e) {
				Log.e("TableController", "Unable to delete DefaultContainer: " + _container.getId());
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}			
			
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", _container.getId());
			initialValues.put("name", _container.getName());
			initialValues.put("isRemoved", _container.isRemoved() ? 1 : 0);
			initialValues.put("pictureUrl", _container.getPictureUrl());
			
			try {
				mDb.insert("dc_table", null, initialValues);
			}  catch (SQLiteException e) {
				Log.e("TableController", "Unable to insert DefaultContainer: " + _container.getId());
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}
		}
	}
	
	/**
	 * Replaces the row by _id; recyclerId links it to its recycler for
	 * getBusinessMetalsByRecyclerId.
	 */
	public void updateBusinessMetal (BusinessMetal _metal) {
		
		if (_metal != null) {
			
			try {
				mDb.delete("bm_table", "_id=?", new String[] { _metal.getId() + ""});
			} catch (SQLiteException e) {
				Log.e("TableController", "Unable to delete BusinessMetal: " + _metal.getId());
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}
	
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", _metal.getId());
			initialValues.put("category", _metal.getCategory());
			initialValues.put("description", _metal.getDecription());
			initialValues.put("metal", _metal.getMetal());
			initialValues.put("price", _metal.getPrice());
			initialValues.put("recyclerId", _metal.getRecyclerId());
			initialValues.put("isRemoved", _metal.isRemoved() ? 1 : 0);
			initialValues.put("pictureUrl", _metal.getPictureUrl());
			
			try {
				mDb.insert("bm_table", null, initialValues);
			} catch (SQLiteException e) {
				Log.e("TableController", "Unable to insert BusinessMetal: " + _metal.getId());
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}
		}
	}
	
	/**
	 * Replaces the row by _id; recyclerId links it to getBusinessContainersByRecyclerId.
	 */
	public void updateBusinessContainer (BusinessContainer _container) {
		
		if (_container != null) {
			
				try {
					mDb.delete("bc_table", "_id=?", new String[] { _container.getId() + ""});
				} catch (SQLiteException e) {
					Log.e("TableController", "Unable to delete BusinessContainer: " + _container.getId());
				} catch (Exception e) {
					Log.e("TableController", "Asycnhronous issue; db probably closed.");
				}
			
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", _container.getId());
			initialValues.put("containerId", _container.getContainerId());
			initialValues.put("description", _container.getDescription());
			initialValues.put("name", _container.getName());
			initialValues.put("recyclerId", _container.getRecyclerId());
			initialValues.put("isRemoved", _container.isRemoved() ? 1 : 0);
			initialValues.put("pictureUrl", _container.getPictureUrl());
			
			try {
				mDb.insert("bc_table", null, initialValues);
			} catch (SQLiteException e) {
				Log.e("TableController", "Unable to insert BusinessContainer: " + _container.getId());
			} catch (Exception e) {
				Log.e("TableController", "Asycnhronous issue; db probably closed.");
			}
		}		
	}
	
	/**
	 * COLLATE NOCASE applies only to name, so state is ordered with the default case-sensitive
	 * comparison. The caller must close the returned Cursor.
	 */
	public Cursor getRecyclersAlphaByStateName() {
		String stmt = "SELECT _id, name, state FROM recycler_table " +
				      "WHERE isRemoved=0" + " " + 
				      "ORDER BY state, name COLLATE NOCASE;";
		return mDb.rawQuery(stmt, null);
	}
	
	/**
	 * Rows never touched by updateRecentRecyclerDate have a null dateTouched and are left out;
	 * maxToReturn is an int, so only a number reaches the SQL text.
	 */
	public Cursor getRecentRecyclers(int maxToReturn) {
		String stmt = "SELECT _id, name, dateTouched, latitude, longitude, isPremium " +
				      "FROM recycler_table " +
				      "WHERE isRemoved=0 " +
				      "AND dateTouched IS NOT NULL " +
				      " " +
				      "ORDER BY dateTouched DESC " +
				      "LIMIT " + maxToReturn + ";";
		return mDb.rawQuery(stmt, null);
	}
	
	/**
	 * Returns every column of non-removed default metals sorted by name; the caller must close the
	 * Cursor.
	 */
	public Cursor getDefaultMetals() {
		String stmt = "SELECT * FROM dm_table " +
					  "WHERE isRemoved=0" + " " +
					  "ORDER BY name;";
		
		return mDb.rawQuery(stmt, null);
	}
	
	/**
	 * Returns null for a null id, so callers must check. The id is bound as text, and CAST makes
	 * it compare as a number with recyclerId.
	 */
	public Cursor getBusinessMetalsByRecyclerId(String _id) {
		Cursor cursor = null;
		
		if (_id != null) {
			String stmt = "SELECT * FROM bm_table " +
						  "WHERE recyclerId = CAST(? AS INTEGER) " +
						  "AND isRemoved=0" + " " +
						  "ORDER BY metal;";
			
			cursor = mDb.rawQuery(stmt, new String[] {_id});
		}
		
		return cursor;
	}
	
	/**
	 * Same contract as getBusinessMetalsByRecyclerId: null for a null id, with the bound id cast
	 * to an integer.
	 */
	public Cursor getBusinessContainersByRecyclerId(String _id) {
		Cursor cursor = null;
		
		if (_id != null) {
			String stmt = "SELECT * FROM bc_table " +
						  "WHERE recyclerId = CAST(? AS INTEGER) " +
						  "AND isRemoved=0" + " " +
						  "ORDER BY name;";
			
			cursor = mDb.rawQuery(stmt, new String[] {_id});
		}
		
		return cursor;
	}
	
	/**
	 * Returns the whole info table; updateBraleRiaInfo keeps at most one row per _id.
	 */
	public Cursor getBraleriaInfo () {
		String stmt = "SELECT * FROM braleRia_info_table;";
		
		return mDb.rawQuery(stmt, null);
	}
	
	/**
	 * Returns null when the id is null or no row matches; otherwise it builds a Recycler from the
	 * first row and closes the Cursor itself.
	 */
	public Recycler getRecyclerById(String _id) {
		Recycler recycler = null;
		
		if (_id != null) {
			String stmt = "SELECT * FROM recycler_table WHERE _id=?";
			Cursor cursor = mDb.rawQuery(stmt, new String[] {_id});
			
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				// SELECT * columns are read by fixed positions from BraleRiaDatabaseController, so
				// they must match that table's column order.
				int id = cursor.getInt(BraleRiaDatabaseController.RECYCLER_ID_ORDINAL);
				String businessName = cursor.getString(BraleRiaDatabaseController.RECYCLER_NAME_ORDINAL);
				String address1 = cursor.getString(BraleRiaDatabaseController.RECYCLER_ADDRESS1_ORDINAL);
				String address2 = cursor.getString(BraleRiaDatabaseController.RECYCLER_ADDRESS2_ORDINAL);
				String city = cursor.getString(BraleRiaDatabaseController.RECYCLER_CITY_ORDINAL);
				String state = cursor.getString(BraleRiaDatabaseController.RECYCLER_STATE_ORDINAL);
				String zip = cursor.getString(BraleRiaDatabaseController.RECYCLER_ZIP_ORDINAL);
				String phone = cursor.getString(BraleRiaDatabaseController.RECYCLER_PHONE_ORDINAL);
				String fax = cursor.getString(BraleRiaDatabaseController.RECYCLER_FAX_ORDINAL);
				String email = cursor.getString(BraleRiaDatabaseController.RECYCLER_EMAIL_ORDINAL);
				double latitude = cursor.getDouble(BraleRiaDatabaseController.RECYCLER_LATITUDE_ORDINAL);
				double longitude = cursor.getDouble(BraleRiaDatabaseController.RECYCLER_LONGITUDE_ORDINAL);
				String url = cursor.getString(BraleRiaDatabaseController.RECYCLER_URL_ORDINAL);
				String operatingHours = cursor.getString(BraleRiaDatabaseController.RECYCLER_HOURS_ORDINAL);
				String about = cursor.getString(BraleRiaDatabaseController.RECYCLER_ABOUT_ORDINAL);
				String status = cursor.getString(BraleRiaDatabaseController.RECYCLER_STATUS_ORDINAL);
				boolean isRemoved = (cursor.getInt(BraleRiaDatabaseController.RECYCLER_REMOVED_ORDINAL) == 1)? true : false;	
				String country = cursor.getString(BraleRiaDatabaseController.RECYCLER_COUNTRY_ORDINAL);
				
				String specializeIn = cursor.getString(BraleRiaDatabaseController.RECYCLER_SPECIALIZATION_ORDINAL);
				
				// A stored null or the literal text null both become an empty string.
				if (specializeIn == null || specializeIn.equals("null")) {
					specializeIn = "";
				}
					
				boolean isPremium = (cursor.getInt(BraleRiaDatabaseController.RECYCLER_PREMIUM_ORDINAL) == 1)? true : false;
				String mapPinUrl = cursor.getString(BraleRiaDatabaseController.RECYCLER_PIN_URL_ORDINAL);
				Bitmap mapPinImage = null;
				
				try {
					// A null blob makes mapPin.length throw, which is caught and leaves the image
					// null; undecodable bytes also give null from decodeByteArray.
					byte[] mapPin = cursor.getBlob(BraleRiaDatabaseController.RECYCLER_PIN_IMAGE_ORDINAL);					
					mapPinImage = BitmapFactory.decodeByteArray(mapPin, 0, mapPin.length);
				} catch (Exception e) { }	
				
				recycler = new Recycler(
						id,
						businessName,
						address1,
						address2,
						city,
						state,
						zip,
						phone,
						fax,
						email,
						latitude,
						longitude,
						url,
						operatingHours,
						about,
						status,
						isRemoved,
						country,
						specializeIn,
						isPremium,
						mapPinUrl,
						mapPinImage);
			}
			
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return recycler;
	}
}
