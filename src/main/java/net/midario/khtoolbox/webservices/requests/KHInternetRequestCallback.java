package net.midario.khtoolbox.webservices.requests;

import org.apache.http.HttpResponse;

/**
 * Receives the outcome of a KHInternetRequest: exactly one of these is called per request.
 */
public interface KHInternetRequestCallback {
    /**
     * @param response the server's response
     */
    void handleResponse(HttpResponse response);

    /**
     * @param error what went wrong
     */
    void handleError(String error);
}
