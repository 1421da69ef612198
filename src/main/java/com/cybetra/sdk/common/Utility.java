/*
 * A static helper that reports whether the device currently has a connected network.
 */
package com.cybetra.sdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers shared by the SDK managers.
 */
public class Utility {

    /**
     * True when the active network is connected; false without a network or a ConnectivityManager.
     */
    public static boolean checkNetworkOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            PrintLog.e("checkNetworkOnline - ConnectivityManager is null");
            return false;
        }
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline. A network that is still connecting counts as offline too.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
