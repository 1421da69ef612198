/*
 * Wraps a remote system-service interface behind an Android client class. bindService sends an
 * explicit intent carrying an access token and a package name. The shared ServiceConnection then
 * either stores the returned ISystemService proxy in systemService, or reports a refused token to
 * the caller's ServiceConnectionCallback and unbinds when the binder is null. Nearly every public
 * method forwards one call to that proxy, logging and returning a fixed fallback such as false, -1
 * or "" when the proxy is still null or the call throws. Some methods first apply local rules:
 * Build.MODEL checks, mode gates read from system properties and secure settings, input
 * validation, or background threads for log pruning and delayed wake-up. Callers must bind and
 * wait for onServiceConnected before other calls can reach the service.
 */
package com.cybetra.sdk.systemManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.brivetor.secure.IElosecureCallback;
import com.brivetor.secure.ISystemService;
import com.cybetra.sdk.R;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Inside this package the class name shadows java.lang.System, so any unqualified System reference
 * in this file means this class. It inherits the members of AccountManager. Its remote proxy field
 * is set and cleared only by the connection callbacks below, and each forwarding method
 * null-checks it.
 */
public class System extends AccountManager {

    public static final int RECEIVE_KEY_EVENT = 374;
    /**
     * Context from the most recent bindService call. The null-binding path uses it to unbind, and
     * setNavigationBarEnabled reads its package name, so it stays null until a bind has been
     * requested.
     */
    private Context bindContext;

    /**
     * Result codes used by changeLockScreenPassword and changeLockScreenPin, and by the set
     * wrappers that call them. 0 means the service accepted the change, -400 means the
     * single-app-mode gate refused it, and -401 covers every other failure, including a missing
     * binding.
     */
    public static final int SUCCESS_CODE = 0;
    public static final int ERROR_SINGLE_APP_MODE = -400;
    public static final int ERROR_OTHER = -401;

    /**
     * Built once when the class loads, from the external storage root; logsDir below is the folder
     * that setReservedLogSpace prunes when the reserve shrinks.
     */
    private static final String eloLogsDir = Environment.getExternalStorageDirectory() + "/elo-logs";
    private static final String logsDir = eloLogsDir + "/Logs";
   /** \brief This field holds the system service for SDK
     */
    private ISystemService systemService;

    /**
     * Set by bindService before the bind starts, so it is already in place when any connection
     * callback fires. Each callback null-checks it and logs instead of failing when it is absent.
     */
    private ServiceConnectionCallback serviceCallback;

