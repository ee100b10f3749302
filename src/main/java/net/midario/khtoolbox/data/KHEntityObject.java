/*
 * Base for stored entities: an id, an entity type name, creation and change time strings and a
 * deleted flag, plus abstract hooks that subclasses fill in to load from a cursor or JSON and to
 * save locally or remotely. Subclasses can call populateEntityFromJson and constructKHEOJson to
 * move the shared fields in and out of JSON under fixed keys. A single static slot holds whichever
 * object was last marked as selected.
 */
package net.midario.khtoolbox.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KHEntityObject
{
	public static final int NULL_ID = -1;
	protected final String JSON_KEY_ID			= "id";
	protected final String JSON_KEY_IS_DELETED	= "isRemoved";
	protected final String JSON_KEY_TIME_CHANGED= "timeChanged";
	protected final String JSON_KEY_TIME_CREATED= "timeCreated";
	
	protected final String JSON_KEY_ENTITY_TYPE	= "type";
	
	private final String DATE_FORMAT = "";

	/**
	 * Static, so one slot is shared across every subclass; each call to setLastSelectedObject
	 * replaces whatever was held before.
	 */
	private static KHEntityObject mLastSelectedObject = null;
	
	protected long _id;
	protected String _entityName;

	protected String _timeCreated;
	protected String _timeChanged;
	protected boolean _isDeleted;

	public KHEntityObject()
	{
		// An id of NULL_ID makes isEqual return false and keeps the id key out of
		// constructKHEOJson.
		_id = NULL_ID;
		_entityName = null;
		// Both timestamps start as Date.toString() of the moment of construction, not in any set
		// format.
		_timeCreated = new Date().toString();
		_timeChanged = new Date().toString();
		_isDeleted = false;
	}
	
	public KHEntityObject(long id, String entityName, String timeCreated, String timeChanged, boolean isDeleted)
	{
		_id = id;
		_entityName = entityName;
		_timeCreated = timeCreated;
		_timeChanged = timeChanged;
		_isDeleted = isDeleted;
	}
	
	public static KHEntityObject getLastSelectedObject()
	{
		return mLastSelectedObject;
	}
	
	public static void setLastSelectedObject(KHEntityObject kheo)
	{
		mLastSelectedObject = kheo;
	}
	
	public abstract void populateFromCursor(Cursor c, SQLiteDatabase db);
	
	public abstract JSONObject toJson();
	
	public abstract void populateFromJson(JSONObject jo);
	
	public abstract void populateFromJson(String jo);
	
	public abstract void saveToDb(SQLiteDatabase db);
	
	public abstract void remoteSave(SQLiteDatabase db);
	
	public abstract void remoteDelete(SQLiteDatabase db);
	
	public abstract void remoteRead(SQLiteDatabase db);
	
	public long getId()
	{
		return _id;
	}
	
	public void setId(long id)
	{
		_id = id;
	}
	
	public String getEntityName()
	{
		return _entityName;
	}
	
	public void setEntityName(String entityName)
	{
		_entityName = entityName;
	}
	
	public String getTimeCreated()
	{
		return _timeCreated;
	}
	
	public void setTimeCreated(String timeCreated)
	{
		_timeCreated = timeCreated;
	}
	
	public String getTimeChanged()
	{
		return _timeChanged;
	}
	
	public void setTimeChanged(String timeChanged)
	{
		_timeChanged = timeChanged;
	}
	
	public boolean isDeleted()
	{
		return _isDeleted;
	}
	
	public void setDeleted(boolean deleted)
	{
		_isDeleted = deleted;
	}
	
	//Missing keys leave the current values untouched
	protected void populateEntityFromJson(JSONObject jo)
	{
		try
		{
			// Each key sits in its own try, so a missing or mistyped value for one key still lets
			// the later keys load.
			_id = jo.getInt(JSON_KEY_ID);
		}
		catch (JSONException e)
		{
		}
		try
		{
			_isDeleted = jo.getBoolean(JSON_KEY_IS_DELETED);
		}
		catch (JSONException e)
		{
		}
		try
		{
			_timeChanged = jo.getString(JSON_KEY_TIME_CHANGED);
		}
		catch (JSONException e)
		{
		}
		try
		{
			_timeCreated = jo.getString(JSON_KEY_TIME_CREATED);
		}
		catch (JSONException e)
		{
		}
		try
		{
			_entityName = jo.getString(JSON_KEY_ENTITY_TYPE);
		}
		catch (JSONException e)
		{
		}
	}
	
	protected JSONObject constructKHEOJson()
	{
		JSONObject jo = new JSONObject();
		try
		{
			// An id of NULL_ID and empty time strings are left out of the JSON, while the type and
			// the deleted flag are always written.
			if (_id != KHEntityObject.NULL_ID)
				jo.put(JSON_KEY_ID, _id);
			jo.put(JSON_KEY_ENTITY_TYPE, _entityName);
			if (!_timeChanged.equals(""))
				jo.put(JSON_KEY_TIME_CHANGED, _timeChanged);
			if (!_timeCreated.equals(""))
				jo.put(JSON_KEY_TIME_CREATED, _timeCreated);
			jo.put(JSON_KEY_IS_DELETED, _isDeleted);
		}
		catch (JSONException e)
		{
			Log.e("KHEntityObject.constructKHEOJson()", e.getMessage());
			e.printStackTrace();
		}
		return jo;
	}
	
	public boolean isEqual(KHEntityObject kheo)
	{
		// True only when this id is set, both ids match, and the other object's entity name is
		// non-null and equal to this one's; for example two objects with id 7 and type "Note"
		// match, but two with id NULL_ID never do.
		if (kheo == null)
			return false;
		else if (_id == KHEntityObject.NULL_ID)
			return false;
		else if (kheo._id == _id)
			if (kheo._entityName != null && kheo._entityName.equals(_entityName))
				return true;
			else
				return false;
		else
			return false;
	}
}
