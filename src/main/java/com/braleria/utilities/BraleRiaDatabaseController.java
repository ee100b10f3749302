/*
 * Keeps the app's SQLite database as a copy of a prebuilt file shipped in the assets, then brings
 * its recycler table up to the current schema by adding columns. Constructing the helper runs
 * initDatabaseFromFile at once. That method probes the stored file and, when the probe fails,
 * copies the asset over it and runs onUpgrade from version 1. The upgrade steps are chained so
 * that each old version runs every later step in order. The public table, column and ordinal
 * constants name the schema for queries on these tables.
 */
package com.braleria.utilities;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tables are never created from SQL here: onCreate is empty, so the schema comes from the copied
 * asset plus the columns that onUpgrade adds.
 */
public class BraleRiaDatabaseController extends SQLiteOpenHelper {

	/*
	 * Set up constants for whole database and tables
	 */
	private static final String DATABASE_NAME = "braleRia_v1";
	/**
	 * Raising this needs a matching upgrade step in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Only RECYCLER_TABLE is probed in initDatabaseFromFile. Renaming it away from a table the
	 * asset contains makes that probe fail on every construction, so the asset is copied again
	 * each time.
	 */
	public static final String RECYCLER_TABLE = "recycler_table";
	public static final String BRALERIA_INFO_TABLE = "braleRia_info_table";
	public static final String DEFAULT_METAL_TABLE = "dm_table";
	public static final String DEFAULT_CONTAINER_TABLE = "dc_table";
	public static final String BUSINESS_METAL_TABLE = "bm_table";
	public static final String BUSINESS_CONTAINER_TABLE = "bc_table";

	/*
	 * Create table statements
	 */
	private final String CREATE_RECYCLER_TABLE = "create table " + RECYCLER_TABLE + " (" + RECYCLER_ID_COLUMN + " integer primary key, " 
						+ RECYCLER_NAME_COLUMN + " text," + RECYCLER_ADDRESS1_COLUMN + " text," 
						+ RECYCLER_ADDRESS2_COLUMN + " text," + RECYCLER_CITY_COLUMN + " text," 
						+ RECYCLER_STATE_COLUMN + " text," + RECYCLER_ZIP_COLUMN + " text,"
						+ RECYCLER_PHONE_COLUMN + " text," + RECYCLER_FAX_COLUMN + " text,"
						+ RECYCLER_EMAIL_COLUMN + " text," + RECYCLER_LATITUDE_COLUMN + " real,"
						+ RECYCLER_LONGITUDE_COLUMN + " real," + RECYCLER_URL_COLUMN + " text,"
						+ RECYCLER_HOURS_COLUMN + " text," + RECYCLER_ABOUT_COLUMN + " text,"
						+ RECYCLER_STATUS_COLUMN + " text," + RECYCLER_REMOVED_COLUMN + " integer,"
						+ RECYCLER_PREMIUM_COLUMN + " integer," + RECYCLER_PIN_URL_COLUMN + " text,"
						+ RECYCLER_PIN_IMAGE_COLUMN + " blob," + RECYCLER_LAST_TOUCHED_COLUMN + " text" + ");";
	
	/**
	 * The index lists name before state, so SQLite can use it for lookups that filter on name
	 * alone or on name and state together, but not on state alone.
	 */
	private final String CREATE_RECYCLER_INDEX = "create index " + RECYCLER_TABLE + "_index on " + RECYCLER_TABLE 
						+ " (" + RECYCLER_NAME_COLUMN +"," + RECYCLER_STATE_COLUMN + ")";
	
	private final String CREATE_INFO_TABLE = "create table " + BRALERIA_INFO_TABLE + " (" + INFO_ID_COLUMN + " integer primary key, "
						+ INFO_MARKET_COLUMN + " text," + INFO_ABOUT_COLUMN + " text," + INFO_JOIN_COLUMN + " text);";
	
