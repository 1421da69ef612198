package com.brivetor.otaupdaterV2;

/**
 * Callbacks the OTA service makes into the app. EloOTAClientV2 implements them with
 * IEloOTACallbacks.Stub and registers them through IEloOTAService.registerCallback.
 */
interface IEloOTACallbacks {
    /** A status code with its message and the message for the client. */
    void onOTAStatus(int status, String msg, String translateClientMsg);
    /** Download or install progress in percent, with a description. */
    void onOTAProgress(int percent, String description);
}