    /**
     * One connection instance is shared by both bindService overloads and by unbindService.
     * Android matches an unbind to the same ServiceConnection object that was passed to
     * bindService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // With a non-null binder, the proxy is stored and then the caller is told. With a null
            // binder, the caller gets onTokenVerifyFailed and the binding is released, so
            // systemService keeps its previous value.
            Log.d("SYSTEM API", "onServiceConnected");
            // A null binder means the access token was rejected by the service
            if (iBinder == null) {
                Log.e("SYSTEM API", "Access Token Denied");
                if (serviceCallback != null ) {
                    serviceCallback.onTokenVerifyFailed();
                } else {
                    Log.e("SYSTEM API", "onServiceConnected: serviceConnectionCallback is null");
                }
                // Unbinding after a refused token releases the binding that bindService created.
                // Any exception is logged and swallowed, so the caller still only sees
                // onTokenVerifyFailed.
                try {
                    unbindService(bindContext);
                } catch (Exception e) {
                    Log.e("SYSTEM API", "onServiceConnected: unbindService failed");
                }
                return;
            }
            // asInterface wraps the raw binder in the generated AIDL proxy. The field is assigned
            // before the caller is notified, so the caller's onServiceConnected can use the API at
            // once.
            systemService = ISystemService.Stub.asInterface(iBinder);
            if (serviceCallback != null ) {
                serviceCallback.onServiceConnected();
            } else {
                Log.e("SYSTEM API", "onServiceConnected: serviceConnectionCallback is null");
            }
        }

        // A device reports the refused token's null binder here, not in onServiceConnected.
        @Override
        public void onNullBinding(ComponentName componentName) {
            // Passing a null binder into onServiceConnected lets the token-denied handling live in
            // one place for both delivery paths.
            onServiceConnected(componentName, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("SYSTEM API", "onServiceDisconnected");
            // Clearing the proxy makes later calls return their logged fallbacks instead of
            // calling a dead binder. If the system restarts the service, onServiceConnected runs
            // again and sets the proxy again.
            systemService = null;
            if (serviceCallback != null) {
                serviceCallback.onServiceDisconnected();
            }
        }
    };

    /**
     * Registers the channel whose id startActivityFromForegroundService passes to
     * NotificationCompat.Builder; the two literal ids must stay identical. Calling this again with
     * the same id does not create a second channel.
     */
    private void createForegroundChannel(Context context) {

        // The channel id and the user-visible name are the same literal string.
        NotificationChannel notificationChannel = new NotificationChannel(
                "ForegroundServiceChannel",
                "ForegroundServiceChannel",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(notificationChannel);
    }

    /**
     * Applies device rules before asking the service for a screenshot. An empty name fails. Models
     * whose Build.MODEL contains M60 or M61 always fail. Models matching 7in or M100 fail unless
     * the vendor project-name property is exactly "AOSP". It then picks the save folder from the
     * device-mode property and returns the service's answer, or false when unbound or when the
     * remote call fails.
     */
    private boolean captureScreenShotFile(String fileName) {

        if (fileName.isEmpty()) {
            Log.e("SYSTEM API", "takeScreenshot - FileName cannot be empty");
            return false;
        }
        // This check needs no binding, so these models are refused even before the service is
        // connected.
        if (isM60Device() || isM61Device()) {
            Log.e("SYSTEM API", "Capture Screenshot Failed: Screenshots are restricted on payment devices");
            return false;
        }
        // Payment devices only allow screenshots on AOSP builds
        if (systemService != null && (is7PayDevice() || isM100Device())) {
           try {
               String prjName = systemService.readSystemProperty("ro.vendor.build.oem.prjname");
               if (!"AOSP".equals(prjName)) {
                   Log.e("SYSTEM API", "Capture Screenshot Failed: Screenshots are restricted on payment devices");
                   return false;
               }
           } catch (RemoteException e) {
                e.printStackTrace();
           }
        }

        if (systemService != null) {
            try {
                String deviceMode = systemService.readSystemProperty("persist.sys.devicemode");
                // This folder is used for any device mode other than core, connect or control,
                // including an empty mode. For example, mode "connect" switches to the alternative
                // screenshot folder, while mode "kiosk" keeps this one.
                String savePath = "/sdcard/Pictures";
                if (!TextUtils.isEmpty(deviceMode) && (deviceMode.equals("core") ||deviceMode.equals("connect") ||deviceMode.equals("control"))) {
                    savePath = "/sdcard/elo/screenshot";
                }
                return systemService.captureScreenShot(true, fileName, savePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("SYSTEM API", "captureScreenShot - mSystemService is null");
        }
        return false;
    }

    /**
     * Normalises the name before capture. It trims the name, removes every space, and appends
     * ".png" unless the name already ends with that exact lowercase suffix. For example, " my shot
     * " becomes "myshot.png", "a.png" stays as it is, and "a.PNG" becomes "a.PNG.png".
     */
    private boolean captureScreenShotPng(String fileName) {
        if (fileName.isEmpty()) {
            Log.e("SYSTEM API", "takeScreenshot - FileName cannot be empty");
            return false;
        }
        String pngName = fileName.trim().replace(" ", "");
        if (!pngName.endsWith(".png")) {
            pngName += ".png";
        }

        if (captureScreenShotFile(pngName)) {
            Log.d("SYSTEM API", "Captured screenshot successfully at location /sdcard/elo/screenshot/" + fileName + ".png");
            return true;
        } else {
            Log.e("SYSTEM API", "Captured screenshot failed");
        }
        return false;
    }

    /**
     * Every model check here is a substring match on Build.MODEL, so any model string that
     * contains the token matches. For example, a model named "X-M1000" also satisfies
     * isM100Device. These checks decide screenshot rules, the scanner wildcard and the wake-up
     * scheduling path.
     */
    public static boolean is7PayDevice() {

        return (Build.MODEL.contains("7in"));
    }

    public static boolean isM100Device() {
        return Build.MODEL.contains("M100");
    }

    public static boolean isM50Device() {
        return Build.MODEL.contains("M50");
    }

    public static boolean isM60Device() {
        return Build.MODEL.contains("M60");
    }

    public static boolean isM61Device() {
        return (Build.MODEL.contains("M61"));
    }

    /**
     * Unlike the static checks above, this one is an instance method, so it needs an instance to
     * call.
     */
    public boolean isM51Device() {
        return Build.MODEL.contains("M51");
    }

    /**
     * Starts an explicit bind to the secure system service. The access token and this app's own
     * package name go as intent extras for the service to check. BIND_AUTO_CREATE lets the system
     * create the service if it is not running. This overload discards bindService's boolean, so
     * the outcome reaches the caller only through serviceCallback.
     */
    public void bindService(Context context, ServiceConnectionCallback serviceCallback, String accessToken) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.SystemService"));
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("packageName", context.getPackageName());
        // Both stores happen before context.bindService, because the connection callbacks read
        // them and may run as soon as the bind is processed on the main thread.
        this.serviceCallback = serviceCallback;

        bindContext = context;
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Splits a comma-separated list and trims whitespace around each comma, so "a.b , c.d" yields
     * ["a.b", "c.d"]. It passes true as the service's second argument, where clearAppCacheUserData
     * passes false. It returns false when unbound or when the remote call fails.
     */
    public boolean clearAllAppCacheUserData(String packageNames) {
        if (systemService != null) {
            try {
                return systemService.clearAppCacheUserData(packageNames.split("\\s*,\\s*"), true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "clearAllAppCacheUserData - mSystemService is null");
        }
        return false;
    }

    /**
     * Unlike clearAllAppCacheUserData, this accepts a null or empty string and sends an empty
     * array. Splitting "" would otherwise produce one empty name.
     */
    public boolean clearAppCacheUserData(String packageNames) {
        if (systemService != null) {
            try {
                return packageNames == null || TextUtils.isEmpty(packageNames) ?
                        systemService.clearAppCacheUserData(new String[0], false)
                        : systemService.clearAppCacheUserData(packageNames.split("\\s*,\\s*"), false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("SYSTEM API", "clearAppCacheUserData - mSystemService is null");
        }
        return false;
    }


    /**
     * \brief Configures the scanner wildcard on M60 devices
     * \param : flag - To enable or disable ScannerWildcard
     * \param : list - The package name list
     */
    public void configureScannerWildcard(boolean flag, List<String> list) {
        // Acts only on models matching M60; on other models it returns without touching any
        // property. Enabling stores the list joined by single spaces, so ["a.b", "c.d"] becomes
        // "a.b c.d", which getScannerWildcardStatus splits back apart. Disabling stores an empty
        // value.
        if (isM60Device()) {
            if (flag) {
                writeSystemProperty("persist.sys.asterisk.pkg_name", String.join(" ", list));
            } else {
                writeSystemProperty("persist.sys.asterisk.pkg_name", "");
            }
            // The enabled flag is set to "False" only when it currently reads as empty, so an
            // existing value is never overwritten. readSystemProperty also returns "" when
            // unbound, but the write then only logs.
            if ("".equals(readSystemProperty("persist.sys.asterisk.enabled"))) {
                writeSystemProperty("persist.sys.asterisk.enabled", "False");
            }
        }
    }

    /**
     * Both paths go to the service unchanged. The result is the service's answer, or false when
     * unbound or when the call throws.
     */
    public boolean copyFile(String sourcePath, String destinationPath) {
        if (systemService != null) {
            try {
                return systemService.copyFile(sourcePath, destinationPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "copyFile - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns the raw binder from the service, or null when unbound or when the call fails, so
     * callers must null-check it before wrapping it.
     */
    public IBinder createMediaProjectionForPackage(String packageName, int uid) {
        if (systemService != null) {
            try {
                return systemService.createMediaProjectionForPackage(packageName, uid);
            } catch (RemoteException e) {
                Log.e("SYSTEM API", "createMediaProjectionForPackage - RemoteException", e);
            }
        }
        else {
            Log.e("SYSTEM API", "createMediaProjectionForPackage - mSystemService is null");
        }
        return null;
    }

    /**
     * \brief Public method to change lock screen password.
     * Refused with ERROR_SINGLE_APP_MODE in single app mode.
     * @param oldPassword - old password for lock screen.
     * @param newPassword - new password for lock screen.
     * @param forceChange - passed on to the system service.
     */
    public int changeLockScreenPassword(Context context, String oldPassword, String newPassword, boolean forceChange) {

        // A missing setting reads as the default -1, which never equals 0, so the single-app
        // refusal below applies only when this setting is explicitly 0.
        int multiAppMode = Settings.Secure.getInt(context.getContentResolver(), "cybetra_multiapp_mode", -1);
        Log.d("SYSTEM API", "multiApp sdk - " + multiAppMode);

        String eloDeviceMode = Settings.Secure.getString(context.getContentResolver(),
                "elo_device_mode");

        String stdAndroid = readSystemProperty("persist.sys.stdandroid");
        Log.e("SYSTEM API", "eloDeviceMode = " + eloDeviceMode);
        // Refusal needs all four conditions. The stdandroid property must not be "true" (an
        // unbound service returns "", which qualifies). Multi-app mode must be 0, and the
        // device-mode setting must exist and not be "connect". For example, stdandroid "false",
        // mode 0 and device mode "core" gives ERROR_SINGLE_APP_MODE. Device mode "connect", or a
        // missing device-mode setting, goes on to the service.
        if (!"true".equals(stdAndroid) && multiAppMode == 0 && eloDeviceMode != null && (!eloDeviceMode.equals("connect"))) {
            Log.e("SYSTEM API", "changeLockScreenPassword: Cannot set password in single app mode");
            return ERROR_SINGLE_APP_MODE;
        }

        if (systemService != null) {
                try {
                    // A false answer from the service, a RemoteException and a missing binding all
                    // end in ERROR_OTHER, so the return code cannot tell them apart.
                    if (systemService.setLockScreenPassword(oldPassword, newPassword, forceChange)) {
                        return SUCCESS_CODE;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
        }
        else {
            Log.e("SYSTEM API", "changeLockScreenPassword - mSystemService is null");
        }
        return ERROR_OTHER;
    }
    /**
     * \brief Public method to change lock screen pin.
     * Refused with ERROR_SINGLE_APP_MODE in single app mode.
     * @param oldPin - old pin for lock screen.
     * @param newPin - new pin for lock screen.
     * @param forceChange - passed on to the system service.
     */
    public int changeLockScreenPin(Context context, String oldPin, String newPin, boolean forceChange) {

        // Reads the same three inputs as changeLockScreenPassword and applies the same gate.
        int multiAppMode = Settings.Secure.getInt(context.getContentResolver(), "cybetra_multiapp_mode", -1);
        Log.d("SYSTEM API", "multiApp sdk - " + multiAppMode);

        String eloDeviceMode = Settings.Secure.getString(context.getContentResolver(),
                "elo_device_mode");
        String stdAndroid = readSystemProperty("persist.sys.stdandroid");

        Log.e("SYSTEM API", "eloDeviceMode = " + eloDeviceMode);
        // The literal-first "connect" comparison behaves like the password variant, because
        // eloDeviceMode is already known to be non-null here.
        if (!"true".equals(stdAndroid) && multiAppMode == 0 && eloDeviceMode != null &&(!"connect".equals(eloDeviceMode)) ) {
            Log.e("SYSTEM API", "changeLockScreenPin: Cannot set pin in single app mode");
            return ERROR_SINGLE_APP_MODE;
        }
        if (systemService != null) {
                try {
                    // Maps results to codes as the password variant does: only a true answer gives
                    // SUCCESS_CODE.
                    if (systemService.setLockScreenPin(oldPin, newPin, forceChange)) {
                        return SUCCESS_CODE;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
        }
        else {
            Log.e("SYSTEM API", "changeLockScreenPin - mSystemService is null");
        }
        return ERROR_OTHER;
    }

    /**
     * Returns "" both when unbound and on RemoteException; a null string from the service is
     * returned as it is.
     */
    public String getDeviceOwnerStatus() {
        if (systemService != null) {
            try {
                return systemService.getDeviceOwnerStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("SYSTEM API", "getDeviceOwnerStatus - mSystemService is null");
        }
        return "";
    }

    /**
     * Returns the service's integer result. When unbound, or when the call fails, it returns the
     * requested interval itself.
     */
    public int enablebatterylogging(int timeInterval) {
        if (systemService != null) {
            try {
                Log.d("SYSTEM API", " interval : " + timeInterval);
                return systemService.setBatteryLogging(timeInterval);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "Battery Logging - mSystemService is null");
        }
        // An input of 30, for example, comes back as 30 on any failure path.
        return timeInterval;
    }

    /**
     * keepData goes to the service as given. Nothing is returned, so a failure shows up only in
     * the log.
     */
    public void factoryReset(boolean keepData) {
        if (systemService != null) {
            try {
                systemService.factoryReset(keepData);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "factoryReset - mSystemService is null");
        }
    }

    /**
     * Boolean getters in this class return false both when the setting is off and when the service
     * is unreachable. A false result alone does not prove the setting is disabled.
     */
    public boolean getAutoAllowUsbPermissionEnabled() {
        if (systemService != null) {
            try {
                return systemService.getAutoAllowUsbPermission();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getAutoAllowUsbPermissionEnabled - mSystemService is null");
        }
        return false;
    }

    public boolean getAutoIdleModeEnabled() {
        if (systemService != null) {
            try {
                return systemService.getAutoIdleModeStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getAutoIdleModeEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * The failure fallback here is Integer.MAX_VALUE rather than -1.
     */
    public int getBacklightTimeOut() {
        if (systemService != null) {
            try {
                return systemService.getBacklightTimeOut();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getBacklightTimeOut - mSystemService is null");
        }
        // Callers that compare timeouts see this fallback as the largest possible value, not as an
        // error marker.
        return Integer.MAX_VALUE;
    }

    public boolean getBluetoothEnabled() {
        if (systemService != null) {
            try {
                return systemService.getBluetooth();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getBluetoothEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Catches any Exception, not only RemoteException, so unchecked errors thrown through the
     * proxy also produce -1.
     */
    public int getBrightness() {
        Log.d("SYSTEM API", "getBrightness: getting device brightness");
        if (systemService != null) {
            try {
                return systemService.getBrightness();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getBrightness: mSystemService is null");
        }
        return -1;
    }

    /**
     * Returns the value from getCFDScreenDensity, or -1 when unbound or when the call fails;
     * callers should treat -1 as no answer.
     */
    public int getCFDDpi() {
        if (systemService != null) {
            try {
                return systemService.getCFDScreenDensity();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getDpi - mSystemService is null");
        }
        return -1;
    }


    public boolean getChargingSoundAndVibrationEnabled() {
        if (systemService != null) {
            try {
                return systemService.getChargingSoundAndVibration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getChargingSoundAndVibrationEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Same shape as getCFDDpi, but it reads the main screen density through getScreenDensity; -1
     * marks failure.
     */
    public int getDpi() {
        if (systemService != null) {
            try {
                return systemService.getScreenDensity();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getDpi - mSystemService is null");
        }
        return -1;
    }

    /**
     * Catches any Exception and returns "" on failure or when unbound, the same as getOrientation.
     */
    public String getExternalScreenOrientation() {
        if (systemService != null) {
            try {
                return systemService.getExternalScreenOrientation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getOrientation - mSystemService is null");
        }
        return "";
    }

    /**
     * Returns the integer status from getSpFirmwareStatus rather than a boolean; -1 marks an
     * unbound service or a failed call.
     */
    public int getFirmwareStatusLockEnabled() {
        if (systemService != null) {
            try {
                return systemService.getSpFirmwareStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getFirmwareStatusLockEnabled - mSystemService is null");
        }
        return -1;
    }

    /**
     * Reads the flag that setGrantAllAppPermissionEnabled writes only in the standard-Android
     * mode; false also covers an unreachable service.
     */
    public boolean getGrantAllAppPermissionEnabled() {
        if (systemService != null) {
            try {
                return systemService.getGrantAllAppPermission();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getGrantAllAppPermissionEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns "" on failure, which callers cannot tell apart from an empty stored host name.
     */
    public String getHostName() {
        if (systemService != null) {
            try {
                return systemService.getHostName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getHostName - mSystemService is null");
        }
        return "";
    }

    /**
     * Reads the property that setHotspotAccessibilityEnabled writes inverted. Any value other than
     * "true" in any letter case, including empty or null, means enabled. For example, "TRUE" gives
     * false and "false" gives true. An unbound service gives false.
     */
    public boolean getHotspotAccessibilityEnabled() {
        try {
            if (systemService != null) {
                String status = systemService.readSystemProperty("persist.sys.disable.hotspot");
                return !"true".equalsIgnoreCase(status);
            }
            else {
                Log.e("SYSTEM API", "getHotspotAccessibilityEnabled - mSystemService is null");
            }
        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * packageName goes to the service unchanged; false covers both a denied permission and an
     * unreachable service.
     */
    public boolean getInstallPermissionToSpecificApp(String packageName) {
        if (systemService != null) {
            try {
                return systemService.getInstallSpecificAppPermission(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getInstallPermissionToSpecificApp - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns the service's language string, or "" when unbound or when the call fails.
     */
    public String getLanguage() {
        if (systemService != null) {
            try {
                return systemService.getLanguage();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getLanguage - mSystemService is null");
        }
        return "";
    }

    /**
     * Returns the lock type string, or "" on failure. setLockType is the matching setter and
     * returns its own numeric codes.
     */
    public String getLockType() {
        if (systemService != null) {
            try {
                return systemService.getLockType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getLockType - mSystemService is null");
        }
        return "";
    }

    /**
     * Unlike most getters, this logs nothing when unbound. The try block covers only the remote
     * call, and every failure path returns "".
     */
    public String getMD5Checksum(String filename) {
        try {
            if (systemService != null) {
                return systemService.getMD5Checksum(filename);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the service's answer for the per-package media projection setting, or "" when
     * unavailable.
     */
    public String getMediaProjectionPermission() {
        if (systemService != null) {
            try {
                return systemService.getMediaProjectionPermission();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getMediaProjectionPermission - mSystemService is null");
        }
        return "";
    }

    /**
     * Reads the all-apps flag that setMediaProjectionPermissionAllApps writes; false also covers
     * an unreachable service.
     */
    public boolean getMediaProjectionPermissionAllApps() {
        if (systemService != null) {
            try {
                return systemService.getMediaProjectionPermissionAllApps();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getMediaProjectionPermissionAllApps - mSystemService is null");
        }
        return false;
    }

    /**
     * Reads the state set through setMultiClientImeEnabled; false when unbound or when the call
     * fails.
     */
    public boolean getMultiClientImeEnabled() {
        if (systemService != null) {
            try {
                return systemService.getMultiClientIme();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getMultiClientImeEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Reports the navigation bar state even in modes where setNavigationBarEnabled refuses to
     * change it.
     */
    public boolean getNavigationBarEnabled() {
        if (systemService != null) {
            try {
                return systemService.getNavigationBar();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getNavigationBarEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Catches any Exception. It returns "" on failure, which is distinct from the lowercase mode
     * strings that setNfcLedMode sends.
     */
    public String getNfcLedMode() {
        Log.d("SYSTEM API", "getNfcLedMode");
        if (systemService != null) {
            try {
                return systemService.getNfcLedMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getNfcLedMode: mSystemService is null");
        }
        return "";
    }

    /**
     * Falls back to 8460000 when unbound or when the call fails. A real stored value equal to that
     * number looks the same to callers.
     */
    public long getNtpPollInterval() {
        if (systemService != null) {
            try {
                return systemService.getNtpPollInterval();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getNtpPollInterval - mSystemService is null");
        }
        return 8460000L;
    }

    /**
     * Returns "" on failure. setNtpServerUrl is the matching setter and returns nothing.
     */
    public String getNtpServerUrl() {
        if (systemService != null) {
            try {
                return systemService.getNtpServerURL();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getNtpServerUrl - mSystemService is null");
        }
        return "";
    }

    /**
     * Catches any Exception and returns "". setOrientation expects integer strings, but this
     * returns whatever the service reports.
     */
    public String getOrientation() {
        if (systemService != null) {
            try {
                return systemService.getOrientation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getOrientation - mSystemService is null");
        }
        return "";
    }

    /**
     * Returns the reboot time string as stored, or "" when unbound or when the call fails.
     */
    public String getPaymentAutoRebootTime() {
        if (systemService != null) {
            try {
                return systemService.getPaymentAutoRebootTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setDateTime - mSystemService is null");
        }
        return "";
    }

    /**
     * false means either that the setting is off or that the service could not be reached.
     */
    public boolean getPlayProtect() {
        if (systemService != null) {
            try {
                return systemService.getPlayProtect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getPlayProtect - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns the current reserve as an int, or -1 on failure. setReservedLogSpace reads the same
     * value as a string property instead.
     */
    public int getReservedLogSpace() {
        if (systemService != null) {
            try {
                return systemService.getReservedLogSpace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getReservedLogSpace - mSystemService is null");
        }
        return -1;
    }



    /**
     * Splits the space-joined list that configureScannerWildcard stores, without checking for a
     * binding.
     */
    public List<String> getScannerWildcardStatus() {
        String allEnabledPackages = readSystemProperty("persist.sys.asterisk.pkg_name");
        // An empty property, which is also what an unbound service yields, produces a one-element
        // list holding "" rather than an empty list. Arrays.asList returns a fixed-size list, so
        // add or remove throws UnsupportedOperationException.
        String[] packages = allEnabledPackages.split(" ");
        return Arrays.asList(packages);
    }

    /**
     * Pairs with setScreenLockSoundEnabled; false also means the service is unreachable.
     */
    public boolean getScreenLockSoundEnabled() {
        if (systemService != null) {
            try {
                return systemService.getScreenLockSound();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getScreenLockSoundEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns the service's size string, or "" on failure. setScreenSize takes height and width as
     * two ints instead.
     */
    public String getScreenSize() {
        if (systemService != null) {
            try {
                return systemService.getScreenSize();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getScreenSize - mSystemService is null");
        }
        return "";
    }

    /**
     * Catches any Exception and returns -1 when unbound or when the call fails; otherwise it
     * returns the IME policy value from the service.
     */
    public int getSecondaryDisplay() {
        Log.d("SYSTEM API", "getSecondaryDisplay");
        if (systemService != null) {
            try {
                return systemService.getSecondaryDisplayImePolicy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getSecondaryDisplay: mSystemService is null");
        }
        return -1;
    }

    /**
     * Pairs with setShowInsetsOnSwipe; false doubles as the failure value.
     */
    public boolean getShowInsetsOnSwipe() {
        if (systemService != null) {
            try {
                return systemService.getShowInsetsOnSwipe();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getShowInsetsOnSwipe - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns the service's value, or -1 when unbound or when the call fails.
     */
    public int getSmallestPixelWidth() {
        if (systemService != null) {
            try {
                return systemService.getSmallestPixelWidth();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getSmallestPixelWidth - mSystemService is null");
        }
        return -1;
    }


    /**
     * Returns the status bar state from getStatusBar, or false when the service cannot answer.
     */
    public boolean getStatusBarEnabled() {
        if (systemService != null) {
            try {
                return systemService.getStatusBar();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getStatusBarEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Pairs with setStickyCybeTraModeEnabled; false doubles as the failure value.
     */
    public boolean getStickyCybeTraModeEnabled() {
        if (systemService != null) {
            try {
                return systemService.getStickyCybetraMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getStickyCybeTraModeEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns "" on failure. setTimeZone reports its own success as a boolean.
     */
    public String getTimeZone() {
        if (systemService != null) {
            try {
                return systemService.getTimeZone();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getTimeZone - mSystemService is null");
        }
        return "";
    }

    /**
     * Reads the touch-sound state; false also covers an unreachable service.
     */
    public boolean getTouchSoundEnabled() {
        if (systemService != null) {
            try {
                return systemService.getTouchSoundState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getTouchSoundEnabled - mSystemService is null");
        }
        return false;
    }


    /**
     * Reports the service's Wi-Fi state; false also covers an unreachable service.
     */
    public boolean getWifiEnabled() {
        if (systemService != null) {
            try {
                return systemService.getWifiEnabled();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "getWifiEnabled - mSystemService is null");
        }
        return false;
    }


    /**
     * Catches any Exception, so no error from the proxy reaches the caller. The flag is forwarded
     * as given.
     */
    public void persistAOSPKeyboardState(boolean flag) {
        Log.d("SYSTEM API", "persistAOSPKeyboardState");
        if (systemService != null) {
            try {
                systemService.persistAOSPKeyboardState(flag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "persistAOSPKeyboardState: mSystemService is null");
        }
    }

    /**
     * Central property reader used by several gates in this class. It returns "" when unbound or
     * on RemoteException, so gates that compare with "true" or a mode name treat an unreachable
     * service like an unset property. A null from the service is passed through.
     */
    public String readSystemProperty(String key) {
        try {
            if (systemService != null) {
                return systemService.readSystemProperty(key);
            } else {
                Log.e("SYSTEM API", "readSystemProperty = mSystemService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only RemoteException is caught. A SecurityException raised by the proxy is unchecked and
     * therefore reaches the caller, as the throws clause advertises.
     */
    public boolean removeDeviceOwner (String packageName) throws SecurityException {
        if (systemService != null) {
            try {
                return systemService.removeDeviceOwner(packageName);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "removeDeviceOwner - mSystemService is null");
        }
        return false;
    }

    /**
     * Both arguments are forwarded as given. Unlike most setters, nothing is logged when the
     * service is unbound.
     */
    public void setAccessibilityService(String unused, boolean permission) {
        try {
            if (systemService != null) {
                systemService.setAccessibilityService(unused, permission);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * No result is returned, so a refused change is visible only in the log.
     */
    public void setAdbEnabled(boolean enable) {
        if (systemService != null) {
            try {
                systemService.setAdbEnabled(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setAdbEnabled - mSystemService is null");
        }
    }

    /**
     * The port is sent as a string with no local parsing or range check; the result is the
     * service's answer, or false.
     */
    public boolean setAdbPort(String portID) {
        if (systemService != null) {
            try {
                return systemService.setAdbPort(portID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setAdbPort - mSystemService is null");
        }
        return false;
    }

    /**
     * Writes the flag that getAutoAllowUsbPermissionEnabled reads back. Failures are logged only.
     */
    public void setAutoAllowUsbPermissionEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setAutoAllowUsbPermission(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setAutoAllowUsbPermissionEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned. A caller that needs confirmation must read the state through another
     * call.
     */
    public void setAutoDateTimeEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setAutoDateTime(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setAutoDateTimeEnabled - mSystemService is null");
        }
    }

    /**
     * On RemoteException the message is logged at debug level before the stack trace, and the
     * caller still gets no signal.
     */
    public void setAutoRotate(boolean flag) {
        Log.d("SYSTEM API", "setAutoRotate: enable " + flag);
        if (systemService != null) {
            try {
                systemService.setAutoRotate(flag);
            } catch (RemoteException e) {
                Log.d("SYSTEM API", "setAutoRotate: Exception " + e.getMessage());
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setAutoRotate - mSystemService is null");
        }
    }

    /**
     * \brief Turns the backlight off, or wakes up the screen when flag is true
     */
    public boolean setBacklightEnabled(boolean flag) {
        // A true flag returns wakeupScreen's result, so this method only ever calls the service's
        // setBacklightEnabled with false.
        if (flag) {
            return wakeupScreen();
        }
        // The turn-off path returns false when unbound or when the remote call fails.
        if (systemService != null) {
            try {
                return systemService.setBacklightEnabled(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "backlightTurnOff - mSystemService is null");
        }
        return false;
    }

    /**
     * The timeout value goes to the service unchecked. getBacklightTimeOut reports
     * Integer.MAX_VALUE on failure rather than a stored value.
     */
    public boolean setBacklightTimeOut(int timeOutValue) {
        if (systemService != null) {
            try {
                return systemService.setBacklightTimeOut(timeOutValue);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setBacklightTimeOut - mSystemService is null");
        }
        return false;
    }

    /**
     * No result is returned; failures appear only in the log.
     */
    public void setBarcodeReaderEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setBarcodeReaderEnabled(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setBarcodeReaderEnabled - mSystemService is null");
        }
    }

    /**
     * The BluetoothDevice goes across the binder as a parcel, with the boxed Boolean passed
     * straight through; the result is the service's answer, or false.
     */
    public boolean setBluetoothDevicePairingConfirmationEnabled(BluetoothDevice device, Boolean isPairingConfirmed){
        if (systemService != null) {
            try {
                return systemService.setBluetoothDevicePairingConfirmation(device, isPairingConfirmed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setBluetoothDevicePairingConfirmationEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Pairs with getBluetoothEnabled, which cannot separate off from unreachable.
     */
    public void setBluetoothEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setBluetooth(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setBluetoothEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures appear only in the log.
     */
    public void setBluetoothScanning(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setBluetoothScanning(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setBluetoothScanning - mSystemService is null");
        }
    }

    /**
     * The value is passed without a range check, and any Exception is caught. getBrightness
     * returns -1 when it cannot read the level back.
     */
    public void setBrightness(int value) {
        Log.d("SYSTEM API", "setBrightness: setting device brightness");
        if (systemService != null) {
            try {
                systemService.setBrightness(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setBrightness: mSystemService is null");
        }
    }

    /**
     * Sets the density that getCFDDpi reads back; false on failure.
     */
    public boolean setCFDDpi(int value) {
        if (systemService != null) {
            try {
                return systemService.setCFDScreenDensity(value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setDpi - mSystemService is null");
        }
        return false;
    }

    /**
     * Catches any Exception, so the caller never sees a failure from the camera toggle.
     */
    public void setCameraService(boolean enable) {
        Log.d("SYSTEM API", "setCameraService");
        if (systemService != null) {
            try {
                systemService.setCameraService(enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setCameraService: mSystemService is null");
        }
    }

    /**
     * Pairs with getChargingSoundAndVibrationEnabled; failures are logged only.
     */
    public void setChargingSoundAndVibrationEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setChargingSoundAndVibration(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setChargingSoundAndVibrationEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; an unbound service only logs.
     */
    public void setCopyPasteModeEnabled(boolean enable) {
        if (systemService != null) {
            try {
                systemService.setCopyPasteMode(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setCopyPasteModeEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; an unbound service only logs.
     */
    public void setDarkModeEnabled(boolean enable) {
        if (systemService != null) {
            try {
                systemService.setDarkModeEnabled(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setDarkModeEnabled - mSystemService is null");
        }
    }

    /**
     * The long time value is forwarded as given, with no local validation; failures are logged
     * only.
     */
    public void setDateTime(long time) {
        if (systemService != null) {
            try {
                systemService.setDateTime(time);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setDateTime - mSystemService is null");
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing name in either argument throws
     * NullPointerException before the service is contacted. A RemoteException or an unbound
     * service returns false instead.
     */
    public boolean setDeviceOwner (String packageName, String componentName) throws NullPointerException {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(componentName)) {
            Log.e("SYSTEM API", "setDeviceOwner: Components name should not be empty");
            throw new NullPointerException("NULL parameters found");
        }
        if (systemService != null) {
            try {
                return systemService.setDeviceOwner(packageName,componentName);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setDeviceOwner - mSystemService is null");
        }
        return false;
    }

    /**
     * The size string is sent as given; the result is the service's answer, or false.
     */
    public boolean setDisplaySize(String displaySize) {
        if (systemService != null) {
            try {
                return systemService.setDisplaySize(displaySize);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setDisplaySize - mSystemService is null");
        }
        return false;
    }

    /**
     * Sets the density that getDpi reads back; false on failure.
     */
    public boolean setDpi(int displayDensity) {
        if (systemService != null) {
            try {
                return systemService.setScreenDensity(displayDensity);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setDpi - mSystemService is null");
        }
        return false;
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setEloLoggingEnabled(boolean enabled) {
        if (systemService != null) {
            try {
                systemService.setEloLogging(enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setEloLoggingEnabled - mSystemService is null");
        }
    }

    /**
     * Imports a network configuration from a CSV content URI. The ContentResolver resolves the
     * MIME type, which must be exactly "text/csv" or "text/comma-separated-values"; otherwise the
     * method returns -2. A parse failure shows a long toast and returns -1. Success returns 0 once
     * setup processing has run.
     */
    public int setEloNetworkConf(Context context, Uri csvUri) {
        Log.d("SYSTEM API", "setEloNetworkConf");

        // A null MIME type, for example from a URI the resolver cannot type, falls into the -2
        // branch.
        String mimeType = context.getContentResolver().getType(csvUri);
        if (mimeType != null && (mimeType.equals("text/csv") || mimeType.equals("text/comma-separated-values"))) {
            // parseCSVFile leaves its output in the static CsvToJson.json field, which the next
            // three calls read, so parsing must finish first.
            if (CsvToJson.parseCSVFile(context, csvUri)) {
                // Each import builds a new configuration object from the current proxy. That
                // object stores the parsed JSON as current, saves it, and then runs setup, in that
                // order.
                EloNetworkConfiguration eloNetworkConfiguration = new EloNetworkConfiguration(systemService);
                eloNetworkConfiguration.setCurrentEloNetworkConfigObj(context, CsvToJson.json);
                eloNetworkConfiguration.saveNetworkConfSharedPref(context, CsvToJson.json);
                eloNetworkConfiguration.processEloNetworkConfigSetup(context);
            } else {
                Log.e("SYSTEM API", "Failed to parse network file!");
                Toast.makeText(context, "Failed to parse network file!", Toast.LENGTH_LONG).show();
                return -1;
            }
        } else {
            Log.e("SYSTEM API", "setEloNetworkConf: requires csv file format");
            return -2;
        }
        return 0;
    }

    /**
     * Forwards to the service's setAudioDevice; failures are logged only.
     */
    public void setExternalAudioDeviceEnabled(boolean enable) {
        if (systemService != null) {
            try {
                systemService.setAudioDevice(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        else {
            Log.e("SYSTEM API", "setExternalAudioDeviceEnabled - mSystemService is null");
        }

    }

    /**
     * The orientation string is sent without the integer check that setOrientation applies; false
     * on failure.
     */
    public boolean setExternalScreenOrientation(String orientation) {
        if (systemService != null) {
            try {
                return systemService.setExternalScreenOrientation(orientation);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setOrientation - mSystemService is null");
        }
        return false;
    }

    /**
     * Forwards to changeFirmwareStatus and returns its answer, or false when unbound or when the
     * call fails.
     */
    public boolean setFirmwareStatusLockEnabled(boolean isEnabled) {
        if (systemService != null) {
            try {
                return systemService.changeFirmwareStatus(isEnabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setFirmwareStatusLockEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Catches any Exception and returns -1. Otherwise it returns the service's integer result.
     */
    public int setFloatingBackButtonServiceComponentEnabled(boolean enable) {
        Log.d("SYSTEM API", "setFloatingBackButtonServiceComponentEnabled: enable " + enable );
        if (systemService != null) {
            try {
                return systemService.setFloatingBackButtonServiceComponentEnabled(enable);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SYSTEM API", "setFloatingBackButtonServiceComponentEnabled: Exception " + e.getMessage());
            }
        }
        else {
            Log.e("SYSTEM API", "persistAOSPKeyboardState: mSystemService is null");
        }
        return -1;
    }

    /**
     * The font size string is sent as given; false on failure.
     */
    public boolean setFontSize(String fontSize) {
        if (systemService != null) {
            try {
                return systemService.setFontSize(fontSize);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setFontSize - mSystemService is null");
        }
        return false;
    }

    /**
     * Forwards only when stdandroid reads exactly "true". In any other mode the call is dropped
     * with nothing logged, so callers should read getGrantAllAppPermissionEnabled to confirm.
     */
    public void setGrantAllAppPermissionEnabled(boolean flag) {
        if (systemService != null) {
            String stdAndroid = readSystemProperty("persist.sys.stdandroid");
            if ("true".equals(stdAndroid)) {
                try {
                    systemService.setGrantAllAppPermission(flag);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            Log.e("SYSTEM API", "setGrantAllAppPermissionEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setHomeButtonEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setHomeButton(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setHomeButtonEnabled - mSystemService is null");
        }
    }

    /**
     * getHostName returns "" on failure, so reading back cannot prove that this write succeeded.
     */
    public void setHostName(String hostName) {
        if (systemService != null) {
            try {
                systemService.setHostName(hostName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setHostName - mSystemService is null");
        }
    }

    /**
     * Stores the inverse of flag: enabling writes "false" to the disable property and disabling
     * writes "true". This matches the reading in getHotspotAccessibilityEnabled.
     */
    public void setHotspotAccessibilityEnabled(boolean flag) {
        try {
            if (systemService != null) {
                systemService.writeSystemProperty("persist.sys.disable.hotspot", !flag ? "true" : "false");
            } else {
                Log.e("SYSTEM API", "setHotspotAccessibilityEnabled - mSystemService is null");
            }

        }catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with getAutoIdleModeEnabled; failures are logged only.
     */
    public void setIdleModeEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setIdleMode(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setIdleModeEnabled - mSystemService is null");
        }
    }

    /**
     * Returns IdleModeTileStatus values. NOT_SUPPORTED comes back unless stdandroid is "true",
     * SUCCESS once the tile call returns, and FAILURE when unbound or when either remote call
     * throws.
     */
    public int setIdleModeTileEnabled(boolean flag) {
        try {
            if (systemService != null) {
                // The outer catch covers this property read; the inner try below covers only the
                // tile call. Both fall through to FAILURE.
                String stdAndroid = systemService.readSystemProperty("persist.sys.stdandroid");
                if (!"true".equals(stdAndroid)) {
                    Log.e("SYSTEM API", "setIdleModeTileEnabled - Operation is not supported in this mode");
                    return IdleModeTileStatus.NOT_SUPPORTED.getValue();
                }
                try{
                    systemService.setIdleModeTileEnabled(flag);
                    return IdleModeTileStatus.SUCCESS.getValue();

                }catch (RemoteException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("SYSTEM API", "setIdleModeTileEnabled - mSystemService is null");
            }

        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return IdleModeTileStatus.FAILURE.getValue();
    }

    /**
     * Returns the service's answer, or false when unbound or when the call fails.
     */
    public boolean setInstallAllAppPermissionEnabled(boolean flag) {
        if (systemService != null) {
            try {
                return systemService.setInstallAllAppPermission(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setInstallAllAppPermissionEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Pairs with getInstallPermissionToSpecificApp; false on failure.
     */
    public boolean setInstallPermissionToSpecificApp(String packageName, boolean permission) {
        if (systemService != null) {
            try {
                return systemService.setInstallSpecificAppPermission(packageName, permission);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setInstallPermissionToSpecificApp - mSystemService is null");
        }
        return false;
    }

    /**
     * Converts the lists for the AIDL call. keyCode is unboxed into an int array, and each Boolean
     * in enable becomes the string "true" or "false". For example, [24, 25] with [true, false]
     * becomes int[]{24, 25} and ["true", "false"]. A null element in either list throws
     * NullPointerException during conversion, which is not caught.
     */
    public boolean setKeyListener(String packageName, String classname, ArrayList<Integer> keyCode, ArrayList<Boolean> enable) {
        if (systemService != null) {
            try {
                return systemService.setKeyEventListener(packageName, classname,
                        keyCode.stream().mapToInt(x -> x).toArray(),
                        enable.stream()
                                .map(x -> {
                                    if (x) return "true";
                                    else return "false";
                                })
                                .collect(Collectors.toList()));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setKeyListener - mSystemService is null");
        }
        return false;
    }

    /**
     * The language string is sent as given; false on failure.
     */
    public boolean setLanguage(String language) {
        if (systemService != null) {
            try {
                return systemService.setLanguage(language);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setLanguage - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns the service's answer, or false when unbound or when the call fails.
     */
    public boolean setLocationEnabled(boolean flag) {
        if (systemService != null) {
            try {
                return systemService.setLocation(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setLocationEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * The timeout is logged and then forwarded unchecked; false on failure.
     */
    public boolean setLockAfterScreenTimeout(int lockScreenTimeOut) {
        if (systemService != null) {
            try {
                Log.d("SYSTEM API", "setLockScreenTimeOut :" + lockScreenTimeOut);
                return systemService.setLockAfterScreenTimeout(lockScreenTimeOut);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setLockScreenTimeOut - mSystemService is null");
        }
        return false;
    }

    /**
     * \brief Sets the lock screen password, passing an empty old password.
     * @param password - new password for lock screen.
     * @param enableChangePW - passed on as forceChange.
     */
    public int setLockScreenPassword(Context context, String password, boolean enableChangePW) {

        // Because this routes through changeLockScreenPassword, the single-app-mode gate and the
        // codes 0, -400 and -401 apply here too.
        Log.d("SYSTEM API", "setLockScreenPassword");
        return changeLockScreenPassword(context, "", password, enableChangePW);
    }
    /**
     * \brief Sets the lock screen pin, passing an empty old pin.
     * @param pinCode - new pin for lock screen.
     * @param enableChangePW - passed on as forceChange.
     */

    public int setLockScreenPin(Context context, String pinCode, boolean enableChangePW) {

        // Routes through changeLockScreenPin, so the same gate and the same return codes apply.
        PrintLog.d("setLockScreenPin");

        return changeLockScreenPin(context, "", pinCode, enableChangePW);
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setLockStatusBarEnabled(boolean enabled) {
        if (systemService != null) {
            try {
                systemService.setLockStatusBar(enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setLockStatusBarEnabled - mSystemService is null");
        }
    }

    /**
     * Returns the service's code on success, -1 for a RemoteException and -4 when unbound, so the
     * two local failures can be told apart. Any other value is the service's own result.
     */
    public int setLockType(String lockType, String lockValue) {
        if (systemService != null) {
            try {
                return systemService.setLockType(lockType, lockValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                return -1;
            }
        }
        else {
            Log.e("SYSTEM API", "setLockType - mSystemService is null");
            return -4;
        }
    }

    /**
     * No result is returned; getMediaProjectionPermission reads the stored value.
     */
    public void setMediaProjectionPermission(String packageName) {
        if (systemService != null) {
            try {
                systemService.setMediaProjectionPermission(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setMediaProjectionPermission - mSystemService is null");
        }
    }

    /**
     * Pairs with getMediaProjectionPermissionAllApps; failures are logged only.
     */
    public void setMediaProjectionPermissionAllApps(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setMediaProjectionPermissionAllApps(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setMediaProjectionPermissionAllApps - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setMicrophoneMuteEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setMicrophoneMute(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setMicrophoneMuteEnabled - mSystemService is null");
        }
    }

    /**
     * Works only when the device-mode property is "control" or "core" in any letter case. It then
     * broadcasts an intent through the Context argument, not through bindContext.
     */
    public boolean setMultiAppModeEnabled(Context context, boolean flag) {
        try {
            if (systemService != null) {
                String deviceMode = systemService.readSystemProperty("persist.sys.devicemode");
                if (!"control".equalsIgnoreCase(deviceMode) && !"core".equalsIgnoreCase(deviceMode)) {
                    Log.e("SYSTEM API", "setMultiAppModeEnabled: This API is supported in control and core mode");
                    return false;
                }
                Log.d("SYSTEM API", "setMultiAppModeEnabled: sendbroadcast");
                Intent intent = new Intent();
                intent.setAction("com.elotouch.ic.athens.action.SET_APP_MODE");
                intent.putExtra("status", flag != false  ? "Enable" : "Disable");
                // Returning true afterwards means only that the broadcast was sent, not that any
                // receiver switched modes. The status extra is "Enable" for true and "Disable" for
                // false.
                context.sendBroadcast(intent);
                Log.d("SYSTEM API", "setMultiAppModeEnabled: " + (flag != false ? "Multi-App Mode" : "Single App Mode"));
                return true;
            }else {
                Log.e("SYSTEM API", "setMultiAppModeEnabled - mSystemService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passes both flags together with a fixed third argument; false on failure.
     */
    public boolean setMultiClientImeEnabled(boolean enable, boolean showAllAppsIms) {
        if (systemService != null) {
            try {
                return systemService.setMultiClientIme(enable, showAllAppsIms, 2);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setMultiClientImeEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Forwards only when the bound app is one of the two listed packages, or when stdandroid is
     * "true" and the device mode is not "connect". For example, another app with stdandroid "true"
     * and mode "core" is allowed. The same app in mode "connect" is refused with a log entry only.
     */
    public void setNavigationBarEnabled(boolean enable) {
        Log.d("SYSTEM API", "setNavigationBarEnabled : " + enable);
        try{
            // Home and presetup apps may change the navigation bar in any mode
            boolean isHomeApp = false;
            // bindContext is null before any bindService call. The resulting exception is caught
            // here, and the caller is then treated as not being one of those packages.
            try {
                if (bindContext.getPackageName().equals("com.elotouch.home") || bindContext.getPackageName().equals("com.elotouch.presetup")) {
                    isHomeApp = true;
                }
            } catch (Exception e) {
                Log.e("SYSTEM API", "Exception when getting package name: " + e);
            }
            if (systemService != null) {
                String stdAndroid = systemService.readSystemProperty("persist.sys.stdandroid");
                String mode = systemService.readSystemProperty("persist.sys.devicemode");
                // Null property values become "", so the equalsIgnoreCase calls below cannot
                // throw.
                if(mode == null) {
                    mode = "";
                }
                if (stdAndroid == null) {
                    stdAndroid = "";
                }
                // Both comparisons ignore case, so "TRUE" and "Connect" count the same as their
                // lowercase forms.
                if (!isHomeApp && (!stdAndroid.equalsIgnoreCase("true") || mode.equalsIgnoreCase("connect"))) {
                    Log.e("SYSTEM API", "Not Standard Android home mode.");
                } else {
                    try {
                        systemService.setNavigationBar(enable);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Log.e("SYSTEM API", "setNavigationBarEnabled - mSystemService is null");
            }

        }catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowercasing uses Locale.ENGLISH so the result does not depend on the device locale; under
     * Turkish rules, "I" would otherwise become a dotless i.
     */
    public void setNfcLedMode(String mode) {
        Log.d("SYSTEM API", "setNfcLedMode: " + mode.toLowerCase(Locale.ENGLISH));
        if (systemService != null) {
            try {
                systemService.setNfcLedMode(mode.toLowerCase(Locale.ENGLISH));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setNfcLedMode: mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setNotificationStatusEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setNotificationStatus(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setNotificationStatusEnabled - mSystemService is null");
        }
    }

    /**
     * Values below 900000 are rejected locally without contacting the service. For example, 600000
     * returns false while 900000 is forwarded with isWifiChange.
     */
    public boolean setNtpPollInterval(long interval, Boolean isWifiChange) {
        if (interval >= 900000L) {
            if (systemService != null) {
                try {
                    return systemService.setNtpPollInterval(interval, isWifiChange);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.e("SYSTEM API", "setNtpPollInterval - mSystemService is null");
            }
            return false;
        }
        else {
            Log.e("SYSTEM API", "setNtpPollInterval: interval should be >= 900000");
            return false;
        }
    }


    /**
     * immediateUpdate goes to the service with the URL; nothing is returned, and failures are
     * logged only.
     */
    public void setNtpServerUrl(String url, boolean immediateUpdate) {
        if (systemService != null) {
            try {
                systemService.setNtpServerURL(url, immediateUpdate);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setNtpServerUrl - mSystemService is null");
        }
    }

    /**
     * Both branches end in setOrientation(orientation, immediate), the first one through
     * applyOrientation. The same integer validation applies, and the boolean result is dropped.
     */
    public void setOrientation(String orientation, boolean immediate, boolean showDialog) {
        if (showDialog) {
            applyOrientation(orientation, immediate);
            return;
        }
        setOrientation(orientation, immediate);
    }

    /**
     * Forwards to setPasswordStat; failures are logged only.
     */
    public void setPasswordEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setPasswordStat(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setPasswordEnabled - mSystemService is null");
        }
    }

    /**
     * The time string is forwarded as given; getPaymentAutoRebootTime reads it back.
     */
    public void setPaymentAutoRebootTime(String time) {
        if (systemService != null) {
            try {
                systemService.setPaymentAutoRebootTime(time);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setDateTime - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setPeripheralConnectEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setPeripheralConnectEnabled(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setWebViewHardwareInterfaceEnabled - mSystemService is null");
        }
    }

    /**
     * Pairs with getPlayProtect; failures are logged only.
     */
    public void setPlayProtect(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setPlayProtect(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setPlayProtect - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setPowerButtonEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setPowerButton(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setPowerButtonEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setRandomWifiMacAddressEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setRandomWifiMacAddressEnabled(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setRandomWifiMacAddressEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setRecentButtonEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setRecentButtonEnabled(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setRecentButtonEnabled - mSystemService is null");
        }
    }

    /**
     * When the requested reserve is smaller than the current one, a background thread prunes
     * logsDir before the new value is sent. The service is told the new value at once, without
     * waiting for the pruning.
     */
    public void setReservedLogSpace(int reserveSpace) {
        try {
            if (systemService != null) {
                // This default is compared against only when the property reads empty. The
                // property is read twice: once to test for emptiness and once to take its value.
                String existingReservedLogSpace = "144";
                if (!TextUtils.isEmpty(systemService.readSystemProperty("persist.sys.reserved_log_space"))) {
                    existingReservedLogSpace = systemService.readSystemProperty("persist.sys.reserved_log_space");
                }

                // When the space shrinks, delete older log files in the background, keeping the newest ones
                if (reserveSpace < Integer.parseInt(existingReservedLogSpace)) {
                    // Half the new reserve, using integer division; for example, a reserve of 100
                    // gives 50, and a reserve of 7 gives 3.
                    int keepFiles = reserveSpace / 2;
                    Log.d("SYSTEM API", "Deleting extra log files");
                    // Each shrinking call starts its own thread, and nothing here waits for it or
                    // reports its outcome.
                    new Thread(() -> {
                        File logsDirectory = new File(logsDir);
                        if (logsDirectory.isDirectory()) {
                            File[] logs = logsDirectory.listFiles();
                            try {
                                // Comparing f2 to f1 by lastModified sorts newest first, so
                                // deletion removes the oldest files. A null result from listFiles
                                // fails requireNonNull and lands in the catch below.
                                Arrays.sort(Objects.requireNonNull(logs), (f1, f2) ->
                                        Long.compare(f2.lastModified(), f1.lastModified()));
                                for (int i = 0; i < logs.length; i++) {
                                    // Indices 0 through keepFiles survive, so keepFiles + 1 files
                                    // remain. For example, with keepFiles 50 and 80 files, indices
                                    // 51 to 79 are deleted and the 51 newest are kept.
                                    if (i > keepFiles) {
                                        if (!logs[i].delete()) {
                                            Log.e("SYSTEM API", "Error deleting log file");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("SYSTEM API", "Exception while deleting log files");
                            }
                        }
                    }).start();
                }
                // Runs on every bound call, whether or not pruning started.
                systemService.setReservedLogSpace(reserveSpace);
            } else {
                Log.e("SYSTEM API", "setReservedLogSpace - mSystemService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to scanBarcodeReader; failures are logged only.
     */
    public void setScanBarcodeReaderEnabled(boolean addKeyEvent) {
        if (systemService != null) {
            try {
                systemService.scanBarcodeReader(addKeyEvent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setScanBarcodeReaderEnabled - mSystemService is null");
        }
    }

    /**
     * Pairs with getScreenLockSoundEnabled; failures are logged only.
     */
    public void setScreenLockSoundEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setScreenLockSound(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setScreenLockSoundEnabled - mSystemService is null");
        }
    }

    /**
     * Height comes first, then width; the result is the service's answer, or false on failure.
     */
    public boolean setScreenSize(int height, int width) {
        if (systemService != null) {
            try {
                return systemService.setScreenSize(height, width);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setScreenSize - mSystemService is null");
        }
        return false;
    }

    public void setScreenWakeUp(long timeMilliseconds) {
        // Zero and negative delays are rejected before any work is scheduled.
        if (timeMilliseconds <= 0) {
            Log.e("SYSTEM API", "Invalid backlight timer value '" + timeMilliseconds + "' must be in [1, Long.MAX_VALUE]");
            return;
        }

        // These devices schedule the wake up in the system service; others wait on a local thread
        if (is7PayDevice() || isM60Device() || isM50Device() || isM100Device()) {
            if (systemService != null) {
                try {
                    systemService.scheduleScreenWakeUp(timeMilliseconds);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("SYSTEM API", "setScreenWakeUp: mSystemService is null");
            }
        } else {
            // Each call starts its own sleeping thread, and this class keeps no handle to cancel
            // it, so two calls wake the screen twice. An interrupt skips the wake-up, and
            // wakeupScreen needs a bound service when the sleep ends.
            new Thread(() -> {
                try {
                    Thread.sleep(timeMilliseconds);
                    wakeupScreen();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }).start();
        }
        Log.d("SYSTEM API", "setScreenWakeUp: screen will wake up after " + timeMilliseconds + " milliseconds");
    }

    /**
     * Catches any Exception and returns -1. Otherwise it returns the service's integer result.
     */
    public int setSecondaryDisplay(boolean flag) {
        Log.d("SYSTEM API", "setSecondaryDisplay: " + flag);
        if (systemService != null) {
            try {
                return systemService.setSecondaryDisplayImePolicy(flag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setSecondaryDisplay: mSystemService is null");
        }

        return -1;
    }

    /**
     * Pairs with getShowInsetsOnSwipe; failures are logged only.
     */
    public void setShowInsetsOnSwipe(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setShowInsetsOnSwipe(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setShowInsetsOnSwipe - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setShowTapsEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setShowTaps(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setShowTapsEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setShowTextEditorShareMenuEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setShowTextEditorShareMenu(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setShowTextEditorShareMenuEnabled - mSystemService is null");
        }
    }

    /**
     * Returns the service's answer, or false when unbound or when the call fails.
     */
    public boolean setSilentDefaultLauncher(String packageName) {
        if (systemService != null) {
            try {
                return systemService.setSilentDefaultLauncher(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setSilentDefaultLauncher - mSystemService is null");
        }

        return false;
    }

    /**
     * The int is forwarded unchecked; getSmallestPixelWidth returns -1 when it cannot read the
     * value back.
     */
    public boolean setSmallestPixelWidth(int density) {
        if (systemService != null) {
            try {
                return systemService.setSmallestPixelWidth(density);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setSmallestPixelWidth - mSystemService is null");
        }
        return false;
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setStarPeripheralConnectEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setStarPeripheralConnectEnabled(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setStarHardwareInterfaceEnabled - mSystemService is null");
        }
    }

    /**
     * Forwards only when stdandroid is "true", ignoring case; otherwise it logs and returns false.
     * Unlike setNavigationBarEnabled, it has no package exception and no "connect" mode check.
     */
    public boolean setStatusBarEnabled(boolean enable) {
        Log.d("SYSTEM API", "setStatusBarEnabled : " + enable);
        try {
            if (systemService != null) {
                String stdAndroid = systemService.readSystemProperty("persist.sys.stdandroid");
                if (stdAndroid == null) {
                    stdAndroid = "";
                }
                if (stdAndroid.equalsIgnoreCase("true")) {
                    try {
                        return systemService.setStatusBarEnabled(enable);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("SYSTEM API", "Not Standard Android home mode.");
                }

            } else{
                Log.e("SYSTEM API", "setStatusBarEnabled - mSystemService is null");
            }

        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the other status bar setters, this has no stdandroid gate, so it reaches the service
     * in any mode.
     */
    public boolean setStatusBarSystemIcons(boolean enable) {
        Log.d("SYSTEM API", "setStatusBarSystemIcons : " + enable);
        try {
            if (systemService != null) {
                return systemService.setStatusBarSystemIcons(enable);

            } else{
                Log.e("SYSTEM API", "statusbarsystemicon - mSystemService is null");
            }

        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Uses the same stdandroid gate and the same false fallbacks as setStatusBarEnabled, but calls
     * setStatusBarVisibility.
     */
    public boolean setStatusBarVisibilityEnabled(boolean enable) {
        Log.d("SYSTEM API", "setStatusBarVisibilityEnabled : " + enable);
        try {
            if (systemService != null) {
                String stdAndroid = systemService.readSystemProperty("persist.sys.stdandroid");
                if (stdAndroid == null) {
                    stdAndroid = "";
                }
                if (stdAndroid.equalsIgnoreCase("true")) {
                    try {
                        return systemService.setStatusBarVisibility(enable);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("SYSTEM API", "Not Standard Android home mode.");
                }

            } else{
                Log.e("SYSTEM API", "setStatusBarEnabled - mSystemService is null");
            }

        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setStickyCybeTraModeEnabled(boolean enable) {
        if (systemService != null) {
            try {
                systemService.setStickyCybetraMode(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setStickyCybeTraModeEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setTextEditorAssistMenuEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setTextEditorAssistMenu(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setTextEditorAssistMenuEnabled - mSystemService is null");
        }
    }

    /**
     * true selects the 24-hour format; failures are logged only.
     */
    public void setTimeFormatEnabled(boolean is24Hour) {
        if (systemService != null) {
            try {
                systemService.setTimeFormat(is24Hour);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setTimeFormatEnabled - mSystemService is null");
        }
    }

    /**
     * Returns the service's answer, or false when unbound or when the call fails.
     */
    public boolean setTimeZone(String timeZone) {
        if (systemService != null) {
            try {
                return systemService.setTimeZone(timeZone);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setTimeZone - mSystemService is null");
        }
        return false;
    }

    /**
     * Returns the service's answer, or false on failure.
     */
    public boolean setTouchSoundEnabled(boolean flag) {
        if (systemService != null) {
            try {
                return systemService.setTouchSound(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setTouchSoundEnabled - mSystemService is null");
        }
        return false;
    }

    /**
     * Forwards the port string to the service's setDevicePorts without local checks.
     */
    public void setUSBPorts(String port) {
        if (systemService != null) {
            try {
                systemService.setDevicePorts(port);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("SYSTEM API", "setUSBPorts - mSystemService is null");
        }
    }

    /**
     * The keyboard string is forwarded as given; failures are logged only.
     */
    public void setVirtualKeyBoard(String keyboard) {
        if (systemService != null) {
            try {
                systemService.setVirtualKeyBoard(keyboard);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setVirtualKeyBoard - mSystemService is null");
        }
    }

    /**
     * The stream name and the level are sent unchecked; false on failure.
     */
    public boolean setVolumeLevel(String audioStream, int volume) {
        if (systemService != null) {
            try {
                return systemService.setVolumeLevel(audioStream, volume);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setVolumeLevel - mSystemService is null");
        }
        return false;
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setVolumePanelShowMoreEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setVolumePanelShowMore(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setVolumePanelShowMoreEnabled - mSystemService is null");
        }
    }

    /**
     * Pairs with getWifiEnabled; failures are logged only.
     */
    public void setWifiEnabled(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setWifiEnabled(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setWifiEnabled - mSystemService is null");
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void setWifiScanning(boolean flag) {
        if (systemService != null) {
            try {
                systemService.setWifiScanning(flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setWifiScanning - mSystemService is null");
        }
    }

    /**
     * The delay is passed through; the no-argument overload sends 0.
     */
    public void silentReboot(int rebootDelay) {
        if (systemService != null) {
            try {
                systemService.silentReboot(rebootDelay);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "silentReboot - mSystemService is null");
        }
    }

    /**
     * The interval is passed through unchecked; failures are logged only.
     */
    public void silentShutDown(int timeInterval) {
        if (systemService != null) {
            try {
                systemService.silentShutDown(timeInterval);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "silentShutDown - mSystemService is null");
        }
    }

    /**
     * Returns the service's answer, or false when unbound or when the call fails.
     */
    public boolean spFirmwareUpgrade() {
        if (systemService != null) {
            try {
                return systemService.spFirmwareUpgrade();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "spFirmwareUpgrade - mSystemService is null");
        }
        return false;
    }

    /**
     * Must be called with a running Service. It creates the channel, builds a notification on that
     * channel, promotes the service to the foreground and then starts the activity.
     */
    public void startActivityFromForegroundService(Context context, Intent activity, Service service) {
        createForegroundChannel(context);
        Notification notification = new NotificationCompat
                .Builder(context, "ForegroundServiceChannel")
                .setContentTitle("ELO SDK")
                .setContentText("Elo SDK Foreground Service Notification")
                .setSmallIcon(R.drawable.ic_stat_name)
                .build();
        try {
            // Id 1 is used because startForeground requires a non-zero notification id.
            service.startForeground(1, notification);
        } catch(Exception e){
            e.printStackTrace();
        }
        try {
            // This runs even when startForeground threw, because each step has its own catch.
            context.startActivity(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No result is returned; failures are logged only.
     */
    public void testPeripheralMode() {
        if (systemService != null) {
            try {
                systemService.testPeripheralMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "testPeripheralMode - mSystemService is null");
        }
    }


    /**
     * \brief Method to unbind service for SDK.
     * \param : context - this
     */

    public void unbindService(Context context){
        // Uses the shared connection instance. Android throws IllegalArgumentException if it is
        // not currently bound, which is why the null-binding path wraps this call in a try.
        context.unbindService(serviceConnection);
    }

    /**
     * Catches any Exception; the callback is handed to the service as it is.
     */
    public void unregisterCallback(IElosecureCallback callback) {
        if (systemService != null) {
            try {
                systemService.unregisterCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "unregisterCallback - mSystemService is null");
        }
    }

    /**
     * Must be called after onServiceConnected; before that the proxy is null and only a log entry
     * results.
     */
    public void registerCallback(IElosecureCallback callback) {
        if (systemService != null) {
            try {
                Log.d("SYSTEM API", "registerCallback:");
                systemService.registerCallback(callback);
            } catch (Exception e) {
                Log.d("SYSTEM API", "registerCallback: Exception : ");
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "registerCallback - mSystemService is null");
        }
    }

    /**
     * Shared by setBacklightEnabled(true) and by the delayed thread in setScreenWakeUp; false on
     * failure.
     */
    public boolean wakeupScreen() {
        if (systemService != null) {
            try {
                return systemService.wakeupScreen();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "wakeupScreen - mSystemService is null");
        }
        return false;
    }

    /**
     * All three flags go to the service unchanged; false when unbound or when the call fails.
     */
    public boolean writeFile(String filepathname, String data, boolean isAppend, boolean isBase64, boolean needCompression) {
        if (systemService != null) {
            try {
                return systemService.writeFile(filepathname, data, isAppend, isBase64, needCompression);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("SYSTEM API", "writeFile - mSystemService is null");
        }
        return false;
    }

    /**
     * Failures are only logged, so callers such as configureScannerWildcard cannot tell whether
     * the write took effect.
     */
    public void writeSystemProperty(String key, String value) {
        try {
            if (systemService != null) {
                systemService.writeSystemProperty(key, value);
            } else {
                Log.e("SYSTEM API", "writeSystemProperty = mSystemService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls the two-argument form with immediate false and drops its boolean result.
     */
    public void setOrientation(String orientation) {
        setOrientation(orientation, false);
    }

    /**
     * The string must parse as an int. For example, "1" passes, while "portrait" or " 1" (leading
     * space) return false before the service is contacted.
     */
    public boolean setOrientation(String orientation, boolean immediate) {
        try {
           // The parsed number is used only for validation and the log; the original string is
           // what the service receives.
           int iOrientation = Integer.parseInt(orientation);
           Log.d("SYSTEM API", "setOrientation : " + iOrientation);
        } catch(NumberFormatException e) {
           Log.e("SYSTEM API", "setOrientation - Invalid orientation value : " + orientation);
           return false;
        }
        if (systemService != null) {
            try {
                // Returns the service's answer, or false when the remote call throws.
                return systemService.setOrientation(orientation, immediate);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "setOrientation - mSystemService is null");
        }

        return false;
    }

    /**
     * Unlike the three-argument overload, this sends the given packageName instead of the
     * context's own.
     */
    public boolean bindService(Context context, ServiceConnectionCallback serviceCallback, String accessToken, String packageName){
        Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.SystemService"));

        intent.putExtra("accessToken", accessToken);
        intent.putExtra("packageName", packageName);
        this.serviceCallback = serviceCallback;

        bindContext = context;

        // The returned boolean says only whether the bind request was accepted. Token verification
        // still arrives through the callback.
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a delay of 0, the same as calling silentReboot(0).
     */
    public void silentReboot(){
        if (systemService != null) {
            try {
                systemService.silentReboot(0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("SYSTEM API", "silentReboot - mSystemService is null");
        }
    }

    /**
     * Public entry point: it rejects an empty name, then defers to captureScreenShotPng for
     * normalisation and the device rules.
     */
    public boolean captureScreenShot(String fileName) {
        if (fileName.isEmpty()) {
            Log.e("SYSTEM API", "takeScreenshot - FileName cannot be empty");
            return false;
        }

        return captureScreenShotPng(fileName);
    }

    /**
     * The three-argument setOrientation uses this helper when showDialog is true; it only forwards
     * to the two-argument form.
     */
    private void applyOrientation(String orientation, boolean immediate) {
        setOrientation(orientation, immediate);
    }
}
