package com.brivetor.otaupdaterV2;

import com.brivetor.otaupdaterV2.IEloOTACallbacks;

/**
 * Binder contract for the device's OTA updater service, as called by EloOTAClientV2. Holds only
 * the methods the SDK calls.
 */
interface IEloOTAService {
    void registerCallback(IEloOTACallbacks callback);
    void unregisterCallback(IEloOTACallbacks callback);
    /** Looks for an update at the config URL; the result arrives through the callbacks. */
    void checkForOTA(String configUrl, String packageUrl);
    /** Downloads and applies the update; progress and status arrive through the callbacks. */
    void applyOTA(String configUrl, String packageUrl);
    int getCurrentOTAStatus();
}
