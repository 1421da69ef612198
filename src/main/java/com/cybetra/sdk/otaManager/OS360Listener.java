/*
 * A package-private callback that receives the subscription status as text, on success and on
 * failure.
 */
package com.cybetra.sdk.otaManager;

/**
 * OS360 subscription status of the device; only "ACTIVE" (any case) counts as active. Other answers
 * include "INACTIVE", "EXPIRED", "NO DETAILS" or the server's os360Status.
 */
interface OS360Listener {
    void onSuccess(String status);

    void onFailure(String status);
}
