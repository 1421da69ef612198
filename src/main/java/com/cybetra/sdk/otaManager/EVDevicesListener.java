/*
 * A package-private callback for the account lookup that answers with a boolean either way.
 */
package com.cybetra.sdk.otaManager;

/**
 * Answer of the account lookup: whether the device is in the caller's account.
 */
interface EVDevicesListener {
    void onSuccess(boolean isDeviceAdded);

    void onFailure(boolean isDeviceAdded);
}
