package net.midario.khtoolbox.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class KHDatabaseHelper extends SQLiteOpenHelper
{
	private String DBPATH = null;
	
	private boolean mPreloadDB = false;
	private Context mContext = null;
	
	public KHDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		mContext = context;
	}
	
	/**
	 * Only this constructor can turn on preloading: the asset is copied into place here, before the
	 * helper first opens the file. The other always leaves onCreate building the schema from SQL.
	 */
	public KHDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean preloadDB)
	{
		super(context, name, factory, version);
		mPreloadDB = preloadDB;
		mContext = context;
		if (mPreloadDB)
		{
			initDatabaseFromFile();
		}
	}

	public abstract String getDatabaseName();
	
	protected abstract void initDatabaseFromSQL(SQLiteDatabase db);
	
	/**
	 * Does nothing when DBPATH already opens read-only. Errors while copying are only logged, so
	 * the caller gets no signal that the copy stopped partway.
	 */
	protected void initDatabaseFromFile()
	{
		/*
		 * If the database cannot be opened at its path yet, copy the bundled
		 * database of the same name from the assets into place.
		 */
		DBPATH = mContext.getDatabasePath(this.getDatabaseName()).getPath();
		SQLiteDatabase checkDB = null;
		try
		{
			checkDB = SQLiteDatabase.openDatabase(DBPATH, null, SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		if (checkDB == null)
		{
			try
			{
				InputStream instream = mContext.getAssets().open(this.getDatabaseName());
				OutputStream outstream = new FileOutputStream(DBPATH);
				byte[] buffer = new byte[1024];
				int length;
				// read() returns -1 at end of stream, which ends the loop, as does a zero-length
				// read.
				while ((length = instream.read(buffer)) > 0)
				{
					outstream.write(buffer, 0, length);
				}
				
				//Close the streams
				outstream.flush();
				outstream.close();
				instream.close();
			}
			catch (FileNotFoundException e)
			{
				Log.e(this.getClass().getPackage().getName(), e.getMessage());
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Log.e(this.getClass().getPackage().getName(), e.getMessage());
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Log.e(this.getClass().getPackage().getName(), e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	//Getter methods
	private String getProjectPackageName()
	{
		return mContext.getApplicationInfo().packageName;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// A preloaded database was copied from the asset by the constructor; otherwise the
		// subclass's SQL builds the schema.
		if (!mPreloadDB)
		{
			initDatabaseFromSQL(db);
		}
	}
}
