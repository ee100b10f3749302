/*
 * Builds a CREATE TABLE statement from a column enum whose constant names carry type suffixes. It
 * also loads every row of the table back as entity objects by reflecting on a class named after
 * the table. Subclasses supply the table name, the columns in order and the package of the model
 * classes.
 */
package net.midario.khtoolbox.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public abstract class KHSQLiteTable
{
	private static final String CREATE_STRING		= "create table ";

	/**
	 * Column names keep these suffixes in the schema; a name ending in none of them becomes TEXT.
	 */
	private static final String REAL				= "_KHREAL";
	private static final String INTEGER				= "_KHINTEGER";
	private static final String INTEGER_PK			= "_KHPK";
	private static final String BLOB				= "_KHBLOB";
	private static final String TEXT				= "_KHTEXT";

	public abstract String getTableName();
	
	public abstract Enum<?>[] getTableColumns();
	
	public abstract String getModelPackageName();
	
	public String getTableCreationSQL()
	{
		String createStatement = CREATE_STRING + getTableName() + " (";
		// Columns appear in enum order; for table Player with constants id_KHPK, score_KHREAL and
		// name, the result is "create table Player (id_KHPK INTEGER PRIMARY KEY, score_KHREAL
		// REAL, name TEXT);".
		Enum<?>[] columns = getTableColumns();
		int numColumns = columns.length;
		
		for (int i = 0; i < numColumns; ++i)
		{
			String tmp = columns[i].name();
			if (i != 0)
			{
				createStatement += ", ";
			}
			createStatement += tmp + " ";
			
			if (tmp.endsWith(REAL))
			{
				createStatement += "REAL";
			}
			else if (tmp.endsWith(INTEGER))
			{
				createStatement += "INTEGER";
			}
			else if (tmp.endsWith(INTEGER_PK))
			{
				createStatement += "INTEGER PRIMARY KEY";
			}
			else if (tmp.endsWith(BLOB))
			{
				createStatement += "BLOB";
			}
			else if (tmp.endsWith(TEXT))
			{
				createStatement += "TEXT";
			}
			else
			{
				createStatement += "TEXT";
			}
		}
		createStatement += ");";
		return createStatement;
	}
	
	/**
	 * Loads all stored versions of the KHEntityObject subtype from the database
	 *
	 * @return An ArrayList<KHEntityObject> containing all DB versions of the data included in the table, or null if no values to return.
	 */
	public ArrayList<KHEntityObject> getAllObjects(SQLiteDatabase db)
	{
		// Null is returned for a null database, an empty table, or a model class that cannot be
		// found.
		ArrayList<KHEntityObject> returnVal;
		
		if (db == null)
		{
			returnVal = null;
		}
		else
		{
			Cursor c = db.query(getTableName(), null, null, null, null, null, null);
			if ((c == null) || (c.getCount() == 0))
			{
				if (c != null)
				{
					c.close();
				}
				returnVal = null;
			}
			else
			{
				c.moveToFirst();
				Class<?> modelClass = null;
				try
				{
					// The model class must be named exactly like the table inside
					// getModelPackageName(), extend KHEntityObject and be instantiable with no
					// arguments.
					modelClass = Class.forName(getModelPackageName() + "." + getTableName());
				}
				catch (ClassNotFoundException e1)
				{
					c.close();
					Log.e("KHSQLiteTable.getAllObjects()", "Unable to create class forName(" + getModelPackageName() + "." + getTableName() + ")");
					return null;
				}
				int size = c.getCount();
				returnVal = new ArrayList<KHEntityObject>();
				for (int i = 0; i < size; i++)
				{
					try
					{
						KHEntityObject kho = (KHEntityObject) modelClass.newInstance();
						// populateFromCursor reads the cursor's current row, so the cursor
						// advances only after the object has been filled and added.
						kho.populateFromCursor(c, db);
						returnVal.add(kho);
						c.moveToNext();
					}
					catch (IllegalAccessException e)
					{
						Log.e("KHSQLiteTable.getAllObjects()", "IllegalAccessException: " + e.getMessage());
						e.printStackTrace();
					}
					catch (InstantiationException e)
					{
						Log.e("KHSQLiteTable.getAllObjects()", "InstantiationException: " + e.getMessage());
						e.printStackTrace();
					}
				}
				if (c != null)
				{
					c.close();
				}
			}
		}
		return returnVal;
	}
}
