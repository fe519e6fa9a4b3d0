/*
 * Receives a request's outcome: a typed result with its status code and flag, or the error type of
 * a failure.
 */
package com.cynorix.iptvsmarterstvbox.network;

public interface ResponseCallback<T> {
    void onServerCheckResponse(T result, int statusCode, boolean status);

    void onRequestFailed(int errorType);
}
