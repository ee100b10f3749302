/*
 * Builds the request URL for a Twitter user's timeline and turns the JSON array it returns into
 * feed items. urlForData picks the URL, and items lazily wraps each array element in a
 * KHTwitterFeedItem that keeps a link back to the feed. Each item parses its own fields and
 * creation time in its constructor. getHashtagItem builds items from objects with a different key
 * layout and no feed, so those items have no view URL.
 */
package net.midario.khtoolbox.social;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.midario.khtoolbox.foundation.KHString;
import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONObject;

public class KHTwitterFeed extends KHJSONContainer
{
	private String _screenName;
	private Integer _userID;
	/**
	 * A value of 0 or less means no since_id filter; see getLatest.
	 */
	private long _sinceId = -1;
	
	private ArrayList<KHTwitterFeedItem> _items;
	
	public KHTwitterFeed() 
	{
		super();
	}
	public KHTwitterFeed(String inScreenName)
	{
		super();
		_screenName = inScreenName;
	}
	public KHTwitterFeed(String inScreenName, long since_id)
	{
		super();
		_screenName = inScreenName;
		_sinceId = since_id;
	}
	public KHTwitterFeed(Integer inUserID)
	{
		super();
		_userID = inUserID;
	}

	public String screenName()
	{
		return _screenName;
	}
	public Integer userID()
	{
		return _userID;
	}
	
	public boolean hasScreenName()
	{
		// An empty name counts as no name.
		return ((this.screenName() != null) && (this.screenName().length() > 0)) ? true : false;
	}
	public boolean getLatest()
	{
		return (_sinceId > 0) ? true : false;
	}
	
	public boolean hasUserID()
	{
		return (this.userID() != null) ? true : false;
	}
	
	/**
	 * A URL already set on the container wins. Otherwise a user id takes precedence over a screen
	 * name, and since_id is added only when it is positive. A malformed URL leaves null, and so
	 * does having neither an id nor a name.
	 */
	public URL urlForData()
	{
		URL currentUrl = super.urlForData();
		if (currentUrl == null)
		{
			if (this.hasUserID() == true)
			{
				try 
				{
					currentUrl = new URL("http://api.twitter.com/1/statuses/user_timeline.json?trim_user=true&user_id=" + this.userID());
				}
				catch (Exception e) {}
			}
			else if (this.hasScreenName() == true)
			{
				if (this.getLatest() == true)
				{
					try 
					{
						currentUrl = new URL("http://twitter.com/status/user_timeline/" + this.screenName() + ".json?since_id=" + _sinceId);
					}
					catch (Exception e) {}
				}
				else
				{
					try 
					{
						currentUrl = new URL("http://twitter.com/status/user_timeline/" + this.screenName() + ".json");
					}
					catch (Exception e) {}
				}
			}
		}
		return currentUrl;
	}
	
	public ArrayList<KHTwitterFeedItem> items()
	{
		// Built once and then cached; it stays null when the data is not a JSON array. If an
		// element fails to parse, the exception ends the loop and the items added so far are kept.
		if ((_items == null) && (isArray() == true))
		{
			try 
			{
				_items = new ArrayList<KHTwitterFeedItem>(jsonArray().length());
				for (int i = 0; i < jsonArray().length(); i++)
				{
					_items.add(new KHTwitterFeedItem(this, jsonArray().getJSONObject(i)));
				}
			}
			catch (Exception e) {}
		}
		return _items;
	}

	/**
	 * Represents one tweet. Each field is read in its own try block, so a missing key leaves only
	 * that field null.
	 */
	public static class KHTwitterFeedItem extends KHSocialItem
	{
		public static final String DATE_STRING_FOR_JANUARY = "JAN";
		public static final String DATE_STRING_FOR_FEBRUARY = "FEB";
		public static final String DATE_STRING_FOR_MARCH = "MAR";
		public static final String DATE_STRING_FOR_APRIL = "APR";
		public static final String DATE_STRING_FOR_MAY = "MAY";
		public static final String DATE_STRING_FOR_JUNE = "JUN";
		public static final String DATE_STRING_FOR_JULY = "JUL";
		public static final String DATE_STRING_FOR_AUGUST = "AUG";
		public static final String DATE_STRING_FOR_SEPTEMBER = "SEP";
		public static final String DATE_STRING_FOR_OCTOBER = "OCT";
		public static final String DATE_STRING_FOR_NOVEMBER = "NOV";
		public static final String DATE_STRING_FOR_DECEMBER = "DEC";
		
