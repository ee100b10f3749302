package net.midario.khtoolbox.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * KHAnalyticsHandler is a utility class for collecting analytics about users
 * sending requests to web services.  With no options specified,
 * KHAnalyticsHandler creates a header with the following fields:
 * "kha-udid":				the User-Device ID.  This is a string that is generated and persisted in shared preferences on first run.
 * "kha-platform": 			the device's platform, set to "android"
 * "kha-osversion":			the version of this device's Android API level
 * "kha-appversion":		the app's version
 * "kha-idiom":				the device's idiom: "phone" for phones, "pad" for large non-phone devices, and "pod" for other non-phone devices.
 * "kha-language":			the device's language preference
 * 
 * You can choose a subset of these fields by passing a Set of AnalyticsHeaderMapping values.
 */
public class KHAnalyticsHandler{
	
	/** Private interface for determining the value for a specific key.
	 */
	private interface ValueDeterminer{
		/**
		 * This method should retrieve a string-transmissible value.
		 * 
		 * @param inContext A Context from which to retrieve data about the device (Activity is a subclass of Context).
		 * @return the value for a certain key in a web services request.
		 */
		public String getValue(Context inContext);
	}
	
	/** This is the enum for all of the mappings.
	 */
	public enum AnalyticsHeaderMapping{
		/** The key for the device's UDID value (stored by KHAnalyticsHandler).
		 */
		UDID("kha-udid", _udidDeterminer),
		
		/** The key for the PLATFORM value (set to "android").
		 */
		PLATFORM("kha-platform", _platformDeterminer),

		/** The key for the API Level value (ie, "osversion").
		 */
		OS_VERSION("kha-osversion", _osVersionDeterminer),
		
		/** The key for the versionName of the current app ("app version").
		 */
		APP_VERSION("kha-appversion", _appVersionDeterminer),
		
		/** The key for the device's idiom (tablet, pod, or phone).
		 */
		IDIOM("kha-idiom", _idiomDeterminer),
		
		/** The key for the device's language preference.
		 */
		LANGUAGE_PREFERENCE("kha-language", _languageDeterminer);
		
		/**The key.
		 */
		private final String _key;
		/** The way to determine the value for the key.
		 */
		private final ValueDeterminer _valueDeterminer;
		
		/** Constructor.
		 * @param inKey The key, which is what is passed to the DB.
		 * @param inValueDeterminer The way to retrieve a value.
		 */
		private AnalyticsHeaderMapping(String inKey, ValueDeterminer inValueDeterminer){
			_key = inKey;
			_valueDeterminer = inValueDeterminer;
		}
		
		/** The key.
		 * @return the key to be passed to the DB.
		 */
		private String getKey(){
			return _key;
		}
		
		/** Retrieves the value to be sent.
		 * @param inContext The Context to be used to retrieve the data.
		 * @return the value to be sent (for this entry's key).
		 */
		private String getValue(Context inContext){
			// Determiners may throw; addKHAnalyticsToHeader catches this per key, so one failure
			// drops only that key.
			return _valueDeterminer.getValue(inContext);
		}
	}
	
	// PRIVATE constants:

	/**
	 * These are the default values that KHAnalyticsHandler uses for each of the analytic header fields.
	 */
	private static final String DEFAULT_UDID = "default udid";
	
	/**
	 * These constants are the exact strings the server receives as header values.
	 */
	private static final String PLATFORM 		= "android";
	// For device idioms (or, android's best approximation), we're goin with like an iPod (phone) or an iPad (tablet).
	private static final String IDIOM_PHONE 	= "phone";
	/**
	 * The tablet idiom is sent as "pad", not "tablet".
	 */
	private static final String IDIOM_TABLET 	= "pad";
	private static final String IDIOM_NO_DIAL 	= "pod";
	
	/**
	 * Changing this file name or the key below loses the stored UDID, and the install then reports
	 * a new one.
	 */
	private static final String ANALYTIC_PREFS = "net.midario.analytics.header.prefs";
	private static final String STORED_UDID = "khanalystics.udid";
	

