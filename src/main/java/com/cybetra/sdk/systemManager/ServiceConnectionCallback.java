/*
 * A callback with one method per bind outcome: connected, disconnected, or the token refused.
 */
package com.cybetra.sdk.systemManager;

/**
 * Connection state of a bound service of the secure app.
 */
public interface ServiceConnectionCallback {
    void onServiceConnected();

    void onServiceDisconnected();

    /**
     * The service refused the access token (it answered the bind with a null binder).
     */
    void onTokenVerifyFailed();
}