	private final String CREATE_DEFAULT_METAL_TABLE = "create table " + DEFAULT_METAL_TABLE + " (" + DM_ID_COLUMN + " integer primary key, "
						+ DM_NAME_COLUMN + " text," + DM_DESCRIPTION_COLUMN + " text," + DM_URL_COLUMN + " text,"
						+ DM_CATEGORY_COLUMN + " text," + DM_REMOVED_COLUMN + " integer);";
	
	private final String CREATE_DEFAULT_CONTAINER_TABLE = "create table " + DEFAULT_CONTAINER_TABLE + " (" + DC_ID_COLUMN + " integer primary key, "
						+ DC_NAME_COLUMN + " text," + DC_URL_COLUMN + " text," + DC_REMOVED_COLUMN + " integer);";
	
	private final String CREATE_BUSINESS_METAL_TABLE = "create table " + BUSINESS_METAL_TABLE + " (" + BM_ID_COLUMN + " integer primary key, "
						+ BM_RECYCLER_ID_COLUMN + " integer," + BM_PRICE_COLUMN + " text," + BM_METAL_COLUMN + " text," 
						+ BM_DESCRIPTION_COLUMN + " text," + BM_URL_COLUMN + " text," + BM_CATEGORY_COLUMN + " text,"
						+ BM_REMOVED_COLUMN + " integer);";
	
	private final String CREATE_BUSINESS_CONTAINER_TABLE = "create table " + BUSINESS_CONTAINER_TABLE + " (" + BC_ID_COLUMN + " integer primary key, "
						+ BC_RECYCLER_ID_COLUMN + " integer," + BC_CONTAINER_ID_COLUMN + " integer," + BC_NAME_COLUMN + " text," 
						+ BC_DESCRIPTION_COLUMN + " text," + BC_URL_COLUMN + " text," + BC_REMOVED_COLUMN + " integer);";
	
	/*
	 * Recycler table columns
	 */
	public static final String RECYCLER_ID_COLUMN = "_id";
	public static final String RECYCLER_NAME_COLUMN = "name";
	public static final String RECYCLER_ADDRESS1_COLUMN = "addressA";
	public static final String RECYCLER_ADDRESS2_COLUMN = "addressB";
	public static final String RECYCLER_CITY_COLUMN = "city";
	public static final String RECYCLER_STATE_COLUMN = "state";
	public static final String RECYCLER_ZIP_COLUMN = "zip";
	public static final String RECYCLER_PHONE_COLUMN = "phone";
	public static final String RECYCLER_FAX_COLUMN = "fax";
	public static final String RECYCLER_EMAIL_COLUMN = "email";
	public static final String RECYCLER_LATITUDE_COLUMN = "latitude";
	public static final String RECYCLER_LONGITUDE_COLUMN = "longitude";
	public static final String RECYCLER_URL_COLUMN = "url";
	public static final String RECYCLER_HOURS_COLUMN = "hours";
	public static final String RECYCLER_ABOUT_COLUMN = "about";
	public static final String RECYCLER_STATUS_COLUMN = "status";
	public static final String RECYCLER_SPECIALIZATION_COLUMN = "specials";
	public static final String RECYCLER_COUNTRY_COLUMN = "country";
	public static final String RECYCLER_REMOVED_COLUMN = "isRemoved";
	public static final String RECYCLER_PREMIUM_COLUMN = "isPremium";
	public static final String RECYCLER_PIN_URL_COLUMN = "pinUrl";
	public static final String RECYCLER_PIN_IMAGE_COLUMN = "pinImage";
	public static final String RECYCLER_LAST_TOUCHED_COLUMN = "dateTouched";

