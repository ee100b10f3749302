package net.midario.khtoolbox.webservices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * KHHttpHandler is a utility class for sending JSON data to web services.  KHHttpHandler uses
 * the org.apache.http library to make HTTP POST, PUT, GET and DELETE requests,
 * and returns the response body as a string.
 */
public class KHHttpHandler 
{
	// Class-method calls.

	/**
	 * Submits the <code>inEntityData</code> to the <code>inUrl</code> by means of a HttpPost.
	 * This is geared towards a JSon response, JSon entity, and generated result to match.
	 * Only the first line of the response is returned.
	 * 
	 * @deprecated Use 'postJson(inUrl, inEntityData)' instead.
	 * @param inUrl			The url to which the JSon is POSTed.
	 * @param inEntityData	The JSon object to be POSTed to the URL.
	 * @return The response from the POST of the JSon entity.
	 */
	@Deprecated
	public static String sendJsonToUrl(String inUrl, JSONObject inEntityData){
		// Only the first line of the body is returned, and no extra headers are sent.
		String result;

		// A new client is made on each call, so no connection or cookie state carries between
		// requests.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(inUrl);

		try {
			StringEntity entity = new StringEntity(inEntityData.toString(), "UTF-8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8"));
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			
			// TODO: this should be a lot more robust:
			BufferedReader reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent(), "UTF-8" ) );
			// readLine returns null for an empty body, so the result can be null.
			result = reader.readLine();
		}

		catch (Exception e) {
			e.printStackTrace();
			// On any failure null is returned in place of a body.
			result = null;
		}
		finally {
			client.getConnectionManager().shutdown();
		}
		
		// return the result for handling:
		return result;
	}

	
	
	/*
	 * Below are the NEW API for POSTing, GETting simple content.
	 * With no header-extras:
	 * postJson()
	 * putJson()
	 * getJson()
	 * delete()
	 * or with header-extras:
	 * postJson()
	 * putJson()
	 * getJson()
	 * delete()
	 */

	
	/** Submits the <code>inEntityData</code> to the <code>inUrl</code> by means of a HttpPost.
	 * This is geared towards a JSon response, JSon entity, and generated result to match.
	 * No extra header keys/values are added to the HttpRequest in this method; if you want more data in your headers,
	 * call the other method with the {@code HashMap<String, String>} of strings.
	 * 
	 * @param inUrl			The url to which the JSon is POSTed.
	 * @param inEntityData	The JSon object to be POSTed to the URL.
	 * @return The response from the POST of the JSon entity.
	 */
	public static String postJson(String inUrl, JSONObject inEntityData){
		return postJson(inUrl, inEntityData, null);
	}

	/** Submits the <code>inEntityData</code> to the <code>inUrl</code> by means of a HttpPost.
	 * This is geared towards a JSon response, JSon entity, and generated result to match.
	 * The HashMap uses String keys and values.  No validation is made on the keys and values.
	 * 
	 * @param inUrl				The url to which the JSon is POSTed.
	 * @param inEntityData		The JSon object to be POSTed to the URL.
	 * @param inExtraHeaders	The extra header data to add to the request.  This can be null.
	 * @return The response from the POST of the JSon entity.
	 */
	public static String postJson(String inUrl, JSONObject inEntityData, HashMap<String, String> inExtraHeaders){
		// Starting at "" makes an empty body return "" rather than null.
		String result = "";

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(inUrl);
		
		// see if we have to add extras to the header:
		if (inExtraHeaders != null){
			for (String key : inExtraHeaders.keySet()){
				// addHeader appends rather than replaces, so a key the request already carries is
				// sent twice.
				post.addHeader(key, inExtraHeaders.get(key));
			}
		}

		try {
			// A null inEntityData throws inside the try, and the result is null.
			StringEntity entity = new StringEntity(inEntityData.toString(), "UTF-8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8"));
			post.setEntity(entity);
			// The status code is not checked, so the body of an error response is returned like a
			// success.
			HttpResponse response = client.execute(post);
			// An answer with no body (such as 204 No Content) has no entity and gives "".
			if (response.getEntity() == null){
				return result;
			}
			
			BufferedReader reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent(), "UTF-8" ) );
			
			String temp = "";
			while ((temp = reader.readLine()) != null){
				// Line terminators are dropped, so a multi-line body comes back joined with no
				// separator.
				result = result + temp;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			// On any failure null is returned, so the caller can tell it from a body.
			result = null;
		}
		finally {
			client.getConnectionManager().shutdown();
		}
		
		// return the result for handling:
		return result;
	}

	
	
	/** Submits the <code>inEntityData</code> to the <code>inUrl</code> by means of a HttpPut.
	 * This is geared towards a JSon response, JSon entity, and generated result to match.
	 * No extra header keys/values are added to the HttpRequest in this method; if you want more data in your headers,
	 * call the other method with the {@code HashMap<String, String>} of strings.
	 * 
	 * @param inUrl			The url to which the JSon is PUT.
	 * @param inEntityData	The JSon object to be PUT to the URL.
	 * @return The response from the PUT of the JSon entity.
	 */
	public static String putJson(String inUrl, JSONObject inEntityData){
		return putJson(inUrl, inEntityData, null);
	}
	
	
	/** Submits the <code>inEntityData</code> to the <code>inUrl</code> by means of a HttpPut.
	 * This is geared towards a JSon response, JSon entity, and generated result to match.
	 * The HashMap uses String keys and values.  No validation is made on the keys and values.
	 * 
	 * @param inUrl				The url to which the JSon is PUT.
	 * @param inEntityData		The JSon object to be PUT to the URL.
	 * @param inExtraHeaders	The extra header data to add to the request.  This can be null.
	 * @return The response from the PUT of the JSon entity.
	 */
	public static String putJson(String inUrl, JSONObject inEntityData, HashMap<String, String> inExtraHeaders){
		String result = "";

		HttpClient client = new DefaultHttpClient();
		// Same flow as postJson, using HttpPut.
		HttpPut put = new HttpPut(inUrl);
		
		// see if we have to add extras to the header:
		if (inExtraHeaders != null){
			for (String key : inExtraHeaders.keySet()){
				put.addHeader(key, inExtraHeaders.get(key));
			}
		}

		try {
			StringEntity entity = new StringEntity(inEntityData.toString(), "UTF-8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8"));
			put.setEntity(entity);
			HttpResponse response = client.execute(put);
			// An answer with no body (such as 204 No Content) has no entity and gives "".
			if (response.getEntity() == null){
				return result;
			}
			
			BufferedReader reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent(), "UTF-8" ) );
			
			String temp = "";
			while ((temp = reader.readLine()) != null){
				result = result + temp;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		finally {
			client.getConnectionManager().shutdown();
		}
		
		// return the result for handling:
		return result;
	}

	
	/** Retrieves the JSon at that URL.
	 * This performs a request GET to the URL and returns a string representing the result.
	 * 
	 * @param inUrl The url from which to GET.
	 * @return The response from the GET.
	 */
	public static String getJson(String inUrl){
		return getJson(inUrl, null);
	}

	
	
	/** Retrieves the JSon at that URL.
	 * This performs a request GET to the URL and returns a string representing the result.
	 * The HashMap uses String keys and values.  No validation is made on the keys and values.
	 * 
	 * @param inUrl				The url from which to GET.
	 * @param inExtraHeaders	The extra header data to add to the request.  This can be null.
	 * @return The response from the GET.
	 */
	public static String getJson(String inUrl, HashMap<String, String> inExtraHeaders){
		String result = "";

		HttpClient client = new DefaultHttpClient();
		// No body is sent, only the headers.
		HttpGet get = new HttpGet(inUrl);
		
		// see if we have to add extras to the header:
		if (inExtraHeaders != null){
			for (String key : inExtraHeaders.keySet()){
				get.addHeader(key, inExtraHeaders.get(key));
			}
		}

		try {
			HttpResponse response = client.execute(get);
			// An answer with no body (such as 204 No Content) has no entity and gives "".
			if (response.getEntity() == null){
				return result;
			}
			
			BufferedReader reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent(), "UTF-8" ) );
			
			String temp = "";
			while ((temp = reader.readLine()) != null){
				result = result + temp;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		finally {
			client.getConnectionManager().shutdown();
		}
		
		// return the result for handling:
		return result;
	}

	
	
	/** Deletes the resource at that URL.
	 * This performs a request DELETE to the URL and returns a string representing the result.
	 * 
	 * @param inUrl The url on which to DELETE.
	 * @return The response from the DELETE.
	 */
	public static String delete(String inUrl){
		return delete(inUrl, null);
	}

	
	
	/** Deletes the resource at that URL.
	 * This performs a request DELETE to the URL and returns a string representing the result.
	 * The HashMap uses String keys and values.  No validation is made on the keys and values.
	 * 
	 * @param inUrl				The url on which to DELETE.
	 * @param inExtraHeaders	The extra header data to add to the request.  This can be null.
	 * @return The response from the DELETE.
	 */
	public static String delete(String inUrl, HashMap<String, String> inExtraHeaders){
		String result = "";

		HttpClient client = new DefaultHttpClient();
		// Same flow as getJson, using HttpDelete.
		HttpDelete delete = new HttpDelete(inUrl);
		
		// see if we have to add extras to the header:
		if (inExtraHeaders != null){
			for (String key : inExtraHeaders.keySet()){
				delete.addHeader(key, inExtraHeaders.get(key));
			}
		}

		try {
			HttpResponse response = client.execute(delete);
			// An answer with no body (such as 204 No Content) has no entity and gives "".
			if (response.getEntity() == null){
				return result;
			}
			
			BufferedReader reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent(), "UTF-8" ) );
			
			String temp = "";
			while ((temp = reader.readLine()) != null){
				result = result + temp;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		finally {
			client.getConnectionManager().shutdown();
		}
		
		// return the result for handling:
		return result;
	}
}
