/*
 * Base class for the SDK managers. It gives them one way to post results to a caller's Handler, a
 * process-wide flag that is cleared once a token is verified, a reader for the device's server
 * config file, and a guard that refuses secure-app broadcasts until that verification. The other
 * methods classify the device from Build.MODEL, the Android version and, for AOSP builds, a system
 * property. The model checks are static, so they work without a manager instance.
 */
package com.cybetra.sdk.consts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Base of the SDK managers: result messages to the caller's handler, the token state shared by
 * every manager, and the device family checks.
 */
public class Consts {

    /**
     * True until a token has been verified. AccountManager clears it after every successful
     * verification. It is static, so one verification (for example through
     * AccountManager.instance) counts for every manager of the process.
     */
    protected static boolean isFirstTimeOpen = true;

    /**
     * The device's server config, read by getMigrate.
     */
    private static final String SERVER_CONFIG_FILE = "/eloconf/serverConfig.json";

    /**
     * Set by registerInvalidActionReceiver; each call replaces the receiver of the previous one.
     */
    private BroadcastReceiver invalidActionReceiver;

    /**
     * Sends what to the handler with text in the message data, under the key Integer.toString(what)
     * (what 55 is read with key "55"). Safe from any thread. A null handler only logs.
     */
    public void sendMessage(Handler handler, int what, String text) {
        // Without a handler there is nowhere to deliver to, so the text is dropped and only an
        // error is logged.
        if (handler != null) {
            // obtainMessage takes a pooled Message that already targets this handler.
            Message message = handler.obtainMessage();
            message.what = what;
            Bundle bundle = new Bundle();
            // The key is the what code as text, so a receiver reads the text back with
            // getString(String.valueOf(msg.what)).
            bundle.putString(Integer.toString(what), text);
            message.setData(bundle);
            // The message is queued and handled later on the handler's own looper thread.
            handler.sendMessage(message);
        } else {
            PrintLog.e("sendMessage : Handler is null");
        }
    }

    /**
     * Returns the device's server config (keys such as "server" and "envPolaris"). A missing or
     * unreadable file gives an empty JSONObject, never null.
     */
    protected JSONObject getMigrate(Context context) {
        // The file is read from a fixed absolute path on the root filesystem, not from app
        // storage.
        File config = new File(SERVER_CONFIG_FILE);
        if (config.exists()) {
            try {
                // The bytes are decoded as UTF-8 and parsed as a whole. A read error or a JSON
                // syntax error falls through to the catch.
                return new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                PrintLog.e("getMigrate - " + SERVER_CONFIG_FILE + " not readable: " + e);
            }
        }
        return new JSONObject();
    }

    /**
     * A broadcast of the secure app is acted on only once a token has been verified in this
     * process and when it names an action. Otherwise the handler gets TOKEN_VERIFY_FAIL and false
     * is returned.
     */
    protected boolean isValidTokenAction(String action, Handler handler) {
        // Both conditions must hold: a token verified since the process started (isFirstTimeOpen
        // false) and a non-empty action. A null or empty action fails even after verification.
        if (!isFirstTimeOpen && !TextUtils.isEmpty(action)) {
            return true;
        }
        PrintLog.e("isValidTokenAction - token not verified for action: " + action);
        // The text goes into the message under the key of TOKEN_VERIFY_FAIL, as sendMessage stores
        // it.
        sendMessage(handler, AccountManager.TOKEN_VERIFY_FAIL, "Action refused, no verified token: " + action);
        return false;
    }

    /**
     * A new filter for action; callers may add further actions to it.
     */
    protected IntentFilter getIntentFilter(String action) {
        return new IntentFilter(action);
    }