	/**
	 * Ordinals 18 to 22 follow the order in which upgradeOneToTwo, upgradeTwoToThree and
	 * upgradeThreeToFour append specials, country, isPremium, pinUrl and pinImage, since ALTER
	 * TABLE ADD COLUMN always places a new column last.
	 */
	public static final int RECYCLER_ID_ORDINAL = 0;
	public static final int RECYCLER_NAME_ORDINAL = 1;
	public static final int RECYCLER_ADDRESS1_ORDINAL = 2;
	public static final int RECYCLER_ADDRESS2_ORDINAL = 3;
	public static final int RECYCLER_CITY_ORDINAL = 4;
	public static final int RECYCLER_STATE_ORDINAL = 5;
	public static final int RECYCLER_ZIP_ORDINAL = 6;
	public static final int RECYCLER_PHONE_ORDINAL = 7;
	public static final int RECYCLER_FAX_ORDINAL = 8;
	public static final int RECYCLER_EMAIL_ORDINAL = 9;
	public static final int RECYCLER_LATITUDE_ORDINAL = 10;
	public static final int RECYCLER_LONGITUDE_ORDINAL = 11;
	public static final int RECYCLER_URL_ORDINAL= 12;
	public static final int RECYCLER_HOURS_ORDINAL = 13;
	public static final int RECYCLER_ABOUT_ORDINAL = 14;
	public static final int RECYCLER_STATUS_ORDINAL = 15;
	public static final int RECYCLER_REMOVED_ORDINAL = 16;
	public static final int RECYCLER_LAST_TOUCHED_ORDINAL = 17;
	public static final int RECYCLER_SPECIALIZATION_ORDINAL = 18;
	public static final int RECYCLER_COUNTRY_ORDINAL = 19;
	public static final int RECYCLER_PREMIUM_ORDINAL = 20;
	public static final int RECYCLER_PIN_URL_ORDINAL = 21;
	public static final int RECYCLER_PIN_IMAGE_ORDINAL = 22;
	
	/*
	 * Info table columns
	 */
	public static final String INFO_ID_COLUMN = "_id";
	public static final String INFO_MARKET_COLUMN = "market";
	public static final String INFO_ABOUT_COLUMN = "about";
	public static final String INFO_JOIN_COLUMN = "joinInfo";
	
	/**
	 * Each ordinal equals its column's position in CREATE_INFO_TABLE, and the same holds for the
	 * default and business metal and container groups below. Inserting a column into one of those
	 * create statements means shifting every ordinal after it.
	 */
	public static final int INFO_ID_ORDINAL = 0;
	public static final int INFO_MARKET_ORDINAL = 1;
	public static final int INFO_ABOUT_ORDINAL = 2;
	public static final int INFO_JOIN_ORDINAL = 3;
	
	/*
	 * Default metal table columns
	 */
	public static final String DM_ID_COLUMN = "_id";
	public static final String DM_NAME_COLUMN = "name";
	public static final String DM_DESCRIPTION_COLUMN = "description";
	public static final String DM_URL_COLUMN = "pictureUrl";
	public static final String DM_CATEGORY_COLUMN = "category";
	public static final String DM_REMOVED_COLUMN = "isRemoved";
	
	public static final int DM_ID_ORDINAL = 0;
	public static final int DM_NAME_ORDINAL = 1;
	public static final int DM_DESCRIPTION_ORDINAL = 2;
	public static final int DM_URL_ORDINAL = 3;
	public static final int DM_CATEGORY_ORDINAL = 4;
	public static final int DM_REMOVED_ORDINAL = 5;
	
	/*
	 * Default container table columns
	 */
	public static final String DC_ID_COLUMN = "_id";
	public static final String DC_NAME_COLUMN = "name";
	public static final String DC_URL_COLUMN = "pictureUrl";
	public static final String DC_REMOVED_COLUMN = "isRemoved";
	
	public static final int DC_ID_ORDINAL = 0;
	public static final int DC_NAME_ORDINAL = 1;
	public static final int DC_URL_ORDINAL = 2;
	public static final int DC_REMOVED_ORDINAL = 3;
	
	/*
	 * Business metal table columns
	 */
	public static final String BM_ID_COLUMN = "_id";
	public static final String BM_RECYCLER_ID_COLUMN = "recyclerId";
	public static final String BM_PRICE_COLUMN = "price";
	public static final String BM_METAL_COLUMN = "metal";
	public static final String BM_DESCRIPTION_COLUMN = "description";
	public static final String BM_URL_COLUMN = "pictureUrl";
	public static final String BM_CATEGORY_COLUMN = "category";
	public static final String BM_REMOVED_COLUMN = "isRemoved";
	
