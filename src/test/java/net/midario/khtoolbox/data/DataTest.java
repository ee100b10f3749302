/*
 * Robolectric tests of the data layer: a root object that reads loosely typed JSON values, an
 * entity that goes through JSON and a SQLite table, create-table SQL built from enum column names,
 * and a database helper that either builds its schema or opens a preloaded database. Local
 * subclasses and the package-level Yard supply the abstract hooks that the library classes call.
 * The entity test depends on Yard and YardTable together: the helper creates the Yard table,
 * Yard.saveToDb inserts into it, and YardTable.getAllObjects rebuilds the row as a Yard.
 */
package net.midario.khtoolbox.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A caller's data objects, tables and database helpers. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	/**
	 * Column suffixes choose the SQL types, as the creation SQL asserted below shows: _KHPK gives
	 * INTEGER PRIMARY KEY, _KHREAL gives REAL, _KHINTEGER gives INTEGER, _KHBLOB gives BLOB, and
	 * both _KHTEXT and a bare name such as name give TEXT.
	 */
	enum YardColumn { id_KHPK, name, miles_KHREAL, visits_KHINTEGER, logo_KHBLOB, notes_KHTEXT }

	/**
	 * In the older table class, _CDPK gives INTEGER PRIMARY KEY, _CDK gives INTEGER KEY, _REAL and
	 * _INTEGER give their own types, and a bare name such as label gives TEXT.
	 */
	enum OldColumn { key_CDPK, ref_CDK, price_REAL, count_INTEGER, label }

	static class YardTable extends KHSQLiteTable {
		public String getTableName() { return "Yard"; }
		public Enum<?>[] getTableColumns() { return YardColumn.values(); }
		public String getModelPackageName() { return "net.midario.khtoolbox.data"; }
	}

	static class OldTable extends SQLiteTable_OLD {
		public String getTableName() { return "Old"; }
		public Enum<?>[] getTableColumns() { return OldColumn.values(); }
	}

	static class Helper extends KHDatabaseHelper {
		/**
		 * With preload false the schema comes from initDatabaseFromSQL. With true, the opened
		 * database holds a dm_table that initDatabaseFromSQL never creates, as the last test
		 * checks.
		 */
		Helper(Context c, boolean preload) { super(c, "braleRia_v1", null, 1, preload); }
		public String getDatabaseName() { return "braleRia_v1"; }
		/**
		 * Only the Yard table is created here; the OldTable test uses its own in-memory database.
		 */
		protected void initDatabaseFromSQL(SQLiteDatabase db) { db.execSQL(new YardTable().getTableCreationSQL()); }
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	}

	static class Listing extends KHRootObject {
		/**
		 * The raw JSON text goes straight to the root object; text that does not parse leaves it
		 * without data, as modelHasData shows at the end of the first test.
		 */
		Listing(String json) { super(json); }
		public String getModelName() { return "Listing"; }
	}

	@Test
	public void rootObjectReadsLeniently() {
		// The values are mostly strings holding numbers, booleans and dates, so each typed getter
		// below has to convert them.
		Listing l = new Listing("{\"bid\":\"1001.9\",\"open\":\"Yes\",\"shut\":0,\"odd\":\"maybe\",\"city\":\" NULL \","
				+ "\"lat\":\"41.8493\",\"big\":\"9.9e12\",\"since\":\"2012-09-10T14:30:00Z\"}");
		// The string "1001.9" reads as the int 1001: the fraction is dropped, not rounded up.
		assertEquals(1001, l.intValueForKey("bid"));
		assertTrue(l.booleanValueForKey("open"));
		// A numeric 0 reads as false, so the given default of true is not used.
		assertFalse(l.booleanValueForKey("shut", true));
		// "maybe" is neither a true nor a false form, so the default true comes back.
		assertTrue(l.booleanValueForKey("odd", true));
		// " NULL ", padded and upper case, counts as no value, so the default is returned.
		assertEquals("Chicago", l.stringValueForKey("city", "Chicago"));
		assertEquals(41.8493, l.doubleValueForKey("lat"), 1e-9);
		// The exponent form "9.9e12" still gives the exact long 9,900,000,000,000.
		assertEquals(9900000000000L, l.longValueForKey("big"));
		// The trailing Z is read as UTC: 2012-09-10 00:00 UTC is 1347235200 s, plus 14.5 h (52200
		// s) gives 1347287400 s, or 1347287400000 ms.
		assertEquals(1347287400000L, l.dateForKey("since").getTime());
		assertFalse(new Listing("not json").modelHasData());
	}

	@Test
	public void entityObjectGoesThroughJsonAndATable() {
		Yard y = new Yard();
		// populateEntityFromJson takes the five base fields (id, type, isRemoved, timeCreated,
		// timeChanged), and all of them reappear in the JSON compared below.
		y.populateFromJson("{\"id\":7,\"type\":\"Yard\",\"isRemoved\":true,\"timeCreated\":\"a\",\"timeChanged\":\"b\",\"name\":\"Halsted\"}");
		// The whole-string comparison depends on key order, and Android's org.json keeps insertion
		// order. It therefore fixes the order in which constructKHEOJson writes the base fields,
		// with name last because Yard.toJson adds it afterwards.
		assertEquals("{\"id\":7,\"type\":\"Yard\",\"timeChanged\":\"b\",\"timeCreated\":\"a\",\"isRemoved\":true,\"name\":\"Halsted\"}",
				y.toJson().toString());
		Yard unsaved = new Yard();
		// An entity that was never given an id writes no id key.
		assertFalse(unsaved.toJson().has("id"));
		// isEqual on an entity without an id is false even against itself.
		assertFalse(unsaved.isEqual(unsaved));

		SQLiteDatabase db = new Helper(RuntimeEnvironment.getApplication(), false).getWritableDatabase();
		assertEquals("create table Yard (id_KHPK INTEGER PRIMARY KEY, name TEXT, miles_KHREAL REAL, visits_KHINTEGER INTEGER,"
				+ " logo_KHBLOB BLOB, notes_KHTEXT TEXT);", new YardTable().getTableCreationSQL());
		// Only id and name are inserted; the other Yard columns stay NULL.
		y.saveToDb(db);
		ArrayList<KHEntityObject> all = new YardTable().getAllObjects(db);
		assertEquals(1, all.size());
		// The object read back through populateFromCursor equals the saved one by isEqual and
		// keeps its name.
		assertTrue(all.get(0).isEqual(y));
		assertEquals("Halsted", ((Yard) all.get(0)).name);
	}

	@Test
	public void oldTableStatementsRunInSqlite() {
		OldTable t = new OldTable();
		assertEquals("create table Old (key_CDPK INTEGER PRIMARY KEY, ref_CDK INTEGER KEY, price_REAL REAL, count_INTEGER INTEGER,"
				+ " label TEXT);", t.getTableCreationSQL());
		// Passing null to SQLiteDatabase.create opens an in-memory database, so nothing is left on
		// disk.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL(t.getTableCreationSQL());
		// The replace statement has four placeholders, one for each non-key column in enum order;
		// the key column is left out. SQLite therefore assigns the key, and executeInsert returns
		// rowid 1 in the empty table.
		SQLiteStatement replace = db.compileStatement(t.getPreparedStatementForReplace());
		replace.bindLong(1, 1001);
		replace.bindDouble(2, 1.25);
		replace.bindLong(3, 3);
		replace.bindString(4, "copper");
		assertEquals(1, replace.executeInsert());
		// The concatenated row shows that each bound value landed in its own column and kept its
		// type (1.25 stays REAL).
		assertEquals("1001|1.25|3|copper", DatabaseUtils.stringForQuery(db, "select ref_CDK||'|'||price_REAL||'|'||count_INTEGER||'|'||label from Old", null));
	}

	@Test
	public void preloadedHelperOpensTheBundledAssetsTables() {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new Helper(app, true).getReadableDatabase();
		// dm_table is not made by initDatabaseFromSQL, so finding it proves the preloaded database
		// was opened.
		assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from sqlite_master where name = 'dm_table'", null));
		// The preloaded database is opened at the app's normal database path for the helper's
		// name.
		assertEquals(app.getDatabasePath("braleRia_v1").getPath(), db.getPath());
	}
}

