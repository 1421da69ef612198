/*
 * Checks the installed system build against update builds published online or on local storage,
 * lists installable versions, and downloads and applies update packages. Every outcome reaches the
 * caller's Handler as a Message whose what is one of the codes below or the bare value 35 for
 * general failures. Each public entry point runs as the callback of verifyToken and reloads the
 * URL configuration from the properties asset. Most then look up warranty status, stored in
 * otaStatus, which chooses between the active and the standard URL sets. The isPolaris flag
 * switches between path-style REST endpoints and query-string endpoints that return download and
 * build URLs. Packages arrive through DownloadManager, a local copy, or by handing a config URL
 * and a package URL to OTAUtils or EloOTAClientV2, whose callbacks return through
 * createOtaResponseListener.
 */
package com.cybetra.sdk.otaManager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cybetra.sdk.BuildPropParser;
import com.cybetra.sdk.R;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;
import com.cybetra.sdk.common.Utility;
import com.cybetra.sdk.consts.Consts;
import com.cybetra.sdk.otaManager.interfaces.IOTAClientResponses2_0;
import com.cybetra.sdk.rest.CallBackListener;
import com.cybetra.sdk.rest.ExecutorServiceManager;
import com.cybetra.sdk.rest.HttpGetRequest;
import com.cybetra.sdk.rest.VerifyHttpURL;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA - This is the main OTA module class from where all OTA actions can be initiated.
 */

public class OTA extends AccountManager {

    /**
     * Values sent as Message.what to the caller's Handler, through sendMessage or
     * postStatusMessage, with a text payload. Several failure paths send the literal 35 instead of
     * a named constant, so a handler should also treat 35 as a general error and read its text.
     */
    public static final int OTA_DOWNLOAD_REMOTE_FILE_SUCCESS = 1;
    public static final int OTA_DOWNLOAD_REMOTE_FILE_ERROR = 2;
    public static final int OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE = 3;
    public static final int OTA_DOWNLOAD_LOCAL_FILE_SUCCESS = 4;
    public static final int OTA_DOWNLOAD_LOCAL_FILE_ERROR = 5;
    public static final int OTA_DOWNLOAD_LOCAL_FILE_PERCENTAGE = 6;
    public static final int OTA_DOWNLOAD_GENERIC_ERROR = 7;
    public static final int OTA_VERIFY_SIGN_SUCCESS = 10;
    public static final int OTA_VERIFY_SIGN_ERROR = 11;
    public static final int OTA_VERIFY_SIGN_PERCENTAGE = 12;
    public static final int OTA_VERIFY_FILE_ERROR = 13;
    public static final int OTA_APPLY_FILE_ERROR = 30;
    public static final int OTA_APPLY_IN_PROGRESS = 31;
    public static final int OTA_DOWNLOAD_REMOTE_FILE_ALREADY_DOWNLOADED = 32;
    public static final int OTA_DIRECTORY_CLEARED = 33;
    public static final int OTA_EXISTING_ZIPFILE_READ_ERROR = 34;
    public static final int EV_RESPONSE = 103;
    public static final int OTA_CHECK_STATUS_OLD = 20;
    public static final int OTA_CHECK_STATUS_NEW = 21;
    public static final int OTA_CHECK_STATUS_SAME = 22;
    public static final int OTA_CHECK_STATUS_GENERIC_ERROR = 23;
    /**
     * Carries the comma-joined version list built by joinVersions, from either the classic or the
     * isPolaris version query.
     */
    public static final int OTA_VERSION_RESPONSE_AVAILABLE = 68;
    /**
     * These two carry the raw result of the public getOS360Details call: 101 when warranty data
     * was found and 102 when the server reported none.
     */
    public static final int OS360_RESPONSE_UNAVAILABLE = 102;
    public static final int OS360_RESPONSE_AVAILABLE = 101;
    public static final int DEVICE_NOT_SUPPORT_GMS = 701;
    /**
     * Asset name read by loadOtaProperties and by isOfflineToken's own lookup. Because it is a
     * non-final static, a change affects every instance from its next reload on.
     */
    public static String property = "sdk.properties";
    /**
     * Shared instance created when the class loads. The URL fields are static, so configuration
     * loaded through any instance is seen by all of them.
     */
    public static OTA instance = new OTA();
    /**
     * Base URLs for status files, packages and version lists, one per device family, each with a
     * standard and an active-warranty variant. They start empty and are overwritten by
     * loadOtaProperties at each entry point. A key missing from the asset sets its field to null,
     * which is why checkOtaStatusFromUrl tests for null. The selectors getDefaultStatusUrl,
     * getDefaultOtaZipUrl, getOtaZipUrl, getConfigUrl and buildAvailableVersionUrl only read these
     * fields, so calling them before a successful load gives empty values.
     */
    private static String defaultStatusUrlIser4 = "",
            defaultStatusUrlIser4Aosp = "",
            defaultStatusUrlIser4Val = "",
            defaultStatusUrlIser4AospVal = "",
            defaultActiveStatusUrlIser4 = "",
            defaultActiveStatusUrlIser4Aosp = "",
            defaultActiveStatusUrlIser4Val = "",
            defaultActiveStatusUrlIser4AospVal = "",
            defaultStatusUrlIser41 = "",
            defaultStatusUrlIser41Aosp = "",
            defaultStatusUrlIser41Val = "",
            defaultStatusUrlIser41AospVal = "",
            defaultActiveStatusUrlIser41 = "",
            defaultActiveStatusUrlIser41Aosp = "",
            defaultActiveStatusUrlIser41Val = "",
            defaultActiveStatusUrlIser41AospVal = "",
            defaultStatusUrl7InchPay = "",
            defaultActiveStatusUrl7InchPay = "",
            customOtaZipUrlIser4 = "",
            customOtaZipUrlIser4Aosp = "",
            customOtaZipUrlIser4Val = "",
            customOtaZipUrlIser4AospVal = "",
            customOtaZipUrlIser41 = "",
            customOtaZipUrlIser41Aosp = "",
            customOtaZipUrlIser41Val = "",
            customOtaZipUrlIser41AospVal = "",
            customOtaZipUrl7InchPay = "",
            customOtaZipUrlIser4Active = "",
            customOtaZipUrlIser4AospActive = "",
            customOtaZipUrlIser4ValActive = "",
            customOtaZipUrlIser4AospValActive = "",
            customOtaZipUrlIser41Active = "",
            customOtaZipUrlIser41AospActive = "",
            customOtaZipUrlIser41ValActive = "",
            customOtaZipUrlIser41AospValActive = "",
            customOtaZipUrl7InchPayActive = "",
            defaultOtaZipUrlIser4 = "",
            defaultOtaZipUrlIser4Aosp = "",
            defaultOtaZipUrlIser4Val = "",
            defaultOtaZipUrlIser4AospVal = "",
            defaultOtaZipUrlIser41 = "",
            defaultOtaZipUrlIser41Aosp = "",
            defaultOtaZipUrlIser41Val = "",
            defaultOtaZipUrlIser41AospVal = "",
            defaultOtaZipUrl7InchPay = "",
            defaultActiveOtaZipUrlIser4 = "",
            defaultActiveOtaZipUrlIser4Aosp = "",
            defaultActiveOtaZipUrlIser4Val = "",
            defaultActiveOtaZipUrlIser4AospVal = "",
            defaultActiveOtaZipUrlIser41 = "",
            defaultActiveOtaZipUrlIser41Aosp = "",
            defaultActiveOtaZipUrlIser41Val = "",
            defaultActiveOtaZipUrlIser41AospVal = "",
            defaultActiveOtaZipUrl7InchPay = "",
            otaAvailableVersionUrlIser4 = "",
            otaAvailableVersionUrlIser4Aosp = "",
            otaAvailableVersionUrlIser4Val = "",
            otaAvailableVersionUrlIser4AospVal = "",
            otaAvailableVersionUrlIser41 = "",
            otaAvailableVersionUrlIser41Aosp = "",
            otaAvailableVersionUrlIser41Val = "",
            otaAvailableVersionUrlIser41AospVal = "",
            otaAvailableVersionUrl7InchPay = "";
    /**
     * Serves as both the file name and the DownloadManager title. getInProgressDownloadId and
     * removeFromDownloadQueue find earlier downloads by matching this title, and
     * checkUpdatePackageExists looks for this name under the ota folder of external storage.
     */
    private final String zipFileName = "update.zip";
    /**
     * Refreshed from the serial system property in downloadApplyABOTA and verifyHttpUrl, just
     * before verifyHttpUrl passes it to VerifyHttpURL.
     */
    private String serialNumber = "";
    /**
     * Filled from the HOST and OS360_URL properties. Request paths are appended directly, for
     * example host plus "devices/ota-updates", so each value must end with a slash.
     */
    private String host, os360Url;
    /**
     * Holds the warranty state from the last lookup, and only a case-insensitive "ACTIVE" selects
     * the active URL set. The warranty callbacks write it before calling the URL selectors. A
     * selector that runs before any lookup sees the initial "EXPIRED" and returns the standard
     * URL.
     */
    String otaStatus = "EXPIRED";
    /**
     * Written by the local-copy thread in downloadApplyOta and read by the launching thread after
     * join. volatile makes the final write from the copy thread's finally block visible there.
     */
    private volatile boolean downloadSucceeded = true;
    /**
     * Holds the last value from responseOTAProgress. beginOtaDownload reuses it to refresh the
     * progress display when the apply step resumes.
     */
    private int progress = 0;
    /**
     * When true, responseOTAStatus forwards only status code 100 to the caller and never resumes
     * the update itself. The caller must then call userInputContinueUpdate(false) to proceed.
     */
    private boolean eulaRequired = false;


    private String readSystemProperty(String key) {
        String SystemProperty = null;

        Process process = null;
        Reader reader = null;
        BufferedReader bufferedReader = null;

        try {
            // Runs the getprop binary with the key and keeps only the first line of its output.
            // The result is null when the command cannot start or prints nothing. Callers pass it
            // on as a serial or a factory version, and requestOtaForPolaris and
            // checkDeviceAddedToAccount test it for empty or null.
            process = Runtime.getRuntime().exec(new String[]{"/system/bin/getprop", key});
            reader = new InputStreamReader(process.getInputStream());
            bufferedReader = new BufferedReader(reader);
            SystemProperty = bufferedReader.readLine();
        } catch (IOException e) {
            PrintLog.e("readSystemProperty - IOException" + e);
        } finally {
            // Both readers are closed even when readLine threw, so the process's output stream is
            // released on the error path as well.
            closeQuietly(reader);
            closeQuietly(bufferedReader);
        }

        return SystemProperty;
    }

    /**
     * To present OTA progress in OTA Setting screens
     *
     * @param percentage : come from ota callback
     * @param status     :come from ota callback
     */
    public static void sendOTAProgress(Context context, int percentage, String status) {

        // Broadcasts progress as an intent with a fixed action, so any receiver registered for
        // that action can draw a progress bar. The extras are "progress", an int, and "status",
        // the label chosen by updateOTAProcess.
        Intent intent = new Intent("com.brivetor.otaupdater.ACTION_OTA_PROGRESSBAR");
        intent.putExtra("progress", percentage);
        intent.putExtra("status", status);
        context.sendBroadcast(intent);

    }

