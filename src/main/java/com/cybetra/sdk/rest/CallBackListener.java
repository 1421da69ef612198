package com.cybetra.sdk.rest;

/**
 * Result of an HTTP request. Both methods run on the main thread.
 */
public interface CallBackListener {
    /**
     * The request answered 200; response is the body (for VerifyHttpURL, the URL checked).
     */
    void onSuccess(String response);

    /**
     * Any other outcome; error describes it.
     */
    void onFailure(String error);
}
