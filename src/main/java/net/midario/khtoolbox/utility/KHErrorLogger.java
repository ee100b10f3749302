/*
 * Sends logging data as JSON to a relay endpoint, one PUT request per recipient, through the
 * shared KHInternetRequestController. log checks its arguments on the caller's thread. A new
 * thread then turns the map into a JSON object, wraps it with each address and the subject, and
 * queues a low-priority request carrying the fixed header map. Two flags, both off by default,
 * gate local Log output: one covers problems while building requests, the other covers server
 * replies handled by the shared callback.
 */
package net.midario.khtoolbox.utility;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midario.khtoolbox.webservices.requests.KHInternetRequestCallback;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestController;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * This class currently only documents handled/caught errors. It
 * is configured to handle logging for both errors/exceptions that
 * occur internally as well as issues identified by the server.
 * 
 * 
 * */



public class KHErrorLogger 
{

	//Constants for creating the payload
	private static final String JSON_KEY_EMAIL = "mailto";
	private static final String JSON_KEY_SUBJECT = "subject";
	/**
	 * Each payload holds the address, the subject and, under this key, the whole loggingInfo map
	 * as a nested object.
	 */
	private static final String JSON_KEY_LOG_DATA = "values";

	/**
	 * These are set once in the constructor and reused by every request that the worker threads
	 * queue.
	 */
	private final String URL_FOR_ERROR_LOGGING;
	private final HashMap<String, String> HEADERS;
	private final KHInternetRequestCallback REQUEST_CALLBACK;
	
	/**
	 * Both flags are read when each check runs, not captured when log is called.
	 */
	private boolean _logControllerErrors;
	private boolean _logCallbacksFromServer;
	
	
	public KHErrorLogger() {
		// The endpoint comes from the khtoolbox.relay.url system property, with a built-in address
		// used when the property is unset.
		this(System.getProperty("khtoolbox.relay.url", "https://relay.example/api/relayThis"));
	}
	
	public KHErrorLogger(String urlToPing) {

		this.URL_FOR_ERROR_LOGGING = urlToPing;
		this.HEADERS = new HashMap<String,String>();
		// Every request built by this instance carries this header map.
		HEADERS.put("kh-relay-apikey","YOUR_RELAY_API_KEY");

		// This callback is shared by all requests from this instance. It only writes to Log, and
		// does nothing unless server-callback logging is on.
		this.REQUEST_CALLBACK = new KHInternetRequestCallback() {
			@Override
			public void handleResponse(HttpResponse response) {
				if (_logCallbacksFromServer) {
					// A 200 reply logs its body. Any other status goes to handleError with its
					// code, and if reading the status throws, the exception message goes there
					// instead.
					if (KHInternetRequestController.doesMatchHttpResponse(response, 200)) {
						String str = KHInternetRequestController.getStringFromHttpEntity(response.getEntity());
						Log.e("Server status 200", " " + str);
					} else {
						try {
							StatusLine sl = response.getStatusLine();
							handleError("Return status from webservice was: " + sl.getStatusCode());
						} catch (Exception e) {
							handleError(e.getMessage());
						}
					}
				}
			}
			@Override
			public void handleError(String error) {
				if (_logCallbacksFromServer) {
					Log.e("Server callback error", error);
				}
			}
		};
		
		this._logControllerErrors = false;
		this._logCallbacksFromServer = false;
		
	}
	
	public boolean isLoggingControllerErrors() {
		return _logControllerErrors;
	}
	
	/**
	 * Returns this so setters and log calls can be chained.
	 */
	public KHErrorLogger setIsLoggingControllerErrors(boolean logControllerErrors) {
		this._logControllerErrors = logControllerErrors;
		return this;
	}
	
	
	
	public boolean isLoggingServerCallbacks() {
		return _logCallbacksFromServer;
	}
	
	public KHErrorLogger setIsLoggingServerCallbacks(boolean logCallbacksFromServer) {
		this._logCallbacksFromServer = logCallbacksFromServer;
		return this;
	}
	
	
	
	
	
	public KHErrorLogger log(String email, String subject, Map<String, String> loggingInfo) {
		// Wraps the single address in a one-element list so it follows the same validation and
		// sending path.
		return log(Arrays.asList(email), subject, loggingInfo);
	}
	
	public KHErrorLogger log(final List<String> emails, final String subject, final Map<String, String> loggingInfo) {
		
		// The checks run in order: emails, then subject, then loggingInfo. The first failure logs
		// its reason if controller logging is on, and nothing is sent, but this is still returned.
		if (emails != null && emails.size() != 0) {
			if (subject != null && !subject.equals("")) {
				if (loggingInfo != null && loggingInfo.size() != 0) {
					
					// Building and queueing happen off the caller's thread, so log returns at once
					// and reports no outcome of the send.
					Thread t = new Thread() {
						
						@Override
						public void run() {

							//create a json object with all our logging data
							JSONObject loggingData = new JSONObject();
							for (String key : loggingInfo.keySet()) {
								// A key whose put fails is skipped, and the remaining keys are
								// still added.
								try {
									loggingData.put(key, loggingInfo.get(key));
								} catch (JSONException e) {
									if (_logControllerErrors) {
										Log.e("error constructing json log payload", "The key \"" + key + "\" produces: " + e.getMessage());
									}
								}
							}

							//start the internet controller
							KHInternetRequestController controller = KHInternetRequestController.getInstance();
							
							//send out an email for each recipient
							for (String email : emails) {
								// Each recipient gets a fresh payload. Each put is guarded
								// separately, so one failed field does not stop the others.
								JSONObject json = new JSONObject();
								try {
									json.put(JSON_KEY_EMAIL, email);
								} catch (Exception e) {
									if (_logControllerErrors) {
										Log.e("error adding email to json payload", "error: " + e.getMessage());
									}
								}
								try {
									json.put(JSON_KEY_SUBJECT, subject);
								} catch (Exception e) {
									if (_logControllerErrors) {
										Log.e("error adding subject to json payload", "error: " + e.getMessage());
									}
								}
								try {
									json.put(JSON_KEY_LOG_DATA, loggingData);
								} catch (Exception e) {
									if (_logControllerErrors) {
										Log.e("error adding log data to json payload", "error: " + e.getMessage());
									}
								}
								// For three addresses, three PUT requests are queued, each with
								// the same subject and values object and an 8-second timeout. A
								// failure here skips only that recipient.
								try {
									KHRequestBuilder builder = 
											new KHRequestBuilder(URL_FOR_ERROR_LOGGING,
																		REQUEST_CALLBACK, 
																		KHRequestBuilder.RequestProtocol.PUT);
									builder.setPriority(KHRequestBuilder.RequestPriority.LOW);
									builder.setHeaders(HEADERS);
									builder.setCanBeDuplicated(true);
									builder.setTimeoutInSeconds(8f);	//short timeout for log requests
									controller.addRequest(builder.buildJsonRequestWithPayload(json));
								} catch (Exception e) {
									if (_logControllerErrors) {
										Log.e("error creating internet request", "error: " + e.getMessage());
									}
								}
							}
						}
					};
					t.start();
					
					
				} else {
					if (_logControllerErrors) {
						Log.e("error with log arguments", "no useful logging info provided");
					}
				}
			} else {
				if (_logControllerErrors) {
				Log.e("error with log arguments", "subject line empty or null");
				}
			}
		} else {
			if (_logControllerErrors) {
				Log.e("error with log arguments", "not a single email address");
			}
		}
		return this;
	}

}
