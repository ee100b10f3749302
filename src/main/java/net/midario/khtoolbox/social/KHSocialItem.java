/*
 * Holds the fields common to a social post, such as its source, id, text, links and creation time,
 * and orders posts newest first. Subclasses fill the protected fields while parsing and then call
 * configureLocalTimestamp, which turns the GMT creation instant into a local Calendar and caches
 * its date parts. compareTo and the timestamp getters read only that cache, so an item that was
 * never configured has no timestamp.
 */
package net.midario.khtoolbox.social;

import java.net.URL;
import java.util.Calendar;

import net.midario.khtoolbox.foundation.KHTime;
import net.midario.khtoolbox.webservices.KHJSONContainer;

public abstract class KHSocialItem extends KHJSONContainer implements Comparable<Object>
{
	public static final int SOURCE_FOR_TWITTER = 0;
	public static final int SOURCE_FOR_FACEBOOK = 1;
	public static final int SOURCE_FOR_UNKNOWN = -1;
	
	/**
	 * Subclasses overwrite this with one of the SOURCE_FOR constants; it stays -1 when they do
	 * not.
	 */
	protected int _source = SOURCE_FOR_UNKNOWN;
	protected String _id;
	protected Calendar _createdAtInGMT;
	protected String _message;
	protected URL _urlToView;
	protected URL _urlAccountImage;
	
	/**
	 * Local-time copy of _createdAtInGMT, with the parts below, all null until
	 * configureLocalTimestamp succeeds once.
	 */
	protected Calendar _timestamp;
	protected Integer _timestampYear;
	protected Integer _timestampMonth;
	protected Integer _timestampDayOfMonth;
	protected Integer _timestampHour;
	protected Integer _timestampHourOfDay;
	protected Integer _timestampMinute;
	protected Integer _timestampSecond;
	protected String _timestampAM_PM;
	protected String _timestampToString;
	
	/**
	 * Sorts newest first by negating the Calendar comparison: if this item was created later,
	 * Calendar gives 1 and the result is -1, so this item comes first. Items with a timestamp come
	 * before items without one, two items without one compare equal, and any argument that is not
	 * a KHSocialItem yields 1.
	 */
	public int compareTo(Object o)
	{
		int result  = 0;
		if (o instanceof KHSocialItem)
		{
			KHSocialItem oSocialItem = (KHSocialItem)o;
			if (this.hasTimestamp() == true)
			{
				if (oSocialItem.hasTimestamp() == true)
				{
					result  = (this.timestamp().compareTo(oSocialItem.timestamp()) * -1);
				}
				else
				{
					result = -1;
				}
			}
			else
			{
				if (oSocialItem.hasTimestamp() == false)
				{
					result = 0;
				}
				else
				{
					result = 1;
				}
			}
		}
		else
		{
			result = 1;
		}
		return result;
	}
	
	public int source()
	{
		return _source;
	}
	public String sourceToString()
	{
		String result = "unknown";
		if (_source == KHSocialItem.SOURCE_FOR_TWITTER)
		{
			result = "Twitter";
		}
		else if (_source == KHSocialItem.SOURCE_FOR_FACEBOOK)
		{
			result = "Facebook";
		}
		return result;
	}
	
	public String id()
	{
		return _id;
	}
	public Calendar createdAtInGMT()
	{
		return _createdAtInGMT;
	}

	public String message()
	{
		return _message;
	}
	public URL urlToView()
	{
		return _urlToView;
	}
	public URL urlAccountImage()
	{
		return _urlAccountImage;
	}
	
	public boolean hasUrlToView()
	{
		return urlToView() != null;
	}
	
	protected void configureLocalTimestamp()
	{
		// Runs only after the creation time is set, and only once; later calls leave the cache as
		// it is.
		if ((_timestamp == null) && (this.createdAtInGMT() != null))
		{
			// Holds the same instant in the default time zone, so the fields read below are local
			// time.
			_timestamp = Calendar.getInstance();
			_timestamp.setTimeInMillis(_createdAtInGMT.getTimeInMillis());
	
			_timestampYear = _timestamp.get(Calendar.YEAR);
			_timestampMonth = _timestamp.get(Calendar.MONTH) + 1;
			_timestampDayOfMonth = _timestamp.get(Calendar.DAY_OF_MONTH);
			// HOUR is the 12-hour field (0 to 11) and HOUR_OF_DAY the 24-hour one (0 to 23).
			_timestampHour = _timestamp.get(Calendar.HOUR);
			_timestampHourOfDay = _timestamp.get(Calendar.HOUR_OF_DAY);
			_timestampMinute = _timestamp.get(Calendar.MINUTE);
			_timestampSecond = _timestamp.get(Calendar.SECOND);
			if (_timestampHourOfDay.intValue() < 12)
			{
				_timestampAM_PM = "AM";
			}
			else
			{
				_timestampAM_PM = "PM";
			}
	
			// Builds month/day/year without zero padding, followed by the time text that KHTime
			// makes from the 24-hour hour and the minute.
			_timestampToString = _timestampMonth + "/" + _timestampDayOfMonth + "/" + _timestampYear + " " + KHTime.timeStringFromHoursMinutes(_timestampHourOfDay, _timestampMinute);
		}
	}

	public Calendar timestamp()
	{
		return _timestamp;
	}
	public boolean hasTimestamp()
	{
		return (timestamp() != null) ? true : false;
	}
	
	public Integer timestampYear()
	{
		return _timestampYear;
	}
	public Integer timestampMonth()
	{
		return _timestampMonth;
	}
	public Integer timestampDayOfMonth()
	{
		return _timestampDayOfMonth;
	}
	public Integer timestampHour()
	{
		return _timestampHour;
	}
	public Integer timestampHourOfDay()
	{
		return _timestampHourOfDay;
	}
	public Integer timestampMinute()
	{
		return _timestampMinute;
	}
	public Integer timestampSecond()
	{
		return _timestampSecond;
	}
	public String timestampAM_PM()
	{
		return _timestampAM_PM;
	}
	public String timestampToString()
	{
		return _timestampToString;
	}		
}
