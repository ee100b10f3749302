/*
 * Builds a container request from the extras passed by the previous screen and five metal
 * checkboxes, then posts it as JSON to the server. onCreate reads the recycler id, user details
 * and container types from the intent and widens each checkbox's left padding. The submit button
 * assembles the JSON string on the UI thread, and a new thread posts it. The first line of the
 * reply is parsed for a title and a message, which are shown on the UI thread in a dialog whose
 * only button returns to MainActivity. Encoding, protocol, I/O and JSON failures are only logged,
 * so no dialog appears after them.
 */
package com.braleria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.braleria.model.ServerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Activity that displays a list of scrap metals to the user and posts their container request to the Server via json.
 * 
 */
public class ContainerMetalActivity extends Activity
{
	public static final String RECYCLER_ID = "com.braleria.android.containermetalactivity.recyclerId";
	/**
	 * Each entry of this string array has the form "id::::count"; getContainerJson splits it at
	 * the first SEPARATOR.
	 */
	public static final String CONTAINER_TYPES = "com.braleria.android.containermetalactivity.types";
	public static final String USER_NAME = "com.braleria.android.containermetalactivity.name";
	public static final String USER_EMAIL = "com.braleria.android.containermetalactivity.email";
	public static final String USER_PHONE = "com.braleria.android.containermetalactivity.phone";
	public static final String SEPARATOR = "::::";
	/**
	 * These keys include their quotes so they can be pasted straight into the hand-built JSON
	 * text.
	 */
	private static final String JSON_CONTAINERS = "\"containers\"";
	private static final String JSON_CONTAINER_ID = "\"containerID\"";
	private static final String JSON_CONTAINER_COUNT = "\"quantity\"";
	private static final String JSON_NAME = "\"name\"";
	private static final String JSON_EMAIL = "\"email\"";
	private static final String JSON_PHONE = "\"phone\"";
	private static final String JSON_RECYCLER = "\"recyclerID\"";
	private static final String JSON_METAL_STEEL = "\"metalSteelIron\"";
	private static final String JSON_METAL_COPPER = "\"metalCopperPipe\"";
	private static final String JSON_METAL_WIRE = "\"metalInsulatedWire\"";
	private static final String JSON_METAL_ALUMINUM = "\"metalAluminum\"";
	private static final String JSON_METAL_OTHER = "\"metalOther\"";
	/**
	 * Keys read from the server's reply object; postJson supplies defaults when either is absent.
	 */
	private static final String RESPONSE_TITLE_KEY = "MessageTitle";
	private static final String RESPONSE_MESSAGE_KEY = "Message";
	private CheckBox mSteelIron;
	private CheckBox mCopperPipe;
	private CheckBox mWire;
	private CheckBox mAluminum;
	private CheckBox mOther;
	private String[] mContainerTypes;
	private String mName;
	private String mEmail;
	private String mPhone;
	private String mRecyclerId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.container_metal_screen);
		
		findViewById(R.id.cform3_back_to_main).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContainerMetalActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.container_submit_request).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The string is built before the thread starts, so the checkbox states are read on
				// the UI thread at the moment of the click.
				final String json = constructJson();
				// The post waits on the network, so it runs off the UI thread.
				new Thread() {
					@Override
					public void run() {
						postJson(json);
					}
				}.start();
			}
		});
		
		// These values are read once here and used unchanged by every later submit.
		Bundle params = getIntent().getExtras();
		mRecyclerId = params.getString(RECYCLER_ID);
		mPhone = params.getString(USER_PHONE);
		mName = params.getString(USER_NAME);
		mEmail = params.getString(USER_EMAIL);
		mContainerTypes = params.getStringArray(CONTAINER_TYPES);
		
		// Extra left padding of 12dp, converted to pixels
		final float scale = this.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 12 * 1.5 +
		// 0.5 = 18.5, which becomes 18.
		final int padding = (int) (12 * scale + 0.5f);
		
		mSteelIron = (CheckBox) findViewById(R.id.cbox_1);
		mSteelIron.setPadding(mSteelIron.getPaddingLeft() + padding, mSteelIron.getPaddingTop(),
				mSteelIron.getPaddingRight(), mSteelIron.getPaddingBottom());
		mCopperPipe = (CheckBox) findViewById(R.id.cbox_2);
		mCopperPipe.setPadding(mCopperPipe.getPaddingLeft() + padding, mCopperPipe.getPaddingTop(),
				mCopperPipe.getPaddingRight(), mCopperPipe.getPaddingBottom());
		mWire = (CheckBox) findViewById(R.id.cbox_3);
		mWire.setPadding(mWire.getPaddingLeft() + padding, mWire.getPaddingTop(),
				mWire.getPaddingRight(), mWire.getPaddingBottom());
		mAluminum = (CheckBox) findViewById(R.id.cbox_4);
		mAluminum.setPadding(mAluminum.getPaddingLeft() + padding, mAluminum.getPaddingTop(),
				mAluminum.getPaddingRight(), mAluminum.getPaddingBottom());
		mOther = (CheckBox) findViewById(R.id.cbox_5);
		mOther.setPadding(mOther.getPaddingLeft() + padding, mOther.getPaddingTop(),
				mOther.getPaddingRight(), mOther.getPaddingBottom());
	}
	
	private String constructJson()
	{
		// The parts go in the order containers, email, name, phone, recycler, metals, with a comma
		// after each part except the last; getCheckedMetalsJson adds no trailing comma.
		String json = "{";
		json += getContainerJson() + ",";
		json += getEmailJson() + ",";
		json += getNameJson() + ",";
		json += getPhoneJson() + ",";
		json += getRecyclerIdJson() + ",";
		json += getCheckedMetalsJson();
		json += "}";
		return json;
	}

	private String getContainerJson() 
	{
		String json = "\"containers\":[";
		
		// Example: {"4::::2", "7::::1"} gives
		// "containers":[{"containerID":4,"quantity":2},{"containerID":7,"quantity":1}]. The id and
		// count are inserted unquoted, exactly as given. An empty array gives "containers":[].
		for (int i = 0; i < mContainerTypes.length; i++) {
			String current = mContainerTypes[i];
			int separatorIndex = current.indexOf(SEPARATOR);
			String id = current.substring(0, separatorIndex);
			String count = current.substring(separatorIndex + SEPARATOR.length(), current.length());
			json += "{" + JSON_CONTAINER_ID + ":" + id + ",";
			json += JSON_CONTAINER_COUNT + ":" + count + "}";
			
			// The comma is added only between entries, so the array has no trailing comma.
			if (i != mContainerTypes.length - 1) {
				json += ",";
			}
		}
				
		json += "]";
		return json;
	}
	
	private String getEmailJson()
	{
		// JSONObject.quote adds the surrounding quotes and escapes characters such as quotes
		// inside the user's text.
		return JSON_EMAIL + ":" + JSONObject.quote(mEmail);
	}
	
	private String getNameJson()
	{
		return JSON_NAME + ":" + JSONObject.quote(mName);
	}
	
	private String getPhoneJson()
	{
		return JSON_PHONE + ":" + JSONObject.quote(mPhone);
	}
	
	private String getRecyclerIdJson()
	{
		// Unlike the user fields, the recycler id is inserted without quotes, as the container ids
		// are.
		return JSON_RECYCLER + ":" + mRecyclerId;
	}
	
	private String getCheckedMetalsJson()
	{
		String json = "";
		json += JSON_METAL_STEEL + ":" + (mSteelIron.isChecked() ? "1" : "0") + ",";
		json += JSON_METAL_COPPER + ":" + (mCopperPipe.isChecked() ? "1" : "0") + ",";
		json += JSON_METAL_WIRE + ":" + (mWire.isChecked() ? "1" : "0") + ",";
		json += JSON_METAL_ALUMINUM + ":" + (mAluminum.isChecked() ? "1" : "0") + ",";
		
		// When none of the four named metals is checked, metalOther is sent as 1 whatever mOther's
		// state is. For example, with no box checked the request reads steel, copper, wire and
		// aluminum as 0 and other as 1.
		if (!mSteelIron.isChecked() && !mCopperPipe.isChecked() && 
				!mWire.isChecked() && !mAluminum.isChecked()) {
			json += JSON_METAL_OTHER + ":1";
		}
		else {
			json += JSON_METAL_OTHER + ":" + (mOther.isChecked() ? "1" : "0");
		}
		
		return json;
	}
	
	private void postJson(String jsonPostMessage)
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(ServerInfo.getContainerPostUrl());
		
        try {            
        	// The body is sent as UTF-8 and marked as JSON, so that non-ASCII names and emails
        	// reach the server intact.
        	StringEntity entity = new StringEntity(jsonPostMessage, "UTF-8");
        	entity.setContentType("application/json;charset=UTF-8");
            entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
            
            post.setEntity(entity);        
            
        	HttpResponse response = httpClient.execute(post);
        	
        	String responseJson = "";
        	BufferedReader reader = new BufferedReader(new InputStreamReader(
        			response.getEntity().getContent(), "UTF-8"));

        	// Only the first line of the body is parsed, so the response must be a single-line
        	// JSON object. A missing key falls back to the default title or message. An empty body
        	// fails to parse like any other text that is not JSON.
        	responseJson = reader.readLine();
        	
        	JSONObject jo = new JSONObject(responseJson == null ? "" : responseJson);
        	final String title = jo.optString(RESPONSE_TITLE_KEY, "Oops!");
        	final String msg = jo.optString(RESPONSE_MESSAGE_KEY, "An error has occurred. Please try again later.");

        	// The dialog has to be built on the UI thread, so the worker thread posts the parsed
        	// values there.
        	runOnUiThread(new Runnable() {
        		public void run() {
        			handleJsonResponse(title, msg);
        		}
        	});
        } 
        catch(UnsupportedEncodingException e) {
            // After any failure the user sees no dialog and stays on this screen, where submit can
            // be pressed again.
            Log.e("UnsupportedEncodingException", e.getMessage());
        } 
        catch(ClientProtocolException e) {
            Log.e("ClientProtocolException", e.getMessage());
        } 
        catch(IOException e){
            Log.e("IoException", e.getMessage());
        }
		catch(JSONException e) {
			Log.e("JsonException", e.getMessage());
		}
		finally {
			// Closes the connection and with it the response stream.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	private void handleJsonResponse(String title, String message)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// The back key cannot dismiss the dialog. Its only button returns to MainActivity, and
		// FLAG_ACTIVITY_CLEAR_TOP drops the request screens above it.
		dialog.setCancelable(false);
		dialog.setPositiveButton("Back to Main", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
				Intent intent = new Intent(ContainerMetalActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}
}
