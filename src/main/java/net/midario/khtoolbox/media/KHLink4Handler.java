package net.midario.khtoolbox.media;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.midario.khtoolbox.foundation.KHString;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

// Handles uploading images to the Link4 server
// You must have internet permission to use this
public class KHLink4Handler {
	/**
	 * Passed to KHString.getRandomString for the random part of the upload filename. The extension
	 * added in createFilename is appended afterwards and is not counted in this length.
	 */
	private static final int FILENAME_LENGTH = 12;
	
	/**
	 * Shared by every call and read-and-cleared by getError(). Each failing path sets it, but a
	 * successful call leaves it unchanged, so an earlier error remains until getError() is called.
	 */
	private static Link4Error _error = Link4Error.NO_ERROR;
	
	private static final String LINK4_URL = System.getProperty("khtoolbox.link4.url", "https://upload.example/cgi-bin/WebObjects/KHLink4API.woa/ra/File/File/create.json");
	private static final String SERVER_RESPONSE_UNDEFINED = "undefined";
	
	
	/** Keys for the JSONObject response. */
	public enum Link4JsonKey {
		TYPE("type"),
		ID("id"),
		HTTP_URL("src"),
		HTTPS_URL("srcSecure");
		
		private final String _key;
		Link4JsonKey(String key) {
			_key = key;
		}
		public String getKey() {
			return _key;
		}
	};
	
	/**
	 * Header names sent with the upload. The api key and the generated filename travel as headers,
	 * not in the body.
	 */
	private enum Link4Header {
		API_KEY("kh-link4-apiKey"),
		FILENAME("kh-link4-filename");
		
		private final String _keyValue;
		Link4Header(String keyValue) {
			_keyValue = keyValue;
		}
		public String getKeyValue() {
			return _keyValue;
		}
	}
	
	/** The returned error message, if any. */
	public enum Link4Error {
		NO_ERROR("No error."),
		BITMAP_NULL("The supplied Bitmap was null."),
		COMPRESSION_TYPE_ERROR("The supplied file type was incorrect."),
		COMPRESSION_RATE_ERROR("The supplied compression rate is too high or too low."),
		API_KEY_ERROR("The supplied api key was incorrect."),
		JSON_ERROR("There was an error parsing the server's response."),
		WEBSERVICE_ERROR("There was an error uploading the image."),
		GENERIC_ERROR("Error posting image.");
		
		private final String _errorMessage;
		Link4Error(String msg) {
			_errorMessage = msg;
		}
		public String getErrorMessage() {
			return _errorMessage;
		}
	};
	
	/** Not instantiated. */
	private KHLink4Handler() {
		
	}
	
	/**
	 * Posts an image to the Link4 server.<br>
	 * <b>INTERNET PERMISSION REQUIRED.</b>
	 * @param bitmap The Bitmap to post.
	 * @param type JPEG or PNG.
	 * @param compressionQuality An int from 0 to 100 indicating the compression to use.  See @{Bitmap.compress()}.
	 * @param apiKey Your Link4 api key.
	 * @return A String containing the fully qualified URL to the image or null if there is an error.
	 * <p>
	 * Note that if there is an error, then @{getError()} will return the error encountered.
	 */
	public static String postImage(Bitmap bitmap, CompressFormat type, int compressionQuality, String apiKey) {
		String response = null;
		JSONObject jo = postImageGetJson(bitmap, type, compressionQuality, apiKey);
		if (jo != null) {
			// get the url
			try {
				// Only the plain "src" URL is returned. Use postImageGetJson with HTTPS_URL to get
				// "srcSecure".
				response = jo.getString(Link4JsonKey.HTTP_URL.getKey());
			} catch (JSONException e) {
				response = null;
				_error = Link4Error.JSON_ERROR;
				Log.e("KHLink4Handler.postImage()", "JsonException: " + e.getMessage());				
			}
		}
		return response;
	}	
	
