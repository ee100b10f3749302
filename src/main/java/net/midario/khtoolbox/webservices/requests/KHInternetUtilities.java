package net.midario.khtoolbox.webservices.requests;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * KHInternetUtilities contains static utility methods that don't apply to any one KHInternetRequest.
 * It also contains the {@link HttpStatusBlock} enumeration for grouping HTTP Status codes together.
 * 
 */
public class KHInternetUtilities {

	/**
	 * A private utility class constructor so we don't have to worry about
	 * other Java developers thinking this is a class they should instantiate.
	 * @throws RuntimeException always
	 */
	@SuppressWarnings("unused")
	private KHInternetUtilities() {
		// Throwing here also blocks construction through reflection.
		throw new RuntimeException("Nope.");
	}

	/**
	 * Checks to see if the HTTP status code for the {@link HttpResponse} reports as being successful
	 * or not.  This is useful for those KHInternetRequest classes where more than one status code
	 * exists for successful reports.
	 * @param response the HttpResponse whose status code is checked
     * @return true if the @response code reports as a 2xx HTTP Status code.
	 */
	public static boolean isServerResponseSuccessful(HttpResponse response) {
		if (response != null) {
			StatusLine sl = response.getStatusLine();
			if (sl != null) {
				// Any status from 200 to 299 inclusive counts, not just 200.
				return HttpStatusBlock.SUCCESS.isStatusWithinBlock(sl.getStatusCode());
			}
		}
		return false;
	}

	/**
	 * Enumeration holding the status code ranges for the various categories of HTTP status code
	 * responses.
	 */
	public enum HttpStatusBlock {
		SUCCESS(200, 299),
		REDIRECTION(300, 399),
		CLIENT_ERROR(400, 499),
		SERVER_ERROR(500,599);
		
		private final int _low;
		private final int _high;
		
		HttpStatusBlock(int low, int high) {
			_low = low;
			_high = high;
		}
		
		/**
		 * The ranges do not overlap, so the first match is the only one. Codes outside 200–599,
		 * such as 100 or 600, return null.
		 */
		public static HttpStatusBlock getStatusBlockForStatus(int status) {
			HttpStatusBlock block = null;
			for (HttpStatusBlock hsb: HttpStatusBlock.values()) {
				if (hsb.isStatusWithinBlock(status)) {
					block = hsb;
					break;
				}
			}
			return block;
		}
		
		public boolean isStatusWithinBlock(int status) {
			// Both bounds are inclusive: 299 is SUCCESS and 300 is REDIRECTION.
			return (status >= _low && status <= _high);
		}
	}
}
