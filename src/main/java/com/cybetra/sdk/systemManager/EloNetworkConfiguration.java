/*
 * Keeps network configuration state and applies a list of network entries through a system service
 * in the background. The stored configuration JSON lives in preferences under ELO_NETWORK_CONF and
 * the status under ELO_NETWORK_STATUS. getCurrentEloNetworkConfigObj reads both into a fresh
 * instance, and setNetworkState and saveNetworkConfSharedPref write them.
 * processEloNetworkConfigSetup and processUSBParsedJsonArray hand a JSON array to the inner
 * EloNetworkFileSetup, which runs on the shared executor, asks the service to create the config
 * file and then starts setup. Broadcast helpers ask the system to clear saved networks or reset
 * the configuration.
 */
package com.cybetra.sdk.systemManager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brivetor.secure.ISystemService;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;
import com.cybetra.sdk.rest.ExecutorServiceManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EloNetworkConfiguration extends AccountManager {

    private final static String TAG = "EloNetworkConfiguration";

    /**
     * Built once when the class loads, from the external storage directory plus /elo/wifi.
     * ensureConfigFolder creates it before each background task.
     */
    public final static String ELO_WIFI_CONFIG_FOLDER      = Environment.getExternalStorageDirectory() + "/elo/wifi";

    /**
     * Maps the negative codes returned by createNetworkConfigFile to log text. A code not listed
     * here, such as -106, falls back to "Unknown error" in getErrorMessage.
     */
    private final static Map<Integer, String> errorMessages = new HashMap<>();

    static {
        errorMessages.put(-100, "EloNetworkFileSetup: .Elo_Networks.cfg creation error");
        errorMessages.put(-101, "Invalid network configuration file, active must be one of the following: yes, no");
        errorMessages.put(-102, "Invalid network configuration file, Please enter valid IP address for static_ip");
        errorMessages.put(-103, "Invalid network configuration file, Please enter static IP if you are adding network prefix");
        errorMessages.put(-104, "Invalid network configuration file, Please enter valid network prefix(0-32) if you are giving static IP address");
        errorMessages.put(-105, "Invalid network configuration file, network_prefix has to be in between 0-32");
        errorMessages.put(-107, "Invalid network configuration file, Please enter static IP if you are adding gateway details");
        errorMessages.put(-108, "Invalid network configuration file, Please enter valid IP address for gateway");
        errorMessages.put(-109, "Invalid network configuration file, Please enter valid gateway details if you are giving static IP address");
        errorMessages.put(-110, "Invalid network configuration file, Please enter valid IP address for dns1");
        errorMessages.put(-111, "Invalid network configuration file, Please enter valid IP address for dns2");
        errorMessages.put(-112, "SSID or name required for wifi type connection");
        errorMessages.put(-113, "Security type should be WEP/OPEN/WPA or leave it blank which will consider as OPEN");
        errorMessages.put(-114, "Invalid network configuration file, Please enter valid Port number(1-65535) for ssid_proxy_port");
        errorMessages.put(-115, "Invalid network configuration file, Possible value of avoid_poor_wifi_connection field are 'yes','no', or empty value");
        errorMessages.put(-116, "Invalid network configuration file, Possible value of disable_open_network_notification field are 'yes','no', or empty value");
        errorMessages.put(-117, "Priority is required field.");
        errorMessages.put(-118, "Priority must be in between of 1 to 6");
        errorMessages.put(-119, "Priority must be integer number which should be in between of 1 to 6");
        errorMessages.put(-120, "Network type required field with value 'lan' or 'wifi'");
        errorMessages.put(-121, "Invalid network configuration file, Network security type WEP requires password length more than 10");
        errorMessages.put(-122, "Invalid network configuration file, Network security type WPA requires password length more than 8");
        errorMessages.put(-123, "Invalid network configuration file, Password is not allowed for open connection");
        errorMessages.put(-124, "For lan password should be empty");
        errorMessages.put(-125, "Network type must be 'LAN' or 'WIFI'");
        errorMessages.put(-126, "Invalid network configuration file, Possible value of default_exclude field are 'yes','no', or empty value");
        errorMessages.put(-127, "Cert alias is necessary for EAP TLS security.");
        errorMessages.put(-128, "FileOutputStream is null");

    }

    private String getErrorMessage(int errorCode) {
        return errorMessages.getOrDefault(errorCode, "Unknown error");
    }
    /**
     * Set only by the one-argument constructor. With the no-argument constructor it stays null,
     * and the background task logs that the service is not available instead of creating the file.
     */
    private ISystemService systemService;

    public EloNetworkConfiguration(ISystemService systemService) {
        this.systemService = systemService;
    }

    public EloNetworkConfiguration() {
    }

    public static String Ntwk_data                  = "";
    private String networkConfig                    = "";
    /**
     * "-1" marks that no revision was read. It stays "-1" when the stored config has no rev field.
     */
    private String revisionNumber                   = "-1";
    private String networkStatus                    = "";

    /**
     * Returns true when the folder already exists, otherwise the result of mkdirs, which is false
     * if any part could not be created. A false result stops the background task before the
     * service is called.
     */
    private static boolean ensureConfigFolder() {
        File configFile = new File(ELO_WIFI_CONFIG_FOLDER);
        if (!configFile.exists()) {
            return configFile.mkdirs();
        }
        return true;
    }

    /**
     * Returns "" when nothing is stored, which callers treat as no configuration.
     */
    private static String loadNetworkConfSharedPref(Context mContext) {
        Log.i(TAG, "retrieveNetworkConfSharedPref");
        return EloPreferenceManager.getInstance().get(mContext, "ELO_NETWORK_CONF", "");
    }

    /**
     * Only sends the WIFI_CLEAR_SSID broadcast. The saved ELO_NETWORK_CONF and ELO_NETWORK_STATUS
     * values are left as they are.
     */
    public static void cleanUpEloNetworkConfig(Context context) {

        Log.i(TAG,"Removing Elo network details");

        Intent i = new Intent();
        i.setAction("com.brivetor.secure.action.WIFI_CLEAR_SSID");
        context.sendBroadcast(i);

    }

    /**
     * Expects an object whose network_config is an array. Invalid or empty text, a missing key or
     * a non-array value throws JSONException, which is logged and gives null;
     * processEloNetworkConfigSetup checks for that null.
     */
    private static JSONArray parseNetworkConfigArray(String networkConfStr) {
        JSONArray networkConfObjArray = null;
        try {
            JSONObject rootObj = new JSONObject(networkConfStr);
            networkConfObjArray = rootObj.getJSONArray("network_config");
        } catch (JSONException e) {
            Log.e(TAG, "processEloNetworkConfigSetup: JSON Exception" + e);
        }

        return networkConfObjArray;
    }

    /**
     * Always returns an object. With no config stored, revision is "-1" and status and config are
     * empty. A config without rev (as from a CSV file) keeps "-1". The status is the one
     * setNetworkState saved under ELO_NETWORK_STATUS.
     */
    public static EloNetworkConfiguration getCurrentEloNetworkConfigObj(Context mContext){

        Log.i(TAG, "getCurrentEloNetworkConfigObj");

        EloNetworkConfiguration eloNetworkConfiguration = new EloNetworkConfiguration();

        String networkConfStr = loadNetworkConfSharedPref(mContext);
        if (TextUtils.isEmpty(networkConfStr)) {
            Log.i(TAG, "getCurrentEloNetworkConfigObj: load network conf is empty");
            Log.d(TAG, "REVISION"+eloNetworkConfiguration.getRevisionNumber());
            return eloNetworkConfiguration;
        }

        try {
            // Create JSON object from network configuration
            JSONObject jsonObject = new JSONObject(networkConfStr);

            // Fields are set one at a time, so if a later step throws, the earlier ones keep their
            // new values. A missing network_config, for example, leaves revision and status read
            // but the config empty.
            eloNetworkConfiguration.setRevisionNumber(jsonObject.optString("rev", "-1"));
            // The status preference defaults to "{}", so with nothing saved optString gives ""
            // instead of throwing.
            eloNetworkConfiguration.setNetwork_status(new JSONObject(EloPreferenceManager.getInstance().get(mContext, "ELO_NETWORK_STATUS", "{}")).optString("network_status"));
            eloNetworkConfiguration.setNetworkConfig(jsonObject.getString("network_config"));

        } catch (Exception e) {
            Log.e(TAG, "getCurrentEloNetworkConfigObj exception: " + e);
        }
        return eloNetworkConfiguration;

    }

    private void setNetworkConfig(String networkConfig) {
        this.networkConfig = networkConfig;
    }
    private void setRevisionNumber(String revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    /**
     * Scans running services for an exact class-name match and stops at the first hit. The result
     * decides whether the background task starts setup after creating the file.
     */
    public static boolean isServiceRunning(String serviceName, Context context) {
        boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceName.equals(service.service.getClassName())) {
                serviceRunning = true;
                break;
            }
        }
        Log.v(TAG, "isServiceRunning serviceName [" + serviceName + "] - " + (serviceRunning ? "TRUE" : "FALSE"));
        return serviceRunning;
    }

    /**
     * Only sends the RESET_NETWORK_CFG broadcast; nothing stored by this class is changed.
     */
    public static void resetNetworks(Context mContext){
        Log.i(TAG, "Reset Elo Networks");
        Intent p = new Intent();
        p.setAction("com.brivetor.secure.action.RESET_NETWORK_CFG");
        mContext.sendBroadcast(p);
    }

    /**
     * Writes under ELO_NETWORK_STATUS, where getCurrentEloNetworkConfigObj reads it. If the put
     * fails, "{}" is saved.
     */
    public static void setNetworkState(String state, Context mContext){
        JSONObject obj = new JSONObject();
        try {
            obj.put("network_status", state);
        } catch (JSONException e) {
            Log.e(TAG, "sendNetworkState - Exception: " + e);
        }

        Log.i(TAG, "sendNetworkState: saving shared preference of network status: " + obj);
        EloPreferenceManager.getInstance().save(mContext, "ELO_NETWORK_STATUS", obj.toString());
    }

    public String getNetwork_status() {
        return networkStatus;
    }
    public String getRevisionNumber() {
        return revisionNumber;
    }

    public void setNetwork_status(String networkStatus) {
        this.networkStatus = networkStatus;
    }

    /**
     * Reads the stored configuration and, when it parses, submits the background task and returns
     * at once. Nothing is submitted when the stored text is empty or has no network_config array.
     */
    public void processEloNetworkConfigSetup(Context context) {
        JSONArray networkConfObjArray = parseNetworkConfigArray(loadNetworkConfSharedPref(context));

        // Create the configuration file setup using our background service
        if (networkConfObjArray != null) {
            EloNetworkFileSetup eloNetworkFileSetup = new EloNetworkFileSetup(networkConfObjArray, context);
            eloNetworkFileSetup.submitTask();
        } else
            Log.e(TAG, "processEloNetworkConfigSetup: networkConfObjArray is null");
    }


    /**
     * The status is saved as "Enable" before the task is submitted, so it reads Enable even if the
     * task later fails. The array itself is not saved under ELO_NETWORK_CONF here.
     */
    public void processUSBParsedJsonArray(Context context, JSONArray jsonArray) {
        Log.i(TAG, "processUSBParsedJsonArray");
        if (jsonArray != null) {
            // First make the status field as Enable, as we are creating new config
            setNetworkState("Enable", context);

            // Create the configuration file setup using our background service
            EloNetworkFileSetup eloNetworkFileSetup = new EloNetworkFileSetup(jsonArray, context);
            eloNetworkFileSetup.submitTask();

        } else
            Log.e(TAG, "processUSBParsedJsonArray: networkConfObjArray is null");
    }

    /**
     * Stores the text as given. Later reads through parseNetworkConfigArray expect an object with
     * a network_config array.
     */
    public void saveNetworkConfSharedPref(Context mContext, String jsonStr){
        Log.d(TAG, "saveNetworkConfSharedPref");
        EloPreferenceManager.getInstance().save(mContext, "ELO_NETWORK_CONF", jsonStr);
    }

    /**
     * Changes only the in-memory networkConfig field; revision, status and the stored preferences
     * are not touched. Invalid JSON or a missing key leaves the field unchanged.
     */
    public void setCurrentEloNetworkConfigObj(Context mContext, String jsonStr) {
        Log.i(TAG, "setCurrentEloNetworkConfigObj");
        try {
            // Create JSON object from network configuration
            JSONObject jsonObject = new JSONObject(jsonStr);

            setNetworkConfig(jsonObject.getString("network_config"));

            Log.i(TAG, "EloNetworkConfiguration - setCurrentEloNetworkConfigObj setting done");

        } catch (Exception e) {
            Log.e(TAG, "EloNetworkConfiguration - setCurrentEloNetworkConfigObj exception" + e);
        }
    }

    /**
     * An inner, non-static class, so call uses the outer instance's systemService and
     * getErrorMessage. The Context is held weakly: if it has been collected before the task runs,
     * call does nothing beyond ensuring the folder.
     */
    private class EloNetworkFileSetup implements Callable<String> {
        final JSONArray networkArray;
        private final WeakReference<Context> contextRef;
        private String errorMessage = "";

        EloNetworkFileSetup(JSONArray networkArray, Context mContext) {
            this.networkArray = networkArray;
            contextRef = new WeakReference<>(mContext);
        }

        /**
         * Wraps this task in a FutureTask and submits it to the shared executor. Callers ignore
         * the returned future, and call always yields null, so outcomes show only in logs and in
         * errorMessage.
         */
        private FutureTask submitTask() {
            FutureTask futureTask = new FutureTask<>(this);
            ExecutorService executorService = ExecutorServiceManager.getExecutorService();
            executorService.submit(futureTask);
            if (executorService.isShutdown() || executorService.isTerminated()) {
                Log.e(TAG, "ExecutorService is terminated. Cannot submit new tasks.");
            }
            return futureTask;
        }

        @Override
        public String call() {
            Log.i(TAG, "EloNetworkFileSetup: background work in process");

            if (networkArray != null)
            {
                // The folder must exist before the service writes the file, so a failure here ends
                // the task before any remote call.
                if(!ensureConfigFolder())
                {
                    Log.e(TAG, "EloNetworkFileSetup: /elo/wifi creation failed");
                    return null;
                }
                // Get the context
                Context mContext = contextRef.get();
                try {
                    if(mContext != null) {
                        if (systemService != null) {
                            Log.d(TAG, "call: " + networkArray.length() + " networks");

                            // Sends the whole array as one JSON text. A result of 0 means success;
                            // any other value is looked up in errorMessages.
                            int error = systemService.createNetworkConfigFile(networkArray.toString());

                            if(error == 0) {
                                Log.d(TAG, "Network Apply Success");
                                // Setup is started through setEloNetworkConf only when the config
                                // service is not already running, so a running service is not
                                // started again.
                                if (!isServiceRunning("com.brivetor.secure.EloWiFiConfigService", mContext)) {
                                    systemService.setEloNetworkConf("", "sdcard", false);
                                } else {
                                    PrintLog.i("EloWiFiConfig Service already running!!!");
                                }
                            }
                            else {
                                errorMessage = getErrorMessage(error);
                                Log.e(TAG, "EloNetworkFileSetup: " + errorMessage);
                            }
                            PrintLog.i("EloNetworkFileSetup: Network config file created successfully.");
                        } else {
                            errorMessage = "Network service is not available.";
                            PrintLog.e("EloNetworkFileSetup: " + errorMessage);
                        }

                    }
                } catch (RemoteException e) {
                    // A failed remote call is recorded in errorMessage and logged, and the task
                    // still returns null.
                    errorMessage = "RemoteException while creating network config file: " + e.getMessage();
                    PrintLog.e("EloNetworkFileSetup: " + errorMessage);
                }
            } else {
                Log.e(TAG, "EloNetworkFileSetup: mNetworkConfObjArray is null");
            }
            return null;
        }
    }
}
