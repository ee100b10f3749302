package net.midario.khtoolbox.webservices.requests;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Builder class for generating Requests for submission to the
 * KHInternetRequestController.
 *
 */
public final class KHRequestBuilder {
    /**
     * The URL argument passed into the constructor for this KHInternetRequest.
     */
    private String _url;

    /**
     * The KHInternetRequestCallback argument passed into the constructor for this
     * KHInternetRequest.
     */
    private KHInternetRequestCallback _callback;

    /**
     * The RequestProtocol argument passed into the constructor for this
     * KHInternetRequest.
     */
    private RequestProtocol _protocol;

    /**
     * The RequestPriority for this Request, which defaults to
     * NORMAL.
     */
    private RequestPriority _priority;

    /**
     * If true, this Request can be added to the KHInternetRequestController
     * wait list multiple times.  If false, that Request can be on the wait
     * list only once.
     */
    private boolean _canBeDuplicated;

    /**
     * If the Request's server response takes longer than this number of
     * seconds, the Request is counted as timed-out and a "Socket Timeout"
     * is returned as an error.
     */
    private float _timeoutInSeconds;

    /**
     * The header data for the Request.
     */
    private HashMap<String, String> _header;

    /**
     * Constructor for the Builder.
     * @param url the URL of a webservice to be called
     * @param callback the call back object for after success or failure has been returned from the server
     * @param protocol the HTTP protocol (POST, GET, DELETE or PUT) for this request
     * @throws IllegalArgumentException      Throws when the URL is null or {@literal""}, or the callback or protocol is null
     * @throws MalformedURLException         Throws when the URL can't make a valid URL
     */
    public KHRequestBuilder(String url, KHInternetRequestCallback callback, RequestProtocol protocol) throws IllegalArgumentException, MalformedURLException{
        // An empty URL is rejected along with null arguments, so every built request has a
        // non-empty URL for equals() and hashCode().
        if (url == null || url.equals("") || callback == null || protocol == null) {
            throw new IllegalArgumentException("Calls to constructor for RequestBuilder must not be null.");
        }

        // Built only to validate the URL and then discarded; for example, a string with no scheme
        // throws MalformedURLException.
        new URL(url);

        _url = url;
        _callback = callback;
        _protocol = protocol;
        // Defaults are NORMAL priority, a 2-second timeout (2000 ms) and no headers.
        // _canBeDuplicated is left at Java's default of false.
        _priority = RequestPriority.NORMAL;
        _timeoutInSeconds = 2.0f;
        _header = null;
    }

    /**
     * Returns the URL with which this instance of <b>KHRequestBuilder</b>
     * was created.
     * @return the URL with which this instance of <b>KHRequestBuilder</b>
     * was created.
     */
    public String getUrl() {
        return _url;
    }

    /**
     * Returns the KHInternetRequestCallback with which this instance of
     * <b>KHRequestBuilder</b> was created.
     * @return the KHInternetRequestCallback with which this instance of
     * <b>KHRequestBuilder</b> was created.
     */
    public KHInternetRequestCallback getCallback() {
        return _callback;
    }

    /**
     * Returns the RequestProtocol with which this instance of <b>KHRequestBuilder</b>
     * was created.
     * @return the RequestProtocol with which this instance of <b>KHRequestBuilder</b>
     * was created.
     */
    public RequestProtocol getRequestProtocol() {
        return _protocol;
    }

    /**
     * Returns the RequestPriority given to Requests built by this instance of
     * <b>KHRequestBuilder</b>.  Defaults to NORMAL.
     * @return the RequestPriority given to Requests built by this instance of
     * <b>KHRequestBuilder</b>.
     */
    public RequestPriority getPriority() {
        return _priority;
    }

    /**
     * Sets the priority of the KHInternetRequest when the RequestBuilder creates the request.
     * @param priority a {@link RequestPriority}
     * @return self
     */
    public KHRequestBuilder setPriority(RequestPriority priority) {
        // null is accepted here; the request constructor turns it into NORMAL.
        this._priority = priority;

        return this;
    }