/** A caller's entity, named like its table so KHSQLiteTable.getAllObjects can build it. */
class Yard extends KHEntityObject {
	String name;

	/**
	 * Only the id and the name are read back. The entity name is set by hand because the Yard
	 * table has no type column.
	 */
	public void populateFromCursor(Cursor c, SQLiteDatabase db) {
		_id = c.getLong(c.getColumnIndex("id_KHPK"));
		_entityName = "Yard";
		name = c.getString(c.getColumnIndex("name"));
	}

	public JSONObject toJson() {
		JSONObject jo = constructKHEOJson();
		try {
			// name is added after the base fields, so it always comes last in the JSON.
			jo.put("name", name);
		} catch (Exception e) {
		}
		return jo;
	}

	public void populateFromJson(JSONObject jo) {
		populateEntityFromJson(jo);
		// org.json's optString gives an empty string, not null, when name is missing.
		name = jo.optString("name");
	}

	/**
	 * Text that is not JSON leaves the object unchanged.
	 */
	public void populateFromJson(String jo) {
		try {
			populateFromJson(new JSONObject(jo));
		} catch (Exception e) {
		}
	}

	/**
	 * A plain insert, not a replace: a second save with an existing id makes SQLiteDatabase.insert
	 * return -1 without changing the row.
	 */
	public void saveToDb(SQLiteDatabase db) {
		ContentValues v = new ContentValues();
		v.put("id_KHPK", _id);
		v.put("name", name);
		db.insert("Yard", null, v);
	}

	/**
	 * The remote operations are empty; this entity never talks to a server.
	 */
	public void remoteSave(SQLiteDatabase db) { }
	public void remoteDelete(SQLiteDatabase db) { }
	public void remoteRead(SQLiteDatabase db) { }
}