    public static void updateOTAProcess(Context context, int percentage, String status) {
        Log.d("OTA API", "updateOTAProcess status: " + status);
        // Maps the lower-case phase name from the update client to a display label, and an unknown
        // phase such as "paused" becomes "OTA paused Progress". For example, ("downloading", 40)
        // broadcasts progress 40 with status "DOWNLOADING: ".
        String updateText = switch (status) {
            case "downloading" -> "DOWNLOADING: ";
            case "verifying" -> "VERIFYING: ";
            case "finalizing" -> "FINALIZING: ";
            default -> "OTA " + status + " Progress";
        };
        // Zero or negative percentages are not broadcast, so the first visible update appears at 1
        // percent or above.
        if (percentage > 0) {
            sendOTAProgress(context, percentage, updateText);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        // Logs an IOException from close instead of rethrowing it, so it can run inside finally
        // blocks without replacing the method's own result or exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                PrintLog.e("closeQuietly - IOException" + e);

            }
        }
    }

    /**
     * Check the status of OTA (old/new/equal/generic_error)
     *
     * @param context            context from caller
     * @param accessToken        token from CybeTra Service
     * @param userProvidedUrl    user provided url (file:///usb/ota.zip)
     * @param mOtaResultReceiver caller's handler
     */
    public void checkOTAStatus(final Context context, final String accessToken, final String userProvidedUrl, final Handler mOtaResultReceiver) {

        // The token check comes first. Only after it calls back does the method load the URLs and
        // look up warranty status. A failed lookup still continues, treated as not active, which
        // sends checkOtaStatusFromUrl down the account-registration path.
        verifyToken(context, accessToken, mOtaResultReceiver, tokenResult -> {
            loadOtaProperties(context);
            fetchOs360Warranty(context, accessToken, mOtaResultReceiver, new OS360Listener() {

                @Override
                public void onSuccess(String status) {
                    // Compared with "ACTIVE" ignoring case, so statuses such as "EXPIRED" or
                    // "INACTIVE" take the standard path, which also checks that the device is
                    // registered to the account.
                    checkOtaStatusFromUrl(context, userProvidedUrl, status.equalsIgnoreCase("ACTIVE"), mOtaResultReceiver, accessToken);

                }

                @Override
                public void onFailure(String status) {
                    checkOtaStatusFromUrl(context, userProvidedUrl, false, mOtaResultReceiver, accessToken);

                }
            });
        });

    }

    /**
     * Check the status of OTA (old/new/equal/generic_error)
     *
     * @param context            : context from caller
     * @param accessToken        : token from CybeTra Service
     * @param jsonObject         : Build.prop in JSON format
     * @param mOtaResultReceiver : caller's handler
     */
    public void checkOTAStatus(final Context context, final String accessToken, final JSONObject jsonObject, final Handler mOtaResultReceiver) {

        // Skips the warranty lookup and any download: the caller's JSON goes straight to
        // validateOtaBuildInfo, which sends NEW, SAME or OLD. The JSON's "build-timestamp" is read
        // only where isQPerf, isQVal, isUPerf or isUVal is true. On other devices the JSON is not
        // read, buildDate stays 0 and the result is OLD.
        verifyToken(context, accessToken, mOtaResultReceiver, tokenResult -> {
            loadOtaProperties(context);
            validateOtaBuildInfo(null, mOtaResultReceiver, jsonObject);
        });

    }

    /**
     * Download and Apply AB-update from the provided url.
     *
     * @param context            of the callers
     * @param accessToken        : token from CybeTra Service
     * @param userProvidedUrl    for AB update which comes as parameter from callers.<br/>
     *                           It should be an URL initiated prefix http:// or https://.<br/>
     *                           e.g. http://host/path/update.zip .<br/>
     * @param userProvidedFile   for AB update which comes as parameter from callers.<br/>
     *                           Where the OTA file comes from a local file, express a local file path with a full path of the file,
     *                           e.g. /storage/emulated/0/update.zip, /sdcard/ota.zip or /storage/udisk/update.zip. <br/>
     * @param otaVersion         : string of ota version,<br/>
     *                           e.g. "4.0-ab-18e" .<br/>
     * @param mOtaResultReceiver caller's handler
     */
    public void downloadApplyABOTA(final Context context, final String accessToken, final String userProvidedUrl, final String userProvidedFile, final String otaVersion, final Handler mOtaResultReceiver) {
        // Runs on a new thread, so the caller is not held by the network calls or by the
        // Thread.join in downloadApplyOta's local-copy branch. An empty userProvidedFile means a
        // remote update, and warranty status is fetched first so URL selection sees it. A
        // non-empty path clears the URL and version, because downloadApplyOta tests URL, then
        // version, then file, and only empty earlier values let the file branch run. A null
        // userProvidedFile throws at isEmpty.
        verifyToken(context, accessToken, mOtaResultReceiver, tokenResult -> {
            loadOtaProperties(context);
            PrintLog.v("startDownloadUpgradePackage");
            new Thread(() -> {

                serialNumber = readSystemProperty("persist.sys.elo.serial");
                if (userProvidedFile.isEmpty()) {
                    PrintLog.v("getOS360DetailsInternal");
                    fetchOs360Warranty(context, accessToken, mOtaResultReceiver, new OS360Listener() {


                        @Override
                        public void onSuccess(String status) {
                            otaStatus = status;
                            // Both outcomes continue with no delay. Only the stored otaStatus
                            // differs, and it steers later URL selection toward the active or the
                            // standard set.
                            downloadApplyOta(context, accessToken, userProvidedUrl, userProvidedFile, otaVersion, 0L, mOtaResultReceiver);
                        }

                        @Override
                        public void onFailure(String status) {
                            otaStatus = status;
                            downloadApplyOta(context, accessToken, userProvidedUrl, userProvidedFile, otaVersion, 0L, mOtaResultReceiver);

                        }
                    });
                } else {
                    //Polaris feature disabled for local user provided OTA
                    downloadApplyOta(context, accessToken, "", userProvidedFile, "", 0L, mOtaResultReceiver);
                }
            }).start();
        });

    }

    public void getAvailableVersions(final Context context, final String accessToken, final AndroidVersion androidVersion, final Handler mOtaResultReceiver) {
        verifyToken(context, accessToken, mOtaResultReceiver, tokenResult -> {
            loadOtaProperties(context);
            PrintLog.d("getAvailableVersions " + tokenResult);
            // isPolaris, which is not set in this class, selects the query-style endpoint keyed by
            // serial and model label. The other branch builds the version-list URL from token
            // claims in fetchAvailableVersions.
            if (isPolaris) {
                String serialNo = readSystemProperty("persist.sys.elo.serial");
                // A null androidVersion falls back to the device's own family from
                // getAndroidVersion, and that family's label becomes the model query value.
                AndroidVersion version = androidVersion != null ? androidVersion : getAndroidVersion();

                fetchOs360Warranty(context, accessToken, mOtaResultReceiver, new OS360Listener() {

                    @Override
                    public void onSuccess(String status) {
                        otaStatus = status;
                        getAvailableVersionsForPolaris(context, serialNo, accessToken, version.getLabel(), mOtaResultReceiver, status.equalsIgnoreCase("ACTIVE"));
                    }

                    @Override
                    public void onFailure(String status) {
                        otaStatus = status;
                        getAvailableVersionsForPolaris(context, serialNo, accessToken, version.getLabel(), mOtaResultReceiver, false);
                    }
                });

            } else {
                // androidVersion may still be null on this path. buildAvailableVersionUrl resolves
                // a null value to the device's family later.
                fetchOs360Warranty(context, accessToken, mOtaResultReceiver, new OS360Listener() {


                    @Override
                    public void onSuccess(String status) {
                        otaStatus = status;
                        checkAvailableVersions(context, accessToken, androidVersion, mOtaResultReceiver, status.equalsIgnoreCase("ACTIVE"));
                    }

                    @Override
                    public void onFailure(String status) {
                        otaStatus = status;
                        checkAvailableVersions(context, accessToken, androidVersion, mOtaResultReceiver, false);
                    }
                });

            }
        });
    }

    /**
     * Get the OS360 details from the cloud and send them to the caller's handler
     *
     * @param context context from caller
     * @param token   token from CybeTra Service
     * @param handler caller's handler
     */

    public void getOS360Details(final Context context, final String token, final Handler handler) {

        // Public variant of the warranty lookup. Unlike fetchOs360Warranty, it forwards the
        // response to the handler as OS360_RESPONSE_AVAILABLE or OS360_RESPONSE_UNAVAILABLE
        // instead of reducing it to one status word.
        verifyToken(context, token, handler, tokenResult -> {
            loadOtaProperties(context);
            String serialNo = readSystemProperty("persist.sys.elo.serial");

            if (isPolaris) {
                getOs360WarrantyForPolaris(context, serialNo, token, handler);
            } else {
                getOs360DetailsClassic(context, serialNo, handler);
            }
        });
    }

    public void scheduleOTA(final Context context, final String accessToken, final String otaVersion, final long delay, final Handler mOtaResultReceiver) {
        // Follows the same route as downloadApplyABOTA but with no URL and no file.
        // downloadApplyOta therefore takes the version branch, or the default branch when
        // otaVersion is empty. delay is handed to EloOTAClientV2.setScheduleTime before any
        // download starts.
        verifyToken(context, accessToken, mOtaResultReceiver, tokenResult -> {
            loadOtaProperties(context);
            PrintLog.v("startDownloadUpgradePackage");
            new Thread(() -> {
                PrintLog.v("getOS360DetailsInternal");
                fetchOs360Warranty(context, accessToken, mOtaResultReceiver, new OS360Listener() {

                    @Override
                    public void onSuccess(String status) {
                        otaStatus = status;
                        downloadApplyOta(context, accessToken, "", "", otaVersion, delay, mOtaResultReceiver);
                    }

                    @Override
                    public void onFailure(String status) {
                        otaStatus = status;
                        downloadApplyOta(context, accessToken, "", "", otaVersion, delay, mOtaResultReceiver);
                    }
                });
            }).start();
        });
    }

    /**
     * Downloads AB-update from the provided url.
     *
     * @param context            of the callers
     * @param token              : token from CybeTra Service
     * @param userProvidedUri    for AB update which comes as parameter from callers.<br/>
     *                           It should be an URL initiated prefix http:// or https://.<br/>
     *                           e.g. http://host/path/update.zip .<br/>
     * @param fileUri            for AB update which comes as parameter from callers.<br/>
     *                           where the OTA file comes from a local URI, express a URI of the file.<br/>
     * @param otaVersion         : string of ota version,<br/>
     *                           e.g. "4.0-ab-18e" .<br/>
     * @param mOtaResultReceiver caller's handler
     */
    public void startDownloadUpgradePackage(final Context context, final String token, final String userProvidedUri, final Uri fileUri, final String otaVersion, final Handler mOtaResultReceiver) {

        verifyToken(context, token, mOtaResultReceiver, tokenResult -> {
            loadOtaProperties(context);
            PrintLog.v("startDownloadUpgradePackage");

            // dispatchDownload chooses the source in the order URL, version, local Uri, then
            // default. A non-empty userProvidedUri wins even when fileUri is also given, and a
            // null string throws at its isEmpty check.
            dispatchDownload(context, token, userProvidedUri, fileUri, otaVersion, mOtaResultReceiver);
        });

    }

    /**
     * Set the listener for OTA callbacks on devices that use the OTA client service.
     */
    public void setListenerForOTA(Context context, Handler mOtaResultReceiver) {

        // Only these device families get a listener here. Elsewhere the call does nothing, and
        // progress arrives only through whichever path downloadBuildProp chose.
        if (Consts.isDevice4_2() || Consts.isDevice4_1Val()) {
            Log.d("OTA API", "isOTARunning: true");
            EloOTAClientV2.setListenerForCloud(createOtaResponseListener(context, mOtaResultReceiver));


        }

    }

    /**
     * @param isUserCancel if true, unbind OTA Service.
     *                     If set to false, and the OTA package is verified, begin applying the OTA now.
     * @param context      caller's context
     */
    public void userInputContinueUpdate(boolean isUserCancel, Context context) {
        Log.d("OTA API", "userInputContinueUpdate: isUserCancel? : " + isUserCancel);
        if (isUserCancel) {
            // Cancelling unbinds the update service through the application context, the same
            // context responseOTAStatus uses when an update fails.
            EloOTAClientV2.unbindOtaService(context.getApplicationContext());

        } else {
            // Continuing applies only an update that has already passed verification. Before that
            // the call does nothing, and with eulaRequired false responseOTAStatus starts the
            // apply itself once verification succeeds.
            if (EloOTAClientV2.isOTAVerified()) {
                EloOTAClientV2.applyOTA();
            }
        }


    }

    public void setEULARequired(boolean eulaRequired) {
        // Read each time responseOTAStatus fires, so a change takes effect from the next status
        // callback, including for an update already in progress.
        this.eulaRequired = eulaRequired;
    }

    private void requestOtaForPolaris(Context context, String token, String serial, String otaVersion, Handler mOtaResultReceiver) {
        // An empty or null serial ends the request before any network call, with the string
        // resource text as the message.
        if (TextUtils.isEmpty(serial)) {
            sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, context.getString(R.string.serial_no_require));
            return;
        }
        PrintLog.d("Polaris : startDownloadUpgradePackageForPolaris");
        String model = getAndroidVersion().getLabel();
        String url = host + "devices/ota-updates";
        // Build URL with serial as query parameter
        url = url + "?model=" + model + "&version=" + otaVersion + "&serial=" + serial + "&vendor=elo&client=elo" + getFactoryOsQuery();
        // The single-object response, {"result":{"ota":{"download":...,"build":...}}}, must supply
        // both values. The build URL then becomes the config location and the download URL the
        // package given to downloadBuildProp.
        new HttpGetRequest(url, token, new CallBackListener() {
            @Override
            public void onSuccess(String result) {
                String otaUrl = getOtaValueFromResult(result, "download");
                String buildJsonUrl = getOtaValueFromResult(result, "build");

                if (otaUrl.isEmpty() || buildJsonUrl.isEmpty()) {
                    sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                } else {
                    downloadBuildProp(context, buildJsonUrl, otaUrl, mOtaResultReceiver);

                }
            }

            @Override
            public void onFailure(String result) {
                sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "Check OTA Failed!!!");

            }

        }).execute();
    }

    private void resumeOtaDownload(Context context) {


        // Called from responseOTAStatus when the update has been verified but is not yet running.
        beginOtaDownload(context);


    }

    private long getInProgressDownloadId(Context context, String fileName) {
        DownloadManager downloadManager;
        Cursor cursor = null;
        long downLoadId = -1;

        // An empty query lists every download DownloadManager returns. The method returns the id
        // of the first entry whose title equals fileName and whose status is paused, pending or
        // running. Finished or failed entries with the same title are ignored, and -1 means no
        // match or any failure, including a null cursor.
        DownloadManager.Query query = new DownloadManager.Query();
        try {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            cursor = downloadManager.query(query);

            if (cursor.moveToFirst()) {
                do {

                    String name = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                    if (fileName.equals(name)) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                            PrintLog.v("getInProgressDownloadID - OTA file download in progress status [" + status + "]");
                            downLoadId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
                            break;
                        }
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
        } catch (Exception e) {
            PrintLog.e("Exception: getInProgressDownloadID : " + e);
        }

        return downLoadId;

    }

    private String getUserId(String AccessToken) throws Exception {

        // Returns the "sub" claim of the token payload. getString throws JSONException when the
        // claim is absent, and checkDeviceAddedToAccount catches that as a general Exception.
        String tokenBody = getTokenBody(AccessToken);

        if (tokenBody.isEmpty()) {
            throw new Exception("tokenBody is null or empty for token: '" + AccessToken + "'");
        } else {

            JSONObject payloadJSON = new JSONObject(tokenBody);


            return payloadJSON.getString("sub");
        }
    }

    private void beginOtaDownload(Context context) {
        // progress holds the last value from responseOTAProgress, and while it is still 0
        // updateOTAProcess broadcasts nothing. userInputContinueUpdate(false) then applies the
        // update only if it is verified.
        updateOTAProcess(context, progress, "downloading");  //Forcefully Update the downloading status
        Log.d("OTA API", "startOTAProcess: downloading with 0% ");
        userInputContinueUpdate(false, context);
    }

    private String getOtaZipUrl(String folderName) {
        // Builds the package URL for a version folder. The device family picks a base field, the
        // active variant when otaStatus is "ACTIVE", and the folder plus a family-specific file
        // name are appended. For example, a device where isQPerf is true, isQPerfAOSP is false and
        // Build.DISPLAY is not unlockable, with an active warranty and folder "4.0-ab-18e", gets
        // customOtaZipUrlIser4Active followed by "4.0-ab-18e/" and the 4.0 performance file name.
        boolean isActive = otaStatus.equalsIgnoreCase("ACTIVE");
        //Checking if unlockable, and device is 6 series
        boolean unlockable = Build.DISPLAY.toLowerCase(Locale.ENGLISH).contains("6.") ||
                Build.DISPLAY.toLowerCase(Locale.ENGLISH).contains("release-keys");
        String url = "";

        // unlockable is true when Build.DISPLAY, lower-cased, contains "6." or "release-keys". It
        // moves the device to the 4.1 fields and file names, and otherwise the 4.0 set is used.
        if (isQPerf()) {
            if (unlockable) {

                // Payment and M100 devices are only recognised inside the isQPerf and unlockable
                // branch, where they share the 7-inch payment fields.
                if (Consts.isDevice7Inch() || Consts.isDeviceM100()) {
                    PrintLog.d("update zip file url: 7_INCH_PAY OR M100");
                    url = isActive ? customOtaZipUrl7InchPayActive : customOtaZipUrl7InchPay;
                    url += folderName + "/" + "elo-7pay-gms-ota.zip";
                } else {
                    if (isQPerfAOSP()) {
                        PrintLog.d("update zip file url: iseries 4.1 Perf AOSP");
                        url = isActive ? customOtaZipUrlIser41AospActive : customOtaZipUrlIser41Aosp;
                        url += folderName + "/" + "elo-i-series-4_1-perf-ota.zip";
                    } else {
                        PrintLog.d("update zip file url: iseries 4.1 Perf GMS");
                        url = isActive ? customOtaZipUrlIser41Active : customOtaZipUrlIser41;
                        url += folderName + "/" + "elo-i-series-4_1-perf-ota.zip";
                    }
                }
            } else {
                if (isQPerfAOSP()) {
                    PrintLog.d("update zip file url: iseries 4 Perf AOSP");
                    url = isActive ? customOtaZipUrlIser4AospActive : customOtaZipUrlIser4Aosp;
                    url += folderName + "/" + "elo-i-series-4_0-perf-aosp-ota.zip";
                } else {
                    PrintLog.d("update zip file url: iseries 4 Perf GMS");
                    url = isActive ? customOtaZipUrlIser4Active : customOtaZipUrlIser4;
                    url += folderName + "/" + "elo-i-series-4_0-perf-ota.zip";
                }
            }
        } else if (isQVal()) {
            if (unlockable) {
                if (isQValAOSP()) {
                    PrintLog.d("update zip file url: iseries 4.1 Val AOSP");
                    url = isActive ? customOtaZipUrlIser41AospValActive : customOtaZipUrlIser41AospVal;
                    url += folderName + "/" + "elo-i-series-4_1-val-aosp-ota.zip";
                } else {
                    PrintLog.d("update zip file url: iseries 4.1 Val GMS");
                    url = isActive ? customOtaZipUrlIser41ValActive : customOtaZipUrlIser41Val;
                    url += folderName + "/" + "elo-i-series-4_1-val-ota.zip";
                }
            } else {
                if (isQValAOSP()) {
                    PrintLog.d("update zip file url: iseries 4 Val AOSP");
                    url = isActive ? customOtaZipUrlIser4AospValActive : customOtaZipUrlIser4AospVal;
                    url += folderName + "/" + "elo-i-series-4_0-val-aosp-ota.zip";

                } else {
                    PrintLog.d("update zip file url: iseries 4 Val GMS");
                    url = isActive ? customOtaZipUrlIser4ValActive : customOtaZipUrlIser4Val;
                    url += folderName + "/" + "elo-i-series-4_0-val-ota.zip";
                }
            }
        } else {
            // Any device that is neither isQPerf nor isQVal falls back to the 4.0 performance GMS
            // fields, and the fallback is logged.
            Log.e("OTA API", "Invalid Android version, defaulting to Q Perf GMS");
            url = isActive ? customOtaZipUrlIser4Active : customOtaZipUrlIser4;
            url += folderName + "/" + "elo-i-series-4_0-perf-ota.zip";
        }

        return url;
    }

    private String getFactoryOsQuery() {
        try {
            // Adds the boot-time factory OS version to the isPolaris queries. For example, "1.2"
            // becomes "&factory_os_version=1.2". A missing or blank value, or any failure, yields
            // "", leaving the query unchanged.
            String factoryOsVersion = readSystemProperty("ro.boot.os_version");
            if (factoryOsVersion != null && !factoryOsVersion.isBlank()) {
                return "&factory_os_version=" + factoryOsVersion;
            }
        } catch (Exception e) {
            Log.e("OTA API", "getFactoryOsQuery: ", e);
        }
        return "";
    }

    /**
     * Checks if OTA package already exists to verify same URL passed.
     *
     * @return If the OTA package exists, or not.
     */
    private boolean checkUpdatePackageExists() {
        PrintLog.v("checkIfUpdatePackageExists()");
        // Checks the same path that downloadFile uses as its primary destination. A file left from
        // any earlier download makes downloadOtaFromSource report ALREADY_DOWNLOADED instead of
        // fetching again, and no version is compared.
        String path = Environment.getExternalStorageDirectory() + "/ota/" + zipFileName;
        File sDir = new File(path);
        if (sDir.exists()) {
            PrintLog.v("File exists");
            return true;
        }
        PrintLog.v("File does not exist");
        return false;
    }


    private void verifyHttpUrl(Context mContext, String url, Handler mOtaResultReceiver, CallBackListener callBackListener) {
        // Without a network connection the callback is never invoked. GENERIC_ERROR goes straight
        // to the handler instead, so callers must not wait on the callback alone.
        if (Utility.checkNetworkOnline(mContext)) {
            serialNumber = readSystemProperty("persist.sys.elo.serial");
            VerifyHttpURL verifyHttpURL = new VerifyHttpURL(url, isPolaris, serialNumber, callBackListener);
            verifyHttpURL.execute();
        } else {
            PrintLog.e("Network connection error");
            sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "Network connection error");
        }
    }

    private void fetchOs360Warranty(Context context, String token, Handler mOtaResultReceiver, OS360Listener mListener) {
        // Internal warranty lookup that reduces the response to one status word for the listener.
        // The isPolaris path yields "ACTIVE" or "INACTIVE". The classic path yields the server's
        // os360Status, "EXPIRED" when there is no warranty block, or onFailure with "NO DETAILS".
        // The token is verified again even when the caller already did so.
        verifyToken(context, token, mOtaResultReceiver, tokenResult -> {
            loadOtaProperties(context);
            String serialNo = readSystemProperty("persist.sys.elo.serial");

            if (isPolaris) {
                getOs360ForPolarisInternal(context, serialNo, token, mOtaResultReceiver, mListener);
            } else {
                getOs360DetailsForClassicInternal(context, serialNo, mOtaResultReceiver, mListener);
            }
        });


    }

    private void getOs360DetailsClassic(final Context context, String serialNo, final Handler handler) {
        loadOtaProperties(context);
        // The classic endpoint takes the serial in the path, and this HttpGetRequest is built
        // without a token argument.
        String url = host + "restapi/device:serial=" + serialNo + "/devices/os360";
        new HttpGetRequest(url, new CallBackListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("success");
                    // When "success" reads "true", the whole response is forwarded as AVAILABLE,
                    // with a note appended if the "os360Warranty" block is missing. Any other
                    // value is sent as UNAVAILABLE, and a body without "success" throws into the
                    // JSON catch below.
                    if (status.equalsIgnoreCase("true")) {
                        if (json.has("os360Warranty")) {
                            JSONObject warrantyObject = json.getJSONObject("os360Warranty");
                            String os360Status = warrantyObject.getString("os360Status");
                            sendMessage(handler, OS360_RESPONSE_AVAILABLE, result);

                        } else {
                            sendMessage(handler, OS360_RESPONSE_AVAILABLE, result + " OS360 Subscription is not active for this device.");

                        }


                    } else {
                        sendMessage(handler, OS360_RESPONSE_UNAVAILABLE, "Failed to get OS360 Details. No OS360 detail available" + result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PrintLog.e("getOS360DetailsForClassic JSONException >> " + e.getMessage());
                    sendMessage(handler, 35, e.getMessage());
                }

            }

            @Override
            public void onFailure(String result) {
                PrintLog.e("getOS360DetailsForClassic onFailure >> " + result);

                // The failure text is matched by substring in this order, so text containing both
                // "400" and "500" is reported as a bad request. Unmatched text is passed through
                // unchanged, and every case uses code 35.
                if (result.contains("400")) {
                    sendMessage(handler, 35, "Bad Request.");
                } else if (result.contains("401")) {
                    sendMessage(handler, 35, "Device key is not available in system.");
                } else if (result.contains("403")) {
                    sendMessage(handler, 35, "Device key mismatch.");
                } else if (result.contains("404")) {
                    sendMessage(handler, 35, "OS360 Details Not Found.");
                } else if (result.contains("500")) {
                    sendMessage(handler, 35, "Internal server error.");
                } else {
                    sendMessage(handler, 35, result);
                }

            }
        }).execute();
    }

    private void getDefaultOtaForPolaris(Context context, String token, String serialNo, String os360Version, long delay, Handler handler) {
        PrintLog.d("Polaris : getDefaultOTAForPolaris");
        if (TextUtils.isEmpty(serialNo)) {
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, context.getString(R.string.serial_no_require));
            return;
        }
        // Uses the single-object "devices/ota-updates" response and requires both URLs. Only the
        // download URL goes to downloadOtaFromSource, so the package travels through
        // DownloadManager rather than the update client.
        String model = getAndroidVersion().getLabel();
        String url = host + "devices/ota-updates";
        // Build URL with serial as query parameter
        url = url + "?model=" + model + "&version=" + os360Version + "&serial=" + serialNo + "&vendor=elo&client=elo" + getFactoryOsQuery();
        new HttpGetRequest(url, token, new CallBackListener() {
            @Override
            public void onSuccess(String result) {

                String otaUrl = getOtaValueFromResult(result, "download");
                String buildJsonUrl = getOtaValueFromResult(result, "build");

                if (otaUrl.isEmpty() || buildJsonUrl.isEmpty()) {
                    sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                } else {
                    downloadOtaFromSource(context, otaUrl, null, handler);

                }

            }

            @Override
            public void onFailure(String result) {
                sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Check OTA Failed!!!");

            }
        }).execute();

    }

    private void getSpecificOtaForPolaris(Context context, String token, String serialNo, String otaVersion, Handler handler) {
        PrintLog.d("Polaris : getSpecificOTAForPolaris");
        if (TextUtils.isEmpty(serialNo)) {
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, context.getString(R.string.serial_no_require));
            return;
        }
        String model = getAndroidVersion().getLabel();
        // Queries "devices/ota/updates", which returns a list. findOtaFromResultList picks the
        // entry whose version equals otaVersion, ignoring case. A version missing from the list
        // gives empty strings and "OTA url is not valid".
        String url = host + "devices/ota/updates";
        // Build URL with serial as query parameter
        url = url + "?model=" + model + "&version=" + otaVersion + "&serial=" + serialNo + "&vendor=elo&client=elo" + getFactoryOsQuery();
        new HttpGetRequest(url, token, new CallBackListener() {
            @Override
            public void onSuccess(String result) {

                String otaUrl = findOtaFromResultList(result, "download", otaVersion);
                String buildJsonUrl = findOtaFromResultList(result, "build", otaVersion);

                if (otaUrl.isEmpty() || buildJsonUrl.isEmpty()) {
                    sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                } else {
                    downloadOtaFromSource(context, otaUrl, null, handler);

                }

            }

            @Override
            public void onFailure(String result) {
                sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Check OTA Failed!!!");

            }
        }).execute();


    }

    private IOTAClientResponses2_0 createOtaResponseListener(Context context, Handler mOtaResultReceiver) {
        // Bridges the update client's callbacks to this class. Progress updates the progress field
        // and is broadcast through updateOTAProcess. A status callback either fails the update
        // (unbind plus code 35), forwards code 100 to the caller when eulaRequired is set, or
        // starts the apply through resumeOtaDownload once verification has passed and nothing is
        // running.
        return new IOTAClientResponses2_0() {
            @Override
            public void responseOTAProgress(int progress, String progressInfoMessage, String cloudMessage) {
                Log.d("OTA API", "Progress Update - Progress: " + progress + ", Message: " +
                        (progressInfoMessage != null ? progressInfoMessage : "No message") + ", Cloud Message: " +
                        (cloudMessage != null ? cloudMessage : "No cloud message"));

                // Stored before the greater-than-zero test, so a reset to 0 is also seen by
                // beginOtaDownload.
                OTA.this.progress = progress;
                if (progress > 0) {
                    // Lower-casing lets "Downloading" or "DOWNLOADING" match the labels in
                    // updateOTAProcess.
                    String message = progressInfoMessage != null ? progressInfoMessage.toLowerCase(Locale.ENGLISH) : "";
                    updateOTAProcess(context, progress, message);
                } else {
                    Log.d("OTA API", "responseOTAProgress: Message: " + progressInfoMessage);
                }

            }

            @Override
            public void responseOTAStatus(boolean isFailed, int errorCode, String statusMessage, String cloudMessage) {

                Log.e("OTA API", "Update Status : - Failed: " + isFailed + ", Status Code: " + errorCode +
                        ", Message: " + (statusMessage != null ? statusMessage : "No message") + ", Cloud Message: " +
                        (cloudMessage != null ? cloudMessage : "No cloud message"));

                if (isFailed) {
                    Log.d("OTA API", "setListenerForOTA2_0 responseVerifyMetadata: msg : " + statusMessage);
                    EloOTAClientV2.unbindOtaService(context.getApplicationContext());
                    sendMessage(mOtaResultReceiver, 35, statusMessage);
                } else {
                    if (eulaRequired) {
                        // With eulaRequired set, only code 100 reaches the caller. Other
                        // successful status codes are dropped here, and the update waits for
                        // userInputContinueUpdate.
                        if (errorCode == 100) {
                            sendMessage(mOtaResultReceiver, errorCode, statusMessage);

                        }
                    } else {
                        if (EloOTAClientV2.isOTAVerified()) {
                            Log.d("OTA API", "setListenerForOTA2_0 responseVerifyMetadata: " + EloOTAClientV2.isOTARunning());

                            // isOTARunning prevents the apply from starting twice when several
                            // verified status callbacks arrive.
                            if (!EloOTAClientV2.isOTARunning()) {
                                // only start the OTA if it is not already running
                                resumeOtaDownload(context);
                            }


                        }
                    }
                }
            }

        };
    }

    private String getOtaValueFromResult(String result, String type) {
        String value = "";
        try {
            // Expects {"result":{"ota":{...}}}. Any parse problem or missing key returns "", which
            // every caller treats as an invalid URL. Any type other than "build" reads "download".
            JSONObject jsonObject = new JSONObject(result);
            JSONObject resultObj = jsonObject.getJSONObject("result");
            JSONObject otaObj = resultObj.getJSONObject("ota");
            if (type.equalsIgnoreCase("build")) {
                value = otaObj.getString("build");  //Returns build URL
            } else {
                value = otaObj.getString("download");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    private String getTokenBody(String accessToken) {
        String token = accessToken;
        // The replaced string is not used; the payload is decoded with the URL-safe alphabet
        token.replace('_', '/').replace('-', '+');

        // The payload is the second dot-separated part of the token, decoded as URL-safe Base64
        // into UTF-8 text. A token with no dot has no chunks[1] and throws
        // ArrayIndexOutOfBoundsException.
        String[] chunks = token.split("\\.");

        return decodeBase64(chunks[1]);
    }

    private void checkDeviceAddedToAccount(Context context, String token, EVDevicesListener listener) {
        // Holding this permission skips the network check and reports the device as added at once,
        // on the caller's thread.
        if (context.checkSelfPermission("com.cybetra.sdk.permission.BYPASS_DEVICE_ADDED_CLOUD_CHECK") == PackageManager.PERMISSION_GRANTED) {
            Log.d("OTA API", "isDeviceAddedToAccount: check bypassed, permission is granted");
            listener.onSuccess(true);
        } else {
            loadOtaProperties(context);
            try {
                String userId = "";
                // The classic URL is built from the token's "sub" and "iss" claims, while the
                // isPolaris URL uses os360Url and the "custom:orgId" claim. A token or claim error
                // is caught at the bottom and only printed, so the listener is never called and
                // the caller receives no message.
                if (!isPolaris) {
                    userId = getUserId(token);
                }
                Log.d("OTA API", "accessToken: <redacted>");
                String orgId = getOrgId(token);
                String url;
                if (!isPolaris) {
                    url = host + "restapi/user:id=" + userId + "/org:id=" + orgId + "/devices#v2.0.0";
                } else {
                    url = os360Url + "devices?orgId=" + orgId;
                }

                Log.d("OTA API", "Account device details URL: " + url);

                String finalUrl = url;
                // The request runs on its own thread, and the listener is called from that thread,
                // not from the caller's.
                new Thread(() -> {
                    Log.d("OTA API", "This is a thread");
                    try {
                        URL urlObj = new URL(finalUrl);
                        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                        conn.setRequestProperty("Content-Type", "application/json");
                        // The isPolaris path sends the token as a Bearer Authorization header, and
                        // the classic path sends it unchanged in "authpayload".
                        if (isPolaris) {
                            String authorization = "Bearer " + token;
                            Log.d("OTA API", "Autherization: Bearer <redacted>");
                            conn.setRequestProperty("Authorization", authorization);
                        } else {
                            conn.setRequestProperty("authpayload", token);
                        }
                        conn.setRequestProperty("cache-control", "no-cache");
                        conn.setRequestMethod("GET");
                        // Connect and read each wait up to 60 seconds.
                        conn.setReadTimeout(60000);
                        conn.setConnectTimeout(60000);
                        conn.connect();
                        Log.d("OTA API", "Responsecode: " + conn.getResponseCode());
                        if (conn.getResponseCode() == 200) {
                            Log.d("OTA API", "Inside response code");
                            InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            String readLine;
                            StringBuilder response = new StringBuilder();

                            while ((readLine = bufferedReader.readLine()) != null) {
                                response.append(readLine);
                            }
                            bufferedReader.close();
                            inputStreamReader.close();
                            String responseStr = response.toString();
                            Log.d("OTA API", responseStr);
                            String serialNo = readSystemProperty("persist.sys.elo.serial");
                            // The device counts as registered when the response text contains its
                            // serial, compared case-insensitively. A null serial throws in
                            // requireNonNull and ends in onFailure(false).
                            listener.onSuccess(responseStr.toLowerCase(Locale.ENGLISH).contains(Objects.requireNonNull(serialNo).toLowerCase(Locale.ENGLISH)));
                        } else {
                            // Any status other than 200, and any exception below, reports
                            // onFailure(false). Callers turn that into a GENERIC_ERROR message.
                            Log.e("OTA API", "Http request failed: response code: 0 " + conn.getResponseMessage() + "; url: " + conn.getURL());
                            listener.onFailure(false);
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFailure(false);
                    }


                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dispatchDownload(Context context, String token,
                                  String userProvidedUrl, Uri fileUri, String otaVersion, Handler mOtaResultReceiver) {
        // Resets the schedule delay to zero, then takes the first source that is set: URL,
        // version, local Uri, then default. For example, an empty URL with version "4.0-ab-18e" on
        // a non-isPolaris device downloads getOtaZipUrl("4.0-ab-18e") through DownloadManager.
        EloOTAClientV2.setScheduleTime(0L);
        if (!userProvidedUrl.isEmpty()) {
            PrintLog.d("prepareDownloadOTA: Using user provided OTA url");
            downloadOtaFromSource(context, userProvidedUrl, fileUri, mOtaResultReceiver);
        } else if (!otaVersion.isEmpty()) {
            PrintLog.d("update user provided otaVersion" + otaVersion);
            if (!isPolaris) {
                String url = getOtaZipUrl(otaVersion);
                downloadOtaFromSource(context, url, fileUri, mOtaResultReceiver);
            } else {
                String serialNo = readSystemProperty("persist.sys.elo.serial");
                requestOtaForPolaris(context, token, serialNo, otaVersion, mOtaResultReceiver);
            }

        } else if (fileUri != null) {
            Log.i("OTA API", "downloading local file");
            // The empty URL is passed along with the Uri. downloadOtaFromSource sees the empty URL
            // with a Uri and chooses the copy task.
            downloadOtaFromSource(context, userProvidedUrl, fileUri, mOtaResultReceiver);
        } else {
            PrintLog.d("Using the default OTA url");
            if (!isPolaris) {
                // On the classic default path otaStatus must be set before getDefaultStatusUrl is
                // evaluated, and each callback sets it on the line before.
                fetchOs360Warranty(context, token, mOtaResultReceiver, new OS360Listener() {

                    @Override
                    public void onSuccess(String status) {
                        otaStatus = status;
                        boolean isOTAActive = status.equalsIgnoreCase("ACTIVE");
                        prepareDownloadOta(context, token, isOTAActive, mOtaResultReceiver, getDefaultStatusUrl());

                    }

                    @Override
                    public void onFailure(String status) {
                        // A failed lookup forces "INACTIVE" here, whatever status word the
                        // listener received.
                        otaStatus = "INACTIVE";
                        prepareDownloadOta(context, token, false, mOtaResultReceiver, getDefaultStatusUrl());

                    }
                });


            } else {
                PrintLog.d("getAvailableVersions true");
                String serialNo = readSystemProperty("persist.sys.elo.serial");
                // The isPolaris default path asks for the update that follows the installed
                // incremental build version.
                String os360Version = Build.VERSION.INCREMENTAL;
                requestOtaForPolaris(context, token, serialNo, os360Version, mOtaResultReceiver);

            }

        }
    }

    private void downloadOtaFromSource(Context context, String userProvidedUrl, Uri fileUri, Handler mOtaResultReceiver) {
        PrintLog.v("startDownloadUpgradePackage");

        // Parsed as null URL, or (empty URL and no Uri). An empty URL with a Uri passes, fails the
        // http test below and reaches the copy branch.
        if (userProvidedUrl == null || userProvidedUrl.isEmpty() && fileUri == null) {
            sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_GENERIC_ERROR, "Url and uri is null/empty. URL: " + userProvidedUrl);
            PrintLog.e("downloadOTA - Url is null/empty. URL: " + userProvidedUrl);
            return;
        } else if (userProvidedUrl.startsWith("http://") || userProvidedUrl.startsWith("https://")) {
            // If package already exits, don't download
            if (checkUpdatePackageExists()) {
                PrintLog.v("Newer version is already downloaded, finish startDownloadUpgradePackage()");
                sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_REMOTE_FILE_ALREADY_DOWNLOADED,
                        "Newer version is already downloaded");
                return;
            }
            Uri downloadUri = Uri.parse(userProvidedUrl);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            assert powerManager != null;
            // The wake lock is created here but acquired and released by OtaDownloadStatusTask,
            // which keeps the screen on while polling.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "OTA Wakelock");

            File sDir = new File("/ota/");
            // A queued or running download with the same title is reused, so a repeated call
            // attaches another status poller instead of enqueuing a second download.
            long inProgressDownloadID = getInProgressDownloadId(context, zipFileName);
            //Check if a download is already in progress
            if (inProgressDownloadID == -1) {
                //No previous in progress download
                if (sDir.exists()) {

                    PrintLog.i("File exists");
                    sDir.delete();

                }
                //Clearing remains of previous erroneous download
                removeFromDownloadQueue(context, zipFileName);
                try {
                    // downloadFile returns the new id, or 0 when neither destination could be set.
                    // An exception ends the method with GENERIC_ERROR, and no poller is started.
                    inProgressDownloadID = downloadFile(downloadUri, zipFileName,  context);
                } catch (Exception e) {
                    sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_GENERIC_ERROR, "downloadFile Exception: " + e.getMessage());
                    PrintLog.e("downloadFile Exception: " + e);
                    return;
                }
            } else {
                PrintLog.d("Download Already in progress: id " + inProgressDownloadID);
            }

            // The poller runs on the shared executor and reports this id's progress, success or
            // failure to the handler.
            ExecutorServiceManager.getExecutorService().submit(new OtaDownloadStatusTask(context, inProgressDownloadID, wakeLock, mOtaResultReceiver));

        } else if (fileUri != null) {   //copy file from external path

            Log.i("OTA API", "Copy OTA from local path :" + fileUri);
            // A non-http URL that comes with a Uri is copied through the content resolver on the
            // shared executor.
            ExecutorServiceManager.getExecutorService().submit(new CopyLocalFileTask(context, fileUri, mOtaResultReceiver));
        } else {
            sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_GENERIC_ERROR, "Invalid url or file path: " + userProvidedUrl);
            Log.i("OTA API", "downloadOTA - invalid url: " + userProvidedUrl);

        }


    }

    private int[] getDownloadStatus(Long downloadId, Context context) {

        DownloadManager downloadManager;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Returns {status, percent}. The percentage is computed in long, so 1,500,000,000 bytes of
        // 2,000,000,000 gives 75 without int overflow. A missing row reports STATUS_FAILED, which
        // ends the poller, and an unknown or zero total gives 0 percent.
        int[] downloadInfo = {0, 0};

        // Retrieve cursor object query form DownloadManager of Android OS
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        //set the query filter to our previously Enqueued download
        downloadQuery.setFilterById(downloadId);

        assert downloadManager != null;
        Cursor cursor = downloadManager.query(downloadQuery);
        if (!cursor.moveToFirst()) {
            PrintLog.i("getDownloadStatus: [" + downloadId + "] Download not in queue");
            downloadInfo[0] = DownloadManager.STATUS_FAILED;
            cursor.close();
            return downloadInfo;
        }

        int bytes_downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int bytes_total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

        int dlProgress;
        int statusVal = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        cursor.close();

        try {
            if (bytes_total > 0) {
                // A downloaded count of -1 is counted as 0 bytes.
                long tempBytesDown = (bytes_downloaded == -1) ? 0 : bytes_downloaded;

                dlProgress = (int) ((tempBytesDown * 100L) / bytes_total);

                // Any value above 100 is logged and capped at 100.
                if (dlProgress > 100) {
                    PrintLog.d("bytes_total :" + bytes_total + "    bytes_downloaded :" + bytes_downloaded + "    statusVal :" + statusVal);
                    PrintLog.d("Download Progress Exceeds 100% so set download progress= 100");

                    dlProgress = 100;
                }

            } else {
                dlProgress = 0;

            }


        } catch (ArithmeticException e) {
            PrintLog.e("getDownloadStatus - Arithmetic Exception" + e);
            dlProgress = 0;
        } catch (Exception e) {
            PrintLog.e("getDownloadStatus - Exception" + e);
            dlProgress = 0;

        }

        downloadInfo[0] = statusVal;
        downloadInfo[1] = dlProgress;

        return downloadInfo;
    }

    private void removeDownloadById(Context context, long id) {

        DownloadManager downloadManager;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // remove returns how many entries it removed, and anything other than exactly 1 is logged
        // as a failure.
        if (downloadManager != null && 1 == downloadManager.remove(id)) {
            PrintLog.i("removeContentFromDownloadList : " + id);
        } else {
            PrintLog.i("FAIL removeContentFromDownloadList : " + id);

        }

    }

    private void removeFromDownloadQueue(Context context, String fileName) {
        DownloadManager downloadManager;
        Cursor cursor = null;
        long downLoadId = 0;
        // Removes every entry whose title equals fileName, whatever its state, so the following
        // enqueue starts without leftovers. Errors, including a null cursor, are logged and
        // ignored.
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        try {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            cursor = downloadManager.query(downloadQuery);

            if (cursor.moveToFirst()) {
                do {

                    String name = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                    if (fileName.equals(name)) {
                        downLoadId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
                        PrintLog.d("Remove content from download queue downloadId = " + downLoadId + " contentName = " + fileName);
                        removeDownloadById(context, downLoadId);

                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
        } catch (Exception e) {
            PrintLog.e("Exception: removeContentFromDownloadQueue" + e);
        }

    }

    private Properties loadProperties(Context mContext, String propertyFileName) {
        // Returns null on any failure, so callers must test for null. loadOtaProperties then keeps
        // the field values it already had.
        Properties prop = new Properties();
        AssetManager assetManager = mContext.getAssets();

        try (InputStream inputStream = assetManager.open(propertyFileName)) {

            prop.load(inputStream);
        } catch (IOException e) {
            PrintLog.d("loadProperties IOException File not found in asset folder" + e);
            e.printStackTrace();
            prop = null;
        } catch (Exception e) {
            PrintLog.d("Exception asset folder" + e);
            e.printStackTrace();
            prop = null;
        }

        return prop;
    }

    private String findRemovableStorageUuid(Context context) {
        try {
            // Returns the UUID of the first non-primary removable volume for which
            // isStorageMounted finds no folder under /storage. The result is null when no volume
            // qualifies or anything fails. checkOtaStatusFromUrl uses it to build a /mnt/media_rw
            // path.
            final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager != null) {
                final List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                for (final StorageVolume volume : storageVolumes) {
                    // Primary Volume is Internal Storage - we don't want it.
                    if (!volume.isPrimary() && volume.isRemovable() && !isStorageMounted(volume.getUuid()))
                        return volume.getUuid();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean isStorageMounted(String path) {
        // A null path still builds "/storage/null", but the null test below makes the result
        // false.
        String sdPath = "/storage/" + path;
        File file = new File(sdPath);
        PrintLog.i("isSDCard : " + file);

        if (path != null && file.exists()) {
            PrintLog.i("SD card path : " + file);

            return true;
        }

        return false;
    }

    private void loadOtaProperties(Context context) {
        PrintLog.d("SetPropDetail");
        // Reloads every URL field on each call. Keys missing from the asset become null, and a
        // missing asset leaves all fields unchanged.
        Properties prop = loadProperties(context, property);
        if (prop != null) {

            host = prop.getProperty("HOST");
            os360Url = prop.getProperty("OS360_URL");
            /*Loading the default status URLs*/
            defaultStatusUrlIser4 = prop.getProperty("DEFAULT_STATUS_URL_ISER_4");
            defaultStatusUrlIser4Aosp = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_AOSP");
            defaultStatusUrlIser4Val = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_VAL");
            defaultStatusUrlIser4AospVal = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_AOSP_VAL");
            defaultStatusUrlIser41 = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_1");
            defaultStatusUrlIser41Aosp = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_1_AOSP");
            defaultStatusUrlIser41Val = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_1_VAL");
            defaultStatusUrlIser41AospVal = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_1_AOSP_VAL");
            defaultStatusUrl7InchPay = prop.getProperty("DEFAULT_STATUS_URL_7_INCH_PAY");

            /*Loading the default status URLs for active users*/
            defaultActiveStatusUrlIser4 = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_ISER_4");
            defaultActiveStatusUrlIser4Aosp = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_ISER_4_AOSP");
            defaultActiveStatusUrlIser4Val = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_ISER_4_VAL");
            defaultActiveStatusUrlIser4AospVal = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_ISER_4_AOSP_VAL");
            defaultActiveStatusUrlIser41 = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_ISER_4_1");
            defaultActiveStatusUrlIser41Aosp = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_ISER_4_1_AOSP");
            defaultActiveStatusUrlIser41Val = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_ISER_4_1_VAL");
            defaultActiveStatusUrlIser41AospVal = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_ISER_4_1_AOSP_VAL");
            defaultActiveStatusUrl7InchPay = prop.getProperty("DEFAULT_ACTIVE_STATUS_URL_7_INCH_PAY");

            /*Loading custom OTA Zip URLs*/
            customOtaZipUrlIser4 = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4");
            customOtaZipUrlIser4Aosp = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_AOSP");
            customOtaZipUrlIser4Val = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_VAL");
            customOtaZipUrlIser4AospVal = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_AOSP_VAL");
            customOtaZipUrlIser41 = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_1");
            customOtaZipUrlIser41Aosp = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_1_AOSP");
            customOtaZipUrlIser41Val = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_1_VAL");
            customOtaZipUrlIser41AospVal = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_1_AOSP_VAL");
            customOtaZipUrl7InchPay = prop.getProperty("CUSTOM_OTA_ZIP_URL_7_INCH_PAY");
            customOtaZipUrlIser4Active = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_ACTIVE");
            customOtaZipUrlIser4AospActive = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_AOSP_ACTIVE");
            customOtaZipUrlIser4ValActive = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_VAL_ACTIVE");
            customOtaZipUrlIser4AospValActive = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_AOSP_VAL_ACTIVE");
            customOtaZipUrlIser41Active = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_1_ACTIVE");
            customOtaZipUrlIser41AospActive = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_1_AOSP_ACTIVE");
            customOtaZipUrlIser41ValActive = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_1_VAL_ACTIVE");
            customOtaZipUrlIser41AospValActive = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_1_AOSP_VAL_ACTIVE");
            customOtaZipUrl7InchPayActive = prop.getProperty("CUSTOM_OTA_ZIP_URL_7_INCH_PAY_ACTIVE");

            /*Loading the default OTA Zip URLs*/
            defaultOtaZipUrlIser4 = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4");
            defaultOtaZipUrlIser4Aosp = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_AOSP");
            defaultOtaZipUrlIser4Val = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_VAL");
            defaultOtaZipUrlIser4AospVal = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_AOSP_VAL");
            defaultOtaZipUrlIser41 = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_1");
            defaultOtaZipUrlIser41Aosp = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_1_AOSP");
            defaultOtaZipUrlIser41Val = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_1_VAL");
            defaultOtaZipUrlIser41AospVal = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_1_AOSP_VAL");
            defaultOtaZipUrl7InchPay = prop.getProperty("DEFAULT_OTA_ZIP_URL_7_INCH_PAY");

            /*Loading the default OTA Zip URL for active users*/
            defaultActiveOtaZipUrlIser4 = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_ISER_4");
            defaultActiveOtaZipUrlIser4Aosp = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_ISER_4_AOSP");
            defaultActiveOtaZipUrlIser4Val = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_ISER_4_VAL");
            defaultActiveOtaZipUrlIser4AospVal = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_ISER_4_AOSP_VAL");
            defaultActiveOtaZipUrlIser41 = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_ISER_4_1");
            defaultActiveOtaZipUrlIser41Aosp = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_ISER_4_1_AOSP");
            defaultActiveOtaZipUrlIser41Val = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_ISER_4_1_VAL");
            defaultActiveOtaZipUrlIser41AospVal = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_ISER_4_1_AOSP_VAL");
            defaultActiveOtaZipUrl7InchPay = prop.getProperty("DEFAULT_ACTIVE_OTA_ZIP_URL_7_INCH_PAY");

            /*Loading the OTA available versions URLs*/
            otaAvailableVersionUrlIser4 = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4");
            otaAvailableVersionUrlIser4Aosp = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP");
            otaAvailableVersionUrlIser4Val = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_VAL");
            otaAvailableVersionUrlIser4AospVal = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP_VAL");
            otaAvailableVersionUrlIser41 = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_1");
            otaAvailableVersionUrlIser41Aosp = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_1_AOSP");
            otaAvailableVersionUrlIser41Val = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_1_VAL");
            otaAvailableVersionUrlIser41AospVal = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_1_AOSP_VAL");
            otaAvailableVersionUrl7InchPay = prop.getProperty("OTA_AVAILABLE_VERSION_URL_7_INCH_PAY");

        } else {
            PrintLog.d("Properties is null");
        }
    }

    private AndroidVersion getAndroidVersion() {
        PrintLog.d("In getAndroidVersion: ");
        // Resolves the device family in priority order: M100, 7-inch payment, 4.2, Q1 platform, Q,
        // then the Q performance GMS default. The order matters because a later test can also hold
        // for an earlier device. For example, an M100 on 4.2 returns ANDROID_14_M100 before the
        // 4.2 branch is reached.
        if (Consts.isDeviceM100()) {
            if (Consts.isDevice4_2()) {
                return AndroidVersion.ANDROID_14_M100;
            } else {
                return AndroidVersion.ANDROID_M100;
            }
        } else if (Consts.isDevice7Inch()) {
            if (Consts.isDevice4_2()) {
                return AndroidVersion.ANDROID_14_7_INCH_PAY;
            } else {
                return AndroidVersion.ANDROID_7_INCH_PAY;
            }
        }
        if (Consts.isDevice4_2()) {
            boolean qPerf = isQPerf();
            PrintLog.d("AndroidVersion : I-SERIES-4.2" + " " + (isQPerf() ? "PERF" : "VAL"));
            if (qPerf) {
                if (isQPerfAOSP()) {
                    return AndroidVersion.ANDROID_4_2_AOSP_PERF;
                }
                return AndroidVersion.ANDROID_4_2_GMS_PERF;
            }

            if (isQValAOSP()) {
                return AndroidVersion.ANDROID_4_2_AOSP_VAL;
            }
            return AndroidVersion.ANDROID_4_2_GMS_VAL;
        }
        // On the Q1 platform, isUPerf and isUVal are tested only after isQPerf is false. Any
        // remaining device is treated as 4.1 value.
        if (Consts.onQ1PlatformAndHigher()) {
            if (isQPerf()) {
                PrintLog.d("AndroidVersion : I-SERIES-4.1 PERF");
                if (isQPerfAOSP()) {
                    PrintLog.d("AndroidVersion : I-SERIES-4.1 PERF");
                    return AndroidVersion.ANDROID_Q1_AOSP_PERF;
                }
                return AndroidVersion.ANDROID_Q1_GMS_PERF;
            } else if (isUPerf()) {
                PrintLog.d("AndroidVersion : I-SERIES-5.0 PERF");
                return AndroidVersion.ANDROID_U1_5_RIGEL;
            } else if (isUVal()) {
                PrintLog.d("AndroidVersion : I-SERIES-5.0 VAL");
                return AndroidVersion.ANDROID_U1_5_ULC_VAL;
            }
            PrintLog.d("AndroidVersion : I-SERIES-4.1 VAL");
            if (isQValAOSP()) {
                PrintLog.d("AndroidVersion : I-SERIES-4.1 VAL");
                return AndroidVersion.ANDROID_Q1_AOSP_VAL;
            }
            return AndroidVersion.ANDROID_Q1_GMS_VAL;
        }
        if (isQPerf()) {
            PrintLog.d("AndroidVersion : I-SERIES-4 PERF");
            if (isQPerfAOSP()) {
                PrintLog.d("AndroidVersion : I-SERIES-4 PERF");
                return AndroidVersion.ANDROID_Q_AOSP_PERF;
            }
            return AndroidVersion.ANDROID_Q_GMS_PERF;

        } else if (isQVal()) {
            PrintLog.d("AndroidVersion : I-SERIES-4 VAL");
            if (isQValAOSP()) {
                PrintLog.d("AndroidVersion : I-SERIES-4 VAL");
                return AndroidVersion.ANDROID_Q_AOSP_VAL;
            }
            return AndroidVersion.ANDROID_Q_GMS_VAL;

        }
        return AndroidVersion.ANDROID_Q_GMS_PERF;
    }

    final void downloadApplyOta(Context context, String token, String userProvidedUrl,
                                String userProvidedFile, String otaVersion, long delay, Handler mOtaResultReceiver) {
        // Sets the apply delay first, then takes the first non-empty source: URL, version, local
        // file, default. Each remote branch checks a URL with verifyHttpUrl before calling
        // downloadBuildProp, which passes a config URL and a package URL to the update client.
        EloOTAClientV2.setScheduleTime(delay);
        if (!userProvidedUrl.isEmpty()) {
            PrintLog.d("downloadApplyOTA: Using user provided OTA url");

            verifyHttpUrl(context, userProvidedUrl, mOtaResultReceiver, new CallBackListener() {

                @Override
                public void onSuccess(String result) {
                    // The config URL is derived from the folder of the package URL. For
                    // "a/b/x+ap.zip" on a device that is not a payment or M100 model, it is "a/b/"
                    // plus the AOSP config file name.
                    downloadBuildProp(context, getConfigUrlFromUrl(userProvidedUrl, mOtaResultReceiver), userProvidedUrl, mOtaResultReceiver);
                }

                @Override
                public void onFailure(String result) {
                    PrintLog.d("downloadApplyOTA >> " + result);
                    sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                }
            });
        } else if (!otaVersion.isEmpty()) {
            if (!isPolaris) {
                PrintLog.d("Polaris :downloadApplyOTA : Not Polaris" + otaVersion);

                // The version names a folder under the family's base URL, and the config file is
                // verified before both URLs are handed over. The isPolaris path instead asks the
                // server for the matching list entry.
                String otaUrl = getOtaZipUrl(otaVersion);
                String configUrl = getConfigUrl(otaVersion);


                PrintLog.d("path OTA Url - " + otaUrl + "\n configUrl - " + configUrl);
                verifyHttpUrl(context, configUrl, mOtaResultReceiver, new CallBackListener() {
                    @Override
                    public void onSuccess(String result) {
                        downloadBuildProp(context, configUrl, otaUrl, mOtaResultReceiver);
                    }

                    @Override
                    public void onFailure(String result) {
                        PrintLog.d("Polaris :downloadApplyOTA : OTA URL is not valid");
                        sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                    }
                });

            } else {
                String serialNo = readSystemProperty("persist.sys.elo.serial");

                getSpecificOtaForPolaris(context, token, serialNo, otaVersion, mOtaResultReceiver);
            }
        } else if (!userProvidedFile.isEmpty()) {
            Log.i("OTA API", "downloading local file");
            // The file is copied to a fixed path on primary storage by a thread that this method
            // joins, so the code after the join runs only once the copy has ended.
            sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_LOCAL_FILE_PERCENTAGE, "Downloading local file ...");

            Thread copyFileTask = new Thread() {
                long noOfBytesCopied = 0L;

                @Override
                public void run() {
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        // The copy target. The file URL later passed to downloadBuildProp points
                        // at this same file.
                        String destinationFile = "/storage/self/primary/ota.zip";

                        if (!new File(userProvidedFile).exists()) {
                            sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_LOCAL_FILE_ERROR, "File does not exist");
                            downloadSucceeded = false;
                            return;
                        }
                        // A source that already is the target is reported as an error. The finally
                        // block then sets downloadSucceeded to false because nothing was copied.
                        if (userProvidedFile.equals(destinationFile) && new File(userProvidedFile).exists()) {
                            Log.d("OTA API", "File exists at expected location");
                            sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_LOCAL_FILE_ERROR, "File exists at expected location");
                            return;
                        }
                        src = new FileInputStream(userProvidedFile).getChannel();
                        dst = new FileOutputStream(destinationFile).getChannel();

                        // transferFrom copies up to src.size() bytes and returns the count. The
                        // finally block turns that count into downloadSucceeded, so zero bytes,
                        // including an empty source, counts as failure.
                        noOfBytesCopied = dst.transferFrom(src, 0, src.size());
                    } catch (Exception e) {
                        e.printStackTrace();
                        downloadSucceeded = false;
                        sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_LOCAL_FILE_ERROR, "Error Downloading Local File");
                    } finally {
                        try {
                            if (src != null) {
                                src.close();
                            }
                            if (dst != null) {
                                dst.close();
                            }
                            downloadSucceeded = noOfBytesCopied != 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };


            try {
                copyFileTask.start();
                copyFileTask.join();

                // The update client is started only on success, with an empty config URL and a
                // file URL for the package.
                if (downloadSucceeded) {

                    sendMessage(mOtaResultReceiver, OTA_DOWNLOAD_LOCAL_FILE_SUCCESS, "Successfully downloaded local File");
                    downloadBuildProp(context, "", "file:///storage/self/primary/ota.zip", mOtaResultReceiver);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            PrintLog.d("Using the default OTA url");
            if (!isPolaris) {
                // On the default remote path, the status URL chosen by family and otaStatus is
                // verified first. It is then reused as the config URL alongside the default
                // package URL.
                String otaUrl = getDefaultStatusUrl();
                PrintLog.d("path - " + otaUrl);
                verifyHttpUrl(context, otaUrl, mOtaResultReceiver, new CallBackListener() {
                    @Override
                    public void onSuccess(String result) {
                        downloadBuildProp(context, getDefaultStatusUrl(), getDefaultOtaZipUrl(), mOtaResultReceiver);
                    }

                    @Override
                    public void onFailure(String result) {
                        PrintLog.e("OTA url is not valid");
                        sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                    }
                });

            } else {
                String serialNo = readSystemProperty("persist.sys.elo.serial");
                // The isPolaris default path asks for the update that follows the installed
                // incremental version.
                String os360Version = Build.VERSION.INCREMENTAL;

                getDefaultOtaForPolaris(context, token, serialNo, os360Version, delay, mOtaResultReceiver);

            }

        }
    }

    final String getDefaultOtaZipUrl() {
        PrintLog.d("getDefaultOtaZipUrl: " + otaStatus);
        // Picks the default package URL for the device family, using the active field when
        // otaStatus is "ACTIVE". Families without a case here, such as ANDROID_4_2_* and
        // ANDROID_U1_5_*, return "", and a key missing from the asset returns null.
        AndroidVersion androidVersion = getAndroidVersion();

        switch (androidVersion) {
            case ANDROID_Q_GMS_PERF:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrlIser4 : defaultOtaZipUrlIser4;

            case ANDROID_Q_AOSP_PERF:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrlIser4Aosp : defaultOtaZipUrlIser4Aosp;

            case ANDROID_Q_GMS_VAL:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrlIser4Val : defaultOtaZipUrlIser4Val;

            case ANDROID_Q_AOSP_VAL:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrlIser4AospVal : defaultOtaZipUrlIser4AospVal;

            case ANDROID_Q1_GMS_PERF:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrlIser41 : defaultOtaZipUrlIser41;

            case ANDROID_Q1_AOSP_PERF:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrlIser41Aosp : defaultOtaZipUrlIser41Aosp;

            case ANDROID_Q1_GMS_VAL:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrlIser41Val : defaultOtaZipUrlIser41Val;

            case ANDROID_Q1_AOSP_VAL:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrlIser41AospVal : defaultOtaZipUrlIser41AospVal;

            case ANDROID_7_INCH_PAY:
            case ANDROID_M100:
            case ANDROID_14_7_INCH_PAY:
            case ANDROID_14_M100:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveOtaZipUrl7InchPay : defaultOtaZipUrl7InchPay;

        }
        return "";
    }

    private void downloadBuildProp(Context context, String buildPropUrl, String otaUrl, Handler mOtaResultReceiver) {
        // Devices that are not 4.2, not 4.1 value, not U performance or value and not Q
        // performance go through OTAUtils. The rest use EloOTAClientV2 with the listener from
        // createOtaResponseListener, so only they report progress and status through this class.
        if (!Consts.isDevice4_2() && !Consts.isDevice4_1Val() && !isUPerf() && !isUVal() && !isQPerf()) {
            OTAUtils otaUtils = OTAUtils.getInstance(context, buildPropUrl, otaUrl, mOtaResultReceiver);

            otaUtils.startOtaService();
        } else {

            EloOTAClientV2.initOTA(context, buildPropUrl, otaUrl, createOtaResponseListener(context, mOtaResultReceiver));


        }

    }

    private String findOtaFromResultList(String result, String type, String version) {
        String value = "";
        try {
            // Expects {"result":[{"version":...,"build":...,"download":...}, ...]}, and the first
            // entry whose version equals the requested one, ignoring case, wins. An earlier entry
            // without "version" throws, which is caught and returns "".
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject otaEntry = jsonArray.getJSONObject(i);

                if (otaEntry.getString("version").equalsIgnoreCase(version)) {
                    if (type.equalsIgnoreCase("build")) {
                        value = otaEntry.getString("build");
                    } else {
                        value = otaEntry.getString("download");
                    }

                    break;
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    final boolean isOfflineToken(Context mContext, String token) {
        // Returns true when the token contains the OFFLINE_TOKEN_MAGIC value from the asset. If
        // the asset cannot be read, the token is treated as online.
        Properties prop = loadProperties(mContext, "sdk.properties");
        if (prop != null) {
            return token.contains(prop.getProperty("OFFLINE_TOKEN_MAGIC"));
        } else {
            PrintLog.d("Properties null");
        }
        return false;
    }

    private String decodeBase64(String data) {
        // Base64.decode throws IllegalArgumentException for text that is not valid Base64, and
        // callers of getTokenBody catch that as a general Exception.
        byte[] decodeValue1 = Base64.decode(data, Base64.URL_SAFE);
        data = new String(decodeValue1, StandardCharsets.UTF_8);
        return data;
    }

    private String getOrgId(String accessToken) throws Exception {
        String tokenBody = getTokenBody(accessToken);
        String orgId;

        // Logs the decoded payload, then reads "custom:orgId" when isPolaris is set and "iss"
        // otherwise. An empty payload throws, as does a missing claim.
        Log.d("OTA API", tokenBody);

        if (tokenBody.isEmpty()) {
            throw new Exception("tokenBody is null or empty for token: '" + accessToken + "'");
        } else {

            JSONObject payloadJSON = new JSONObject(tokenBody);
            if (isPolaris) {
                orgId = payloadJSON.getString("custom:orgId");
            } else {
                orgId = payloadJSON.getString("iss");
            }
            return orgId;
        }
    }

    private void prepareDownloadOta(Context context, String token, boolean isOTAActive, Handler mOtaResultReceiver, String otaUrl) {
        // Without an active warranty, the device must first be shown as registered to the account,
        // and an offline token cannot show that, so it receives code 35. With an active warranty
        // the status file is checked, and only a newer build, reported through onSuccess, leads to
        // the default package being downloaded through DownloadManager.
        if (!isOTAActive) {
            Log.d("OTA API", "prepareDownloadOTA: Device not subscribed to OS360");
            if (!isOfflineToken(context, token)) {
                checkDeviceAddedToAccount(context, token, new EVDevicesListener() {
                    @Override
                    public void onSuccess(boolean isDeviceAdded) {
                        if (isDeviceAdded) {

                            verifyHttpUrl(context, otaUrl, mOtaResultReceiver, new CallBackListener() {
                                @Override
                                public void onSuccess(String result) {
                                    // The inactive path hands the default status and package URLs
                                    // to the update client rather than to DownloadManager.
                                    downloadBuildProp(context, getDefaultStatusUrl(), getDefaultOtaZipUrl(), mOtaResultReceiver);
                                }

                                @Override
                                public void onFailure(String result) {
                                    PrintLog.d("prepareDownloadOta >> " + result);
                                    sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                                }
                            });

                        } else {
                            PrintLog.d("prepareDownloadOta >> Device not added to account");
                            sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "Device not added to account");
                        }

                    }

                    @Override
                    public void onFailure(boolean isDeviceAdded) {

                        PrintLog.d("prepareDownloadOta >> check version failed!!");
                        sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "Check version failed!!!");
                    }
                });
            } else {
                sendMessage(mOtaResultReceiver, 35,
                        "Cannot get OS360 details. Please Use online token to try with CybeTra subscription");
            }
        } else {
            checkOtaFromUrl(context, otaUrl, mOtaResultReceiver, new CallBackListener() {
                @Override
                public void onSuccess(String result) {
                    PrintLog.d("prepareDownloadOTA >> selecting OTA URL");

                    String otaZipUrl = getDefaultOtaZipUrl();
                    downloadOtaFromSource(context, otaZipUrl, null, mOtaResultReceiver);
                }

                @Override
                public void onFailure(String result) {
                    // A same or older build arrives here, and the handler has already received
                    // SAME or OLD from validateOtaBuildInfo, so nothing more is sent.
                    PrintLog.d("prepareDownloadOTA >>" + result);

                }
            });
        }
    }

    private String getConfigUrl(String folderName) {
        // Uses the same device tree as getOtaZipUrl but appends a config file name, with a
        // separate name for AOSP variants. There is no fallback branch, so a device that is
        // neither isQPerf nor isQVal gets "".
        boolean isActive = otaStatus.equalsIgnoreCase("ACTIVE");
        //Checking if unlockable, and device is 6 series
        boolean unlockable = Build.DISPLAY.toLowerCase(Locale.ENGLISH).contains("6.") ||
                Build.DISPLAY.toLowerCase(Locale.ENGLISH).contains("release-keys");
        String url = "";

        if (isQPerf()) {
            if (unlockable) {

                if (Consts.isDevice7Inch() || Consts.isDeviceM100()) {
                    PrintLog.d("update zip file url: 7_INCH_PAY OR M100");
                    url = isActive ? customOtaZipUrl7InchPayActive : customOtaZipUrl7InchPay;
                    url += folderName + "/" + "elo-ota-config.json";
                } else {
                    if (isQPerfAOSP()) {
                        PrintLog.d("update zip file url: iseries 4.1 Perf AOSP");
                        url = isActive ? customOtaZipUrlIser41AospActive : customOtaZipUrlIser41Aosp;
                        url += folderName + "/" + "elo-aosp-ota-config.json";
                    } else {
                        PrintLog.d("update zip file url: iseries 4.1 Perf GMS");
                        url = isActive ? customOtaZipUrlIser41Active : customOtaZipUrlIser41;
                        url += folderName + "/" + "elo-ota-config.json";
                    }
                }
            } else {
                if (isQPerfAOSP()) {
                    PrintLog.d("update zip file url: iseries 4 Perf AOSP");
                    url = isActive ? customOtaZipUrlIser4AospActive : customOtaZipUrlIser4Aosp;
                    url += folderName + "/" + "elo-aosp-ota-config.json";
                } else {
                    PrintLog.d("update zip file url: iseries 4 Perf GMS");
                    url = isActive ? customOtaZipUrlIser4Active : customOtaZipUrlIser4;
                    url += folderName + "/" + "elo-ota-config.json";

                }
            }

        } else if (isQVal()) {
            if (unlockable) {
                if (isQValAOSP()) {
                    PrintLog.d("update zip file url: iseries 4.1 Val AOSP");
                    url = isActive ? customOtaZipUrlIser41AospValActive : customOtaZipUrlIser41AospVal;
                    url += folderName + "/" + "elo-aosp-ota-config.json";
                } else {
                    PrintLog.d("update zip file url: iseries 4.1 Val GMS");

                    url = isActive ? customOtaZipUrlIser41ValActive : customOtaZipUrlIser41Val;
                    url += folderName + "/" + "elo-ota-config.json";
                }
            } else {
                if (isQValAOSP()) {
                    PrintLog.d("update zip file url: iseries 4 Val AOSP");

                    url = isActive ? customOtaZipUrlIser4AospValActive : customOtaZipUrlIser4AospVal;
                    url += folderName + "/" + "elo-aosp-ota-config.json";

                } else {
                    PrintLog.d("update zip file url: iseries 4 Val GMS");
                    url = isActive ? customOtaZipUrlIser4ValActive : customOtaZipUrlIser4Val;
                    url += folderName + "/" + "elo-ota-config.json";
                }
            }
        }

        return url;
    }

    private String getConfigUrlFromUrl(String userUrl, Handler mOtaResultReceiver) {
        // Derives the config URL from the folder part of a package URL supplied by the user.
        // "+ap", "+av" or "aosp" anywhere in the URL selects the AOSP config name, unless the
        // device is a payment or M100 model. A URL with no "/" makes lastIndexOf return -1, and
        // substring then throws.
        if (userUrl.isEmpty()) {
            sendMessage(mOtaResultReceiver, 35, "OTA URL is empty");
            return "";
        }
        String folderName = userUrl.substring(0, userUrl.lastIndexOf("/"));
        String url;
        if (userUrl.contains("+ap") || userUrl.contains("+av") || userUrl.contains("aosp")) {
            Log.d("OTA API", "User provided URL for 4.0 AOSP");
            if (com.cybetra.sdk.systemManager.System.is7PayDevice() || com.cybetra.sdk.systemManager.System.isM100Device()) {
                url = folderName + "/" + "elo-ota-config.json";
            } else {
                url = folderName + "/" + "elo-aosp-ota-config.json";
            }
        } else {
            Log.d("OTA API", "User provided URL for 4.0 GMS");
            url = folderName + "/" + "elo-ota-config.json";
        }

        Log.d("OTA API", url);
        return url;
    }

    private String getDefaultStatusUrl() {
        // Returns the status URL for the device family, chosen the same way as in
        // getDefaultOtaZipUrl. It is null when the family's key is missing from the asset, and ""
        // for families without a case.
        PrintLog.d("getDefaultStatusUrl: " + otaStatus);
        AndroidVersion androidVersion = getAndroidVersion();
        switch (androidVersion) {
            case ANDROID_Q_GMS_PERF:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrlIser4 : defaultStatusUrlIser4;

            case ANDROID_Q_AOSP_PERF:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrlIser4Aosp : defaultStatusUrlIser4Aosp;

            case ANDROID_Q_GMS_VAL:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrlIser4Val : defaultStatusUrlIser4Val;

            case ANDROID_Q_AOSP_VAL:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrlIser4AospVal : defaultStatusUrlIser4AospVal;

            case ANDROID_Q1_GMS_PERF:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrlIser41 : defaultStatusUrlIser41;

            case ANDROID_Q1_AOSP_PERF:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrlIser41Aosp : defaultStatusUrlIser41Aosp;

            case ANDROID_Q1_GMS_VAL:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrlIser41Val : defaultStatusUrlIser41Val;

            case ANDROID_Q1_AOSP_VAL:
                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrlIser41AospVal : defaultStatusUrlIser41AospVal;

            case ANDROID_7_INCH_PAY:
            case ANDROID_M100:
            case ANDROID_14_7_INCH_PAY:
            case ANDROID_14_M100:

                return otaStatus.equalsIgnoreCase("ACTIVE") ? defaultActiveStatusUrl7InchPay : defaultStatusUrl7InchPay;
        }
        return "";
    }

    private Long downloadFile(Uri uri, String name, Context context) throws Exception {
        // Enqueues the download into the ota folder of external storage first. A SecurityException
        // from enqueue retries under the app's external Downloads folder. The method returns the
        // id, or 0 when the second destination cannot be set, and the poller then queries id 0
        // like any other id.
        PrintLog.v("downloadFile : uri " + uri + "  Name: " + name);

        DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        String destination = "/ota";
        String outputPath = "update.zip";

        Uri primaryLocation = Uri.withAppendedPath(
                Uri.fromFile(new File(Environment.getExternalStorageDirectory() + destination)), outputPath);
        request.setTitle(name);
        request.setDescription("OTA");

        // Attempt to download to the primary location.
        try {
            // An IllegalStateException from setting the destination is rethrown as a general
            // Exception. downloadOtaFromSource reports it as GENERIC_ERROR.
            request.setDestinationUri(primaryLocation);
        } catch (IllegalStateException e1) {
            throw new Exception("Failed to download OTA to the primary location." + e1);
        }

        long downloadId;

        // Attempt to enqueue in the primary location.
        try {
            assert mDownloadManager != null;
            downloadId = mDownloadManager.enqueue(request);
        } catch (SecurityException e2) {
            // Failed, now attempt the secondary location.
            PrintLog.d("Trying the secondary location. " + e2);
            File secondaryLocation = new File(
                    context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), destination + "/" + outputPath);

            // A file left at the secondary path is deleted before the request targets it, and the
            // result is only logged.
            if (secondaryLocation.exists()) {
                boolean isOTAFileDeleted = secondaryLocation.delete();
                PrintLog.i("secondaryLocation >> " + isOTAFileDeleted);
            }
            try {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, destination + "/" + outputPath);
            } catch (IllegalStateException e3) {

                PrintLog.e("The external storage directory cannot be found or created.");
                return 0L;
            }

            downloadId = mDownloadManager.enqueue(request);
        }

        return downloadId; // for cancel, resume, getting download status.
    }

    private void getOs360ForPolarisInternal(Context context, String serial, String token, final Handler handler, OS360Listener listener) {
        loadOtaProperties(context);
        // Requests the warranty record for the serial. The status is ACTIVE only when today is
        // strictly before "warrantyEndDate" in ISO yyyy-mm-dd form, so on the end date itself the
        // device is INACTIVE. An unparsable date also gives INACTIVE through onSuccess, while a
        // missing "result" or "warranty" uses onFailure.
        String url = os360Url + "warranty/" + serial;
        PrintLog.d("getOS360DetailsForPolarisInternal url: " + url);

        new HttpGetRequest(url, token, new CallBackListener() {

            @Override
            public void onSuccess(String result) {
                PrintLog.e("getOS360DetailsForPolaris >> " + result);

                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("result")) {
                        JSONObject resultNode = json.getJSONObject("result");
                        if (resultNode.has("warranty")) {
                            JSONObject warrantyObject = resultNode.getJSONObject("warranty");

                            String date = warrantyObject.getString("warrantyEndDate");
                            final LocalDate localDate;
                            try {
                                localDate = LocalDate.parse(date);
                            } catch (DateTimeParseException e) {
                                Log.e("OTA API", "getOS360DetailsForPolaris >> ", e);
                                listener.onSuccess("INACTIVE");
                                return;
                            }
                            boolean isActive = LocalDate.now().isBefore(localDate);

                            if (isActive) {
                                listener.onSuccess("ACTIVE");
                            } else {
                                listener.onSuccess("INACTIVE");
                            }


                        } else {
                            listener.onFailure("INACTIVE");
                        }
                    } else {
                        listener.onFailure("INACTIVE");
                    }
                } catch (JSONException e) {
                    // A malformed body sends code 35 to the handler and never calls the listener,
                    // so the caller's flow stops here.
                    e.printStackTrace();
                    PrintLog.e("getOS360DetailsForPolaris >> " + e.getMessage());
                    sendMessage(handler, 35, e.getMessage());


                }
            }

            @Override
            public void onFailure(String result) {
                PrintLog.e("getOS360DetailsForPolaris >> " + result);
                listener.onFailure("INACTIVE");

            }
        }).execute();
    }

    private void getOs360WarrantyForPolaris(Context context, String serialNo, String AccessToken, final Handler handler) {
        loadOtaProperties(context);
        // Public variant. It forwards the "warranty" object as JSON text with AVAILABLE, the whole
        // body with UNAVAILABLE when the block is missing, and request failures as code 35.
        String url = os360Url + "warranty/" + serialNo;
        new HttpGetRequest(url, AccessToken, new CallBackListener() {

            @Override
            public void onSuccess(String result) {
                PrintLog.e("getOS360DetailsForPolaris >> " + result);

                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("result")) {
                        JSONObject resultNode = json.getJSONObject("result");
                        if (resultNode.has("warranty")) {
                            JSONObject warrantyObject = resultNode.getJSONObject("warranty");
                            sendMessage(handler, OS360_RESPONSE_AVAILABLE, warrantyObject.toString());


                        } else {
                            sendMessage(handler, OS360_RESPONSE_UNAVAILABLE, result);
                        }
                    } else {
                        sendMessage(handler, OS360_RESPONSE_UNAVAILABLE, result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PrintLog.e("getOS360DetailsForPolaris >> " + e.getMessage());
                    sendMessage(handler, 35, e.getMessage());


                }
            }

            @Override
            public void onFailure(String result) {
                PrintLog.e("getOS360DetailsForPolaris >> " + result);
                sendMessage(handler, 35, result);

            }
        }).execute();
    }

    private void getOs360DetailsForClassicInternal(Context context, String serialNo, final Handler handler, OS360Listener listener) {
        loadOtaProperties(context);
        // When "success" is "true", the listener gets the server's os360Status, or "EXPIRED" when
        // there is no warranty block. Any other body, or a JSON error, gives onFailure("NO
        // DETAILS").
        String url = host + "restapi/device:serial=" + serialNo + "/devices/os360";
        new HttpGetRequest(url, new CallBackListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    Log.d("OTA API", "getOS360DetailsForClassicInternal");
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("success");
                    if (status.equalsIgnoreCase("true")) {
                        if (json.has("os360Warranty")) {
                            JSONObject warrantyObject = json.getJSONObject("os360Warranty");
                            String os360Status = warrantyObject.getString("os360Status");

                            listener.onSuccess(os360Status);

                        } else {
                            listener.onSuccess("EXPIRED");


                        }


                    } else {
                        listener.onFailure("NO DETAILS");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PrintLog.e("getOS360DetailsForClassicInternal JSONException >> " + e.getMessage());
                    listener.onFailure("NO DETAILS");


                }

            }

            @Override
            public void onFailure(String result) {
                PrintLog.e("getOS360DetailsForClassicInternal onFailure >> " + result);
                // Request failures go to both: code 35 reaches the handler, and the listener
                // continues with "NO DETAILS". The caller can therefore receive an error and still
                // go on as not subscribed.
                sendMessage(handler, 35, result);
                listener.onFailure("NO DETAILS");


            }
        }).execute();
    }

    private void checkAvailableVersions(Context context, String token, AndroidVersion androidVersion, Handler mHandler, boolean isOTAActive) {
        // With an active warranty the list is fetched directly. Otherwise an offline token is
        // refused with code 35, and with an online token the device must first appear in the
        // account's device list.
        verifyToken(context, token, mHandler, tokenResult -> {
            if (isOTAActive) {
                fetchAvailableVersions(token, mHandler, androidVersion);
            } else {

                Log.d("OTA API", "getAvailableVersions: Device not subscribed to OS360");
                if (!isOfflineToken(context, token)) {
                    checkDeviceAddedToAccount(context, token, new EVDevicesListener() {
                        @Override
                        public void onSuccess(boolean isDeviceAdded) {
                            if (isDeviceAdded) {
                                fetchAvailableVersions(token, mHandler, androidVersion);
                            } else {
                                sendMessage(mHandler, OTA_CHECK_STATUS_GENERIC_ERROR, "Device not added to user");
                            }

                        }

                        @Override
                        public void onFailure(boolean result) {
                            sendMessage(mHandler, OTA_CHECK_STATUS_GENERIC_ERROR, "Device not added to user");

                        }
                    });
                } else {
                    sendMessage(mHandler, 35,
                            "Cannot get OS360 details. Please Use online token to try with CybeTra subscription");
                }
            }
        });

    }

    private void fetchAvailableVersions(String token, Handler handler, AndroidVersion androidVersion) {
        // getUserInfo must return exactly two items, used as partner and org in the version URL.
        // Any other size sends nothing from here.
        ArrayList<String> user = getUserInfo(token, handler);
        PrintLog.d("user >> " + user.size());
        if (user.size() == 2) {
            String url = buildAvailableVersionUrl(user.get(0), user.get(1), androidVersion);
            new HttpGetRequest(url, token, new CallBackListener() {
                @Override
                public void onSuccess(String result) {
                    PrintLog.d("response >> " + result);
                    String data = "\"data\":";
                    // The raw body must contain the text "data": before it is parsed. The joined
                    // list, possibly empty, is sent as OTA_VERSION_RESPONSE_AVAILABLE.
                    if (result.contains(data)) {
                        List<String> list = parseVersionList(result, false);

                        String versions = joinVersions(list);
                        sendMessage(handler, OTA_VERSION_RESPONSE_AVAILABLE, versions);
                    } else {
                        PrintLog.e("getAvailableVersion : Failed to get OTA versions. No data sent by server:" + result);
                        sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get OTA versions. No data sent by server:" + result);
                    }
                }

                @Override
                public void onFailure(String result) {
                    PrintLog.e("getAvailableVersion >> " + result);
                    sendMessage(handler, 35, result);

                }
            }).execute();
        }
    }

    private void getAvailableVersionsForPolaris(Context context, String serial, String token, String model, Handler mHandler, boolean isOTAActive) {
        PrintLog.d("Polaris : getAvailableVersionForPolaris");
        if (TextUtils.isEmpty(serial)) {
            sendMessage(mHandler, OTA_CHECK_STATUS_GENERIC_ERROR, context.getString(R.string.serial_no_require));
            return;
        }

        // The query is built from the model label, serial and client, and unlike
        // requestOtaForPolaris it sends no version parameter.
        String url = host + "devices/ota/updates";

        // Build URL with serial as query parameter
        url = url + "?model=" + model
                + "&serial=" + serial
                + "&client=elo"
                + getFactoryOsQuery();

        PrintLog.d("URL: " + url);

        String finalUrl = url;
        // With an active warranty the request goes out at once. Otherwise the same request runs
        // only after the account check passes, and it handles the response the same way.
        if (isOTAActive) {
            new HttpGetRequest(finalUrl, token, new CallBackListener() {
                @Override
                public void onSuccess(String result) {
                    PrintLog.d("response >> " + result);
                    String data = "\"result\":";
                    if (result.contains(data)) {
                        List<String> list = parseVersionList(result, true);
                        String versions = joinVersions(list);
                        sendMessage(mHandler, OTA_VERSION_RESPONSE_AVAILABLE, versions);
                    } else {
                        PrintLog.e("getAvailableVersion : Failed to get OTA versions. No data sent by server:" + result);
                        sendMessage(mHandler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get OTA versions. No data sent by server:" + result);
                    }
                }

                @Override
                public void onFailure(String result) {
                    PrintLog.e("getAvailableVersion >> " + result);
                    sendMessage(mHandler, 35, result);

                }
            }).execute();
        } else {
            Log.d("OTA API", "getAvailableVersionForPolaris: Device not subscribed to OS360");
            if (!isOfflineToken(context, token)) {
                checkDeviceAddedToAccount(context, token, new EVDevicesListener() {
                    @Override
                    public void onSuccess(boolean isDeviceAdded) {
                        if (isDeviceAdded) {
                            new HttpGetRequest(finalUrl, token, new CallBackListener() {
                                @Override
                                public void onSuccess(String result) {
                                    PrintLog.d("response >> " + result);
                                    String data = "\"result\":";
                                    if (result.contains(data)) {
                                        List<String> list = parseVersionList(result, true);
                                        String versions = joinVersions(list);
                                        sendMessage(mHandler, OTA_VERSION_RESPONSE_AVAILABLE, versions);
                                    } else {
                                        PrintLog.e("getAvailableVersion : Failed to get OTA versions. No data sent by server:" + result);
                                        sendMessage(mHandler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get OTA versions. No data sent by server:" + result);
                                    }
                                }

                                @Override
                                public void onFailure(String result) {
                                    PrintLog.e("getAvailableVersion >> " + result);
                                    sendMessage(mHandler, 35, result);

                                }
                            }).execute();
                        } else {
                            sendMessage(mHandler, OTA_CHECK_STATUS_GENERIC_ERROR, "Device not added to user");
                        }

                    }

                    @Override
                    public void onFailure(boolean result) {
                        sendMessage(mHandler, OTA_CHECK_STATUS_GENERIC_ERROR, "Device not added to user");

                    }
                });
            } else {
                sendMessage(mHandler, 35,
                        "Cannot get OS360 details. Please Use online token to try with CybeTra subscription");
            }
        }

    }

    private List<String> parseVersionList(String result, boolean isForPolaris) {
        String data;
        String[] ids;
        List<String> list = new ArrayList<>();
        try {
            // Parsing first makes malformed text fall into the catch, which returns an empty list.
            // The parsed object is otherwise used only in the classic branch.
            JSONObject jsonArray = new JSONObject(result);
            Log.d("OTA API", "getVersionList --> " + jsonArray);
            if (isForPolaris) {
                PrintLog.d("Polaris : getList" + result);
                data = "version\":";
                // The isPolaris branch takes versions straight from the raw text. It splits on the
                // text version": and keeps each piece after the first, up to its closing quote.
                // For {"result":[{"version":"1.2"},{"version":"1.10"}]} the pieces give "1.2" and
                // "1.10". This assumes no space follows the colon.
                ids = result.split(data);
                int id = 0;
                for (String s : ids) {
                    if (id >= 1) {  //Skipping the header details
                        s = s.substring(1, s.indexOf("\"", 1));
                        list.add(s);
                    }
                    id++;
                }

                // Sorting uses String order, so "1.10" comes before "1.2".
                Collections.sort(list);

            } else {
                if (jsonArray.has("data")) {
                    JSONArray dataArr = jsonArray.getJSONArray("data");
                    List<String> versions = new ArrayList<>();
                    for (int i = 0; i < dataArr.length(); i++) {
                        versions.add(dataArr.getJSONObject(i).getString("otaVersion"));

                    }
                    for (int i = 0; i < versions.size(); i++) {
                        // With an active warranty every version is listed. Otherwise only entries
                        // whose otaClass is empty or equals the second accepted value, ignoring
                        // case, are kept.
                        if (otaStatus.equalsIgnoreCase("ACTIVE")) {
                            list.add(versions.get(i));
                        } else {
                            if (dataArr.getJSONObject(i).has("otaClass")) {
                                if (dataArr.getJSONObject(i).getString("otaClass").equalsIgnoreCase("") || dataArr.getJSONObject(i).getString("otaClass").equalsIgnoreCase("os360")) {
                                    list.add(versions.get(i));
                                }
                            } else {
                                Log.d("OTA API", "'otaClass' key is not available");
                                // Every version is listed, once: the entries added so far are dropped.
                                list.clear();
                                // Uses the same raw-text extraction as the isPolaris branch, but
                                // keyed on otaVersion and without any otaClass filter.
                                data = "otaVersion\":";
                                ids = result.split(data);
                                int id = 0;
                                for (String s : ids) {
                                    if (id >= 1) {  //Skipping the header details
                                        s = s.substring(1, s.indexOf("\"", 1));
                                        list.add(s);
                                    }
                                    id++;
                                }

                                Collections.sort(list);
                                return list;


                            }
                        }

                    }

                    Collections.sort(list);

                } else {
                    // When there is no "data" array, the versions again come from the raw text,
                    // with no otaClass filtering.
                    Log.d("OTA API", "'data' key is not available");
                    data = "otaVersion\":";
                    ids = result.split(data);
                    int id = 0;
                    for (String s : ids) {
                        if (id >= 1) {  //Skipping the header details
                            s = s.substring(1, s.indexOf("\"", 1));
                            list.add(s);
                        }
                        id++;
                    }
                    Collections.sort(list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("My App", "Could not parse malformed JSON: - " + result);
            return new ArrayList<>();
        }
        return list;
    }

    private String joinVersions(List<String> list) {
        // Joins with commas and drops the final comma: ["1.0","1.1"] gives "1.0,1.1", and an empty
        // list gives "".
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : list) {
            stringBuilder.append(s).append(",");
        }
        stringBuilder = stringBuilder.length() > 0 ? new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 1)) : stringBuilder;

        return stringBuilder.toString();
    }

    private void checkOtaStatusFromUrl(Context context, String userProvidedUrl, boolean isOTAActive, Handler mOtaResultReceiver, String token) {
        // otaStatus is set first because getDefaultStatusUrl reads it. An empty user URL means the
        // default status URL for the device family.
        otaStatus = isOTAActive ? "ACTIVE" : "INACTIVE";
        String statusUrl = TextUtils.isEmpty(userProvidedUrl) ? getDefaultStatusUrl() : userProvidedUrl;
        // statusUrl is null when the property for this family is missing from the asset.
        if (statusUrl == null) {

            sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "Invalid url or file path.");
            PrintLog.e("checkOTAStatus - invalid url.");
            return;
        }

        if ((statusUrl.startsWith("http://")) || (statusUrl.startsWith("https://"))) {
            if (isOTAActive) {
                // An active warranty checks the status file straight away. These callbacks only
                // log, because checkOtaFromUrl itself sends NEW, SAME or OLD.
                checkOtaFromUrl(context, statusUrl, mOtaResultReceiver, new CallBackListener() {

                    @Override
                    public void onSuccess(String result) {
                        PrintLog.d("checkOTA onSuccess");

                    }

                    @Override
                    public void onFailure(String result) {
                        PrintLog.d("checkOTA onFailure");

                    }
                });
            } else {
                Log.d("OTA API", "checkOTA: Device not subscribed to OS360");
                // When the device is not subscribed, offline tokens are refused. With an online
                // token, the device must appear in the account before the URL is verified and
                // checked.
                if (!isOfflineToken(context, token)) {
                    checkDeviceAddedToAccount(context, token, new EVDevicesListener() {
                        @Override
                        public void onSuccess(boolean isDeviceAdded) {
                            if (isDeviceAdded) {

                                verifyHttpUrl(context, statusUrl, mOtaResultReceiver, new CallBackListener() {
                                    @Override
                                    public void onSuccess(String result) {
                                        checkOtaFromUrl(context, statusUrl, mOtaResultReceiver, new CallBackListener() {

                                            @Override
                                            public void onSuccess(String result) {
                                                PrintLog.d("checkOTA onSuccess");

                                            }

                                            @Override
                                            public void onFailure(String result) {
                                                PrintLog.d("checkOTA onFailure");

                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(String result) {
                                        PrintLog.d("checkOTA  >>" + result);
                                        sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                                    }
                                });

                            } else {
                                PrintLog.d("checkOTA >> Device not added to account");
                                sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "Device not added to account");
                            }

                        }

                        @Override
                        public void onFailure(boolean isDeviceAdded) {

                            String localString = "checkOTA >> check version failed!!";
                            PrintLog.d(localString);
                            sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, localString);
                        }
                    });
                } else {
                    sendMessage(mOtaResultReceiver, 35,
                            "Cannot get OS360 details. Please Use online token to try with CybeTra subscription");
                }


            }
        } else if (statusUrl.startsWith("file://")) {
            String filePath = statusUrl;
            if (filePath.contains("usb")) {
                PrintLog.e("Android api" + Build.VERSION.SDK_INT + "and url contain USB");

                String pathAfterUSB = filePath.replaceFirst("file:///storage/usb", "");
                String uuid = findRemovableStorageUuid(context);
                filePath = "file:///mnt/media_rw/" + uuid + pathAfterUSB;
            }

            //Contains Files from USB or any external storage
            PrintLog.d("URL for Build.prop file :" + filePath);
            // The scheme is stripped, so the rest is read as a local file path.
            checkOtaFileStatus(context, filePath.replaceFirst("file://", ""), mOtaResultReceiver);

        } else {
            sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR,
                    "Invalid url or file path. buildPropUrl: '" + statusUrl + "'");
            PrintLog.e("checkOTAStatus - invalid url. buildPropUrl: '" + statusUrl + "'");
        }


    }

    private void checkOtaFromUrl(Context context, String userProvidedUrl, Handler mOtaResultReceiver, CallBackListener callBackListener) {
        // Runs on the shared executor. On Q and U devices the body is read as JSON, with the
        // serial sent in a "device-serial" header. Elsewhere the body is parsed as build.prop
        // text. validateOtaBuildInfo sends the result code itself, and only its true result,
        // meaning a newer build, reaches onSuccess.
        ExecutorServiceManager.getExecutorService().execute(() -> {
            try {
                URL url = new URL(userProvidedUrl);
                boolean status;
                if (isQPerf() || isQVal() || isUPerf() || isUVal()) {
                    URLConnection con;
                    con = url.openConnection();
                    con.setRequestProperty("device-serial", readSystemProperty("persist.sys.elo.serial"));
                    StringBuilder str = new StringBuilder();
                    String line;
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        while ((line = br.readLine()) != null)
                            str.append(line);
                    }
                    JSONObject jsonObject = new JSONObject(str.toString());
                    Log.d("OTA API", jsonObject.toString());


                    status = validateOtaBuildInfo(null, mOtaResultReceiver, jsonObject);

                } else {
                    status = validateOtaBuildInfo(readBuildPropFromUrl(url, context), mOtaResultReceiver, null);
                }
                // The callback is posted to the handler's thread, so callers continue there rather
                // than on the executor thread.
                mOtaResultReceiver.post(() -> {

                    if (status) {
                        callBackListener.onSuccess("True");
                    } else {
                        callBackListener.onFailure("False");

                    }
                });

            } catch (MalformedURLException e) {
                // Every failure sends code 35, and the callback is never called.
                PrintLog.e("OTA url MalformedURLException: " + e.getMessage());
                sendMessage(mOtaResultReceiver, 35, "OTA url MalformedURLException: " + e.getMessage());

            } catch (Exception e) {
                e.printStackTrace();
                sendMessage(mOtaResultReceiver, 35, "OTA url Exception: " + e.getMessage());

            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. It
                // covers a response body too large to hold in memory.
                e.printStackTrace();
                sendMessage(mOtaResultReceiver, 35, "URL data too large to parse as build.prop");
            }
        });
    }

    private void checkOtaFileStatus(Context context, String userProvidedUrl, Handler mOtaResultReceiver) {
        try {
            // Reads a local status file: JSON on Q and U devices, build.prop format elsewhere. A
            // missing file gives GENERIC_ERROR.
            File buildPropFile = new File(userProvidedUrl);
            String inputString;

            if (buildPropFile.exists()) {
                if (isQPerf() || isQVal() || isUPerf() || isUVal()) {
                    InputStream inputStream = Files.newInputStream(buildPropFile.toPath());
                    inputString = readStreamToString(inputStream);
                    inputStream.close();
                    Log.d("OTA API", "Buildprop: " + inputString);
                    validateOtaBuildInfo(null, mOtaResultReceiver, new JSONObject(inputString));
                } else {
                    BuildPropParser buildPropParser = new BuildPropParser(buildPropFile, context);
                    validateOtaBuildInfo(buildPropParser, mOtaResultReceiver, null);
                }
            } else {
                sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "Invalid url or file path: " + userProvidedUrl);
            }

        } catch (IOException e) {
            PrintLog.e("BuildPropParser IOException" + e.getMessage());
            sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "checkOTAFileStatus Exception: " + e.getMessage());
        } catch (Exception e) {
            PrintLog.e("BuildPropParser Exception" + e.getMessage());
            sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_GENERIC_ERROR, "checkOTAFileStatus" + e.getMessage());
        }
    }

    private String readStreamToString(InputStream inputStream) {
        // Reads the whole stream as UTF-8 in 1,024-character chunks. On an error, the text read so
        // far is returned.
        int bufferSize = 1024;
        char[] buffer = new char[bufferSize];
        StringBuilder build = new StringBuilder();
        try {
            Reader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) >= 0; ) {
                build.append(buffer, 0, numRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return build.toString();
    }

    private boolean validateOtaBuildInfo(BuildPropParser buildPropParser, Handler mOtaResultReceiver, JSONObject jsonObject) {

        // Compares the update's build time with Build.TIME, both in milliseconds, sends NEW, SAME
        // or OLD, and returns true only for NEW. The JSON form is read on Q and U devices and the
        // build.prop form elsewhere. If the other form is supplied, buildDate stays 0 and the
        // result is OLD.
        if (buildPropParser == null && jsonObject == null) {
            PrintLog.e("BuildPropParser is null");
            sendMessage(mOtaResultReceiver, 35,
                    "checkOTAStatusFromURLAndDownload - BuildPropParser is null");

        } else {
            String build_version = "";

            long currentBuildDate = Build.TIME;
            long buildDate = 0;
            try {
                PrintLog.d("validateParseResponse not null");

                if (isQPerf() || isQVal() || isUPerf() || isUVal()) {
                    Log.d("OTA API", "Is 4.0/5.0 device");

                    String build_date;
                    if (jsonObject != null) {
                        // "build-timestamp" is in seconds, like ro.build.date.utc, and both are
                        // multiplied by 1000 below.
                        build_date = jsonObject.getString("build-timestamp");
                        build_version = jsonObject.getString("build-version");
                        Log.d("OTA API", build_version);
                        Log.d("OTA API", build_date);
                        buildDate = Long.parseLong(build_date);

                    }

                } else {  //Execute this part if device is not 4.0/5.0
                    Log.d("OTA API", "Is not 4.0/5.0 device");

                    if (buildPropParser != null) {
                        String build_utc = buildPropParser.getProp("ro.build.date.utc");
                        String incremental = buildPropParser.getProp("ro.build.version.incremental");
                        build_version = incremental != null ? incremental : build_version;
                        // A missing ro.build.date.utc counts as 0, so such a file is reported as
                        // OLD.
                        build_utc = build_utc != null ? build_utc : "0";   //Getting build time of OTA

                        buildDate = Long.parseLong(build_utc);
                    }
                }

                // For example, a timestamp of 2,000 becomes 2,000,000 ms. Against a Build.TIME of
                // 1,999,000 that is NEW, and against 2,000,000 it is SAME.
                buildDate *= 1000;
            } catch (Exception e) {
                // A parse error sends code 35, but the comparison below still runs, usually with
                // buildDate 0, so an OLD message follows.
                PrintLog.e("build_date parse error:" + e);
                sendMessage(mOtaResultReceiver, 35,
                        "build_date parse error:\n" + e.getMessage());
            }

            if (buildDate > currentBuildDate) {
                sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_NEW, "New OTA Available " + build_version);
                return true;
            } else if (buildDate == currentBuildDate) {
                sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_SAME, "Device is up to Date");
            } else {
                sendMessage(mOtaResultReceiver, OTA_CHECK_STATUS_OLD, "No New OTA available");
            }
        }

        return false;
    }

    private BuildPropParser readBuildPropFromUrl(URL url, Context context) throws IOException {
        url.openConnection();
        InputStream reader = url.openStream();
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        // Reads the whole body into memory in 150 KB reads, stopping when read returns 0 or -1,
        // and parses the collected bytes as build.prop.
        int bufferSize = 150 * 1024;    //150 KB
        byte[] buffer = new byte[bufferSize];

        int bytesRead;
        while ((bytesRead = reader.read(buffer)) > 0) {
            writer.write(buffer, 0, bytesRead);
        }

        reader.close();

        return new BuildPropParser(writer, context);

    }

    private String buildAvailableVersionUrl(String partner, String org, AndroidVersion androidVersion) {
        // A null androidVersion means the device's own family. The family selects a template URL
        // that formatUrl fills with partner and org. Families without a case, including
        // ANDROID_4_2_* and ANDROID_U1_5_*, return "".
        if (androidVersion == null) {
            PrintLog.d("androidVersion is null so use device androidVersion to get available version url");
            androidVersion = getAndroidVersion();
        }
        String resultUrl = "";
        switch (androidVersion) {
            case ANDROID_Q_GMS_PERF:
                PrintLog.d("I-SERIES-4 GMS PERF Build");
                resultUrl = formatUrl(otaAvailableVersionUrlIser4, partner, org);
                break;

            case ANDROID_Q_AOSP_PERF:
                PrintLog.d("I-SERIES-4 AOSP PERF Build");
                resultUrl = formatUrl(otaAvailableVersionUrlIser4Aosp, partner, org);
                break;

            case ANDROID_Q_GMS_VAL:
                PrintLog.d("I-SERIES-4 GMS VAL Build");
                resultUrl = formatUrl(otaAvailableVersionUrlIser4Val, partner, org);
                break;

            case ANDROID_Q_AOSP_VAL:
                PrintLog.d("I-SERIES-4 AOSP VAL Build");
                resultUrl = formatUrl(otaAvailableVersionUrlIser4AospVal, partner, org);
                break;
            case ANDROID_7_INCH_PAY:
            case ANDROID_M100:
            case ANDROID_14_7_INCH_PAY:
            case ANDROID_14_M100:
                PrintLog.d("I-SERIES-PAYMENT 7 INCH OR M100 Build");
                resultUrl = formatUrl(otaAvailableVersionUrl7InchPay, partner, org);
                break;


            case ANDROID_Q1_GMS_PERF:
                PrintLog.d("I-SERIES-4.1 GMS PERF Build");
                resultUrl = formatUrl(otaAvailableVersionUrlIser41, partner, org);
                break;

            case ANDROID_Q1_AOSP_PERF:
                PrintLog.d("I-SERIES-4.1 AOSP PERF Build");
                resultUrl = formatUrl(otaAvailableVersionUrlIser41Aosp, partner, org);
                break;

            case ANDROID_Q1_GMS_VAL:
                PrintLog.d("I-SERIES-4.1 GMS VAL Build");
                resultUrl = formatUrl(otaAvailableVersionUrlIser41Val, partner, org);
                break;

            case ANDROID_Q1_AOSP_VAL:
                PrintLog.d("I-SERIES-4.1 AOSP VAL Build");
                resultUrl = formatUrl(otaAvailableVersionUrlIser41AospVal, partner, org);
                break;

            default:

                break;
        }

        return resultUrl;
    }

    private String formatUrl(String fullUrl, String partner, String org) {
        // String.format fills the template's placeholders with partner, then org, and an empty
        // result is returned as "".
        String url = String.format(fullUrl, partner, org);
        return TextUtils.isEmpty(url) ? "" : url;
    }

    private class OtaDownloadStatusTask implements Runnable {
        /**
         * The poller queries one DownloadManager id once a second until the download finishes,
         * posting progress, success or failure to the handler. It holds the wake lock for the
         * whole loop.
         */
        private static final long SLEEP_TIME = 1000; //In milliseconds
        private final long downloadId;
        private final Handler handler;
        private final Context context;
        private final PowerManager.WakeLock wakeLock;

        /**
         * constructor.
         *
         * @param downloadId Id of the download.
         */
        private OtaDownloadStatusTask(Context context, long downloadId, PowerManager.WakeLock wakeLock, Handler handler) {
            this.downloadId = downloadId;
            this.handler = handler;
            this.context = context;
            this.wakeLock = wakeLock;

        }

        private void postStatusMessage(Handler mOtaResultReceiver, int msgWhat, String msg) {
            // Builds the Message through obtainMessage on the target handler and puts the text in
            // obj.
            Message mMsg = mOtaResultReceiver.obtainMessage();
            mMsg.what = msgWhat;
            mMsg.obj = msg;
            mOtaResultReceiver.sendMessage(mMsg);
        }

        @Override
        public void run() {
            try {
                wakeLock.acquire();
                // context is final, so the loop only ends at a success or failure break. A null
                // context skips polling entirely.
                while (context != null) {
                    try {

                        int[] downloadInfo = getDownloadStatus(downloadId, context);

                        if (downloadInfo[0] == DownloadManager.STATUS_SUCCESSFUL) {
                            PrintLog.d("Download Successful status, percent = " + downloadInfo[0] + "," + downloadInfo[1]);
                            postStatusMessage(handler, OTA_DOWNLOAD_REMOTE_FILE_SUCCESS,
                                    "Downloaded OTA file successfully");
                            break;
                        } else if (downloadInfo[0] == DownloadManager.STATUS_FAILED) {
                            String str = "Download Failed status, percent = " + downloadInfo[0] + "," + downloadInfo[1];
                            postStatusMessage(handler, OTA_DOWNLOAD_REMOTE_FILE_ERROR,
                                    "Failed to download OTA");
                            PrintLog.d(str);
                            break;
                        } else if (downloadInfo[0] == DownloadManager.STATUS_PAUSED) {
                            PrintLog.d("Download Paused status, percent = " + downloadInfo[0] + "," + downloadInfo[1]);
                        } else if (downloadInfo[0] == DownloadManager.STATUS_PENDING) {
                            PrintLog.d("Download Pending status, percent = " + downloadInfo[0] + "," + downloadInfo[1]);
                        } else {    //All other cases in between pause and completed
                            PrintLog.d("Download Running status, percent = " + downloadInfo[0] + "," + downloadInfo[1]);
                            postStatusMessage(handler, OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE,
                                    String.valueOf(downloadInfo[1]));
                        }

                    } catch (Exception e) {
                        // An exception in one poll posts an error but the loop keeps going. The
                        // handler can therefore receive an error followed by later progress or
                        // success for the same id.
                        postStatusMessage(handler, OTA_DOWNLOAD_REMOTE_FILE_ERROR,
                                "Failed to download OTA: " + e.getMessage());
                        PrintLog.e("getOtaDownloadStatus() exception" + e);
                    }

                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                PrintLog.e("getOtaDownloadStatus exception" + e);
            } finally {
                try {
                    // Released in finally, so the lock is dropped however the loop ends.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } catch (Exception e) {
                    PrintLog.e("getOtaDownloadStatus exception" + e);
                }
            }
        }
    }

    /**
     * Copies a content Uri to the update file in the ota folder of external storage. It reports
     * whole-percent progress, then success or the exception text.
     */
    private class CopyLocalFileTask implements Runnable {
        final Uri uri;
        final Handler handler;
        final Context context;

        private CopyLocalFileTask(Context context, Uri fileUri, Handler mOtaResultReceiver) {
            this.uri = fileUri;
            this.handler = mOtaResultReceiver;
            this.context = context;
        }

        protected void publishProgress(String percentage) {
            // Progress goes out as LOCAL_FILE_PERCENTAGE with the percentage as text, for example
            // "37".
            sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_PERCENTAGE, percentage);
        }


        @Override
        public void run() {
            //Create OTA file path
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File file = new File(extStorageDirectory + "/ota");
            String outputPath = extStorageDirectory + "/ota/update.zip";
            try {

                // The folder and an empty target file are created before the Uri is checked.
                // mkdirs and createNewFile return false when the folder or file already exists,
                // and this is only logged.
                boolean isDirectoryCreated = file.mkdirs();
                PrintLog.d("isDirectoryCreated >> " + isDirectoryCreated);
                File destFile = new File(outputPath);
                boolean isFileCreated = destFile.createNewFile();
                PrintLog.d("isFileCreated >> " + isFileCreated);
                boolean isFileReadable = destFile.setReadable(true);
                PrintLog.d("isFileReadable >> " + isFileReadable);
                if (uri == null) {
                    PrintLog.i("copyLocalFile - File not exists");
                    sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, "File Uri null null");
                    return;
                } else {
                    long currentByteSize = 0;
                    // One descriptor gives the stream and the length; all three close, also on an error.
                    try (AssetFileDescriptor descriptor = Objects.requireNonNull(context.getContentResolver().openAssetFileDescriptor(uri, "r"));
                         InputStream in = new FileInputStream(descriptor.getFileDescriptor());
                         OutputStream out = Files.newOutputStream(destFile.toPath())) {
                        // A length of AssetFileDescriptor.UNKNOWN_LENGTH (-1) makes every
                        // percentage negative, so no progress is sent. A reported length of 0 with
                        // data to read throws ArithmeticException on the first chunk, and the copy
                        // ends as LOCAL_FILE_ERROR.
                        long totalByteSize = descriptor.getLength();
                        byte[] buf = new byte[1024];
                        int len;
                        int lastPercentageSend = 0;
                        while ((len = in.read(buf)) != -1) {
                            currentByteSize += len;
                            // With a 204,800-byte file read 1,024 bytes at a time, the first read
                            // gives 0 percent and the second gives 1, so "1" is the first progress
                            // sent. Each percentage is sent once, in increasing order.
                            int percent = (int) (currentByteSize * 100 / totalByteSize);
                            // send 1%, 2%, 3%...
                            if (percent > 0 && percent > lastPercentageSend) {
                                lastPercentageSend = percent;
                                publishProgress(String.valueOf(lastPercentageSend));
                            }
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                }

                //send success message here.
                sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_SUCCESS, "Copy local OTA file successfully");
                PrintLog.i("copyLocalFile - Copy local OTA file successfully");
            } catch (IOException e) {
                PrintLog.e("copyLocalFile - IOException" + e);
                sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, e.getMessage());

            } catch (Exception e) {
                PrintLog.e("copyLocalFile - Exception");
                sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, e.getMessage());
            }

        }
    }
}
