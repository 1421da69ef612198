/*
 * A callback interface with a single method, so a lambda can serve as the listener.
 */
package com.cybetra.sdk.accountManager;

/**
 * Called once a token has been verified. Failures go to the caller's handler instead.
 */
@FunctionalInterface
public interface TokenListener {
    void onSuccess(String response);
}