	public static final int BM_ID_ORDINAL = 0;
	public static final int BM_RECYCLER_ID_ORDINAL = 1;
	public static final int BM_PRICE_ORDINAL = 2;
	public static final int BM_METAL_ORDINAL = 3;
	public static final int BM_DESCRIPTION_ORDINAL = 4;
	public static final int BM_URL_ORDINAL = 5;
	public static final int BM_CATEGORY_ORDINAL = 6;
	public static final int BM_REMOVE_ORDINAL = 7;
	
	/*
	 * Business container table columns
	 */
	public static final String BC_ID_COLUMN = "_id";
	public static final String BC_RECYCLER_ID_COLUMN = "recyclerId";
	public static final String BC_CONTAINER_ID_COLUMN = "containerId";
	public static final String BC_NAME_COLUMN = "name";
	public static final String BC_DESCRIPTION_COLUMN = "description";
	public static final String BC_URL_COLUMN = "pictureUrl";
	public static final String BC_REMOVED_COLUMN = "isRemoved";
	
	public static final int BC_ID_ORDINAL = 0;
	public static final int BC_RECYCLER_ID_ORDINAL = 1;
	public static final int BC_CONTAINER_ID_ORDINAL = 2;
	public static final int BC_NAME_ORDINAL = 3;
	public static final int BC_DESCRIPTION_ORDINAL = 4;
	public static final int BC_URL_ORDINAL = 5;
	public static final int BC_REMOVED_ORDINAL = 6;
	
	/*
	 * Data types to use in the table
	 */
	private static final String REAL_TAG = " real,";
	private static final String INTEGER_TAG = " integer,";
	private static final String TEXT_TAG = " text,";
	private static final String BLOB_TAG = " blob,";
	
	/*
	 * Necessary to instantiate a database in init
	 */
	private final Context mContext;
	
	/**
	 * The super call only records the name and version. initDatabaseFromFile then does file I/O on
	 * the calling thread, so the asset copy is in place before any later getReadableDatabase or
	 * getWritableDatabase call on this helper.
	 */
	public BraleRiaDatabaseController(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		initDatabaseFromFile();
	}
		

