/*
 * Routes SDK log messages to Logcat at debug, error, info or verbose level, all under one tag so
 * they can be filtered together.
 */
package com.cybetra.sdk.common;

import android.util.Log;

/**
 * SDK log helper. Every message goes to android.util.Log under one tag.
 */
public class PrintLog {
    private static final String TAG = "CybeTra SDK";

    /**
     * A null message is logged as "null", since android.util.Log refuses a null message.
     */
    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Same null handling as d, at error level.
     */
    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }
}
