package net.midario.khtoolbox.webservices.requests;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Binary Request class.  This class should only be instantiated from
 * the KHRequestBuilder's buildBinaryRequestWithBitmapPayload() call.
 *
 */
class KHBinaryRequest extends KHBaseRequest {
    /** The payload of the binary file */
    private byte[] _payload;

    /**
     * Constructor that should only be called from the RequestBuilder.
     * @param builder               A completely formed Builder for the returned Request.
     * @param payload               The byte[] payload for the returned binary Request.
     */
    KHBinaryRequest(KHRequestBuilder builder, byte[] payload) {
        super(builder);
        // The caller's array reference is kept. Any change to that array before execute alters
        // what is sent.
        _payload = payload;
    }

    @Override
    public void execute() {
        DefaultHttpClient httpClient = getConnectionClient();
        HttpUriRequest request = null;

        // Only PUT and POST produce a request; GET, DELETE or null end in the "Invalid
        // RequestProtocol." error. isValidRequest only rejects GET and DELETE.
        if (_protocol == KHRequestBuilder.RequestProtocol.PUT) {
            request = constructPutRequest();
        } else if (_protocol == KHRequestBuilder.RequestProtocol.POST) {
            request = constructPostRequest();
        }

        if (request != null) {
            try {
                // On any exception _response stays null. A null exception message leaves
                // _errorMessage null, so processResults reports the empty-response error instead.
                _response = httpClient.execute(request);
            } catch (ClientProtocolException e) {
                _errorMessage = e.getMessage();
            } catch (SocketTimeoutException ste) {
                _errorMessage = ste.getMessage();
            } catch (IOException e) {
                _errorMessage = e.getMessage();
            }
        } else {
            _errorMessage = "Invalid RequestProtocol.";
        }
    }

    /**
     * Constructs, populates with header and payload, and returns an HttpPost object for the
     * binary request.
     * @return an HttpPost object
     */
    private HttpUriRequest constructPostRequest() {
        HttpPost post = new HttpPost(_url);

        addHeadersToMethod(post);

        // A null payload still sends the request, just with no body.
        if (_payload != null) {
            ByteArrayEntity entity = new ByteArrayEntity(_payload);
            post.setEntity(entity);
        }

        return post;
    }

    /**
     * Constructs, populates with header and payload, and returns an HttpPut object for the
     * binary request.
     * @return an HttpPut object
     */
    private HttpUriRequest constructPutRequest() {
        HttpPut put = new HttpPut(_url);

        addHeadersToMethod(put);

        if (_payload != null) {
            ByteArrayEntity entity = new ByteArrayEntity(_payload);
            put.setEntity(entity);
        }

        return put;
    }

    @Override
    public String getChildRequestName() {
        String protocolName;

        if (_protocol == null) {
            protocolName = "Unknown ";
        } else {
            protocolName = _protocol.toString();
        }

        // Priority and protocol print in lowercase. POST at NORMAL gives "post normal priority
        // binary request", with two spaces before "binary".
        protocolName += " " + getPriority() + " priority ";

        return protocolName + " binary request";
    }

    @Override
    public boolean isValidRequest() {
        // A null protocol passes this check, but the builder constructor never lets one through.
        return _protocol != KHRequestBuilder.RequestProtocol.GET && _protocol != KHRequestBuilder.RequestProtocol.DELETE;
    }

    @Override
    public String getErrorMessage() {
        return _errorMessage;
    }

    @Override
    public HttpResponse getHttpResponse() {
        return _response;
    }
}
