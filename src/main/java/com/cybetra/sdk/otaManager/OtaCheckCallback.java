package com.cybetra.sdk.otaManager;

import com.cybetra.sdk.common.PrintLog;
import com.cybetra.sdk.rest.CallBackListener;

/**
 * Logs the result of the OTA check request.
 */
class OtaCheckCallback implements CallBackListener {
    final OTA$25$1 outer;
    OtaCheckCallback(OTA$25$1 outer) { this.outer = outer; }

    /**
     * Both outcomes are only logged. The response body is ignored and no message goes to any
     * handler.
     */
    @Override
    public void onSuccess(String response) {
        PrintLog.d("checkOTA onSuccess");
    }

    @Override
    public void onFailure(String response) {
        PrintLog.d("checkOTA onFailure");
    }
}