    /**
     * isCanBeDuplicated — a query about whether or not this Request can be
     * created and added to the KHInternetRequestController multiple times.
     * @return a boolean flag that indicates whether or not the KHInternetRequest can be duplicated
     */
    public boolean isCanBeDuplicated() {
        return _canBeDuplicated;
    }

    /**
     * If true, this Request can be added to the KHInternetRequestController
     * wait list multiple times.  If false, that Request can be on the wait
     * list only once.
     * @param canBeDuplicated whether or not this Request can be duplicated on the wait list
     * @return self
     */
    public KHRequestBuilder setCanBeDuplicated(boolean canBeDuplicated) {
        _canBeDuplicated = canBeDuplicated;

        return this;
    }

    /**
     * getTimeoutInSeconds — return the timeout value used in the processing
     * of this Request.
     * @return The timeout value used in the processing of this Request.
     */
    public float getTimeoutInSeconds() {
        return _timeoutInSeconds;
    }

    /**
     * If the Request's server response takes longer than this number of
     * seconds, the Request is counted as timed-out and a "Socket Timeout"
     * is returned as an error.

     * @param timeoutInSeconds the timeout in seconds
     * @return self
     */
    public KHRequestBuilder setTimeoutInSeconds(float timeoutInSeconds) {
        // No range check. Whole milliseconds are taken at request time, so values under 0.001
        // become 0, which HttpClient treats as no timeout.
        this._timeoutInSeconds = timeoutInSeconds;

        return this;
    }
    
    /**
     * Returns the header data for the request.
     * @return the header data for the request.
     */
    public HashMap<String, String> getHeaders() {
    	return _header;
    }
    
    /**
     * Sets the header data for the Request.
     * @param header		Header data for a Request
     * @return self
     */
    public KHRequestBuilder setHeaders(HashMap<String, String> header) {
    	// The map reference is shared with every request built afterwards. Changes to it before
    	// execution alter the headers sent.
    	this._header = header;
    	
    	return this;
    }
    
    /**
     * Builds a string-payload Request for transmission to the server.  Generally,
     * the String payload is JSON-formatted from a converted JSONObject object.
     * @param payload       Payload String to be sent to the server with this
     *                      Request.
     * @return a String payload request
     * @throws IllegalArgumentException     for the payload being {@literal(null)} or {@literal("")}
     * @throws IllegalStateException		for an incomplete or invalid KHInternetRequest object
     */
    public KHInternetRequest buildStringRequestWithPayload(String payload) throws IllegalArgumentException, IllegalStateException {
        // An empty body is refused here; buildJsonRequest makes a request with no payload.
        if (payload == null || payload.equals("")) {
            throw new IllegalArgumentException("Argument to RequestBuilder.buildStringRequestWithPayload should not have an empty payload");
        }
        // The content type is always application/json, even when the string is not JSON.
        KHStringRequest stringRequest = new KHStringRequest(this, payload, "application/json");

        if (!stringRequest.isValidRequest()) {
            throw new IllegalStateException("The KHInternetRequest as being built cannot be built in this state.");
        }

        return stringRequest;
    }

    /**
     * Builds a JSON-payload Request for transmission to the server.
     * @param json     	JSONObject to be sent to the server as payload in this
     *                 	Request.
     * @return a JSON payload request
     * @throws IllegalArgumentException     for the JSONObject being {@literal(null)} or the @json payload being {@literal("")}
     * @throws IllegalStateException		for an incomplete or invalid KHInternetRequest object
     */
    public KHInternetRequest buildJsonRequestWithPayload(JSONObject json) throws IllegalArgumentException, IllegalStateException {
        if (json == null) {
            throw new IllegalArgumentException("Argument to RequestBuilder.buildJsonRequestWithPayload should not have a null payload");
        }
        String payload = json.toString();
        // An empty JSONObject prints as "{}", which passes this check.
        if (payload == null || payload.equals("")) {
            throw new IllegalArgumentException("Argument to RequestBuilder.buildJsonRequestWithPayload should not have an empty payload");
        }

        KHStringRequest stringRequest = new KHStringRequest(this, payload, "application/json");

        if (!stringRequest.isValidRequest()) {
            throw new IllegalStateException("The KHInternetRequest cannot be built in this state.");
        }

        return stringRequest;
    }