	// Static fields:
	private static final ValueDeterminer _udidDeterminer = new ValueDeterminer(){
		@Override
		public String getValue(Context inContext){
			String retval = DEFAULT_UDID;
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences settings = inContext.getSharedPreferences(ANALYTIC_PREFS, 0);
			
			// A stored value equal to DEFAULT_UDID counts as no value, so this method never
			// returns the placeholder.
			retval = settings.getString(STORED_UDID, DEFAULT_UDID);
			
			// See if there was already a UDID:
			if (retval.equals(DEFAULT_UDID)){
				// Generate a new UUID.
				retval = UUID.randomUUID().toString();
				
				// Save the value.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(STORED_UDID, retval);
				// commit() writes synchronously on the calling thread. If the write fails, this
				// UUID is still returned, but a different one is generated on the next call.
				editor.commit();
			}
			
			return retval;
		}
	};
	
	private static final ValueDeterminer _idiomDeterminer = new ValueDeterminer(){
		@Override
		public String getValue(Context inContext){
			boolean hasPhone = false;
			// If there is no TelephonyManager, the device counts as having no phone.
			TelephonyManager telMan = (TelephonyManager) inContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (telMan != null){
				// Any phone type other than PHONE_TYPE_NONE makes the device a phone, whatever its
				// screen size.
				hasPhone = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;				
			}
			
			// OK.  This part is sssort of surgery.
			// For devices with phones, we're handling them all the same.
			// If they're not phones, then they get assigned 'pad' if they're 'large' display sizes,
			// otherwise, they each get an idiom of 'pod'.
			String retval = null;
			if (hasPhone){
				retval = IDIOM_PHONE;
			} else {
				// Find out if it's a 'large' display:
				Configuration config = inContext.getResources().getConfiguration();
				// Size buckets are ordered small < normal < large < xlarge, so >= LARGE also
				// covers xlarge. An undefined size (0) falls to "pod".
				if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
					retval = IDIOM_TABLET;
				} else {
					retval = IDIOM_NO_DIAL;
				}
			}
			
			return retval;
		}
	};
	
	private static final ValueDeterminer _appVersionDeterminer = new ValueDeterminer(){
		@Override
		public String getValue(Context inContext){
			// "0.0" is returned only when the package lookup throws; otherwise versionName is
			// returned as it stands.
			String retval = "0.0";
			try {
				PackageInfo pInfo = inContext.getPackageManager().getPackageInfo(inContext.getPackageName(), 0);
				retval = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// nothing.
			}
			return retval;
		}
	};
	
	private static final ValueDeterminer _osVersionDeterminer = new ValueDeterminer(){
		@Override
		public String getValue(Context inContext){
			int apiLevel = Build.VERSION.SDK_INT;
			// SDK_INT is the API level number, such as "16", not a release name.
			return ((Integer) apiLevel).toString();
		}
	};
	
	private static final ValueDeterminer _platformDeterminer = new ValueDeterminer(){
		@Override
		public String getValue(Context inContext){
			return KHAnalyticsHandler.PLATFORM;
		}
	};
	
	private static final ValueDeterminer _languageDeterminer = new ValueDeterminer(){
		@Override
		public String getValue(Context inContext){
			// This reads the default locale rather than the Context's configuration, and returns
			// the language code only, such as "en".
			return Locale.getDefault().getLanguage();
		}
	};
	
	
	/** An empty constructor is provided just to protect users against themselves (and to make sure that the class isn't constructed).
	 * @throws RuntimeException always, if an instance of this class is constructed.
	 */
	private KHAnalyticsHandler() throws RuntimeException{
		// Throwing here also blocks construction through reflection.
		throw new RuntimeException("KHAnalyticsHandler should not be constructed.");
	}

	
	
	/* Header methods:
	 * These methods allow users to initialize/add the KHAnalyticsHandler objects to an existing HashMap,
	 * or return the header map alone.
	 */
	
	/** Creates a default header map with all of the default key and value pairs in the map.
	 * This version of the method uses all default values.
	 * If you want to use a particular subset of each key-value pair, use the methods with the Set argument.
	 * Passing a null context results in an empty return object.
	 * @param inContext The Context from which data will be retrieved.
	 * @return The header-map created by including all AnalyticsHeaderMapping enum keys/values.
	 */
	public static HashMap<String, String> createKHAnalyticsHeader(Context inContext){
		// A null map makes the callee create a new one holding every mapping.
		return addKHAnalyticsToHeader(inContext, null);
	}
	
	
	/** Creates a default header map with all of the default key and value pairs in the map.
	 * This version of the method is the same as createKHAnalyticsHeader(inContext), but allows users to supply their own HashMap.
	 * If you want to use a particular subset of each key-value pair, use the methods with the Set argument.
	 * Passing a null context results in no-added values to the return object.
	 * @param inContext The Context from which data will be retrieved.
	 * @param inHash An optional hash-map in which to include the KHAnalyticsHandler keys and values.  If null, one is created and returned.
	 * @return The header-map created by including all AnalyticsHeaderMapping enum keys/values.
	 */
	public static HashMap<String, String> addKHAnalyticsToHeader(Context inContext, HashMap<String, String> inHash){
		// Build the set containing all keys:
		Set<AnalyticsHeaderMapping> mappings = new HashSet<AnalyticsHeaderMapping>(Arrays.asList(AnalyticsHeaderMapping.values()));
		// Every enum constant is included, so adding a constant to AnalyticsHeaderMapping adds it
		// to the default header.
		return addKHAnalyticsToHeader(inContext, mappings, inHash);
	}
	
	/** This method is essentially the same as the methods above, but this allows users to
	 * specifiy which key-value pairs should be included.
	 * @param inContext The Context from which data will be retrieved.
	 * @param inDesiredMappings A set of {@link AnalyticsHeaderMapping} to indicate the individual key-value pairs to add to the header.
	 * @return The KHAnalyticsHandler HashMap<String, String> for web service data transmission.
	 */
	public static HashMap<String, String> createKHAnalyticsHeader(Context inContext, Set<AnalyticsHeaderMapping> inDesiredMappings){
		return addKHAnalyticsToHeader(inContext, inDesiredMappings, null);
	}

	/** This method is essentially the same as the methods above, but this allows users to
	 * specify which key-value pairs should be included (they're indicated by a {@code Set<AnalyticsHeaderMapping>} object).
	 * This method DOES allow users to supply their own, existing HashMap to add the values to.
	 * Passing a null context results in no-added values to the return object.
	 * @param inContext 					The Context from which data will be retrieved.
	 * @param inDesiredMappings 			A set of {@link AnalyticsHeaderMapping} to indicate the individual key-value pairs to add to the header.
	 * @param inOptionalExistingMap 		An optional hash-map in which to include the KHAnalyticsHandler keys and values.  If null, one is created and returned.  It may be partially populated.
	 * @return The KHAnalyticsHandler HashMap<String, String> for web service data transmission.
	 */
	public static HashMap<String, String> addKHAnalyticsToHeader(Context inContext, Set<AnalyticsHeaderMapping> inDesiredMappings, HashMap<String, String> inOptionalExistingMap){
		// The caller's map is changed in place and the same instance is returned. With a null
		// context or a null set, it comes back untouched, or empty if it was null.
		HashMap<String, String> retval = inOptionalExistingMap;
		
		// If the header was null, then init it:
		if (retval == null){
			retval = new HashMap<String, String>();
		}
		
		// Only add values if we have them:
		if ((inContext != null) && (inDesiredMappings != null)){
			String key = null;
			String value = null;
			for (AnalyticsHeaderMapping mapping : inDesiredMappings){
				try{
					key = mapping.getKey();
					value = mapping.getValue(inContext);
					// An existing entry with the same key is overwritten.
					retval.put(key, value);
				} catch(Exception e){
					// Nothing for now.
				}
			}
		}
		
		return retval;
	}
}
