/*
 * Wraps a bound remote IPackageService so an app can install, uninstall, enable, disable, stop and
 * configure packages, and reports outcomes that arrive later as handler messages. bindService
 * stores a callback and binds to the external PackageService component; onServiceConnected keeps
 * the binder in mPackageService, which the service calls need and which is null before connection
 * and again after a disconnect. Requests whose outcome comes back as a broadcast first register a
 * BroadcastReceiver and record the handler in resultHandler, then call the service, and unregister
 * the receiver if the service refuses. Each receiver unregisters itself once a matching broadcast
 * arrives and posts a text result through sendMessage. Synchronous calls return the service's
 * answer directly, falling back to false, an empty string or a negative code.
 */
package com.cybetra.sdk.packageManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brivetor.secure.IPackageService;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;
import com.cybetra.sdk.systemManager.ServiceConnectionCallback;

/**
 * The receivers and request methods rely on sendMessage, isValidTokenAction, getIntentFilter,
 * isQVal, isUVal, isQPerf and isUPerf, which come from AccountManager rather than this class.
 */
public class Package extends AccountManager {
    /**
     * Set by both bindService overloads so that serviceConnection can unbind itself through the
     * same context when the token is refused.
     */
    private Context appContext;
    /**
     * Static, so every Package instance shares it. The latest call to silentPackageInstall,
     * silentPackageUninstall or changePackageStatusWithListener sets it, and the install, uninstall
     * and status receivers compare incoming PACKAGE_NAME extras against that value.
     */
    private static String targetPackageName;
    /**
     * Null until onServiceConnected receives a non-null binder, and reset to null in
     * onServiceDisconnected; every method that talks to the service checks it first and returns a
     * fallback value when it is null.
     */
    private IPackageService mPackageService;
    /**
     * Stored by bindService and told about connection, refusal and disconnection; each use is
     * null-checked, so binding without a callback only logs.
     */
    private ServiceConnectionCallback serviceConnectionCallback;
    /**
     * A single handler shared by all four receivers; each call that starts a listener overwrites
     * it, so a result from an earlier pending request is posted to the most recently supplied
     * handler.
     */
    private Handler resultHandler;
    /**
     * Negative return codes of autoLaunchPackage and blockPackageUpdate; getPackageStatus also
     * returns PACKAGE_EXCEPTION both when the service is null and when the remote call fails.
     */
    public static final int PACKAGE_SERVICE_NULL = -2;
    public static final int PACKAGE_EXCEPTION = -3;
    public static final int PACKAGE_INPUT_EMPTY = -1;
    /**
     * Message code sent when a listener cannot be set up: null context, or an exception while
     * registering or sending the request.
     */
    public static final int LISTENER_REGISTRATION_ERROR = 80;
    /**
     * Message code shared by the install and uninstall receivers for success, failure and
     * exception texts.
     */
    public static final int INSTALLER_RESULT_CODE = 83;
    public static final int UNINSTALL_LISTENER_REGISTERED = 71;
    public static final int UNINSTALL_LISTENER_UNREGISTERED = 78;
    public static final int INSTALL_LISTENER_REGISTERED = 70;
    public static final int INSTALL_LISTENER_UNREGISTERED = 77;
    /**
     * Sent by verifyPackageListener when one of its checks fails; the receivers and the
     * enable/disable entry points use PACKAGE_STATUS_CHANGE_CODE for problems and
     * PACKAGE_STATUS_RESULT_CODE for the final enabled or disabled text.
     */
    public static final int PACKAGE_STATUS_CHANGE_LISTENER_CODE = 202;
    public static final int PACKAGE_STATUS_CHANGE_CODE = 203;
    public static final int PACKAGE_STATUS_RESULT_CODE = 204;
    public static final int SET_WHITELIST_APP_PERMISSION_RESULT_CODE = 205;
    public static final int SET_WHITELIST_RULE_RESULT_CODE = 206;
    public static final int BLOCK_PACKAGE_SUCCESS = 0;
    public static final int LAUNCH_PACKAGE_SUCCESS = 0;
    public static final int FAILED_CODE = 1;

    /**
     * Waits for the enabled or disabled broadcast that changePackageStatusWithListener subscribed
     * to, then reports the package's state as read back from the service rather than as stated in
     * the broadcast.
     */
    private final BroadcastReceiver statusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageStatusChangeListener - onReceive");
            // Returns early without touching the receiver unless isValidTokenAction accepts the
            // action together with resultHandler.
            if (!isValidTokenAction(intent.getAction(), resultHandler)) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

                String result = "";
                String packageName = bundle.getString("PACKAGE_NAME", "");
                PrintLog.d("PACKAGE_NAME: " + packageName + " subjectPackageName >>" + targetPackageName + " :Success");

