package com.cybetra.sdk.otaManager;

/**
 * OS360 subscription status of the device, "ACTIVE" or "INACTIVE".
 */
interface OS360Listener {
    void onSuccess(String status);

    void onFailure(String status);
}
