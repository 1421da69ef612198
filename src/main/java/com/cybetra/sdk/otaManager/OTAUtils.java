/*
 * A client that starts an OTA updater service in another package, binds to it and exchanges
 * Messenger messages with it, relaying its replies to an application Handler. State lives in
 * static fields shared by every instance: the singleton, the service Messenger, the bound, reboot
 * and error flags, the last status and code, the URLs and the callback Handler. After binding,
 * onServiceConnected sends register (1), and replies then drive the chain register, metadata check
 * (2), pre-verification (3) and request 4. Status, progress, error and completion replies are
 * forwarded to the callback Handler, and a reply that sets the reboot or error flag unbinds and
 * resets the shared state.
 */
package com.cybetra.sdk.otaManager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.sdk.common.PrintLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Client class for Elo OTA Updates.
 * <p>
 * Application should create an instance of this class and call its lifecycle methods (startOtaService and unbindOtaService)
 * Application can continue to interact with OTAUtils to get current status update.
 *
 * It maintains state of the OTA Service internally.
 * Also it calls {link #unbindOtaService()} automatically when EloOTAService completes OTA operation whether successful or not.
 */
public class OTAUtils {

    private static final String TAG = "EloOTAUtils";
    /**
     * The package and class name are used both to start and to bind the service, and
     * isEloOTAServiceAlive matches running services by the class name alone.
     */
    private final String otaServicePackage = "com.brivetor.otaupdater";
    private final String otaServiceClassName = "com.brivetor.otaupdater.EloOTAService";
    public static final String FAILURE = "FAILURE";
    public static final String REBOOT_AND_UPDATE = "REBOOT_AND_UPDATE";
    /**
     * Error replies (what 9) with status code 0 or 52 count as success: they set rebootRequired
     * instead of errorOccurred. The set holds boxed Integers, so contains(int) matches through
     * autoboxing.
     */
    private static final Set ignoredErrorCodes = new HashSet<>(Arrays.asList(0, 52));
    /**
     * This is the what code under which ClassicDeviceListener reports its status text to the app
     * Handler.
     */
    public static final int DEVICE_UPTO_DATE = 103;
    public static final int OTA_ERROR_CAN_NOT_DOWNGRADE_CODE = 105;
    /**
     * Because these are static, a URL set by one constructor call persists until a later call
     * passes a non-empty value. Both URLs are sent to the service after registration.
     */
    public static String otaConfigUrl = "", otaPackageUrl = "";
    private final Context context;
    /**
     * Non-null only from onServiceConnected until resetState or a failed send; while it is null,
     * sendMessageToService drops messages silently.
     */
    private static Messenger serviceMessenger = null;
    private static OTAUtils instance = null;
    /**
     * Shared across instances, so a later getInstance with a null handler keeps the earlier one.
     */
    private static Handler callbackHandler = null;
    /**
     * Becomes true only after the register message is sent. While it is true, getInstance reuses
     * the instance and bindOtaService returns early.
     */
    private static boolean serviceBound = false;
    /**
     * Set by status code 52 or by an ignored error code; it makes unbindOtaService add
     * REBOOT_AND_UPDATE to the unregister message.
     */
    private static boolean rebootRequired = false;
    private static boolean errorOccurred = false;
    /**
     * Holds the last STATUS and DATA values from a non-empty reply; a reply with an empty bundle
     * leaves the earlier values in place for logs and messages.
     */
    private static String otaStatus = "";
    private static int otaStatusCode = -1;
    /**
     * Broadcast on every progress reply, carrying the extras progress and status.
     */
    public static final String ACTION_OTA_PROGRESS = "com.brivetor.otaupdater.ACTION_OTA_PROGRESSBAR";

    /**
     * Constructor for OTA Utils Client
     *
     * @param context   Context of the application passed by Application
     * @param otaConfigURL custom/test config URL for OTA config. Pass "" to keep the current config URL
     * @param otaPackageURL custom/test explicit OTA file URL. Pass "" to keep the current package URL
     * @param handler   Handler receiving status messages; null keeps the current one
     */
    private OTAUtils(Context context, String otaConfigURL, String otaPackageURL, Handler handler) {
        this.context = context;
        // TextUtils.isEmpty is true for both null and "", so either one keeps the static value
        // from an earlier call.
        if (!TextUtils.isEmpty(otaConfigURL))
            otaConfigUrl = otaConfigURL;
        if (!TextUtils.isEmpty(otaPackageURL))
            otaPackageUrl = otaPackageURL;
        if (handler != null)
            callbackHandler = handler;
        Log.d(TAG, "ota config url: " + otaConfigUrl + " ota package url:" + otaPackageUrl);
    }

    /**
     * Send Message to EloOTAService
     *
     * @param msg  message code sent to the service
     * @param data Bundle passed to service
     */
    private static void sendMessageToService(int msg, Bundle data) {
        try {
            // Message.obtain reuses a pooled Message, and the bundle is attached only when it has
            // entries.
            Message toOTAService = Message.obtain(null, msg);
            if (data != null && !data.isEmpty()) {
                toOTAService.setData(data);
            }
            // With no connected service the message is dropped without any error.
            if (null != serviceMessenger) {
                Log.d(TAG, "Sending Request to OTA Server:- Msg:" + msg + "Data:" + data);
                serviceMessenger.send(toOTAService);
            }
        } catch (RemoteException e) {
            // A failed send means the remote side is gone, so clearing the messenger turns later
            // sends into no-ops until the service reconnects.
            serviceMessenger = null;
        }
    }

    /**
     * Reset the State for Binding, failure, msg to service
     */
    private void resetState() {
        // Only the binding flags, the messenger and the singleton are cleared; otaStatus,
        // otaStatusCode, the URLs and callbackHandler keep their values.
        serviceBound = false;
        rebootRequired = false;
        errorOccurred = false;
        serviceMessenger = null;
        instance = null;
    }

    /**
     * Getter Method for getting instance of OTAUtils
     *
     * @param context   Context of the application passed by Application
     * @param otaConfigURL custom/test config URL for OTA config
     * @param otaPackageURL custom/test explicit OTA file URL
     * @param handler   Handler receiving status messages
     * @return OTAUtils
     */
    public static OTAUtils getInstance(Context context, String otaConfigURL, String otaPackageURL, Handler handler) {

        // An existing instance is reused only while it is bound. Otherwise a new instance replaces
        // it and takes the new context plus any non-empty URLs and handler.
        if (instance != null && serviceBound) {
            Log.e(TAG, "getInstance: SERVICE RUNNING");
        } else {
            Log.d(TAG, "getInstance: NULL CREATE ONE");
            instance = new OTAUtils(context, otaConfigURL, otaPackageURL, handler);
        }
        return instance;
    }

    /**
     * check Service is alive or not
     *
     * @param serviceName  String passed as service name
     * @param ctx Context used to query the running services
     * @return boolean
     */
    public static boolean isServiceRunning(String serviceName, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Services are compared by class name only, so the package of a running service does not
        // affect the match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                Log.v(TAG, "isServiceRunning serviceName [" + serviceName + "] - TRUE");
                return true;
            }
        }
        Log.v(TAG, "isServiceRunning serviceName [" + serviceName + "] - FALSE");
        return false;

    }

    /**
     * Send the Msg to Get the Current OTA State
     */
    public void getCurrentOTAState() {
        // Code 10 asks the service for its state, and the reply reaches EloOTAUtilsHandler, where
        // 10 falls to the default branch.
        sendMessageToService(10, null);
    }

    public boolean isEloOTAServiceAlive(Context context) {
        if (null == context) {
            Log.e(TAG, "isEloOTAServiceAlive: Context is null. Sending false");
            return false;
        }
        // Delegates to isServiceRunning with the updater's class name.
        return isServiceRunning(otaServiceClassName, context);
    }

    protected void sendMessage(Handler handler, int what, String message) {
        if (handler != null) {
            Message msgObj = handler.obtainMessage();
            msgObj.what = what;
            Bundle bundle = new Bundle();
            // The text is stored under the decimal string of what, so code 103 uses the key "103"
            // and receivers read it back with their own code.
            bundle.putString(Integer.toString(what), message);
            msgObj.setData(bundle);
            handler.sendMessage(msgObj);
        } else {
            PrintLog.e("sendMessage : Handler is null");
        }
    }

    /**
     * Start EloOTAService if it is not running and bind to it
     */
    public void startOtaService() {
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(otaServicePackage, otaServiceClassName);
        // The service is started before binding when it is not already running, so it stays alive
        // as a started service after this client unbinds.
        if (!isEloOTAServiceAlive(context)) {
            context.startService(serviceIntent);
        }
        bindOtaService();

    }

    /**
     * Unregister from EloOTAService and unbind it
     */
    public void unbindOtaService(Context context) {
        Log.i(TAG, "unbind EloOTAService");
        try {
                if (serviceMessenger != null) {
                    // Code 5 unregisters this client, and REBOOT_AND_UPDATE is added only when a
                    // reply has set rebootRequired.
                    Message unregisterMsg = Message.obtain(null, 5);
                    Bundle data = new Bundle();
                    data.putString("CLIENT_PKG", "");
                    if (rebootRequired) {
                        data.putBoolean(REBOOT_AND_UPDATE, true);
                    }
                    unregisterMsg.setData(data);
                    serviceMessenger.send(unregisterMsg);
                }
                // If this connection is not bound, unbindService throws IllegalArgumentException,
                // which the generic catch only prints, so resetState is skipped.
                context.unbindService(serviceConnection);
            resetState();
        } catch (RemoteException e) {
            Log.e(TAG, "unbindOtaService() - RemoteException", e);
            // The service is gone: the binding is still released.
            context.unbindService(serviceConnection);
            resetState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same connection object must be passed to both bindService and unbindService for the
     * unbind to match the bind.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder iBinder) {
            Log.i(TAG, "EloOTAService - Connected()");
            if (iBinder != null) {
                serviceMessenger = new Messenger(iBinder);
                try {
                    // Code 1 registers the client. The replyTo Messenger routes the service's
                    // replies to EloOTAUtilsHandler on the main looper.
                    Message regMsg = Message.obtain(null, 1);
                    regMsg.replyTo = new Messenger(new EloOTAUtilsHandler(Looper.getMainLooper()));
                    Bundle data = new Bundle();
                    data.putString("CLIENT_PKG", "");
                    regMsg.setData(data);
                    serviceMessenger.send(regMsg);
                    Log.d(TAG, "Sending Message to Register Client");
                    // The flag is set only after a successful send; on an exception it stays
                    // false, so a later startOtaService binds again.
                    serviceBound = true;

                } catch (RemoteException e) {
                    Log.e(TAG, "MSG_REGISTER_CLIENT - RemoteException", e);
                } catch (Exception e) {
                    Log.e(TAG, "MSG_REGISTER_CLIENT - Exception", e);
                }
            } else {
                // A null binder is taken to mean an update is already running, so the binding is
                // released at once.
                Log.d(TAG, "OTA is in progress, Can not bound service");
                if (context != null) {
                    unbindOtaService(context);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.w(TAG, "EloOTAService - Disconnected()");
            // Losing the connection clears the binding state, so the next getInstance builds a
            // fresh client.
            resetState();
        }
    };

    private boolean isIgnoredErrorCode(int errorCode) {
        return ignoredErrorCodes.contains(errorCode);
    }


    /**
     * Unlike the other shared state, this private binding step is tied to the instance's own
     * context and connection.
     */
    private void bindOtaService() {
        Log.i(TAG, "bind EloOTAService");
        // serviceBound turns true only once onServiceConnected registers, so a second call before
        // then binds again.
        if (serviceBound) {
            Log.i(TAG, "Elo OTA Client is already bound to EloOTAService");
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this.otaServicePackage, this.otaServiceClassName));
        // BIND_AUTO_CREATE creates the service when it is not running.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Handler for Receiving Messages from EloOTAService Service and Handle accordingly.
     *
     */
    class EloOTAUtilsHandler extends Handler {
        public EloOTAUtilsHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the main looper for each reply from the service, advancing the registration
         * chain or forwarding status to callbackHandler.
         */
        @Override
        public void handleMessage(Message msg) {

            // A non-empty reply overwrites the shared status and code, with STATUS defaulting to
            // "" and DATA to -1 when absent.
            Bundle response = msg.getData();
            if (response != null && !response.isEmpty()) {
                otaStatus = response.getString("STATUS", "");
                otaStatusCode = response.getInt("DATA", -1);
            } else if (response == null) {
                response = new Bundle();
            }
            Log.i(TAG, "Response From Elo OTA Server:");
            Log.i(TAG, "Response From Elo OTA Server:");
            Log.i(TAG, "Command: " + " " + msg.what + "Status: " + otaStatus + "Status Code: " + otaStatusCode);
            switch (msg.what) {
                // The pre-verification reply sends request 4 and passes the status to the app
                // under code 10.
                case 3:
                    Log.i(TAG, "MSG_PRE_OTA_VERIFICATION Response: " + otaStatus);
                    sendMessageToService(4, null);
                    OTAUtils.this.sendMessage(callbackHandler, 10, otaStatus);
                    break;
                // The registration reply bundle is reused as the payload of request 2, with both
                // URLs added to it.
                case 1:
                    Log.i(TAG, "MSG_REGISTER_CLIENT Response: " + otaStatus);
                    response.putString("OTA_CONFIG_URL", otaConfigUrl);
                    response.putString("OTA_PACKAGE_URL", otaPackageUrl);
                    sendMessageToService(2, response);
                    break;
                case 2:
                    Log.i(TAG, "MSG_VERIFY_OTA_METADATA Response: " + otaStatus);
                    sendMessageToService(3, null);
                    break;

                // For an error reply, codes 0 and 52 set rebootRequired and any other code sets
                // errorOccurred. Both paths send the same text under code 35, and both lead to the
                // unbind below.
                case 9:
                    if (!isIgnoredErrorCode(otaStatusCode)) {
                        OTAUtils.this.sendMessage(callbackHandler, 35, "Error Status: " + otaStatus + "/status code: " + otaStatusCode);
                        Log.d(TAG, "OTA_ERROR_STATUS - Error Status: " + otaStatus + "/status code: " + otaStatusCode);
                        errorOccurred = true;
                    } else {
                        OTAUtils.this.sendMessage(callbackHandler, 35, "Error Status: " + otaStatus + "/status code: " + otaStatusCode);
                        rebootRequired = true;
                        Log.d(TAG, "OTA_ERROR_STATUS: Success");
                    }
                    break;
                // The completion reply is only forwarded under code 35 and sets neither flag.
                case 8:
                    Log.d(TAG, "OTA_COMPLETE_STATUS_CODE - Status: " + otaStatus + "/status code: " + otaStatusCode);

                    OTAUtils.this.sendMessage(callbackHandler, 35, "complete status code: Error Status: " + otaStatus + "/status code: " + otaStatusCode);
                    break;
                case 7:
                    Log.d(TAG, "OTA_PROGRESS_UPDATE - Progress: " + otaStatusCode + "/status: " + otaStatus);
                    // Only DOWNLOADING progress reaches the callback Handler, while every progress
                    // reply is broadcast.
                    if (otaStatus.equals("DOWNLOADING")) {
                        OTAUtils.this.sendMessage(callbackHandler, OTA.OTA_APPLY_IN_PROGRESS, "progress update: Progress: " + otaStatusCode);
                    }
                    Intent progressIntent = new Intent(OTAUtils.ACTION_OTA_PROGRESS);
                    progressIntent.putExtra("progress", otaStatusCode);
                    progressIntent.putExtra("status", otaStatus);
                    context.sendBroadcast(progressIntent);

                    break;
                case 6:
                    Log.d(TAG, "OTA_STATUS_UPDATE - status=" + otaStatus + "/" + otaStatusCode);
                    // Status code 52 here also marks a reboot, which triggers the unbind below.
                    if (otaStatusCode == 52) {
                        rebootRequired = true;
                    }
                    OTAUtils.this.sendMessage(callbackHandler, OTA.OTA_APPLY_IN_PROGRESS, "Status update: Progress: " + otaStatusCode + "/status: " + otaStatus);
                    break;
                default:
                    Log.d(TAG, "Default case : handleMessage() called with: msg = [" + msg + "]");
                    super.handleMessage(msg);
                    break;
            }

            // Runs after every reply. Once a flag is set the client unbinds, and resetState clears
            // the flags, so this happens once per binding.
            if (null != context && (rebootRequired || errorOccurred)) {
                unbindOtaService(context);
            }

        }

    }

}
