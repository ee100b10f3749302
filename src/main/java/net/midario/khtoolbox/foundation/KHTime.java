package net.midario.khtoolbox.foundation;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * general utility class for time.
 *
 */
public class KHTime {
    
    private static final String DEFAULT_TIMEZONE = "GMT+0";
    /**
     * 'Z' is matched as literal text, not read as a zone, which is why the parser's zone is set to
     * GMT explicitly.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    
    // time constants
    private static final long MILLISECONDS_IN_SECOND = 1000;
    private static final long MILLISECONDS_IN_MINUTE = MILLISECONDS_IN_SECOND * 60;
    private static final long MILLISECONDS_IN_HOUR   = MILLISECONDS_IN_MINUTE * 60;
    private static final long MILLISECONDS_IN_DAY    = MILLISECONDS_IN_HOUR * 24;
    private static final String SECONDS_AGO = "seconds ago";
    private static final String MINUTE_AGO = "minute ago";
    private static final String MINUTES_AGO = "minutes ago";
    private static final String DAYS_AGO = "days ago";
    private static final String UNKNOWN="Unknown";
    private static final String TODAY="Today";
    private static final String YESTERDAY="Yesterday";


    private KHTime() {
        // Empty
    }

	/**
	 * @return milliseconds in a second
	 */
	public static long getMillisecondsInSecond() {
		return MILLISECONDS_IN_SECOND;
	}

	/**
	 * @return milliseconds in a minute
	 */
	public static long getMillisecondsInMinute() {
		return MILLISECONDS_IN_MINUTE;
	}
	
	/**
	 * @return milliseconds in an hour
	 */
	public static long getMillisecondsInHour() {
		return MILLISECONDS_IN_HOUR;
	}

	/**
	 * @return milliseconds in a day
	 */
	public static long getMillisecondsInDay() {
		return MILLISECONDS_IN_DAY;
	}
	
	/**
	 * Converts 24-hour time to 12-hour, e.g. (13, 5) -> "1:05 PM" and (0, 0) -> "12:00 AM". The
	 * ranges are not checked.
	 */
	public static String timeStringFromHoursMinutes(int hours, int minutes) {
		String result = "";
		String amPM = "";
		
		if (hours > 12) {
			result = (hours - 12) + ":";
			amPM = " PM";
		} else if (hours == 12) {
			result = hours + ":";
			amPM = " PM";
		} else if (hours == 0) {
			result = "12:";
			amPM = " AM";
		} else {
			result = hours + ":";
			amPM = " AM";
		}
		
		if (minutes < 10) {
			if (minutes == 0) {
				result += "00";
			} else {
				result += "0" + minutes;
			}
		} else {
			result += minutes;
		}
		
		return (result + amPM);
	}

	public String getRelativeTimeStamp(long millis) {
		return "";
	}

	/**
	 * Seconds keep float formatting. 75 gives "01:15.0", and a trailing ".0" is removed only when
	 * minutes > 0, so 45 stays "00:45.0".
	 */
	public static String getMinuteAndSecondFormattedString(float timeInSeconds) {
		String resultTime = "";

		int minutes = 0;
		while (timeInSeconds >= 60) {
			minutes++;
			timeInSeconds -= 60;
		}

		if (minutes < 10) {
			resultTime = "0" + minutes;
		} else {
			resultTime = "" + minutes;
		}

		resultTime += ":";

		if (timeInSeconds < 10) {
			resultTime += "0" + timeInSeconds;
		} else {
			resultTime += timeInSeconds;
		}

		if (minutes > 0) {
			resultTime = resultTime.replaceAll("\\.0$", "");
		}

		return resultTime;
	}
	
	/**
	 * Determines if the date (in ms) is tomorrow (if the date is within the next calendar day). 
	 * @param dateInMs The date (in ms).
	 * @return True if the date (in ms) is tomorrow, false otherwise.
	 */
	public static boolean isTomorrow(long dateInMs) {
		boolean result = false;
		
		// Start by creating a calendar object of our date
		Calendar tomorrow = Calendar.getInstance();
		// Matches only the window from 00:00:00.000 to 23:59:59.999 of the next calendar day in
		// the default time zone, inclusive at both ends.
		tomorrow.add(Calendar.HOUR_OF_DAY, 24);
		
		// Anchor the time to 11:59pm
		tomorrow.set(Calendar.HOUR_OF_DAY, 23);
		tomorrow.set(Calendar.MINUTE, 59);
		tomorrow.set(Calendar.SECOND, 59);
		tomorrow.set(Calendar.MILLISECOND, 999);
		
		// If the date is less than this, the date is tomorrow or earlier
		if (dateInMs <= tomorrow.getTimeInMillis()) {
			// Anchor the time to 12:00am
			tomorrow.set(Calendar.HOUR_OF_DAY, 0);
			tomorrow.set(Calendar.MINUTE, 0);
			tomorrow.set(Calendar.SECOND, 0);
			tomorrow.set(Calendar.MILLISECOND, 0);
			
			// If the date is greater than this, the date is within tomorrow
			if (dateInMs >= tomorrow.getTimeInMillis()) {
				result=true;
			}
		}
		return result;
	}
                    
