/*
 * Turns results posted back through a ResultReceiver into Handler messages that carry a numeric ID
 * and a text. The Handler given at construction is both the thread that onReceiveResult runs on
 * and the target that sendResultMessage posts to. onReceiveResult picks the ID and text from the
 * bundle's "Action" and "Result" values, then calls sendResultMessage, which stores the text under
 * the ID's decimal string.
 */
package com.cybetra.sdk.cybetra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.cybetra.sdk.common.PrintLog;

/**
 * This class is used to receive the response from the CybeTra service for Quick Setting Results.
 *
 */
class QuickSettingResultReceiver extends ResultReceiver {

    //Logger TAG
    public static final String TAG = "CybeTra API";

    //Result handler
    private final Handler handler;

    /**
     * Creates a new ResultReceiver to receive results.  Your
     * {@link #onReceiveResult} method will be called from the thread running
     * <var>handler</var> if given, or from an arbitrary thread if null.
     *
     * @param handler
     */
    public QuickSettingResultReceiver(Handler handler) {
        super(handler);
        // Kept separately because the superclass does not expose it. If it is null, results arrive
        // on an arbitrary thread and every forward is only logged as an error.
        this.handler = handler;
    }

    /**
     * Call the callback with the result
     *
     * @param handler    - The callback handler
     * @param msgWhat    - Message ID
     * @param msgMessage - Message
     */

    protected void sendResultMessage(Handler handler, int msgWhat, String msgMessage) {
        Message msg;
        if (handler != null) {
            msg = handler.obtainMessage();
            msg.what = msgWhat;
            Bundle msgBundle = new Bundle();
            // The bundle key is the message ID as text, so for ID 340 the key is "340"; readers
            // must look up the text with String.valueOf(msg.what).
            msgBundle.putString(Integer.toString(msgWhat), msgMessage);
            msg.setData(msgBundle);
            handler.sendMessage(msg);
        } else {
            PrintLog.e("sendMessage : Handler is null");
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        Log.d(TAG, "onReceiveResult: resultCode :- " + resultCode + " resultData:- " + resultData);
        // A non-zero result code or a null bundle is only logged and nothing is forwarded; a null
        // "Action" is dropped the same way.
        if (resultCode == 0 && resultData != null) {
            // A missing "Result" reads as 0, which falls to the final "disabled" branch of the
            // Bluetooth or Wi-Fi checks.
            int result = resultData.getInt("Result", 0);
            String action = resultData.getString("Action");
            if (action != null) {
                Log.d(TAG, "onReceiveResult: action :- " + action + " result:- " + result);
                // Matched case-sensitively, unlike the case-insensitive checks that follow.
                if (action.equals("ENABLE_QS_BT")) {
                    if (result == 3) {
                        sendResultMessage(handler, 340, "Quick settings bluetooth option is already enabled");
                    } else if (result == 4) {
                        sendResultMessage(handler, 340, "Quick settings bluetooth option is already disabled");
                    } else if (result == 1) {
                        sendResultMessage(handler, 340, "Quick settings Bluetooth enabled");
                    } else {
                        sendResultMessage(handler, 340, "Quick settings Bluetooth disabled");
                    }
                } else if (action.equalsIgnoreCase("com.elotouch.ic.athens.SET_OFFLINE_PLAY_CONTENT")) {
                    // The service's "ResultMessage" text is passed through unchanged and may be
                    // null.
                    sendResultMessage(handler, 1001, resultData.getString("ResultMessage"));
                } else if (action.equalsIgnoreCase("com.elotouch.ic.athens.GET_PLAY_CONTENT")) {
                    sendResultMessage(handler, 342, resultData.getString("ResultMessage"));
                } else if (action.equalsIgnoreCase("com.elotouch.ic.athens.GET_PLAY_CONTENT_STATUS")) {
                    sendResultMessage(handler, 343, resultData.getString("ResultMessage"));
                } else if (action.equalsIgnoreCase("com.elotouch.ic.athens.GET_DEVICE_CLOUD_STATUS")) {
                    sendResultMessage(handler, 344, resultData.getString("ResultMessage"));
                } else {
                    // Any action not matched above is reported as Wi-Fi under ID 339; for example,
                    // "Result" 2 gives "Wi-Fi disabled".
                    if (result == 3) {
                        sendResultMessage(handler, 339, "Quick settings wifi option is already enabled");
                    } else if (result == 4) {
                        sendResultMessage(handler, 339, "Quick settings wifi option is already disabled");
                    } else if (result == 1) {
                        sendResultMessage(handler, 339, "Quick settings Wi-Fi enabled");
                    } else {
                        sendResultMessage(handler, 339, "Quick settings Wi-Fi disabled");
                    }
                }
            }
        }
    }
}
