package net.midario.khtoolbox.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed reads of one JSON object that tolerate missing keys, nulls and values of the wrong JSON
 * type, falling back to a default.
 */
public abstract class KHRootObject
{
	protected static final int DEFAULT_INTEGER = 0;
	protected static final boolean DEFAULT_BOOLEAN = false;
	protected static final long DEFAULT_LONG = 0;
	protected static final double DEFAULT_DOUBLE = 0.0;
	protected static final String DEFAULT_STRING = "";

	/**
	 * Compared after lower-casing and trimming, so " NULL " also counts as absent.
	 */
	private static final String NULL_AS_STRING = "null";

	/**
	 * Dates must match this pattern exactly, with a literal T and Z, and are read as GMT.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String DEFAULT_TIMEZONE = "GMT+0";

	private JSONObject _data;
	
	//Used to build the list of String boolean representations
	private enum BooleanString
	{
		True("true", true),
		False("false", false),
		Yes("yes", true),
		No("no", false),
		Null("null", false),  //Putting this value in BooleanString strings results in false
		Nil("nil", false),    //Putting this value in BooleanString strings results in false
		One("1", true),
		Zero("0", false),
		T("t", true),
		F("f", false);
		
		public final String stringValue;
		public final boolean boolValue;
			
		private BooleanString(String stringValue, boolean boolValue)
		{
			this.stringValue = stringValue;
			this.boolValue = boolValue;
		}
	}
	
	protected KHRootObject(JSONObject inObject)
	{
		_data = inObject;
	}
	
	/**
	 * Unparseable text leaves _data null, so every getter returns its default.
	 */
	protected KHRootObject(String jsonString)
	{
		try
		{
			JSONObject jo = new JSONObject(jsonString);
			_data = jo;
		}
		catch (JSONException e)
		{
			_data = null;
			e.printStackTrace();
		}
	}
	
	public abstract String getModelName();
	
