package com.cybetra.sdk;

import com.cybetra.sdk.systemManager.ServiceConnectionCallback;

/** Records what an SDK manager reports of its binding to the device's secure app. */
public class Connection implements ServiceConnectionCallback {
    public boolean connected;

    @Override
    public void onServiceConnected() {
        connected = true;
    }

    @Override
    public void onServiceDisconnected() {
        connected = false;
    }

    @Override
    public void onTokenVerifyFailed() {
    }
}