    /**
     * Builds a BitMap-payload Request for transmission to the server, compressed
     * to the format {@link Bitmap.CompressFormat} with a quality specified in @quality;
     * the value for @quality must be between 0 (low quality, high compression), and
     * 100 (low compression, high quality).  This value will be ignored for
     * {@link Bitmap.CompressFormat}.PNG compression formats.
     * @param bitmap        Bitmap with payload for the Request
     * @param format        CompressFormat.JPEG and CompressFormat.PNG are the only
     *                      supported compression formats.
     * @param quality       Compression quality when converting the Bitmap to the
     *                      CompressFormat specified in @format.
     * @return a Bitmap-payload Request
     * @throws NullPointerException         for the @bitmap is {@literal(null)}
     * @throws IllegalArgumentException     for illegal arguments for the @format and @quality fields
     * @throws IllegalStateException		for an incomplete or invalid KHInternetRequest object
     */
    public KHInternetRequest buildBinaryRequestWithBitmapPayload(Bitmap bitmap,
                                                             Bitmap.CompressFormat format,
                                                             int quality) throws NullPointerException, IllegalArgumentException, IllegalStateException {

        if (bitmap == null) {
            throw new NullPointerException("Bitmap is null.");
        }
        // A null format is refused here too, since it matches neither constant.
        if (format != Bitmap.CompressFormat.JPEG && format != Bitmap.CompressFormat.PNG) {
            throw new IllegalArgumentException("Compression format must be JPG or PNG.");
        }
        // 0 and 100 are both allowed.
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("Compression value must be between 0 and 100, inclussive.");
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compression happens on the calling thread at build time, not when the request executes.
        bitmap.compress(format, quality, bos);
        byte[] payload = bos.toByteArray();

        KHBinaryRequest request = new KHBinaryRequest(this, payload);
        // Validity depends only on protocol, so a builder made with GET or DELETE throws here.
        // execute has not run yet, so the appended message reads "null".
        if (!request.isValidRequest()) {
            throw new IllegalStateException("The KHInternetRequest cannot be built in this state: " + request.getErrorMessage());
        }

        return request;
    }

	/**
     * Builds an empty JSON-payload Request.
     * @return an empty JSON-payload Request based on the settings in the RequestBuilder
     * @throws IllegalStateException for an incomplete or invalid KHInternetRequest object
     */
    public KHInternetRequest buildJsonRequest() throws IllegalStateException {
        // No payload at all, unlike buildStringRequestWithPayload, which rejects an empty one.
        KHStringRequest stringRequest = new KHStringRequest(this, "application/json");

        if (!stringRequest.isValidRequest()) {
            throw new IllegalStateException("The KHInternetRequest as being built cannot be built in this state.");
        }

        return stringRequest;
    }

    /**
     * Supported priorities that a Request may be allocated.
     */
    public enum RequestPriority {
        /**
         * The controller ranks priorities by explicit checks, not by declaration order or ordinal.
         */
        HIGH("high"),     // Perform this call before other priorities
        NORMAL("normal"),  // Handle these by FIFO model
        LOW("low");        // Handle these when there are free cycles

        private final String _description;

        RequestPriority(String description) {
            _description = description;
        }

        /**
         * The lowercase text appears in getChildRequestName output.
         */
        public String toString() {
            return _description;
        }
    }

    /**
     * Supported protocols for the requests.
     */
    public enum RequestProtocol {
        POST("post"),
        GET("get"),
        DELETE("delete"),
        PUT("put");

        private final String _description;

        RequestProtocol(String description) {
            _description = description;
        }

        /**
         * Only used for display; the HTTP method is chosen by comparing enum constants in each
         * request class.
         */
        public String toString() {
            return _description;
        }
    };
}
