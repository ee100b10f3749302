package net.midario.khtoolbox.webservices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * KHJSONContainer is an object that retrieves a JSON data
 * from either a string or a URL.  The JSON is then parsed
 * to determine if it is an array or an object.
 */
public class KHJSONContainer {
	// the url where the data will come from:
	private URL 		_urlForData;
	
	// the raw data that comes back from the service:
	private String 		_rawData;
	
	// the json structures parsed from the raw data:
	private JSONObject 	_jsonObject;
	/**
	 * Object and array are parsed independently from the same raw data; either, both or neither
	 * may be non-null.
	 */
	private JSONArray	_jsonArray;
	
	// flags that determine if the data is a json object or a json array
	private Boolean 	_isObject;
	/**
	 * These are Boolean objects so that null can mean "not yet determined". Each setter and
	 * refetch() reset them to null.
	 */
	private Boolean		_isArray;
	
	public KHJSONContainer(){
		// nothing. just to allow easier inheritance
	}
	
	public KHJSONContainer(String inUrlForData) throws MalformedURLException{
		// A malformed string throws here, before any fetch.
		_urlForData = new URL(inUrlForData);
	}
	
	public KHJSONContainer(URL inUrlForData){
		_urlForData = inUrlForData;
	}
	
	public URL urlForData(){
		return _urlForData;
	}

	public void setUrlForData(URL inURL){
		_urlForData = inURL;
	}
	
	public String rawData(){
		// The fetch runs lazily on the calling thread the first time this is called.
		if ((_rawData == null) && (this.urlForData() != null)){
			try {
				// A failed fetch returns "" rather than null, and that "" is cached, so nothing is
				// retried until refetch().
				_rawData = KHJSONContainer.StringResponseForURL(this.urlForData());
			} catch (Exception e) {
				// nothing
			} 
		}
		
		return _rawData;
	}

	public void setRawData(String inValue){
		_rawData = inValue;

		// reset the parsed structures and the format determination
		_jsonObject = null;
		_jsonArray = null;
		_isObject = null;
		_isArray = null;
	}
	
	public boolean hasRawData(){
		// Calling rawData() may start the network fetch.
		return (this.rawData() != null) && (this.rawData().length() > 0);
	}

	public JSONObject jsonObject(){
		if ((_jsonObject == null) && this.hasRawData()){
			try {
				_jsonObject = new JSONObject(this.rawData());
			} catch (Exception e) {
				// nothing - it means that it probably was not a JSON object
				
				// strip the "/n" line separators and try again:
				try {
					// Raw data whose lines were joined with "/n" ({"a": and 1} as {"a":/n1})
					// parses only once the "/n" is gone.
					_jsonObject = new JSONObject(ReplaceStringByStringInString("/n", "", this.rawData()));
				} catch (Exception ee) {
					// nothing - it was definitely not a JSON object
				}
			}
		}

		return _jsonObject;
	}

	public void setJsonObject(JSONObject inValue){
		_jsonObject = inValue;

		// reset the format determination
		_isObject = null;
		_isArray = null;
	}
	
	public JSONArray jsonArray(){
		if ((_jsonArray == null) && this.hasRawData()){
			try {
				_jsonArray = new JSONArray(this.rawData());
			} catch (Exception e) {
				// nothing - it means that it probably was not a JSON array
				
				// strip the "/n" line separators and try again:
				try {
					_jsonArray = new JSONArray(ReplaceStringByStringInString("/n", "", this.rawData()));
				} catch (Exception ee) {
					// nothing - it was definitely not a JSON array
				}
			}
		}

		return _jsonArray;
	}

	public void setJsonArray(JSONArray inValue){
		_jsonArray = inValue;

		// reset the format determination
		_isObject = null;
		_isArray = null;
	}
	
	public boolean isObject(){
		if (_isObject == null){
			// The answer is cached; a parse failure is stored as false and not retried until a
			// setter or refetch() clears it.
			_isObject = this.jsonObject() != null;
		}
		return _isObject;
	}
	
	public boolean isArray(){
		if (_isArray == null){
			_isArray = this.jsonArray() != null;
		}
		return _isArray;
	}
	
	public void refetch(){
		// Every cache is cleared so that later accessors reparse the newly fetched data.
		_rawData = null;
		_jsonArray = null;
		_jsonObject = null;
		_isArray = null;
		_isObject = null;
		
		/// go ahead and run the code to refetch the data:
		this.rawData();
	}
	
	
	// Class method calls:
	
	public static String StringResponseForURL(String inUrl) throws MalformedURLException{
		// The default connect and read timeout is 3 seconds.
		return KHJSONContainer.StringResponseForURL(new URL(inUrl), 3);
	}

	public static String StringResponseForURL(URL inUrl){
		return KHJSONContainer.StringResponseForURL(inUrl, 3);
	}
	
	public static String StringResponseForURL(String inUrl, int inSecondsforTimeout) throws MalformedURLException{
		return KHJSONContainer.StringResponseForURL(new URL(inUrl), inSecondsforTimeout);
	}
	
	public static String StringResponseForURL(URL inUrl, int inSecondsforTimeout){
		String retval = null;

		// make sure there's a valid url:
		if(inUrl != null){
			BufferedReader br = null;
			StringBuffer out = new StringBuffer();
			String dataline = "";
			
			try{
				URLConnection connection = inUrl.openConnection();
				// connect and read timeouts in milliseconds:
				connection.setConnectTimeout(inSecondsforTimeout*1000);
				connection.setReadTimeout(inSecondsforTimeout*1000);
				br = new BufferedReader( new InputStreamReader( connection.getInputStream() ));
				
				try{
					// lines are joined with a newline, which JSON reads as white space:
					while ((dataline = br.readLine()) != null){
						out.append(((out.length() > 0) ? "\n" : "") + dataline);
					}
				} catch (Exception e) {}
				finally{
					// The inner catch keeps whatever was read before a read error.
					br.close();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			
			// After a failure this still returns the text read so far, or "" if nothing was read.
			// Null is returned only for a null URL.
			retval = out.toString();
		}
		
		return retval;
	}
	
	/**
	 * Replaces every match from left to right, without rescanning inserted text. ("/n", "",
	 * "a/nb/nc") gives "abc".
	 */
	public static String ReplaceStringByStringInString(String stringToBeReplaced,
    		String stringToReplace, String buffer) {

	      int sLength = stringToBeReplaced.length();
	      int bLength = buffer.length();
	      int index = 0, index2 = 0;

	      // initialise the result buffer
	      StringBuffer convertedString = new StringBuffer (bLength + 100);

	      while (index < bLength) {

	        index2 = buffer.indexOf(stringToBeReplaced, index);

	        if (index2 == -1) {  // not found

	          convertedString.append (buffer.substring (index));
	          index = bLength;

	        } else if (index2 == 0) {

	          convertedString.append (stringToReplace);
	          // indexOf from index returns a position of at least index, so a match at 0 happens
	          // only on the first pass. There index is 0, and skipping sLength is the same as
	          // index2 + sLength.
	          index = sLength;

	        } else {

	          convertedString.append (buffer.substring (index, index2));
	          convertedString.append (stringToReplace);
	          index = index2 + sLength;

	        }
	      }
	      return convertedString.toString();
	}
}
