package com.cybetra.sdk.infoManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brivetor.secure.IInfoService;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.systemManager.ServiceConnectionCallback;

import org.json.JSONObject;

/**
 * This class provides device information stored in  AIDL
 */
public class Info extends AccountManager {


    private Context context;
    private IInfoService mInfoService;
    private ServiceConnectionCallback serviceConnectionCallback;
    public static final int UNREGISTERED_SUCCESSFULLY_CODE = 200;
    public static final int UNREGISTER_CTX_NULL_CODE = 201;
    public static final int UNREGISTERED_EXCEPTION_CODE = 202;
    public static final int REGISTERED_SUCCESSFULLY_CODE = 300;
    public static final int REGISTER_CTX_NULL_CODE = 301;
    public static final int REGISTERED_EXCEPTION_CODE = 302;

    //Service connection for com.brivetor.secure.InfoService
    private final ServiceConnection mInfoServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("InfoAPI", "onServiceConnected");
            // A null binder means the service refused the access token. The callback is told, then
            // the connection is unbound so it is not left registered.
            if (service == null) {
                Log.e("InfoAPI", "Access Token Denied");
                if (serviceConnectionCallback != null)
                    serviceConnectionCallback.onTokenVerifyFailed();
                else
                    Log.e("InfoAPI", "onServiceConnected: serviceConnectionCallback is null");
                // The unbind uses the context saved in bindService. It may throw, so a failure is
                // only logged.
                try {
                    unbindService(context);
                } catch (Exception e) {
                    Log.e("InfoAPI", "onServiceConnected: unbindService failed");
                }
                return;
            }
            // Every accessor below checks this field, so calls made before connecting return their
            // defaults.
            mInfoService = IInfoService.Stub.asInterface(service);
            if (serviceConnectionCallback != null)
                serviceConnectionCallback.onServiceConnected();
            else
                Log.e("InfoAPI", "onServiceConnected: serviceConnectionCallback is null");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("InfoAPI", "onServiceDisconnected");
            // Until the service reconnects, accessors again return their defaults.
            mInfoService = null;
            if (serviceConnectionCallback != null) {
                serviceConnectionCallback.onServiceDisconnected();
            }
        }

        // A device reports the refused token's null binder here, not in onServiceConnected.
        @Override
        public void onNullBinding(ComponentName name) {
            onServiceConnected(name, null);
        }
    };


    /**
     * Binds to the service using serviceConnectionCallback
     */
    public void bindService(Context context, ServiceConnectionCallback serviceConnectionCallback, String accessToken) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.InfoService"));
        // The token and the caller's package name travel to the service as extras.
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("packageName", context.getPackageName());
        // Saved before binding because the connection callbacks read both fields.
        this.serviceConnectionCallback = serviceConnectionCallback;
        this.context = context;
        // BIND_AUTO_CREATE starts the service if needed. The boolean result is ignored, so a
        // failed bind produces no callback at all.
        context.bindService(intent, mInfoServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the service
     *
     * @param context
     */
    public void unbindService(Context context) {
        // Must be called with a context that bound this connection; Android throws
        // IllegalArgumentException otherwise.
        context.unbindService(mInfoServiceConnection);
    }

    /**
     * Get the SDK version as a string
     *
     * @return
     */
    public String getSDKVersion() {
        return "6.25.520";
    }

    /**
     * Checks if the Elo's secure service is installed or not
     *
     * @return true when installed otherwise false
     */
    public boolean isSDKSupported() {
        // The check runs through the bound service itself, so it returns false whenever the
        // service is not connected.
        return isPackageInstalled("com.brivetor.secure");
    }

    /**
     * Returns the value of a system property when the property exists; otherwise, returns an
     * empty String.
     *
     * @param propertyName Simple system property name whose value is to be returned.
     * @return Value of a system property when the property exists; otherwise, an empty String.
     */
    public String readSystemProperty(String propertyName) {
        // Returns "" when not connected or when the remote call fails; otherwise whatever the
        // service returns passes through.
        String propertyValue = "";
        try {
            if (mInfoService != null) {
                propertyValue = mInfoService.readSystemProperty(propertyName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return propertyValue;
    }

    /**
     * Checks the provided package installed or not  on the device
     *
     * @param packageName the name of the package to return the information for
     * @return true if the package is installed otherwise false
     */
    public boolean isPackageInstalled(String packageName) {
        boolean isPackageInstalled = false;
        try {
            if (mInfoService != null) {
                isPackageInstalled = mInfoService.isPackageInstalled(packageName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isPackageInstalled;
    }

    /**
     * Returns the collected data in JSONObject
     *
     * @return JSONObject containing collected data
     */
    public JSONObject getDeviceInfo() {
        // Returns an empty object when not connected, when the call fails, or when the reply is
        // not valid JSON. Catching Exception also covers JSONException.
        JSONObject jsonObj = new JSONObject();
        try {
            if (mInfoService != null) {
                String deviceInfo = mInfoService.getDeviceInfo();
                jsonObj = new JSONObject(deviceInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Get system CPU usage details in JSONObject
     *
     * @return jsonObj containing CPU usage details
     */
    public JSONObject getSystemCpuUsage() {
        // Uses the same defaults as getDeviceInfo: empty on no connection, remote failure or
        // unparsable text.
        JSONObject jsonObj = new JSONObject();
        try {
            if (mInfoService != null) {
                String systemCpuUsageInfo = mInfoService.getSystemCpuUsage();
                jsonObj = new JSONObject(systemCpuUsageInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Registers the given BroadcastReceiver as a non-exported receiver
     * for the device information action
     *
     * @param deviceInfoReceiver The BroadcastReceiver to handle the broadcast
     * @return 300 regsiter device information receiver is successful
     * 301 if ctx is null
     * 302 if error occured for registration
     */
    public int registerDeviceInfoReceiver(Context ctx, BroadcastReceiver deviceInfoReceiver) {
        IntentFilter deviceIntentFilter;
        try {
            if (mInfoService != null) {
                String deviceMode = mInfoService.readSystemProperty("persist.sys.devicemode");
                String stdAndroid = mInfoService.readSystemProperty("persist.sys.stdandroid");

                if (deviceMode == null && stdAndroid == null || stdAndroid.equals("true")) {
                    return REGISTERED_EXCEPTION_CODE;
                }
                deviceIntentFilter = new IntentFilter();
                // ctx is checked only after the two remote reads, so a null ctx still costs two
                // service calls before returning 301.
                if (ctx == null) {
                    Log.e("InfoAPI", "registerDeviceInfoReceiver - ctx is null");
                    return REGISTER_CTX_NULL_CODE;
                }
                if (deviceInfoReceiver == null) {
                    Log.e("InfoAPI", "registerDeviceInfoReceiver - deviceInfoReceiver is null");
                    return REGISTERED_EXCEPTION_CODE;
                }
                deviceIntentFilter.addAction("com.elotouch.ic.athens.SET_DEVICE_INFO");
                // A priority of -100 is below the default of 0, so for ordered broadcasts this
                // receiver runs after default-priority receivers.
                deviceIntentFilter.setPriority(-100);
                try {
                    // Not exported, so broadcasts sent by other apps are not delivered to this
                    // receiver.
                    ctx.registerReceiver(deviceInfoReceiver, deviceIntentFilter, Context.RECEIVER_NOT_EXPORTED);
                    return REGISTERED_SUCCESSFULLY_CODE;
                } catch (Exception e) {
                    Log.e("InfoAPI", "registerDeviceInfoReceiver - Exception");

                }
            } else {
                Log.e("InfoAPI", "registerDeviceInfoReceiver - mInfoService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Every failure path except a null ctx ends here with 302.
        return REGISTERED_EXCEPTION_CODE;
    }


    /**
     * Unregisters the given device information receiver.
     *
     * @param deviceInfoReceiver The BroadcastReceiver to handle the broadcast
     * @return 200 when Unregisters device information receiver is successful
     * 201 if ctx is null when process for unregistering
     * 202 if error occured for unregister deviceinfo receiver
     */
    public int unregisterDeviceInfoReceiver(Context ctx, BroadcastReceiver deviceInfoReceiver) {
        // Returns 202 when not connected, when the device-mode check fails, when the receiver is
        // null, or when unregistering throws.
        if (mInfoService != null) {
            String deviceMode = null;
            try {
                deviceMode = mInfoService.readSystemProperty("persist.sys.devicemode");
                String stdAndroid = mInfoService.readSystemProperty("persist.sys.stdandroid");
                // The same check as registerDeviceInfoReceiver, so that what it registered can be
                // unregistered.
                if (!(deviceMode == null && stdAndroid == null || stdAndroid.equals("true"))) {
                    if (ctx == null) {
                        Log.e("InfoAPI", "unregisterDeviceInfoReceiver - ctx is null");
                        return UNREGISTER_CTX_NULL_CODE;
                    }
                    if (deviceInfoReceiver == null) {
                        Log.e("InfoAPI", "unregisterDeviceInfoReceiver - deviceInfoReceiver is null");
                        return UNREGISTERED_EXCEPTION_CODE;
                    }
                    try {
                        // unregisterReceiver throws for a receiver that is not registered; that
                        // case is caught and reported as 202.
                        ctx.unregisterReceiver(deviceInfoReceiver);
                        return UNREGISTERED_SUCCESSFULLY_CODE;
                    } catch (Exception e) {
                        Log.e("InfoAPI", "unregisterDeviceInfoReceiver - Exception");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("InfoAPI", "registerDeviceInfoReceiver - mInfoService is null");
        }
        return UNREGISTERED_EXCEPTION_CODE;
    }
}
