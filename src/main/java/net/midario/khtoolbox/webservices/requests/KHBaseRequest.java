package net.midario.khtoolbox.webservices.requests;

import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base class for KHInternetRequests
 *
 */
abstract class KHBaseRequest implements KHInternetRequest {
    /**
     * The URL for this Request
     */
    protected String _url;

    /**
     * The KHInternetRequestCallback for this Request
     */
    private KHInternetRequestCallback _callback;

    /**
     * The KHRequestBuilder.RequestProtocol for this Request
     */
    protected KHRequestBuilder.RequestProtocol _protocol;

    /**
     * The KHRequestBuilder.RequestPriority for this Request
     */
    private KHRequestBuilder.RequestPriority _priority;

    /** If true, this Request can be added to the KHInternetRequestController
     * wait list multiple times.  If false, that Request can be on the wait
     * list only once. */
    private boolean _canBeDuplicated;

    /**
     * If the Request's server response takes longer than this number of
     * seconds, the Request is counted as timed-out and a "Socket Timeout"
     * is returned as an error.
     */
    private float _timeoutInSeconds;

    /**
     * The header data for the Request
     */
    private HashMap<String, String> _header;

    /**
     * The time that the creation of this object took place.
     */
    private long _creationTime;

    /**
     * Holds the error message returned from the server when a HttpResponse cannot be created.
     */
    protected String _errorMessage;

    /**
     * The KHInternetRequest's _response stored as a HttpResponse.  This is processed as the
     * KHInternetRequest is executed.  If this a raw response is needed by the implementing
     * class, the {@link #getHttpResponse()} call in each concrete implementation is needed.
     */
    protected HttpResponse _response;

    /**
     * Base class constructor for KHInternetRequests; pulls construction
     * parameters out of the KHRequestBuilder, if need be, and
     * sets defaults where none exist.
     * @param builder the {@link KHRequestBuilder}
     */
    protected KHBaseRequest(KHRequestBuilder builder) {
        _url = builder.getUrl();
        _callback = builder.getCallback();
        _protocol = builder.getRequestProtocol();
        _priority = builder.getPriority();
        // setPriority accepts null, so a missing priority is replaced here. Without a value, the
        // controller's comparator could not rank this request against HIGH or LOW requests.
        if (_priority == null) {
            _priority = KHRequestBuilder.RequestPriority.NORMAL;
        }
        _canBeDuplicated = builder.isCanBeDuplicated();
        _timeoutInSeconds = builder.getTimeoutInSeconds();
        _header = builder.getHeaders();

        // Wall-clock milliseconds. The controller uses this to keep FIFO order within one
        // priority, so two requests created in the same millisecond compare as equal.
        _creationTime = (new Date()).getTime();
        _errorMessage = null;
        _response = null;
    }

    @Override
    public long getCreationTime() {
        return _creationTime;
    }

    @Override
    public KHRequestBuilder.RequestPriority getPriority() {
        return _priority;
    }

    @Override
    public boolean canDuplicate() {
        return _canBeDuplicated;
    }

    @Override
    public void executeRequest() {
        // The controller's download thread calls this. The result is kept in _response and
        // _errorMessage for processResults, which runs later on the processing thread.
        execute();
    }

    @Override
    public void processResults() {
        // An error message outranks any response, and an empty string counts as no error. Exactly
        // one callback method is called, once per call.
        if (_errorMessage != null && !_errorMessage.equals("")) {
            _callback.handleError(getErrorMessage());
        } else if (_response == null) {
            // Reached when execution left neither an error nor a response, for example an
            // exception whose getMessage() was null.
            _callback.handleError("The Request's response resulted in an empty InputStream.");
        } else {
            _callback.handleResponse(getHttpResponse());
        }
    }

    @Override
    public String getDescription() {
        return toString();
    }

    /**
     * Configures and returns a DefaultHttpClient with the timeout values set for this instance.
     * @return a DefaultHttpClient instance with the timeout values set for this instance.
     */
    protected DefaultHttpClient getConnectionClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        // Seconds are converted to whole milliseconds and truncated: 2.0 gives 2000 ms, 0.0004
        // gives 0. HttpClient reads 0 as no timeout. The same value bounds both connecting and
        // waiting for data.
        HttpConnectionParams.setConnectionTimeout(params, (int)(_timeoutInSeconds * 1000));
        HttpConnectionParams.setSoTimeout(params, (int)(_timeoutInSeconds * 1000));

        return httpClient;
    }

    /**
     * Populates a HttpMessage with the headers given to the Builder.
     * @param method the HttpMessage to which to apply the headers.
     */
    protected void addHeadersToMethod(HttpMessage method) {
        if (_header != null) {
            // addHeader appends rather than replaces, so calling this twice on one message sends
            // each header twice.
            for(String key: _header.keySet()) {
                method.addHeader(key, _header.get(key));
            }
        }
    }

    /**
     * Returns false if the instance variables of the KHInternetRequest are invalid to procedure
     * the request.
     * @return whether or not the KHInternetRequest is a valid request to make.
     */
    public abstract boolean isValidRequest();

    /**
     * Returns the name of the concrete class, usually for logging purposes.
     * @return the name of the concrete class, for logging purposes only
     */
    public abstract String getChildRequestName();

    /**
     * Returns a String of all important Request data, for debugging and logging purposes.
     * @return a String of all important Request data, for debugging and logging purposes.
     */
    public String toString() {
        // getDescription returns this text as well.
        return getChildRequestName() + " from " + _url;
    }

    /**
     * Two Requests are considered equal if their URL and
     * RequestProtocols match.
     *
     * @param o the object in question
     * @return true when both Requests are of the same server URL and Request Protocol
     */
    public boolean equals(Object o) {
        boolean matches = false;
        if (o != null && o instanceof KHBaseRequest) {
            KHBaseRequest request = (KHBaseRequest) o;

            // _url is never null for builder-made requests, because the builder constructor
            // rejects it. Priority, payload and headers are ignored, so the controller treats such
            // requests as duplicates.
            if (_url.equals(request._url) && _protocol == request._protocol) {
                matches = true;
            }
        }

        return matches;
    }

    /**
     * Hash code based on the URL and RequestProtocol, consistent with {@link #equals(Object)}.
     * @return  a hash code value for this KHBaseRequest
     */
    public int hashCode() {
        // Equal requests share URL and protocol, so they share this hash. With a URL hash of h,
        // GET gives h-3, POST h-2, PUT h-1 and DELETE stays h.
        int hashCode = _url.hashCode();
        if (_protocol == KHRequestBuilder.RequestProtocol.GET) {
            hashCode -= 3;
        } else if (_protocol == KHRequestBuilder.RequestProtocol.POST) {
            hashCode -= 2;
        } else if (_protocol == KHRequestBuilder.RequestProtocol.PUT) {
            hashCode -= 1;
        }

        return hashCode;
    }

    /**
     * Actually fires off the HttpUriRequest and handles the response, storing any HttpResponse
     * from the server call, or an error if the response could not be achieved.
     */
    public abstract void execute();

    /**
     * Returns the HttpResponse from the server call, or null in case of error.
     * @return the HttpResponse from the server call, or null in case of error.
     */
    public abstract HttpResponse getHttpResponse();

    /**
     * If an error in execution was encountered, then an error string will be returned by this.
     * @return an error String if it exists.
     */
    public abstract String getErrorMessage();
}