    /**
     * Returns a string describing the date passed in. ex, Nov 10, 2008
     * 
     * @param unixTime
     * @return
     */
    public static String getDescriptiveDateString(long unixTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unixTime);
        return getDescriptiveDateString(c);
    }
    
    /**
     * Returns a string describing the date passed in. ex, Nov 10, 2008
     * 
     * @param c
     * @return
     */
    public static String getDescriptiveDateString(Calendar c) {
        String returnStr = "";
        if (c!=null) {
            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] months = dfs.getShortMonths();
            StringBuilder builder = new StringBuilder();
            try {
            	// If the month index is outside the symbol array, the 1-based month number is
            	// appended instead.
            	builder.append(months[c.get(Calendar.MONTH)]);
            } catch (Exception e) {
            	builder.append(c.get(Calendar.MONTH) + 1);
            }
            builder.append(" ");
            builder.append(c.get(Calendar.DAY_OF_MONTH));
            builder.append(", ");
            builder.append(c.get(Calendar.YEAR));
            returnStr = builder.toString();
        }
        return returnStr;
    }
    
    /**
     * gets a String describing the date
     * A string such as "10 minutes ago" or "2 days ago"
     * @param unixTime
     * @return
     */
    public static String getTimeAgoString(long unixTime) {
        String returnStr="";
        // 0 is taken as "no time" and yields "Unknown".
        if (unixTime==0) {
            return getTimeAgoString(null);
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unixTime);
        returnStr = getTimeAgoString(c);
        return returnStr;
    }

    /**
     * Takes a calendar date and creates a string describing how long ago
     * that date occurred (checks against the device time, so those with nonstandard time
     * will have inaccurate results).
     * @param c
     * @return
     */
    public static String getTimeAgoString(Calendar c) {
        String returnStr = "";
        if (c!=null) {
            long time = c.getTimeInMillis();
            // Order matters: within the last hour gives "N minutes ago", otherwise the rest of
            // today gives e.g. "3:07pm Today". A later time today fails the last-hour check, so it
            // shows as a clock time.
            if (isToday(time)) {
                //If today, check whether it was within the last hour (minutes ago) 
                if (isWithinLastHour(time)) {
                    //special "minutes ago" thing
                    long numMinutes = KHTime.getMinuteDelta(time, Calendar.getInstance().getTimeInMillis());
                    if (numMinutes==0) {
                        //special case -- under a minute
                        returnStr = SECONDS_AGO;
                    } else {
                        returnStr = numMinutes + " ";
                        if (numMinutes==1) {
                            returnStr += MINUTE_AGO;
                        } else {
                            returnStr += MINUTES_AGO;
                        }
                    }

                } else {
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    returnStr = formatAmPm(timeStringFromHoursMinutes(hour, minute)) + TODAY;
                }
            } else {
                if (isYesterday(time)) {
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    returnStr = formatAmPm(timeStringFromHoursMinutes(hour, minute)) + YESTERDAY;
                } else {
                    //How many days ago? This is a little more complicated.
                    long delta = KHTime.getMinuteDelta(time, new Date().getTime());
                    // Minutes back to ms, then whole days, truncated: 50 hours = 3000 min ->
                    // 180000000 ms -> 2 days ago. The delta is absolute, so future dates also
                    // count up.
                    delta = delta * KHTime.getMillisecondsInMinute();

                    long daysAgo = delta/KHTime.getMillisecondsInDay();

                    returnStr = daysAgo + " " + DAYS_AGO;
                }
            }
        } else {
            returnStr = UNKNOWN;
        }
        return returnStr;
    }

    // Changes the AM or PM to lower case and moves the space after it
    private static String formatAmPm(String time) {
    		String formattedTime = time;
    		// "3:07 PM" -> "3:07pm ", so the trailing space separates it from TODAY or YESTERDAY.
    		formattedTime = formattedTime.replace(" AM", "am ");
    		formattedTime = formattedTime.replace(" PM", "pm ");
    		return formattedTime;

	}

	/**
     * Determines if the date (in ms) is today (i.e. the date does not happen tomorrow, or was 
     * remotely yesterday). 
     * @param dateInMs The date (in ms).
     * @return True if the date (in ms) is today, false otherwise.
     */
    public static boolean isToday(long dateInMs) {
        boolean result = false;
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        today.set(Calendar.MILLISECOND, 999);

        // If the date is less than this, then the date is either today, or in the past
        if (dateInMs <= today.getTimeInMillis()) {
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            //If the date is greater than this, the date is within today
            if (dateInMs >= today.getTimeInMillis()) {
                result = true;
            }
        }
        return result;
    }
    public static boolean isYesterday(long dateInMs) {
        boolean result = false;
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.HOUR_OF_DAY, -24);
        yesterday.set(Calendar.HOUR_OF_DAY, 23);
        yesterday.set(Calendar.MINUTE, 59);
        yesterday.set(Calendar.SECOND, 59);
        yesterday.set(Calendar.MILLISECOND, 999);

        // If the date is less than this, then the date is either yesterday, or earlier
        if (dateInMs <= yesterday.getTimeInMillis()) {
            yesterday.set(Calendar.HOUR_OF_DAY, 0);
            yesterday.set(Calendar.MINUTE, 0);
            yesterday.set(Calendar.SECOND, 0);
            yesterday.set(Calendar.MILLISECOND, 0);

            //If the date is greater than this, the date is within yesterday
            if (dateInMs >= yesterday.getTimeInMillis()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true if the parameter date occurred within the last hour
     * Note that it will only return true if the date has a valid (positive) value
     * @param dateInMs
     * @return
     */
    public static boolean isWithinLastHour(long dateInMs) {
        boolean result = false;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long delta = currentTime-dateInMs;

        // Inclusive of exactly one hour. Future times (negative delta) never match.
        if (delta >=0 && KHTime.getMillisecondsInHour()>=delta) {
            result = true;
        }
        return result;
    }

    /**
     * Gets the number of minutes between two times.
     * @param unixTimeA
     * @param unixTimeB
     * @return
     */
    public static long getMinuteDelta(long unixTimeA, long unixTimeB) {
        // Absolute and truncated: 119999 ms -> 1 minute.
        long delta = Math.abs(unixTimeA-unixTimeB);
        return delta/KHTime.getMillisecondsInMinute();
    }
    
    
    // Below this point are some utilities for converting between dates and time.

    /**
     * Sets a GMT+0 DateFormat.
     * @param timestamp
     * @return
     */
    public static Date getDateFromKHTimestamp(String timestamp) {
        if (timestamp == null || timestamp.equals("")) return null;
        // A new formatter per call, because SimpleDateFormat instances are not thread-safe to
        // share.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIMEZONE));

        Date date = null;
        try {
            // parse(String) reads from the start and ignores trailing text; it fails only if
            // nothing at the start matches.
            date = dateFormat.parse(timestamp);
        } catch (ParseException e) {
            //Ignore
            date=null;
        }

        return date;
    }

    /**
     * Gets the Calendar from a KH Timestamp
     * @param timestamp
     * @return
     */
    public static Calendar getCalendarFromKHTimestamp(String timestamp) {
        Calendar cal = null;
        Date date = KHTime.getDateFromKHTimestamp(timestamp);
        if (date!=null) {
            cal = Calendar.getInstance();
            // The same instant, but fields read in the default zone, not GMT.
            cal.setTime(date);
        }
        return cal;
    }
    
    /**
     * Translates a KH Timestamp (in server format) into Unix Timestamps (i.e., milliseconds since 1970)
     * @param timestamp
     * @return
     */
    public static long getUnixTimeFromKHTimestamp(String timestamp) {
        // -1 is returned for null, empty or unparseable input.
        long timeInMillis=-1;
        Date date = KHTime.getDateFromKHTimestamp(timestamp);
        if (date!=null) {
            timeInMillis = date.getTime();
        }
        return timeInMillis;
    }
    
    /**
     * Gets a printable date from a KH timestamp --
     * 2010-01-27T15:00:00Z -> Jan 27, 2010
     * 
     * @param rawDate
     * @return
     */
    public static String getPrintableDate(String rawDate)
    {
    	String returnDate = "";

    	// Uses the date text before 'T' as written, with no zone conversion. A missing 'T' throws
    	// StringIndexOutOfBoundsException. The day keeps a leading zero: "2010-01-07T..." -> "Jan
    	// 07, 2010".
    	String timeParse[] = rawDate.substring(0, rawDate.indexOf("T")).split("-");
    	
    	String year = timeParse[0];
    	String month = new DateFormatSymbols().getMonths()[Integer.parseInt(timeParse[1]) - 1];
    	String day = timeParse[2];
    	returnDate = month.substring(0, 3) + " " + day + ", " + year;
    	
    	return returnDate;
    }
}