	public boolean modelHasData()
	{
		if (_data != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	protected int intValueForKey(String key)
	{
		return this.intValueForKey(key, DEFAULT_INTEGER);
	}

	/**
	 * Tries a JSON int first, then the text form. Decimal text is cut toward zero, so "3.9" gives
	 * 3 and "-3.9" gives -3; anything above Integer.MAX_VALUE clamps there.
	 */
	protected int intValueForKey(String key, int defaultValue)
	{
		int value = defaultValue;
		boolean found = false;
		
		if (modelHasData())
		{
			try
			{
				value = _data.getInt(key);
				found = true;
			}
			catch (JSONException e)
			{
				/*
				 * This should be thrown when we attempt to load a value
				 * that does not exist.
				 */
			}
			if (!found)
			{
				String numString = stringValueForKey(key, DEFAULT_STRING);
				if (numString.equals(DEFAULT_STRING))
				{
					//The value is probably not here because it was null
				}
				else if (numString.contains("."))
				{
					try
					{
						double d = Double.parseDouble(numString);
						if (d > Integer.MAX_VALUE)
						{
							value = Integer.MAX_VALUE;
						}
						else
						{
							value = (int)d;
						}
					}
					catch (NumberFormatException e)
					{
						//This is raised if the string representation of the number can't be cast to a double...
						//We want to throw out whatever was loaded and return a default value instead
					}
				}
				else
				{
					try
					{
						value = Integer.parseInt(numString);
					}
					catch (NumberFormatException e)
					{
						//This is raised if the string representation of the number can't be cast to an int...
						//We want to throw out whatever was loaded and return a default value instead
					}
				}
			}
		}
		return value;
	}
	
	protected String stringValueForKey(String key)
	{
		return this.stringValueForKey(key, DEFAULT_STRING);
	}

	/**
	 * A JSON null or the word "null" in any case yields defaultValue, not the text.
	 */
	protected String stringValueForKey(String key, String defaultValue)
	{
		String value = defaultValue;
		if (modelHasData())
		{
			try
			{
				value = _data.getString(key);
				if (value == null)
				{
					value = defaultValue;
				}
				else if (value.toLowerCase().trim().equals(NULL_AS_STRING))
				{
					value = defaultValue;
				}
			}
			catch (JSONException e)
			{
				/*
				 * This should be thrown when we attempt to load a value
				 * that does not exist.
				 */
			}			
		}
		return value;
	}
	
	protected boolean booleanValueForKey(String key)
	{
		return this.booleanValueForKey(key, DEFAULT_BOOLEAN);
	}

	/**
	 * Order: JSON boolean, then the word list, then a number where 0 is false and any other number
	 * is true. Unrecognised text such as "maybe" keeps defaultValue.
	 */
	protected boolean booleanValueForKey(String key, boolean defaultValue)
	{
		boolean value = defaultValue;
		boolean found = false;
		
		if (modelHasData())
		{
			try
			{
				value = _data.getBoolean(key);
				found = true;
			}
			catch (JSONException e)
			{
				/*
				 * This should be thrown when we attempt to load a value
				 * that does not exist.
				 */
			}
			if (!found)
			{
				//try as a String...
				String boolString = stringValueForKey(key, DEFAULT_STRING);
				// Empty or null gives false here, even when defaultValue is true.
				if (boolString.equals(DEFAULT_STRING))
				{
					/*
					 * The value is probably not here because it was null...
					 * That is basically saying it was false
					 */
					value = BooleanString.Null.boolValue;
				}
				else
				{
					boolString = boolString.toLowerCase().trim();
					for (BooleanString bs : BooleanString.values())
					{
						if (boolString.equals(bs.stringValue))
						{
							value = bs.boolValue;
							found = true;
							break;
						}
					}
				}
			}
			if (!found)
			{
				//try as an int...
				int intValue = intValueForKey(key, Integer.MIN_VALUE);
				if (intValue == Integer.MIN_VALUE)
				{
					//Try again and see if we get intValueForKey() to return something else.
					int newIntValue = intValueForKey(key, Integer.MAX_VALUE);
					if (newIntValue == Integer.MAX_VALUE)
					{
						//We are not dealing with an int (because it doesn't have a value)
					}
					else
					{
						//We have a value
						value = true;
					}
				}
				else if (intValue == 0)
				{
					value = false;
				}
				else
				{
					value = true;
				}
			}
		}
		return value;
	}
	
	protected long longValueForKey(String key)
	{
		return longValueForKey(key, DEFAULT_LONG);
	}
	
	protected long longValueForKey(String key, long defaultValue)
	{
		long value = defaultValue;
		boolean found = false;
		
		if (modelHasData())
		{
			//Two different fallbacks tell a missing value apart from a stored one
			value = _data.optLong(key, Long.MIN_VALUE);
			if (value == Long.MIN_VALUE && _data.optLong(key, Long.MAX_VALUE) == Long.MAX_VALUE)
			{
				//The value is probably not here because it was null
				value = defaultValue;
			}
			else
			{
				found = true;
			}
			if (!found)
			{
				// Reached only when optLong could not produce a long. Decimal text is cut toward
				// zero and clamped at Long.MAX_VALUE, as in the int version.
				String numString = stringValueForKey(key, DEFAULT_STRING);
				if (numString.equals(DEFAULT_STRING))
				{
					//The value is probably not here because it was null
				}
				else if (numString.contains("."))
				{
					try
					{
						double d = Double.parseDouble(numString);
						if (d > Long.MAX_VALUE)
						{
							value = Long.MAX_VALUE;
						}
						else
						{
							value = (long)d;
						}
					}
					catch (NumberFormatException e)
					{
						//This is raised if the string representation of the number can't be cast to a double...
						//We want to throw out whatever was loaded and return a default value instead
					}
				}
				else
				{
					try
					{
						value = Long.parseLong(numString);
					}
					catch (NumberFormatException e)
					{
						//This is raised if the string representation of the number can't be cast to a long...
						//We want to throw out whatever was loaded and return a default value instead
					}
				}
			}
		}
		return value;
	}
	
	protected double doubleValueForKey(String key)
	{
		return doubleValueForKey(key, DEFAULT_DOUBLE);
	}
	
	/**
	 * The text fallback runs only when getDouble throws; text that does not parse keeps
	 * defaultValue.
	 */
	protected double doubleValueForKey(String key, double defaultValue)
	{
		double value = defaultValue;
		
		if (modelHasData())
		{
			try
			{
				value = _data.getDouble(key);
			}
			catch (JSONException e)
			{
				String numString = stringValueForKey(key, DEFAULT_STRING);
				if (numString.equals(DEFAULT_STRING))
				{
					//The value is probably not here because it was null
				}
				else
				{
					try
					{
						value = Double.parseDouble(numString);
					}
					catch (NumberFormatException nfe)
					{
						//The numString was not a number representation...
						//We want to throw out whatever was loaded and return a default value instead
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * Returns null, not an empty object, when the key is missing or holds another type.
	 */
	protected JSONObject jsonObjectForKey(String key)
	{
		JSONObject value = null;
		
		if (modelHasData())
		{
			try
			{
				value = _data.getJSONObject(key);
			}
			catch (JSONException e)
			{
				/*
				 * This should be thrown when we attempt to load a value
				 * that does not exist.
				 */
			}
		}
		return value;
	}
	
	/**
	 * Returns null, not an empty array, when the key is missing or holds another type.
	 */
	protected JSONArray jsonArrayForKey(String key)
	{
		JSONArray value = null;
		
		if (modelHasData())
		{
			try
			{
				value = _data.getJSONArray(key);
			}
			catch (JSONException e)
			{
				/*
				 * This should be thrown when we attempt to load a value
				 * that does not exist.
				 */
			}
		}
		return value;
	}
	
	/**
	 * Same instant as dateForKey, held in a Calendar for the device's default zone; null when no
	 * date parses.
	 */
	protected Calendar calendarForKey(String key)
	{
		Date d = dateForKey(key);
		Calendar c = null;
		if (d != null)
		{
			c = Calendar.getInstance();
			c.setTime(d);
		}
		return c;
	}

	protected Date dateForKey(String key)
	{
		Date d = null;
		if (modelHasData())
		{
			String text = stringValueForKey(key, DEFAULT_STRING);
			if (text.equals(DEFAULT_STRING))
			{
				//The value is probably not here because it was null
			}
			else
			{
				// A fresh formatter per call, since SimpleDateFormat is not thread-safe and must
				// not be shared.
				SimpleDateFormat dateFormat= new SimpleDateFormat(DATE_FORMAT);
				dateFormat.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIMEZONE));
				try
				{
					d = dateFormat.parse(text);
				}
				catch (ParseException e)
				{
					//The date is not in the correct format and therefore can't be parsed
					//We'll just throw our hands up and allow for return null
				}
			}
		}
		return d;
	}
}