	/**
	 * Left empty because getReadableDatabase in initDatabaseFromFile creates a blank file first,
	 * and the asset copy overwrites it right after, so any table created here would be lost.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		/*
		 * never want to create it from code, always use the pre-built database
		 */
	}
	
	/*
	 * Check to see if a database has been stored locally yet
	 * if it has, then continue, otherwise copy the pre-built database to the phone
	 */
	private void initDatabaseFromFile() {
		
		// The asset copy is written straight to the file where SQLiteOpenHelper keeps DATABASE_NAME,
		// so the helper opens the file that was copied.
		String dbpath = mContext.getDatabasePath(DATABASE_NAME).getPath();
        SQLiteDatabase checkDB = null;

        // A missing or unopenable file makes openDatabase throw SQLiteException, and so does the
        // query on a file without the tables, such as the empty one a failed copy leaves. checkDB
        // is then null, which is the signal to copy the asset in.
        try{
            //See if we have one already
            checkDB = SQLiteDatabase.openDatabase(dbpath, null, SQLiteDatabase.OPEN_READWRITE);
            // The cursor is closed at once because only the success of a query on the recycler
            // table matters, not its rows.
            checkDB.rawQuery("SELECT 1 FROM " + RECYCLER_TABLE, null).close();

        }catch(SQLiteException e){
            e.printStackTrace();
            // A file that opened but failed the query still holds an open handle, so it is closed
            // and nulled to send control down the copy path.
            if (checkDB != null) {
            	checkDB.close();
            	checkDB = null;
            }
        } 

        if(checkDB == null) {
        // None there, copy one in.
			try{
	            // Opening through the helper creates the databases directory and an empty file
	            // there; without the directory, the FileOutputStream below would throw
	            // FileNotFoundException. The handle is closed before the copy so the helper is not
	            // holding open the file being overwritten.
	            getReadableDatabase().close();
	
	          //Open your local db as the input stream
	            InputStream instream = mContext.getAssets().open(DATABASE_NAME);
	
	            //Open the empty db as the output stream
	            OutputStream outstream = new FileOutputStream(dbpath); 
	
	            //transfer bytes from the inputfile to the outputfile
	            byte[] buffer = new byte[1024];
	            
	            // read returns -1 at the end of the stream, which ends the loop. For example, a
	            // 2500-byte asset gives writes of 1024, 1024 and 452 bytes.
	            int length;
	            while ((length = instream.read(buffer))>0){
	                outstream.write(buffer, 0, length);
	            }
	
	            //Close the streams
	            outstream.flush();
	            outstream.close();
	            instream.close();
	            
	            // The file is reopened directly rather than through the helper, so nothing here
	            // changes the version number stored in the file.
	            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbpath, null, SQLiteDatabase.OPEN_READWRITE);
	            
	            if (db != null) {
	            	// Passing 1 runs all three upgrade steps, which treats the asset as version 1.
	            	// If the asset already has one of those columns, its ALTER fails and the step
	            	// ignores the failure. This call leaves the file's stored version as the asset
	            	// had it, so when the helper later opens the file it may call onCreate or
	            	// onUpgrade again, where each repeated add fails the same way.
	            	onUpgrade(db, 1, DATABASE_VERSION);
	            	db.close();
	            }
	        } catch (FileNotFoundException e) {
	    		// Copy failures are printed and swallowed, so construction still succeeds. A
	    		// partial or missing file then fails the probe on the next construction, and the
	    		// copy is retried.
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
        } else {
        	// The probe handle is closed; the helper opens its own connection when one is
        	// requested.
        	checkDB.close();
        }
    }
	
	/*
	 * Adds the recycler table columns introduced after the old version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion is the version stored in the file, and each branch runs every later step in
		// order, so a file at version 2 gets the 2-to-3 and 3-to-4 steps. An old version of 4 or
		// higher, or any value outside 1 to 3, changes nothing.
		if (newVersion > oldVersion) {
			if (oldVersion == 1) {
				upgradeOneToTwo(db);
				upgradeTwoToThree(db);
				upgradeThreeToFour(db);
			} else if (oldVersion == 2) {
				upgradeTwoToThree(db);
				upgradeThreeToFour(db);
			} else if (oldVersion == 3) {
				upgradeThreeToFour(db);
			}
		}
	}
	
	/**
	 * Each ALTER sits in its own try, so a column that already exists fails alone and the other
	 * add still runs. This lets the same step run more than once on one file.
	 */
	private void upgradeOneToTwo(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + RECYCLER_TABLE + " ADD COLUMN " + RECYCLER_SPECIALIZATION_COLUMN + " TEXT;");
		} catch (SQLException e) {}
		try {
			db.execSQL("ALTER TABLE " + RECYCLER_TABLE + " ADD COLUMN " + RECYCLER_COUNTRY_COLUMN + " TEXT;");
		} catch (SQLException e) {}
	}
	
	private void upgradeTwoToThree(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + RECYCLER_TABLE + " ADD COLUMN " + RECYCLER_PREMIUM_COLUMN + " INTEGER;");
		} catch (SQLException e) {}
	}
	
	private void upgradeThreeToFour(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + RECYCLER_TABLE + " ADD COLUMN " + RECYCLER_PIN_URL_COLUMN + " TEXT;");
		} catch (SQLException e) {}
		try {
			// The BLOB type matches the blob declared for pinImage in CREATE_RECYCLER_TABLE.
			db.execSQL("ALTER TABLE " + RECYCLER_TABLE + " ADD COLUMN " + RECYCLER_PIN_IMAGE_COLUMN + " BLOB;");
		} catch (SQLException e) {}
	}
}
