/*
 * Checks network reachability by sending an HTTP GET and counting only a 200 status as reachable.
 * Each blocking call builds and shuts down its own client. The nonblocking variants run the same
 * check on a new thread.
 */
package net.midario.khtoolbox.utility;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class KHReachability
{

	private static final String DEFAULT_HOST_NAME = System.getProperty("khtoolbox.reachability.host", "www.status.example/1.txt");
	private static final int DEFAULT_TIMEOUT = 3; //seconds


	public static boolean isReachable() {
		return isReachable(DEFAULT_HOST_NAME, DEFAULT_TIMEOUT);
	}


	public static boolean isReachable(String hostname, int secondsForTimeout) {
		boolean reachable = false;

		DefaultHttpClient dhc = new DefaultHttpClient();
		HttpParams params = dhc.getParams();
		// Seconds become milliseconds for both the connect and read timeouts, so the default 3
		// gives 3000 ms each. The two limits apply separately, so one call can take longer than
		// secondsForTimeout.
		HttpConnectionParams.setConnectionTimeout(params, (secondsForTimeout * 1000));
		HttpConnectionParams.setSoTimeout(params, (secondsForTimeout * 1000));
		HttpGet mHttpGet;
		if (hostname.contains("http")) {
			mHttpGet = new HttpGet(hostname);
		} else {
			mHttpGet = new HttpGet("http://" + hostname);
		}
		HttpResponse mHttpResponse=null;
		// Any failure leaves the response null, which yields false.
		try {
			mHttpResponse = dhc.execute(mHttpGet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ( mHttpResponse != null ) {
			reachable = (mHttpResponse.getStatusLine().getStatusCode() == 200? true : false);
		}
		dhc.getConnectionManager().shutdown();

		return reachable;
	}

	
	
	
	
	@SuppressWarnings("deprecation")
	public static void isReachableNonblock(KHReachable callback) {
		isReachableNonblock(DEFAULT_HOST_NAME, DEFAULT_TIMEOUT, callback);
	}


	@SuppressWarnings("deprecation")
	public static void isReachableNonblock(final String hostname, final int secondsForTimeout, final KHReachable callback) {
		Thread t = new Thread() {
			public void run() {
				boolean reachable = isReachable(hostname, secondsForTimeout);
				// The callback runs on this worker thread, not on the caller's thread.
				callback.reachableResponse(reachable);
			}
		};
		t.start();
	}
	
	public interface KHReachable {
		public void reachableResponse(boolean response);
	}
}
