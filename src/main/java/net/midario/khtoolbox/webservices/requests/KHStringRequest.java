/*
 * Sends one HTTP request whose method is chosen from the builder's protocol, with an optional
 * string body for PUT and POST, and stores either the response or an error message for callers to
 * read afterwards. execute builds the request through one of the construct methods, each of which
 * adds headers first, then runs it on the client from the base class; getHttpResponse and
 * getErrorMessage report the outcome.
 */
package net.midario.khtoolbox.webservices.requests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class KHStringRequest extends KHBaseRequest
{	
	private String _payload ;
	private String _contentType ;
	/**
	 * payload may be null, and then PUT and POST are sent with no body.
	 */
	KHStringRequest(KHRequestBuilder builder, String payload, String contentType)
	{
		super(builder);
		_payload = payload ;
		_contentType = contentType ;
	}
	KHStringRequest(KHRequestBuilder builder, String contentType)
	{
		this(builder, null, contentType) ;
	}
	@Override
	public void execute() 
	{
		DefaultHttpClient httpClient = getConnectionClient() ;
		
		HttpUriRequest request = null ;
		// Any protocol other than PUT, POST or DELETE, including null, falls through to GET.
		if (_protocol == KHRequestBuilder.RequestProtocol.PUT)
		{
			request = constructPutRequest() ;
		}
		else if (_protocol == KHRequestBuilder.RequestProtocol.POST)
		{
			request = constructPostRequest() ;
		}
		else if (_protocol == KHRequestBuilder.RequestProtocol.DELETE)
		{
			request = constructDeleteRequest() ;
		}
		else
		{
			request = constructGetRequest() ;
		}
		try 
		{
		// On failure _response keeps its earlier value and only _errorMessage is set;
		// SocketTimeoutException must be caught before IOException because it is a subclass of it.
		_response = httpClient.execute(request) ;
		} 
		catch (ClientProtocolException e) 
		{
			_errorMessage = e.getMessage() ;
			
		} 
		catch (SocketTimeoutException ste) 
		{
			_errorMessage = ste.getMessage() ;
		}
		catch (IOException e) 
		{
			
			_errorMessage = e.getMessage() ;
		}
	}
	private HttpUriRequest constructDeleteRequest() 
	{
		HttpDelete httpDelete = new HttpDelete(_url) ;
		addHeadersToMethod(httpDelete) ;
		return httpDelete ;
	}
	private HttpUriRequest constructPostRequest() 
	{
		HttpPost httpPost = new HttpPost(_url) ;
		addHeadersToMethod(httpPost) ;
		if (_payload != null)
		{
			try 
			{
				// The content type given to the constructor becomes the body's MIME type, and the
				// text is encoded as UTF-8.
				StringEntity stringEntity = new StringEntity(_payload, _contentType, "UTF-8") ;
				
				httpPost.setEntity(stringEntity) ;
			} 
			catch (UnsupportedEncodingException e) 
			{
				// The request is sent without a body.
			}
		}
		return httpPost ;
	}
	private HttpUriRequest constructGetRequest() 
	{
		HttpGet httpGet = new HttpGet(_url) ;
		addHeadersToMethod(httpGet) ;
		return httpGet ;
	}
	private HttpUriRequest constructPutRequest() 
	{
		HttpPut httpPut = new HttpPut(_url) ;
		addHeadersToMethod(httpPut) ;
		
		if (_payload != null)
		{
			try 
			{
				StringEntity stringEntity = new StringEntity(_payload, _contentType, "UTF-8") ;
				
				httpPut.setEntity(stringEntity) ;
			} 
			catch (UnsupportedEncodingException e) 
			{
				// The request is sent without a body.
			}
		}
		return httpPut ;
	}
	@Override
	public String getChildRequestName() 
	{
		// For example, protocol POST with content type "application/json" gives "POST <priority>
		// priority application/json request"; a null protocol yields "Unknown" followed by two
		// spaces.
		String requestName = _protocol == null ? "Unknown ": _protocol.toString() ;
		requestName += " " + getPriority() + " priority " ;
		requestName += _contentType ;
		requestName += " request" ;
		return requestName ;
	}
	@Override
	public boolean isValidRequest() 
	{
		// No field is checked, so every instance counts as valid.
		return true ;
	}
	@Override
	public String getErrorMessage() 
	{
		return _errorMessage ;
	}
	@Override
	public HttpResponse getHttpResponse() 
	{
		return _response ;
	}
}
