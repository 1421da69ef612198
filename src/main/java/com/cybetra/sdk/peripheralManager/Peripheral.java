package com.cybetra.sdk.peripheralManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.brivetor.secure.IPeripheralService;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;
import com.cybetra.sdk.systemManager.ServiceConnectionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * SDK to get connected USB device paths
 * and enable/disable those USB devices
 */

public class Peripheral extends AccountManager {

    private static final String TAG = "ContentValues";
    private Context context;

    /**
     * Null until the service connects and again after a disconnect. Every public call checks it
     * and returns a fallback value while it is null.
     */
    private IPeripheralService peripheralService;

    private ServiceConnectionCallback serviceConnectionCallback;

    /**
     * Sends the caller's own package name as "packageName". The bind result is dropped, so a
     * failed bind shows only as no callback arriving.
     */
    public void bindService(Context context, ServiceConnectionCallback callback, String accessToken){
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.brivetor.secure","com.brivetor.secure.PeripheralService"));
        serviceIntent.putExtra("accessToken",accessToken);
        serviceIntent.putExtra("packageName",context.getPackageName());

        this.serviceConnectionCallback = callback;
        // Callback and context are stored before binding because onServiceConnected needs both,
        // including to unbind after a rejected token.
        this.context = context;
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same as the three-argument form, but the caller supplies the "packageName" extra and gets
     * back whether binding was started.
     */
    public boolean bindService(Context context, ServiceConnectionCallback callback, String accessToken, String packageName) {
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.PeripheralService"));
        serviceIntent.putExtra("accessToken", accessToken);
        serviceIntent.putExtra("packageName", packageName);

        this.serviceConnectionCallback = callback;
        this.context = context;
        return context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
    *This method is used to set the devices based on the devicePort data passed as input
     */
    public boolean setUSBPorts(String devicePort)
    {
        // Only RemoteException is caught here and in the similar calls, so a runtime exception
        // from the service reaches the caller.
        try {
            if(peripheralService != null){
                return peripheralService.setDevicePorts(devicePort);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     *This method is used to get the devices based on the device types like payment devices , barcode scanners etc.
     */
    public String getUSBPorts()
    {
        try {
            if(peripheralService != null){
                return peripheralService.getUsbPorts();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The empty string means either no service or a failed remote call.
        return "";
    }

    /**
     * This method is used to start the Usb Monitoring
     *
     */
    public void startUsbMonitoring()
    {
        PrintLog.d("startUsbMonitoring");
        try {
            if(peripheralService != null){
                peripheralService.startUsbMonitoring();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**read system property
     *
     */
    public String readSystemProperty(String propertyName)

    {
        try {
            if(peripheralService != null)
                return peripheralService.readSystemProperty(propertyName);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    return "";
    }
    /**
     * This method is used to stop the Usb Monitoring
     *
     */
    public void stopUsbMonitoring()
    {
        PrintLog.d("stopUsbMonitoring");

        try {
            if(peripheralService != null){
                peripheralService.stopUsbMonitoring();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
    public int getUsbAudioDevice()
    {

        try {
            if (peripheralService != null) {
                return peripheralService.getUsbAudioDevice();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // -1 means no service or a failed remote call, not an index reported by the service.
        return -1;
    }

    /**
     * This method is used to return the list of usb audio devices of the product
     *
     */

    public List<String> getAllUsbAudioDevices(){
        try {
            if(peripheralService != null){
                return peripheralService.getAllUsbAudioDevices();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Returns a new empty list, never null, when the service is unbound or the call fails.
        return new ArrayList<>();
    }
    /**
     * This method is used to select the usb audio device of the product
     *
     */
    public boolean setUsbAudioDevice(int index)
    {
        try {
            if(peripheralService != null){
                return peripheralService.setUsbAudioDevice(index);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This method is used to get product specific Usb Port Configuration details
     *
     */
    public int getMaxUSBPort(){
        // For these devices the count comes from the service with false, while getMaxExtUSBPort
        // asks with true. An unbound or failing service falls through to 0.
        if(isUPerf() || isUVal()){
            try {
                if(peripheralService != null){
                    return peripheralService.getMaxUsbPorts(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            String productName = Build.MODEL; //M50, 10in-i-series-4, M50c ,M60-Pay,M60C-Pay,15in-I-Series-4 , 15in-I-Series-4-USBC-V
            Log.d(TAG ,"model" + productName);
            // Branches are tried in order and the first match wins, so a model name that matches
            // several patterns gets the earliest count. The USBC-V and USB-C models are excluded
            // here so that they reach the later branches, which return 1.
            if(!productName.equals("15in-I-Series-4-USBC-V") && !productName.equals("15in-I-Series-4-USB-C") && ((productName.contains("10in-I-Series-4")||productName.contains("15in-I-Series-4")||productName.contains("22in-I-Series-4")))){
                Log.e("PeripheralManager","Device is iseries4perf and model is :"+ productName);
                return 6;
            }else if("M50".equals(productName) || "M50C".equals(productName) || "M60-Pay".equals(productName) || "M60C-Pay".equals(productName) ||
                    "15in-I-Series-4-USB-C".equals(productName)){
                Log.e("PeripheralManager","Device is perfhandheld and model is :"+ productName);
                return 1;
            }else if("M51".equals(productName) || "M51C".equals(productName)||"15in-I-Series-5-USB-C".equals(productName)){
                Log.e("PeripheralManager","Device is M51/Type-C and model is :"+ productName);
                return 1;
            }else if(productName.contains("Backpack-4")){
                Log.e("PeripheralManager","Device is perfpuck and model is :"+ productName);
                return 5;
            }else if(productName.contains("10in-I-Series-4-Value")||productName.contains("15in-I-Series-4-Value")||productName.contains("22in-I-Series-4-Value")){
                Log.e("PeripheralManager","Device is value and model is :"+ productName);
                return 6;
            }else if(productName.contains("15in-I-Series-4-USBC-V")){
                Log.e("PeripheralManager","Device is valuetypc and model is :"+ productName);
                return 1;
            }else if(productName.contains("10in-I-Series-5")||productName.contains("15in-I-Series-5")||productName.contains("22in-I-Series-5")){
                Log.e("PeripheralManager","Device is iseries5perf and model is :"+ productName);
                return 6;
            }else if(productName.contains("Backpack-4-Value")){
                Log.e("PeripheralManager","Device is valuepuck and model is :"+ productName);
                return 5;
            } else if(productName.contains("7in-I-Series-Pay") || productName.contains("M100") || productName.contains("M100C")){
                Log.e("PeripheralManager","Device is 7Pay, M100 or M100C and model is :"+ productName);
                return 1;
            } else {
                Log.e("PeripheralManager","Device type is :"+ productName);
            }
        }
        // 0 means an unlisted model, or, for uPerf or uVal, an unbound or failing service.
        return 0;
    }

    /**
     * This method is used to get the details of the attached peripherals as JSON,
     * or null if they are unavailable
     *
     */
    public JSONObject getAttachedPeripheralDetails(){
        try {
            if(peripheralService != null){
                // The service reply is parsed as JSON. A parse error is caught along with remote
                // failures, so null covers no service, a remote error and malformed text.
                return new JSONObject(peripheralService.getAttachedPeripheralDetails());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method is used to get the number of external Usb ports, based on the hub type
     * or, for uPerf or uVal, on the peripheral service
     *
     */
    public int getMaxExtUSBPort(Context context){
        if(isUPerf() || isUVal()){
            try {
                if(peripheralService != null){
                    return peripheralService.getMaxUsbPorts(true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{

            try {
                // Throws SettingNotFoundException when the key is absent, which leads to -1 below.
                int hubType = Settings.Secure.getInt(context.getContentResolver(), "elo_hub_type");
                Log.d(TAG, "hubtype" + hubType);
                if (hubType == 2){
                    return 6;
                } else if (hubType == 3) {
                    return 4;
                } else if (hubType == 4 || hubType == 5){
                    return 5;
                } else if (hubType == 6 || hubType == 9 || hubType == 11 || hubType == 20) {
                    return 4;
                } else if (hubType == 12 || hubType == 21) {
                    return 5;
                } else if (hubType == 13 || hubType == 22){
                    return 4;
                } else if (hubType == 23) {
                    return 2;
                } else if (hubType < 0) {
                    // Any negative hub type means no hub and gives 0.
                    Log.d(TAG, "NO hubs attached");
                    return 0;
                } else {
                    // An unlisted non-negative hub type gives -1, the same as a missing setting.
                    // So -1 means unknown, while 0 means none.
                    return -1;
                }
            }catch (Settings.SettingNotFoundException e){
                e.printStackTrace();
            }
            return -1;
        }
        // Reached only for uPerf or uVal when the service is unbound or the remote call fails.
        return 0;
    }

    /**
     * This method is used to update the Usb white list with the given entries
     *
     */
    public boolean updateUsbWhiteList(String[] pids, boolean enable) {
        try {
            if (peripheralService != null) {
                // The whole array goes in one remote call. False also covers an unbound service or
                // a remote failure.
                return peripheralService.updateUsbWhiteList(pids, enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This method is used to unbind from the peripheral service
     *
     */
    public void unbindService(Context context) {
        context.unbindService(serviceConnection);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // Validate Access Token
            if (service == null) {
                Log.e(TAG, "Access Token Denied");
                if (serviceConnectionCallback != null) {
                    serviceConnectionCallback.onTokenVerifyFailed();
                } else {
                    Log.e(TAG, "onServiceConnected: serviceConnectionCallback is null");
                }

                // An unbind failure is only logged. The method returns either way.
                try{
                    unbindService(context);
                    return;
                }catch (Exception e){
                    Log.e(TAG,"onServiceConnected: unbindService failed");
                }
                return;
            }
            peripheralService = IPeripheralService.Stub.asInterface(service);
            if (serviceConnectionCallback != null) {
                serviceConnectionCallback.onServiceConnected();
            } else {
                Log.e(TAG, "onServiceConnected: serviceConnectionCallback is null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing the reference makes later calls return their fallback values until the
            // service connects again.
            peripheralService = null;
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
}