    /**
     * Registers a receiver for the secure app's certificate statuses that reports to handler any
     * status arriving while no token is verified (through isValidTokenAction). A later call
     * replaces the earlier receiver.
     */
    protected void registerInvalidActionReceiver(Context context, Handler handler) {
        // The earlier receiver is unregistered first, so two receivers never report the same
        // broadcast. An unregister failure, for example with a different context, is only logged.
        if (invalidActionReceiver != null) {
            try {
                context.unregisterReceiver(invalidActionReceiver);
            } catch (Exception e) {
                PrintLog.e("registerInvalidActionReceiver - unregister failed: " + e);
            }
        }
        invalidActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The result is ignored. With a verified token nothing happens; otherwise
                // isValidTokenAction itself sends TOKEN_VERIFY_FAIL.
                isValidTokenAction(intent.getAction(), handler);
            }
        };
        IntentFilter intentFilter = getIntentFilter("com.brivetor.secure.action.RESPONSE_INSTALL_WIFI_CERTIFICATE");
        // One receiver covers both status actions.
        intentFilter.addAction("android.intent.action.ELO_SILENT_CERT_INSTALL_STATUS");
        // The statuses come from another app, so the receiver must be exported.
        context.registerReceiver(invalidActionReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * I-Series 4 (Q platform) performance models, 7in Pay and M100 included.
     */
    public boolean isQPerf() {
        // The Q family minus its value models. For example, "M50" is in the Q family, contains no
        // "Value" and has no "-V" suffix, so the result is true.
        return isQFamily() && !isValueModel();
    }

    public boolean isQPerfAOSP() {
        // Both the model check and the build-flavour check must hold.
        return isQPerf() && isAospBuild();
    }

    /**
     * I-Series 4 value models ("-Value" or the "-USBC-V" type C model).
     */
    public boolean isQVal() {
        // For example, "10in-I-Series-4-Value" contains both I-Series-4 and Value, so the result
        // is true.
        return isQFamily() && isValueModel();
    }

    public boolean isQValAOSP() {
        return isQVal() && isAospBuild();
    }

    /**
     * I-Series 5 (U platform) performance models, M51 included.
     */
    public boolean isUPerf() {
        // For example, "M51" starts with M51 and is not a value model, so the result is true.
        return isUFamily() && !isValueModel();
    }

    public boolean isUVal() {
        // The value variants of the I-Series 5 family, found by the same value-model test.
        return isUFamily() && isValueModel();
    }

    /**
     * I-Series 4.2: an I-Series 4 family device on Android 14 or later.
     */
    public static boolean isDevice4_2() {
        // Only family membership is checked, so value and performance models both qualify.
        return isQFamily() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * I-Series 4.1 value: an I-Series 4 value model on Android 12 or 13.
     */
    public static boolean isDevice4_1Val() {
        // VERSION_CODES.S is API 31 and UPSIDE_DOWN_CAKE is API 34, so together the bounds allow
        // API 31 to 33.
        return isQFamily() && isValueModel() && onQ1PlatformAndHigher()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static boolean isDevice7Inch() {
        // The name is fully qualified because a bare System would resolve to java.lang.System.
        return com.cybetra.sdk.systemManager.System.is7PayDevice();
    }

    public static boolean isDeviceM100() {
        return com.cybetra.sdk.systemManager.System.isM100Device();
    }

    /**
     * The Q1 platform (I-Series 4.1) is Android 12; later platforms run later versions.
     */
    public static boolean onQ1PlatformAndHigher() {
        // Only the Android version is checked, not the model.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Model names as Peripheral.getMaxUSBPort lists them: "10in-I-Series-4", "Backpack-4",
     * "M50", "M60-Pay" and their variants, plus 7in Pay and M100.
     */
    private static boolean isQFamily() {
        String model = Build.MODEL;
        // contains matches the name anywhere in the model, so prefixed and suffixed variants
        // count, while the M models must begin with their name. For example, "M60-Pay" starts with
        // M60, so the result is true.
        return model.contains("I-Series-4") || model.contains("Backpack-4") || model.startsWith("M50")
                || model.startsWith("M60") || isDevice7Inch() || isDeviceM100();
    }

    /**
     * "10in-I-Series-5" and its variants, and the M51.
     */
    private static boolean isUFamily() {
        String model = Build.MODEL;
        // For example, "10in-I-Series-5" contains I-Series-5, so the result is true.
        return model.contains("I-Series-5") || model.startsWith("M51");
    }

    private static boolean isValueModel() {
        String model = Build.MODEL;
        // A name ending in -V counts as a value model even without the word Value.
        return model.contains("Value") || model.endsWith("-V");
    }

    /**
     * AOSP builds name "AOSP" in ro.vendor.build.oem.prjname, the property System reads to tell
     * them from GMS builds. The property is read through android.os.SystemProperties, which apps
     * can reach only by reflection; any failure counts as not AOSP.
     */
    private static boolean isAospBuild() {
        try {
            // SystemProperties.get is static, so it is invoked with a null receiver.
            Object prjName = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, "ro.vendor.build.oem.prjname");
            // Calling equals on the constant tolerates a null result. The match is exact and
            // case-sensitive.
            return "AOSP".equals(prjName);
        } catch (Exception e) {
            PrintLog.e("isAospBuild - " + e);
            return false;
        }
    }
}