                // Case-insensitive match against the package recorded by the latest request;
                // broadcasts for other packages leave the receiver registered and waiting.
                if (targetPackageName.equalsIgnoreCase(packageName)) {
                    try {
                        // Unregisters before reporting, so a later broadcast for the same package
                        // cannot post a second result.
                        context.unregisterReceiver(this);
                        if (resultHandler != null) {
                            PrintLog.d("send result code");
                            // Example: a status of 1 posts "<name> successfully enabled" with
                            // PACKAGE_STATUS_RESULT_CODE; -1 or -2 posts a not-found text and
                            // PACKAGE_STATUS_CHANGE_CODE; PACKAGE_EXCEPTION (-3) posts the
                            // service-unavailable text.
                            int status = getPackageStatus(packageName);
                            if(status == -1 || status == -2) {
                                result += "unregisterPackageUninstallListener - package name not found: " + packageName;
                                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, result);
                            } else if(status == PACKAGE_EXCEPTION) {
                                result = "unregisterPackageUninstallListener - PackageService is not available";
                                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, result);
                            } else if (status == 1) {
                                result = packageName + " successfully enabled";
                                sendMessage(resultHandler, PACKAGE_STATUS_RESULT_CODE, result);
                            } else {
                                result = packageName + " successfully disabled";
                                sendMessage(resultHandler, PACKAGE_STATUS_RESULT_CODE, result);
                            }
                        }
                    } catch (Exception e) {
                        PrintLog.e("packageStatusChangeListener - Exception:" + e);
                        sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "unregisterPackageUninstallListener - Exception:\n" + e.getMessage());
                    }
                }
            }
        };

    /**
     * Listens for the uninstall status broadcast; success needs both a package-name match and a
     * RET_CODE extra equal to the string "1", and any other broadcast leaves the receiver
     * registered for a later one.
     */
    private final BroadcastReceiver uninstallReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageUninstallListener - onReceive");
            if (!isValidTokenAction(intent.getAction(), resultHandler)) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

                String result = "";
                String packageName = bundle.getString("PACKAGE_NAME", "");
                // Read as a string, so a missing RET_CODE gives null and fails the "1".equals
                // check without throwing.
                String retCode = bundle.getString("RET_CODE");
                PrintLog.d("PACKAGE_NAME: " + packageName + "RET_CODE: " + retCode + " subjectPackageName >>" + targetPackageName);
                if (targetPackageName.equalsIgnoreCase(packageName) && "1".equals(retCode)) {
                    try {
                        context.unregisterReceiver(this);
                        if (resultHandler != null) {
                            PrintLog.d("send result code");
                            result = "Package Uninstallation Success";
                            sendMessage(resultHandler, INSTALLER_RESULT_CODE, result);
                        }
                    } catch (Exception e) {
                        PrintLog.e("unregisterPackageUninstallListener - Exception:" + e);
                        sendMessage(resultHandler, INSTALLER_RESULT_CODE, "unregisterPackageUninstallListener - Exception:\n" + e.getMessage());
                    }
                }
            }
        };

    /**
     * Treats any non-empty WHITELIST_REVISION extra as success of setWhitelistRule; no package
     * name is compared, and an empty or missing revision leaves the receiver registered.
     */
    private final BroadcastReceiver whitelistReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageWhitelistListener - onReceive");
            if (!isValidTokenAction(intent.getAction(), resultHandler)) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String result = "";
                String revision = bundle.getString("WHITELIST_REVISION", "");
                PrintLog.d("WHITELIST_REVISION: " + revision);
                if (!revision.isEmpty()) {
                    try {
                        context.unregisterReceiver(this);
                        if (resultHandler != null) {
                            result = "Setting Whitelist rule successful";
                            sendMessage(resultHandler, SET_WHITELIST_RULE_RESULT_CODE, result);
                        }
                        // Returns right after posting so only the catch path below sends the
                        // exception text.
                        return;
                    } catch (Exception e) {
                        PrintLog.e("unregisterPackageWhitelistListener - Exception:" + e);
                        sendMessage(resultHandler, SET_WHITELIST_RULE_RESULT_CODE, "unregisterPackageWhitelistListener:\n" + e.getMessage());
                    }
                }
            }
        }
    };


    /**
     * Reports the silentPackageInstall result in one of two modes, chosen by the four inherited
     * checks below.
     */
    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("packageInstallListener - onReceive");
            if (!isValidTokenAction(intent.getAction(), resultHandler)) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;


            // In this mode the broadcast's package name is not compared with targetPackageName;
            // RET_CODE "1" reports success with the name, and any other value, including a missing
            // one, unregisters and reports failure.
            if (isQVal() || isUVal() || isQPerf() || isUPerf()) {
                String packageName = bundle.getString("PACKAGE_NAME", "");
                String retCode = bundle.getString("RET_CODE");
                if ("1".equals(retCode)) {
                    try {
                        context.unregisterReceiver(this);
                        if (resultHandler != null) {
                            String result = "Package Installation Success: " + packageName;
                            sendMessage(resultHandler, INSTALLER_RESULT_CODE, result);
                            return;
                        }
                    } catch (Exception e) {
                        PrintLog.e("unregisterPackageInstallListener - Exception:" + e);
                        sendMessage(resultHandler, INSTALLER_RESULT_CODE, "unregisterPackageInstallListener - Exception:\n" + e.getMessage());
                    }
                } else {
                    // Unlike the success path, this unregisterReceiver call is outside a try, so
                    // an exception here propagates out of onReceive.
                    context.unregisterReceiver(this);
                    sendMessage(resultHandler, INSTALLER_RESULT_CODE, "Package Installation Failed");
                }

            } else {

                String result = "";
                String packageName = bundle.getString("PACKAGE_NAME", "");
                String retCode = bundle.getString("RET_CODE");
                PrintLog.d("PACKAGE_NAME: " + packageName + "RET_CODE: " + retCode + " subjectPackageName >>" + targetPackageName);
                // A substring match: with target "com.example.app.demo", a broadcast naming
                // "com.example.app" matches, and the default empty PACKAGE_NAME matches any
                // target. A failed or non-matching broadcast leaves the receiver registered.
                if (targetPackageName.contains(packageName) && "1".equals(retCode)) {
                    try {
                        context.unregisterReceiver(this);
                        if (resultHandler != null) {
                            result = "Package Installation Success";
                            sendMessage(resultHandler, INSTALLER_RESULT_CODE, result);
                            return;
                        }
                    } catch (Exception e) {
                        PrintLog.e("unregisterPackageInstallListener - Exception:" + e);
                        sendMessage(resultHandler, INSTALLER_RESULT_CODE, "unregisterPackageInstallListener - Exception:\n" + e.getMessage());
                        return;
                    }
                }
            }
        }
    };


    /**
     * Receives the binder of the external PackageService; a null binder stands for a refused
     * access token.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("Package Manager API", "onServiceConnected");

            if (service != null) {
                // Converts the raw binder into the IPackageService proxy before the callback runs,
                // so calls made from onServiceConnected already see a usable service.
                mPackageService = IPackageService.Stub.asInterface(service);

                if (serviceConnectionCallback != null) {
                    serviceConnectionCallback.onServiceConnected();
                } else {
                    Log.e("Package Manager API", "onServiceConnected: serviceConnectionCallback is null");
                }

            } else {
                Log.e("Package Manager API", "Access Token Denied");

                if (serviceConnectionCallback != null) {
                    // Reports the refusal before unbinding, so the callback learns why the
                    // connection is being dropped.
                    serviceConnectionCallback.onTokenVerifyFailed();
                } else {
                    Log.e("Package Manager API", "onServiceConnected: serviceConnectionCallback is null");
                }

                try {
                    // Uses the context stored by bindService; the try keeps a failed unbind from
                    // escaping the connection callback.
                    unbindService(appContext);
                } catch (Exception e) {
                    Log.e("Package Manager API", "onServiceConnected: unbindService failed");
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d("Package Manager API", "onServiceDisconnected");
            // Clears the proxy so later calls return their fallback values instead of using a dead
            // binder.
            mPackageService = null;
            if (serviceConnectionCallback != null) {
                serviceConnectionCallback.onServiceDisconnected();
            }
        }

        // A device reports the refused token's null binder here, not in onServiceConnected.
        @Override
        public void onNullBinding(ComponentName name) {
            // Routes the null binding into the same refusal branch, so the callback and unbind
            // happen in both cases.
            onServiceConnected(name, null);
        }
    };

    /**
     * Checks every condition without else, so the last failing one decides the single message
     * sent. Example: with a non-null context, an empty name gives "packageName is empty." and then
     * isPackageInstalled("") fails, so "packageName not found in system." is sent instead.
     */
    private boolean verifyPackageListener(Context context, String packageName, BroadcastReceiver packageListener, Handler resultHandler) {
        String result = "";
        if (context == null) {
            PrintLog.e("verifyPackageListener - context is null");
            result = "context was null.";
        }

        if (TextUtils.isEmpty(packageName)) {
            PrintLog.e("verifyPackageListener - packageName is empty");
            result = "packageName is empty.";
        }
        // Also fails when the service is unbound, because isPackageInstalled treats
        // PACKAGE_EXCEPTION as not installed.
        if (context != null && !isPackageInstalled(packageName)) {
            PrintLog.e("verifyPackageListener - packageName not found in system");
            result = "packageName not found in system.";
        }

        if (packageListener == null) {
            PrintLog.e("verifyPackageListener - broadcastReceiver is null");
            result = "receiver was null.";
        }

        // Sends at most one message, with PACKAGE_STATUS_CHANGE_LISTENER_CODE, and returns false
        // so the caller registers nothing.
        if (!TextUtils.isEmpty(result)) {
            sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_LISTENER_CODE, result);
            return false;
        }
        PrintLog.d("verifyPackageListener ready to register");
        return true;
    }

    /**
     * Registers whitelistReceiver, then asks the service to set the whitelist rule; the boolean is
     * the service's acceptance of the request, and the outcome arrives later through the receiver.
     */
    private boolean registerWhitelistListener(Context context, String currentCarrier, Handler resultHandler, boolean enabling) {
        // register listener
        PrintLog.d("registerWhitelistPackagesListener");
        if (context == null) {
            PrintLog.e("registerWhitelistPackagesListener - context is null");
            sendMessage(resultHandler, LISTENER_REGISTRATION_ERROR, "context was null.");
            return false;
        }

        if (mPackageService != null) {
            try {
                IntentFilter intentFilter = getIntentFilter("com.elotouch.ic.athens.action.WHITELIST_RULE_SUCCEED");
                // Registration comes before the request so the broadcast cannot arrive before
                // anyone listens for it.
                context.registerReceiver(whitelistReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                this.resultHandler = resultHandler;
                PrintLog.d("Package Whitelist listener is registered.");
                boolean requested = mPackageService.setWhitelistRule(currentCarrier, enabling);
                // A refused request leaves nothing to wait for, so the receiver is removed at
                // once.
                if (!requested) context.unregisterReceiver(whitelistReceiver);
                return requested;

            } catch (Exception e) {
                PrintLog.e("registerPackageInstallListener - Exception:\n" + e.getMessage());
                // Unregistering is wrapped separately because the exception may have happened
                // before registration, when unregisterReceiver would itself throw.
                try {
                    context.unregisterReceiver(whitelistReceiver);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                sendMessage(resultHandler, LISTENER_REGISTRATION_ERROR, "registerPackageInstallListener - Exception:\n" + e.getMessage());
                return false;
            }
        } else {
            // Unlike the null-context case, no handler message is sent here; only false is
            // returned.
            Log.e("Package Manager API", "registerWhitelistPackagesListener - mPackageService is null");
            return false;
        }
    }

    /**
     * Validates the input, subscribes statusChangeReceiver to the enabled or disabled action, then
     * asks the service to change the status; returns whether the service accepted the request.
     */
    private boolean changePackageStatusWithListener(Context context, String packageName, boolean enabling, Handler resultHandler) {
        IntentFilter intentFilter;
        String registrationInfo;
        PrintLog.d("packageStatusChangeListener");

        if (verifyPackageListener(context, packageName, statusChangeReceiver, resultHandler)) {
            try {
                if (enabling) {
                    registrationInfo = "packageEnableListener is registered.";
                    intentFilter = getIntentFilter("com.elotouch.ic.athens.action.PACKAGE_ENABLED");
                } else {
                    registrationInfo = "packageDisableListener is registered.";
                    intentFilter = getIntentFilter("com.elotouch.ic.athens.action.PACKAGE_DISABLED");
                }
                // Set before registerReceiver so the receiver compares against this package from
                // its first broadcast.
                targetPackageName = packageName;
                this.resultHandler = resultHandler;
                context.registerReceiver(statusChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                PrintLog.d(registrationInfo);

                if (mPackageService != null) {
                    // If the service is null here, the receiver stays registered even though no
                    // change was requested. A refused request unregisters it.
                    boolean requested = mPackageService.changePackageStatus(packageName, enabling, true);
                    if (!requested) unregisterPackageStatusChangeListener(context);
                    return requested;

                } else {
                    PrintLog.e("packageStatusChangeListener - mPackageService is null");
                    return false;
                }

            } catch (Exception e) {
                PrintLog.e("packageStatusChangeListener - Exception:" + e);
                // Unregister is safe to call here even if registration never happened, because the
                // helper swallows the exception.
                unregisterPackageStatusChangeListener(context);
                sendMessage(resultHandler, LISTENER_REGISTRATION_ERROR, (enabling) ? "packageEnableListener - Exception:\n" + e.getMessage() : "packageDisableListener - Exception:\n" + e.getMessage());
                return false;
            }
        } else {
            PrintLog.e("packageStatusChangeListener not send");
            return false;
        }
    }


    /**
     * Binds to the external PackageService by explicit component, passing the access token and the
     * calling app's own package name as extras; the result of bindService is not returned.
     */
    public void bindService(Context context, ServiceConnectionCallback callback, String accessToken) {
        Intent externalService = new Intent();
        externalService.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.PackageService"));

        externalService.putExtra("accessToken", accessToken);
        externalService.putExtra("packageName", context.getPackageName());
        // Callback and context are stored before binding, since onServiceConnected may use both.
        serviceConnectionCallback = callback;
        appContext = context;
        context.bindService(externalService, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Same as the other overload, but the package name sent with the token is supplied by the
     * caller and the bindService result is returned, so false means the bind could not start.
     */
    public boolean bindService(Context context, ServiceConnectionCallback callback, String accessToken, String currentPackageName) {
        Intent externalService = new Intent();
        externalService.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.PackageService"));

        externalService.putExtra("accessToken", accessToken);
        externalService.putExtra("packageName", currentPackageName);
        serviceConnectionCallback = callback;
        appContext = context;
        return context.bindService(externalService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Throws if the connection is not bound; onServiceConnected wraps its own call in a try for
     * that reason.
     */
    public void unbindService(Context context) {
        context.unbindService(serviceConnection);
    }

    /**
     * Toggles the fixed settings package only when its current state differs from enableFlag,
     * reporting the already-in-that-state case directly; enablePackage and disablePackage refuse
     * this name, so this method is the way to change it.
     */
    public void setSettingsPackageEnabled(Context context, boolean enableFlag, Handler resultHandler) {
        String packageName = "com.android.settings";
        try {
            int status = getPackageStatus(packageName);
            // A status of -1 or -2 is treated as not installed, PACKAGE_EXCEPTION as no service;
            // only 1 counts as enabled below.
            if (status == -1 || status == -2) {
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, packageName + " is not installed or Invalid package name was provided");
                return;
            }
            if (status == PACKAGE_EXCEPTION) {
                Log.e("Package Manager API", "setSettingsPackageEnabled: Package service is not available");
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, packageName + " PackageService is not available");
                return;
            }
            boolean isEnabled = (status == 1);
            if (!enableFlag) {
                if (isEnabled) {
                    Log.d("Package Manager API", "setSettingsPackageEnabled: Disabling Package");
                    // The boolean from changePackageStatusWithListener is ignored; the outcome
                    // reaches the caller only through resultHandler.
                    changePackageStatusWithListener(context, packageName, false, resultHandler);
                } else {
                    Log.d("Package Manager API", "setSettingsPackageEnabled: Package is already disabled");
                    sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Package is already disabled.");
                }
            } else {
                if (isEnabled) {
                    Log.d("Package Manager API", "setSettingsPackageEnabled: Package is already enabled");
                    sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Package is already enabled");
                } else {
                    Log.d("Package Manager API", "setSettingsPackageEnabled: Enabling package");
                    changePackageStatusWithListener(context, packageName, true, resultHandler);
                }
            }
        } catch (Exception e) {
            PrintLog.e("setSettingsPackageEnabled >> " + e.getMessage());
            sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Unknown error while enabling " + packageName);
            e.printStackTrace();
        }
    }

    /**
     * Enables a package through changePackageStatusWithListener when it is currently disabled.
     * Returns true both when the request was accepted and when the package was already enabled;
     * every false return has sent a PACKAGE_STATUS_CHANGE_CODE message, except a false from
     * changePackageStatusWithListener itself.
     */
    public boolean enablePackage(Context context, String packageName, Handler resultHandler) {
        try {
            int status = getPackageStatus(packageName);
            if (status == -1) {
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, packageName + " is not installed or Invalid package name was provided");
                return false;
            }
            // Status -2 is reported as empty input here, while setSettingsPackageEnabled and
            // isPackageInstalled group it with not installed.
            if (status == -2) {
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, packageName + "Input cannot be empty");
                return false;
            }
            if (status == PACKAGE_EXCEPTION) {
                Log.e("Package Manager API", "disablePackage: Package service is not available");
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, packageName + " PackageService is not available");
                return false;
            }
            boolean isEnabled = (status == 1);
            // Checked after the status, so with no service the settings name gets the
            // service-unavailable message rather than this one.
            if (packageName.equals("com.android.settings")) {
                Log.d("Package Manager API", "enablePackage: Don't enable this package as it's part of default whitelist :: " + packageName);
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Don't enable this package as it's part of default whitelist :: " + packageName);
                return false;
            }
            if (!isEnabled) {
                Log.d("Package Manager API", "enablePackage: Enabling package");
                return changePackageStatusWithListener(context, packageName, true, resultHandler);
            } else {
                Log.d("Package Manager API", "enablePackage: Package is already enabled");
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Package is already enabled");
                return true;
            }
        } catch (Exception e) {
            PrintLog.e("enablePackage >> " + e.getMessage());
            sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Unknown error occurred while enabling " + packageName);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mirror of enablePackage: disables only an enabled package, returns true when it is already
     * disabled, and refuses the settings package.
     */
    public boolean disablePackage(Context context, String packageName, Handler resultHandler) {
        try {
            int status = getPackageStatus(packageName);
            if (status == -1) {
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, packageName + " is not installed or Invalid package name was provided");
                return false;
            }
            if (status == -2) {
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, packageName + "Input cannot be empty");
                return false;
            }
            if (status == PACKAGE_EXCEPTION) {
                Log.e("Package Manager API", "disablePackage: Package service is not available");
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, packageName + " PackageService is not available");
                return false;
            }
            boolean isEnabled = (status == 1);
            if (packageName.equals("com.android.settings")) {
                Log.d("Package Manager API", "disablePackage: Don't disable this package as it's part of default whitelist :: " + packageName);
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Don't disable this package as it's part of default whitelist :: " + packageName);
                return false;
            }
            if (isEnabled) {
                Log.d("Package Manager API", "disablePackage: Disabling Package");
                return changePackageStatusWithListener(context, packageName, false, resultHandler);
            } else {
                Log.d("Package Manager API", "disablePackage: Package is already disabled");
                sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Package is already disabled.");
                return true;
            }
        } catch (Exception e) {
            PrintLog.e("disablePackage >> " + e.getMessage());
            sendMessage(resultHandler, PACKAGE_STATUS_CHANGE_CODE, "Unknown error occurred while disabling " + packageName);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whitelist rule with the given carrier and enabling true; the outcome arrives through
     * whitelistReceiver as SET_WHITELIST_RULE_RESULT_CODE.
     */
    public boolean enableWhitelistPackages(Context context, String currentCarrier, Handler resultHandler) {
        return registerWhitelistListener(context, currentCarrier, resultHandler, true);
    }

    /**
     * Same path with enabling false and an empty carrier string.
     */
    public boolean disableWhitelistPackages(Context context, Handler resultHandler) {
        return registerWhitelistListener(context, "", resultHandler, false);
    }

    /**
     * Returns the service's status code unchanged; the callers in this class read 1 as enabled, 0
     * as disabled, -1 and -2 as missing or invalid, and -3 as no service, whether unbound or after
     * a RemoteException.
     */
    public int getPackageStatus(String appName) {
        if (mPackageService != null) {
            try {
                return mPackageService.getPackageStatus(appName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return PACKAGE_EXCEPTION;
            }
        }
        return PACKAGE_EXCEPTION;
    }


    /**
     * Passes a fixed first argument together with the caller's flag; returns false when unbound or
     * on a RemoteException.
     */
    public boolean clearAllWhitelistAppPermission(boolean clear) {
        if (mPackageService != null) {
            try {
                return mPackageService.clearWhitelistAppPermission("..", clear);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Package Manager API", "clearWhitelistAppPermission - mPackageService is null");
        }
        return false;
    }

    /**
     * Forwards the package list string as is; false when unbound or on a RemoteException.
     */
    public boolean setWhitelistAppPermission(String packages) {
        if (mPackageService != null) {
            try {
                return mPackageService.setWhitelistAppPermission(packages);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Package Manager API", "setWhitelistAppPermission - mPackageService is null");
        }
        return false;
    }

    /**
     * Same call as clearAllWhitelistAppPermission but with the caller's package list and the flag
     * fixed to false.
     */
    public boolean clearWhitelistAppPermission(String packages) {
        if (mPackageService != null) {
            try {
                return mPackageService.clearWhitelistAppPermission(packages, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Package Manager API", "clearWhitelistAppPermission - mPackageService is null");
        }
        return false;
    }

    /**
     * Kills a package through the service after checks that stop at the first failure; the failure
     * text is only logged, never sent, and false is returned for every failure, for an unbound
     * service and for a RemoteException.
     */
    public boolean stopPackage(Context context, String packageName) {
        boolean stopPackage = false;
        String result = "";
        if (context == null) {
            PrintLog.e("stopPackage - context is null");
            result = "context was null.";
        } else if (TextUtils.isEmpty(packageName)) {
            PrintLog.e("stopPackage - packageName is empty");
            result = "packageName is empty.";
        } else if (!isPackageInstalled(packageName)) {
            PrintLog.e("stopPackage - packageName not found in system");
            result = "packageName not found in system.";
        }

        // An empty result means every check passed.
        if (TextUtils.isEmpty(result)) {
            if (mPackageService != null) {
                try {
                    stopPackage = mPackageService.killPackage(packageName);
                } catch (RemoteException e) {
                    stopPackage = false;
                    e.printStackTrace();
                }
            }
        }
        return stopPackage;
    }

    /**
     * True only for status 0 or 1; any other code, including ones not listed here, counts as not
     * installed.
     */
    private boolean isPackageInstalled(String packageName) {
        int status = getPackageStatus(packageName);
        if (status == -1 || status == -2) {
            return false;
        }
        if (status == PACKAGE_EXCEPTION) {
            Log.e("Package Manager API", "isPackageInstalled: Package service is not available");
            return false;
        }
        return status == 0 || status == 1;
    }

    /**
     * Trims the name before the call; a null name throws inside the try and yields false, but only
     * when the service is bound.
     */
    public boolean grantNotificationAccess(String packageName, boolean grant) {
        try {
            if (mPackageService != null) {
                return mPackageService.grantNotificationAccess(packageName.trim(), grant);
            } else {
                Log.e("Package Manager API", "grantNotificationAccess - mPackageService is null");
            }
        } catch (Exception e) {
            PrintLog.e("grantNotificationAccess >> " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the service's int result directly; otherwise PACKAGE_INPUT_EMPTY (-1),
     * PACKAGE_SERVICE_NULL (-2) or PACKAGE_EXCEPTION (-3).
     */
    public int autoLaunchPackage(String packageName, boolean autoStart) {
        // Disabling skips the name check and calls the service directly.
        if (!autoStart) {
            Log.d("Package Manager API", "autolaunchPackage disabled.");
            if (mPackageService == null) return PACKAGE_SERVICE_NULL;
            try {
                return mPackageService.autoLaunchPackage(packageName, false);
            } catch (RemoteException e) {
                Log.e("Package Manager API", "autolaunchPackage - RemoteException occurred", e);
                return PACKAGE_EXCEPTION;
            }
        }
        // Example: "   " trims to empty and returns PACKAGE_INPUT_EMPTY before the service is
        // checked. The untrimmed name is what gets sent.
        if (packageName == null || packageName.trim().isEmpty()) {
            Log.e("Package Manager API", "autolaunchPackage - Invalid packageName (null or empty)");
            return PACKAGE_INPUT_EMPTY;
        }
        if (mPackageService == null) {
            Log.e("Package Manager API", "autolaunchPackage - mPackageService is null");
            return PACKAGE_SERVICE_NULL;
        } else {
            try {
                return mPackageService.autoLaunchPackage(packageName, true);
            } catch (RemoteException e) {
                Log.e("Package Manager API", "autolaunchPackage - RemoteException occurred", e);
                return PACKAGE_EXCEPTION;
            }
        }
    }

    /**
     * Trims the name and forwards it; false when unbound, when the name is null or when the call
     * throws.
     */
    public boolean unblockPackageUpdate(String packageName) {
        try {
            if (mPackageService != null) {
                return mPackageService.unblockPackageUpdate(packageName.trim());
            } else {
                Log.e("Package Manager API", "unblockPackageUpdate - mPackageService is null");
            }
        } catch (Exception e) {
            PrintLog.e("unblockPackageUpdate >> " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps the service's boolean to BLOCK_PACKAGE_SUCCESS (0) or PACKAGE_EXCEPTION (-3); any
     * exception, including one from a null name, also gives -3.
     */
    public int blockPackageUpdate(String packageName) {
        try {
            // Only a status of -2 from the service leads here; an unbound service makes
            // getPackageStatus return -3, so that case falls through to the null check below and
            // returns PACKAGE_SERVICE_NULL.
            if (getPackageStatus(packageName) == PACKAGE_SERVICE_NULL) {
                return PACKAGE_INPUT_EMPTY;
            }
            if (mPackageService != null) {
                return mPackageService.blockPackageUpdate(packageName.trim()) ? BLOCK_PACKAGE_SUCCESS : PACKAGE_EXCEPTION;
            } else {
                return PACKAGE_SERVICE_NULL;
            }
        } catch (Exception e) {
            PrintLog.e("blockPackageUpdate >> " + e.getMessage());
            e.printStackTrace();
            return PACKAGE_EXCEPTION;
        }
    }

    /**
     * Forwards both strings; false when unbound or on a RemoteException.
     */
    public boolean setPackageNameAndPermission(String permission, String packageName) {
        if (mPackageService != null) {
            try {
                return mPackageService.setPackageNameAndPermission(permission, packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Package Manager API", "setPackageNameAndPermission - mPackageService is null");
        }
        return false;
    }

    /**
     * Forwards the package list, key and value; false when unbound or on a RemoteException.
     */
    public boolean setAppAutostartPinned(String packageNames, String key, String value) {
        if (mPackageService != null) {
            try {
                return mPackageService.setAppAutoStartPinned(packageNames, key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Package Manager API", "setAppAutostartPinned - mPackageService is null");
        }
        return false;
    }

    /**
     * Returns whatever string the service gives, or an empty string when unbound or after a
     * RemoteException.
     */
    public String getAppAutoStartPinnedStatus() {
        if (mPackageService != null) {
            try {
                return mPackageService.getAppAutoStartPinnedStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Package Manager API", "getAppAutoStartPinnedStatus - mPackageService is null");
        }
        return "";
    }

    /**
     * Forwards the package list and flag; false when unbound or on a RemoteException.
     */
    public boolean removeAppAutostartPinned(String packageNames, boolean remove) {
        if (mPackageService != null) {
            try {
                return mPackageService.removeAppAutostartPinned(packageNames, remove);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Package Manager API", "removeAppAutostartPinned - mPackageService is null");
        }
        return false;
    }

    /**
     * Registers uninstallReceiver and asks the service to uninstall; returns whether the service
     * accepted the request, while success is posted later as INSTALLER_RESULT_CODE. An unbound
     * service returns false with no handler message.
     */
    public boolean silentPackageUninstall(Context context, String apkFilePath, String packageName, Handler resultHandler) {
        if (context == null) {
            PrintLog.e("silentPackageUninstall - context is null");
            sendMessage(resultHandler, LISTENER_REGISTRATION_ERROR, "context was null.");
            return false;
        }
        if (mPackageService != null) {
            try {
                IntentFilter intentFilter = getIntentFilter("com.brivetor.secure.action.PACKAGE_REMOVED_STATUS");
                // Set before registering so the receiver matches the right package; it also
                // replaces any target of a pending install or status change.
                targetPackageName = packageName;
                context.registerReceiver(uninstallReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                this.resultHandler = resultHandler;
                PrintLog.d("silentPackageUninstall: Uninstall listener is registered.");
                boolean requested = mPackageService.silentUninstall(apkFilePath, packageName);
                // Refused request: nothing will report back, so the receiver is removed.
                if (!requested) unregisterPackageUninstallAPIListener(context);
                return requested;

            } catch (Exception e) {
                PrintLog.e("silentPackageUninstall - Exception:\n" + e.getMessage());
                unregisterPackageUninstallAPIListener(context);
                sendMessage(resultHandler, LISTENER_REGISTRATION_ERROR, "silentPackageInstall - Exception:\n" + e.getMessage());
                return false;
            }
        } else {
            Log.e("Package Manager API", "silentPackageUninstall - mPackageService is null");
            return false;
        }

    }

    /**
     * Install counterpart of silentPackageUninstall: registers installReceiver, records target and
     * handler, then asks the service to install the file; a refused request or an exception
     * unregisters the receiver.
     */
    public boolean silentPackageInstall(Context context, String apkFilePath, String packageName, Handler resultHandler) {
        if (context == null) {
            PrintLog.e("silentPackageInstall - context is null");
            sendMessage(resultHandler, LISTENER_REGISTRATION_ERROR, "context was null.");
            return false;
        }
        if (mPackageService != null) {
            try {
                IntentFilter intentFilter = getIntentFilter("com.elotouch.ic.athens.action.PACKAGE_ADDED_STATUS");
                targetPackageName = packageName;
                context.registerReceiver(installReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                this.resultHandler = resultHandler;
                PrintLog.d("Install listener is registered.");
                boolean requested = mPackageService.silentInstall(apkFilePath, packageName);
                if (!requested) unregisterPackageInstallAPIListener(context);
                return requested;
            } catch (Exception e) {
                PrintLog.e("silentPackageInstall - Exception:\n" + e.getMessage());
                unregisterPackageInstallAPIListener(context);
                sendMessage(resultHandler, LISTENER_REGISTRATION_ERROR, "silentPackageInstall - Exception:\n" + e.getMessage());
                return false;
            }
        } else {
            Log.e("Package Manager API", "silentPackageInstall - mPackageService is null");
            return false;
        }
    }

    /**
     * Swallows the exception unregisterReceiver throws when the receiver is not registered, so it
     * can be called after a receiver has already removed itself.
     */
    public void unregisterPackageInstallAPIListener(Context context) {
        try {
            context.unregisterReceiver(installReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the install helper, for uninstallReceiver.
     */
    public void unregisterPackageUninstallAPIListener(Context context) {
        try {
            context.unregisterReceiver(uninstallReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the install helper, for statusChangeReceiver; changePackageStatusWithListener relies
     * on it after a refused request or an exception.
     */
    public void unregisterPackageStatusChangeListener(Context context) {
        try {
            context.unregisterReceiver(statusChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's value for the key, or an empty string when unbound or after a
     * RemoteException.
     */
    public String readSystemProperty(String key) {
        try {
            if (mPackageService != null) {
                return mPackageService.readSystemProperty(key);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

}