		/**
		 * Applied after the first five characters, a weekday followed by a comma and a space, are
		 * cut off.
		 */
		private static final String TWITTER_DATE_FORMAT = "dd MMMMM yyyy HH:mm:ss Z";
		
		private KHTwitterFeed _twitterFeed;
		private String _userName;				// The actual name a user sets up on Twitter
		private String _sourceOfPost;			// How the post was originally sent to Twitter
		private String _userScreenName;			// The screen name (@handle)
		
		private KHTwitterFeedItem()
		{
			super();
		}
		public KHTwitterFeedItem(KHTwitterFeed inTwitterFeed, JSONObject inJsonObject) 
		{
			super();
			_source = KHSocialItem.SOURCE_FOR_TWITTER;
			_twitterFeed = inTwitterFeed;
			this.setJsonObject(inJsonObject);

			try
			{
				// Timeline objects give the id under "id"; getHashtagItem reads "id_str" instead.
				_id = jsonObject().getString("id");
			}
			catch (Exception e) {}
			try
			{
				_message = jsonObject().getString("text");
			}
			catch (Exception e) {}
			try
			{
				_urlAccountImage = new URL(jsonObject().getJSONObject("user").getString("profile_image_url"));
			}
			catch (Exception e) {}
			try
			{
				_sourceOfPost = KHString.NoHTML(jsonObject().getString("source"));
			}
			catch (Exception e) {}
			try
			{
				_userName = jsonObject().getJSONObject("user").getString("name");
			}
			catch (Exception e) {}
			try
			{
				_userScreenName = jsonObject().getJSONObject("user").getString("screen_name");
			}
			catch (Exception e) {}
			
			// Fixed-width form "EEE MMM dd HH:mm:ss Z yyyy" (30 characters)
			try {
				String stringForCreatedAt = jsonObject().getString("created_at");
				// Any other length leaves the item without a creation time or timestamp.
				if ((stringForCreatedAt != null) && (stringForCreatedAt.length() == 30))
				{
					// Positions follow the fixed-width form: month letters at 4 to 6, day at 8 to
					// 9, hours at 11 to 12, minutes at 14 to 15, seconds at 17 to 18, and the year
					// from 26 to the end.
					String monthAsString = stringForCreatedAt.substring(4, 7).toUpperCase();
					// An abbreviation that matches none of the constants leaves month at 0.
					int month = 0;
					if (monthAsString.equals(DATE_STRING_FOR_JANUARY))
					{
						month = 1;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_FEBRUARY))
					{
						month = 2;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_MARCH))
					{
						month = 3;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_APRIL))
					{
						month = 4;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_MAY))
					{
						month = 5;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_JUNE))
					{
						month = 6;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_JULY))
					{
						month = 7;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_AUGUST))
					{
						month = 8;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_SEPTEMBER))
					{
						month = 9;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_OCTOBER))
					{
						month = 10;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_NOVEMBER))
					{
						month = 11;
					}
					else if (monthAsString.equals(DATE_STRING_FOR_DECEMBER))
					{
						month = 12;
					}
					int day = Integer.valueOf(stringForCreatedAt.substring(8, 10));
					int year = Integer.valueOf(stringForCreatedAt.substring(26));
					int hours = Integer.valueOf(stringForCreatedAt.substring(11, 13));
					int minutes = Integer.valueOf(stringForCreatedAt.substring(14, 16));
					int seconds = Integer.valueOf(stringForCreatedAt.substring(17, 19));
					// The parsed clock values are GMT, so they are set on a GMT calendar before
					// configureLocalTimestamp converts them to local time.
					_createdAtInGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					_createdAtInGMT.set(year, month-1, day, hours, minutes, seconds);
					this.configureLocalTimestamp();
				}
			} catch(Exception e) {
			}
		}
		/**
		 * Builds an item from an object whose user fields sit at the top level, under
		 * from_user_name, from_user and profile_image_url. With no feed attached, urlToView always
		 * returns null for such an item.
		 */
		public static KHTwitterFeedItem getHashtagItem(JSONObject json)
		{
			KHTwitterFeedItem item = new KHTwitterFeedItem();
			item._source = KHSocialItem.SOURCE_FOR_TWITTER;
			item._twitterFeed = null;
			item.setJsonObject(json);
			try
			{
				item._id = json.getString("id_str");
			}
			catch (Exception e) {}
			try
			{
				item._message = json.getString("text");
			}
			catch (Exception e) {}
			try
			{
				item._urlAccountImage = new URL(json.getString("profile_image_url"));
			}
			catch (Exception e) {}
			try
			{
				item._sourceOfPost = KHString.NoHTML(json.getString("source"));
			}
			catch (Exception e) {}
			try
			{
				item._userName = json.getString("from_user_name");
			}
			catch (Exception e) {}
			try
			{
				item._userScreenName = json.getString("from_user");
			}
			catch (Exception e) {}
			
			try
			{
				String stringForCreatedAt = json.getString("created_at");
				if (stringForCreatedAt != null) {
					// Cuts the weekday prefix so the rest matches TWITTER_DATE_FORMAT; a string
					// shorter than five characters throws here and leaves no timestamp.
					stringForCreatedAt = stringForCreatedAt.substring(5,stringForCreatedAt.length());// Fri, 27 Apr 2012 14:45:51 +0000
					SimpleDateFormat sdf = new SimpleDateFormat(TWITTER_DATE_FORMAT, Locale.US);
					Date date;
					try {
						date = sdf.parse(stringForCreatedAt);
					} catch (Exception e) {
						// A date that does not parse becomes the epoch instant, so the item still
						// gets a timestamp and sorts after items with later dates.
						date = new Date(0);
					}
					// The Calendar is in the default zone, but the instant parsed with its offset
					// stays the same.
					Calendar c = Calendar.getInstance();
					c.setTime(date);
					item._createdAtInGMT = c;
					item.configureLocalTimestamp();
				}
			}
			catch (Exception e) {}
			return item;
		}

		/**
		 * Equality ignores the id. Two items match when both the text and the screen name are
		 * equal; a field missing on both sides counts as equal.
		 */
		@Override
		public boolean equals(Object o)
		{
			boolean result = false;
			if (o != null && (o instanceof KHTwitterFeedItem)) { 
				KHTwitterFeedItem item = (KHTwitterFeedItem)o;
				if ((item.message() == null ? this.message() == null : item.message().equals(this.message())) && 
					(item.getUserScreenName() == null ? this.getUserScreenName() == null : item.getUserScreenName().equals(this.getUserScreenName())))
				{
					result = true;
				}
			}
			return result;
		}
		
		public KHTwitterFeed twitterFeed()
		{
			return _twitterFeed;
		}

		public boolean hasTwitterFeed()
		{
			return (this.twitterFeed() != null) ? true : false;
		}
		/**
		 * Built lazily from the feed's screen name, not the item's own, plus the item id, and
		 * cached once built; it needs a feed that has a screen name.
		 */
		public URL urlToView()
		{
			if ((_urlToView == null) && (this.hasTwitterFeed() == true) && (this.twitterFeed().hasScreenName() == true))
			{
				try 
				{
					_urlToView = new URL("http://twitter.com/" + this.twitterFeed().screenName() + "/statuses/" + this.id());
				}
				catch (Exception e) {}
			}
			return _urlToView;
		}
		
		public String getSourceOfPost() {
			return _sourceOfPost;
		}
		
		public String getUserName() {
			return _userName;
		}		
		public String getUserScreenName() {
			return _userScreenName;
		}
	}
	
}
