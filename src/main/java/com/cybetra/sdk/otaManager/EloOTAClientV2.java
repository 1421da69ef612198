package com.cybetra.sdk.otaManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brivetor.otaupdaterV2.IEloOTACallbacks;
import com.brivetor.otaupdaterV2.IEloOTAService;
import com.cybetra.sdk.common.EloWriteFileUtil;
import com.cybetra.sdk.otaManager.interfaces.IOTAClientResponses2_0;
import com.cybetra.sdk.systemManager.EloPreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Help function class for integration with ELO OTA Update Service.</p>
 * <br>
 * <h2>Functionalities</h2>
 *   <ul>
 *       <li>Start, bind and unbind the ELO OTA Update Service.</li>
 *       <li>Integration with {@link IEloOTAService AIDL} for IPC.</li>
 *       <li>Forwards status and progress of the service to registered
 *           {@link IOTAClientResponses2_0 callbacks}.</li>
 *       <li>Applies a verified OTA update with {@link #applyOTA()}.</li>
 *   </ul>
 *
 * Use {@link #initOTA(Context, String, String, IOTAClientResponses2_0)} to start the service and
 * check for an update.
 */
public class EloOTAClientV2 {

    private static final String TAG = "EloOTAClientV2";

    // Properties file holding the OTA status written by the service
    public static final String FILE_PATH = "/data/ota_package/ota_status.properties";

    public static final int SUCCESS = 0;

    /**
     * Counted as a successful completion alongside 0 in SUCCEEDED_COMPLETION_CODES.
     */
    public static final int UPDATED_BUT_NOT_ACTIVE = 52;

    // Verification error codes
    public static final int OTA_ALREADY_IN_PROGRESS = 102;
    public static final int DEVICE_UPTO_DATE = 103;

    // Status Code for Success.
    public static final int OTA_METADATA_VERIFICATION_SUCCESS = 100;

    public static final int OTA_ERROR_CAN_NOT_DOWNGRADE_CODE = 105;

    // Completion codes that count as a successful update
    public static final Set<Integer> SUCCEEDED_COMPLETION_CODES = new HashSet<>(Arrays.asList(SUCCESS, UPDATED_BUT_NOT_ACTIVE));

    /**
     * isOTARunning reports true only when the service's current status is one of these values.
     */
    public static final Set<Integer> inProgressStatuses = new HashSet<>();

    static {
        inProgressStatuses.add(3);
        inProgressStatuses.add(4);
        inProgressStatuses.add(5);
        inProgressStatuses.add(6);
    }

    // This is EloOTAService Listener. Client can add its own Listener and remove it.
    private static final List<IOTAClientResponses2_0> listeners = new CopyOnWriteArrayList<>();

    //Value for records FIle
    private static String configUrl = "";
    private static String packageUrl = "";

    /**
     * Set only by initOTA. Before that call, starting, binding and applyOTA dereference null.
     */
    private static Context context = null;

    /**
     * Becomes true only on status 100 and is never reset here, so it stays true for the rest of
     * the process.
     */
    private static boolean otaVerified = false;

    private static final IEloOTACallbacks.Stub serviceCallbacks = new IEloOTACallbacks.Stub() {
        @Override
        public void onOTAStatus(int status, String msg, String translateClientMsg) {
            //OTA STATUS
            Log.d(TAG, "onOTAStatus: status: " + status + ", msg: "
                            + msg
                            + ", translateClientMsg: "
                            + translateClientMsg
            );
            // The flag is set before forwarding, so listeners that react to status 100 already see
            // isOTAVerified() return true.
            if (status == OTA_METADATA_VERIFICATION_SUCCESS) {
                otaVerified = true;
            }
            sendResponse(status, msg, translateClientMsg);
        }

        @Override
        public void onOTAProgress(int percent, String description) {
            // On OTA Progress
            sendOTAProgress(percent, description);
            Log.d(TAG, "onOTAProgress: progress: "
                    + percent
                    + " status: "
                    + description
            );
        }
    };

    /**
     * Null until onServiceConnected runs with a non-null binder, and again after a disconnect.
     */
    private static IEloOTAService otaService = null;

    // Keeps the bound service interface and starts the OTA process once connected
    private static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            if (service != null) {
                otaService = IEloOTAService.Stub.asInterface(service);
                onServiceBound();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected: ");
            // Until it rebinds, isOTARunning returns false and applyOTA only logs an error.
            otaService = null;
        }
    };

    private static long scheduleTime = 0;

    // Response listener passed to initOTA.
    private static IOTAClientResponses2_0 responseListener = null;

    /**
     * This method adds the listener for any OTA update response so that the client can listen to the
     * OTA updates.
     *
     * @param clientResponseListener The response listener needed to be added.
     */
    private static void addOTAClientListener(IOTAClientResponses2_0 clientResponseListener) {
        // Duplicates are ignored, so each listener gets one call per event no matter how often it
        // is added.
        if (!listeners.contains(clientResponseListener)) {
            Log.d(TAG, "addOTAClientListener:");
            listeners.add(clientResponseListener);
        }
    }

    /**
     * Sets the schedule time passed to the OTA service
     */
    protected static void setScheduleTime(long time) {
        scheduleTime = time;
    }

    /**
     * @return the schedule time passed to the OTA service
     */
    protected static long getScheduleTime() {
        return scheduleTime;
    }

    /**
     * This is called once service is bound. Registers the callbacks and either resumes a running
     * OTA or checks for a new one.
     */
    private static void onServiceBound() {
        // A failed registration is only logged; the status check below still runs.
        try {
            otaService.registerCallback(serviceCallbacks);
            Log.d(TAG, "onServiceConnected: registerCallback");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "startOTAProcess: Exception " + e);
        }
        Log.d(TAG, "OTA STATUS: " + getOtaStatusProperty("ota_status"));
        // "RUNNING" in the status file resumes the apply. A missing file or key returns a
        // placeholder string, which leads to a fresh check instead.
        if ("RUNNING".equals(getOtaStatusProperty("ota_status"))) {
            applyOTA();
        } else {
            try {
                otaService.checkForOTA(configUrl, packageUrl);
            } catch (RemoteException e) {
                // Only logged, as a failed registration is.
                e.printStackTrace();
                Log.d(TAG, "checkForOTA: Exception " + e);
            }
        }
    }

    private static void writeOtaFile(Context context, String location, String value) {
        EloWriteFileUtil writeFileUtil = new EloWriteFileUtil(context);
        writeFileUtil.writeFile(location, value, true, false, true);
    }

    /**
     * This method remove all the registered listeners.
     */
    private static void removeAllListeners() {
        if (!listeners.isEmpty()) {
            Log.d(TAG, "Removing all listeners");
            synchronized (listeners) {
                listeners.clear();
            }
            Log.d(TAG, "Listener removed successfully");
        }
    }

    /**
     * Starts ELO OTA service to initiate update.
     */
    private static void startOtaService() {
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.brivetor.otaupdaterV2",
                "com.brivetor.otaupdaterV2.EloOTAService");
        // The schedule time is read when the intent is built, so setScheduleTime must come before
        // initOTA to take effect.
        serviceIntent.putExtra("SCHEDULE_TIME", getScheduleTime());

        if (!isOtaServiceAlive()) {
            context.startService(serviceIntent);
        }

        // When already bound, onServiceBound runs again directly. It re-registers the callbacks
        // and re-checks the status, with no new bind.
        if (otaService != null) {
            Log.d(TAG, "EloOTAService already bound, starting OTA process directly");
            onServiceBound();
        } else {
            bindOtaService();
        }
    }

    private static boolean isOtaServiceAlive() {
        // A null context is reported as "not running".
        if (context == null) {
            Log.e(TAG,
                    "isEloOTAServiceAlive: Context is null. Sending false");
            return false;
        } else {
            // Check if ELO OTA service is running.
            return OTAUtils.isServiceRunning
                    ("com.brivetor.otaupdaterV2.EloOTAService", context);
        }
    }

    private static void bindOtaService() {
        Log.i(TAG, "bindOtaService");
        Intent otaIntent = new Intent();
        otaIntent.setComponent(new ComponentName("com.brivetor.otaupdaterV2"
                , "com.brivetor.otaupdaterV2.EloOTAService"));
        otaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // BIND_AUTO_CREATE creates the service if needed. The connection arrives asynchronously
        // through serviceConnection, and the bindService result is not checked.
        context.bindService(otaIntent, serviceConnection, Context.BIND_AUTO_CREATE
                | Context.BIND_IMPORTANT);
    }

    /**
     * Initializes the OTAClient. This includes starting and binding the service.
     *
     * @param context context used to start and bind the service
     * @param config config URL
     * @param packageUrl package URL
     * @param clientResponseListener listener for OTA responses
     */
    public static void initOTA(Context context, String config, String packageUrl,  IOTAClientResponses2_0 clientResponseListener) {
        Log.d(TAG, "initOTA: configUrl " + config);
        // URLs, context and listener must be stored before startOtaService, because onServiceBound
        // may run at once and reads them.
        configUrl = config;
        EloOTAClientV2.packageUrl = packageUrl;
        EloOTAClientV2.context = context;
        responseListener = clientResponseListener;
        addOTAClientListener(clientResponseListener);
        startOtaService();
    }

    /**
     * This method is public interface to check whether the OTA update is running or not.
     *
     * @return true if running else false.
     */
    public static boolean isOTARunning() {
        boolean otaRunning = false;

        // Returns false when unbound or when the remote call fails.
        if (otaService != null) {
            int currentOTAStatus = 0;
            try {
                currentOTAStatus = otaService.getCurrentOTAStatus();
                otaRunning = inProgressStatuses.contains(currentOTAStatus);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException in isOTARunning", e);
            }
        }

        return otaRunning;
    }

    /**
     * This method is public interface to check whether OTA metadata is verified by the OTA service.
     *
     * @return true if metadata is verified else false.
     */
    public static boolean isOTAVerified() {
        return otaVerified;
    }

    /**
     * This method calls for receiving the one time OTA update status.
     *
     * @return true if there is a one time update else false.
     */
    public static boolean isOneTimeUpdateAvailable() {
        // Returns true only when neither marker file exists. Any exception while checking is
        // treated as a marker being present, so it returns false.
        boolean oneTimeUpdateInProgress;
        try {
            File oneTimeOtaComplete = new File("/eloconf/last_ota");
            File oneTimeOtaInProgress = new File("/eloconf/ota_persist");
            oneTimeUpdateInProgress = oneTimeOtaComplete.exists() || oneTimeOtaInProgress.exists();
        } catch (Exception e) {
            e.printStackTrace();
            oneTimeUpdateInProgress = true;
        }

        Log.i(TAG, "getOneTimeOTAPersistFlag " + !oneTimeUpdateInProgress);
        return !oneTimeUpdateInProgress;
    }

    /**
     * Checks whether the given completion code means a successful update.
     *
     * @param code completion code
     * @return true if the code is a success code
     */
    public static boolean isUpdateSucceeded(int code) {
        return SUCCEEDED_COMPLETION_CODES.contains(code);
    }

    /**
     * <p>Applies the OTA update passed from client through the bound service</p>
     *
     */
    public static void applyOTA() {
        if (!isOTARunning()) {
            // Service is bound.
            if (otaService != null) {
                try {
                    otaService.applyOTA(configUrl, packageUrl);
                    // Status is saved to preferences and files only after the service call
                    // returns. An exception from applyOTA skips both.
                    EloPreferenceManager.getInstance().save(context.getApplicationContext()
                            , "OTA_STATUS", "RUNNING");
                    // Set the OTA status string value as 'RUNNING'.
                    setOTAStatusInformation(context, "RUNNING");
                } catch (Exception e) {
                    Log.e(TAG, "applyOTA: Exception while applying OTA", e);
                }
            } else {
                Log.e(TAG, "applyOTA: Service not bound, cannot apply OTA");
            }
        } else {
            Log.d(TAG, "applyOTA: OTA already in Progress");
        }
    }

    /**
     * This method updates the clients final decision from Acceptance screen (for callback to EULA
     * result)
     *
     * @param isUserCancel true if the user cancelled the update
     */
    public static void userInputContinueUpdate(boolean isUserCancel) {
        Log.d(TAG, "userInputContinueUpdate: isUserCancel? : " + isUserCancel);
        // Cancelling unregisters the callbacks, clears every listener and unbinds. Continuing does
        // nothing unless metadata was already verified.
        if (isUserCancel) {
            unbindOtaService(context);
        } else {
            if (isOTAVerified()) {
                Log.d(TAG, "applyOTA called from client");
                applyOTA();
            }
        }
    }

    public static void unbindOtaService(Context context) {
        Log.i(TAG, "EloOTAService remove callback and listener");
        try {
            if (otaService != null) {
                otaService.unregisterCallback(serviceCallbacks);
            }
            removeAllListeners();
            // Unbinding depends on isOtaServiceAlive, which uses the static context rather than
            // the parameter. otaService is cleared, so the next initOTA binds again.
            if (isOtaServiceAlive()) {
                Log.i(TAG, "unbindOtaService");
                context.unbindService(serviceConnection);
            }
            otaService = null;


        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the given listener.
     *
     * @param clientResponseListener listener to remove
     */
    public static void removeOTAClientListener(IOTAClientResponses2_0 clientResponseListener) {
        // Removing a listener that was never added has no effect.
        if (!listeners.isEmpty()) {
            Log.d(TAG, "removeOTAClientListener:");
            listeners.remove(clientResponseListener);
        }
    }

    //Method to send progress to the registered listeners
    public static void sendOTAProgress(int percent, String description) {
        Log.d(TAG, "sendOTAProgress: - progress: "
                + percent
                + ", status: "
                + description);

        for (IOTAClientResponses2_0 clientResponses : listeners) {
            Log.d(TAG, "sendResponse: clientResponsesList LOOP");
            // The same description is passed for both text arguments.
            clientResponses.responseOTAProgress(percent, description, description);
        }
    }

    //Method to send status to the registered listeners
    public static void sendResponse(int status, String msg, String clientTranslatedStatus) {
        Log.d(TAG, "sendResponse - Status: "
                + status
                + ", Message: "
                + msg
                + ", Translated Client Message: "
                + clientTranslatedStatus
        );

        for (IOTAClientResponses2_0 clientResponses : listeners) {
            Log.d(TAG, "sendResponse: clientResponsesList LOOP");
            // The first argument is true for every status except 100 and 0.
            clientResponses.responseOTAStatus(status != OTA_METADATA_VERIFICATION_SUCCESS && status != SUCCESS, status, msg, clientTranslatedStatus);
        }

    }

    /**
     * Sets the listener for cloud
     *
     * @param clientResponseListener listener for the cloud application
     */
    public static void setListenerForCloud(IOTAClientResponses2_0 clientResponseListener) {
        addOTAClientListener(clientResponseListener);
    }

    /**
     * Method to unbind OTA service when the EULA is cancelled.
     */
    public static void unbindOtaServiceFromEULACanceling() {
        unbindOtaService(context);
    }



    /**
     * <p> This method writes the OTA's current status, package URL and config URL in files.
     *
     * @param context Application context.
     * @param status  String value to store the status.
     */
    public static void setOTAStatusInformation(Context context, String status) {
        // The URLs written are those stored by the most recent initOTA call.
        Log.d(TAG, "setOTAStatusInformation: " + status);
        // Write the status in the status file.
        writeOtaFile(context, "/eloconf/last_ota_status.txt"
                , status);
        // Write the package URL to the file.
        writeOtaFile(context, "/eloconf/last_ota_package_url.txt"
                , packageUrl);

        // Write the config URL to the file.
        writeOtaFile(context, "/eloconf/last_ota_config_url.txt"
                , configUrl);
    }

    /**
     * Reads one key from FILE_PATH. A missing key gives "Key not found"; any load failure gives
     * "Error loading properties". It never returns null.
     */
    private static String getOtaStatusProperty(String key) {
        String resp = "";
        Properties properties = new Properties();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(FILE_PATH);
            properties.load(fis);
            resp = properties.getProperty(key, "Key not found");
        } catch (Exception e) {
            e.printStackTrace();
            resp = "Error loading properties";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resp;
    }

}