	/**
	 * Posts an image to the Link4 server.<br>
	 * <b>INTERNET PERMISSION REQUIRED.</b>
	 * @param bitmap The Bitmap to post.
	 * @param type JPEG or PNG.
	 * @param compressionQuality An int from 0 to 100 indicating the compression to use.  See @{Bitmap.compress()}.
	 * @param apiKey Your Link4 api key.
	 * @return A JSONObject of the response or null if there is an error.
	 * <p>
	 * Keys for the returned JSONObject can be obtained from Link4JsonKey enum.
	 * <p>
	 * Note that if there is an error, then @{getError()} will return the error encountered.
	 */
	public static JSONObject postImageGetJson(Bitmap bitmap, CompressFormat type, int compressionQuality, String apiKey) {
		// The checks run in this order and only the first failure is recorded, so a null bitmap
		// with a bad key reports BITMAP_NULL.
		JSONObject response = null;

		// check the bitmap
		if (bitmap == null) {
			_error = Link4Error.BITMAP_NULL;
			response = null;
		}
		// check the file type
		else if (type != CompressFormat.JPEG && type != CompressFormat.PNG) {
			// Any other CompressFormat, such as WEBP, is rejected here.
			_error = Link4Error.COMPRESSION_TYPE_ERROR;
			response = null;
		}
		// compression rate
		else if (compressionQuality < 0 || compressionQuality > 100) {
			// Both 0 and 100 are accepted.
			_error = Link4Error.COMPRESSION_RATE_ERROR;
			response = null;
		}
		// api key
		else if (apiKey == null || apiKey.equals("")) {
			// An empty key is rejected as well as a null one.
			_error = Link4Error.API_KEY_ERROR;
			response = null;
		}
		// all is good
		else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(type, compressionQuality, bos);
			// The whole compressed image is held in memory and sent as the raw request body, not
			// as a multipart form.
			byte[] payload = bos.toByteArray();
			
			// setup the http connection
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(LINK4_URL);
			
			// add the headers for the api key and filename
			post.addHeader(Link4Header.API_KEY.getKeyValue(), apiKey);
			// A new random name is generated for every upload.
			post.addHeader(Link4Header.FILENAME.getKeyValue(), createFilename(type));

			// and send
			ByteArrayEntity entity = new ByteArrayEntity (payload);
			post.setEntity(entity);

			// send it and parse the response
			try {
				HttpResponse hostResponse = httpClient.execute(post);
				BufferedReader reader = new BufferedReader (new InputStreamReader (hostResponse.getEntity().getContent(), "UTF-8"));
				String sResponse;
				StringBuilder s = new StringBuilder();
				// readLine drops line breaks, so a multi-line reply is joined into one string
				// before parsing.
				while ((sResponse = reader.readLine()) != null) {
					s = s.append(sResponse);
				}
				reader.close();
				
			    // get the response
				sResponse = s.toString();
				// check the response
				if (sResponse == null || sResponse.equals(SERVER_RESPONSE_UNDEFINED)) {
					// A body of exactly "undefined" is reported as GENERIC_ERROR. An empty body
					// fails in the JSONObject constructor instead and is reported as JSON_ERROR.
					response = null;
					_error = Link4Error.GENERIC_ERROR;
				} else {
					response = new JSONObject(sResponse);
				}
			} catch (JSONException e) {
				response = null;
				_error = Link4Error.JSON_ERROR;
				Log.e("KHLink4Handler.postImageGetJson()", "JSONException: " + e.getMessage());
			} catch (ClientProtocolException e) {
				// This catch must stay above the IOException one. ClientProtocolException extends
				// IOException, and reversing the order would not compile.
				response = null;
				_error = Link4Error.WEBSERVICE_ERROR;
				Log.e("KHLink4Handler.postImageGetJson()", "ClientProtocolException: " + e.getMessage());
			} catch (IOException e) {
				response = null;
				_error = Link4Error.GENERIC_ERROR;
				Log.e("KHLink4Handler.postImageGetJson()", "IOException: " + e.getMessage());
			}
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

	
	/** Generates a random filename (extension based on type) no longer than FILENAME_LENGTH characters. */
	private static String createFilename(CompressFormat type) {
		String filename = KHString.getRandomString(FILENAME_LENGTH);  // totally fart it into existence
		// PNG gets ".png" and every other type gets ".jpg". postImageGetJson only calls this for
		// JPEG or PNG.
		if (type == CompressFormat.PNG) {
			return filename + ".png";
		} else {
			return filename + ".jpg";
		}
	}
	
	/**
	 * Gets the last error that was set or returns Link4Error.NO_ERROR.
	 * <p>
	 * Calling this method will reset the error to Link4Error.NO_ERROR.
	 */
	public static Link4Error getError() {
		// Reads and resets in one step, so a second call returns NO_ERROR unless another failure
		// happened in between.
		Link4Error error = _error;
		_error = Link4Error.NO_ERROR;
		return error;
	}
}
