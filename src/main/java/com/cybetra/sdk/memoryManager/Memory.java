package com.cybetra.sdk.memoryManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brivetor.secure.IMemoryService;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.systemManager.ServiceConnectionCallback;

import org.json.JSONObject;

/**This class provides memory information stored in the AIDL*/
public class Memory extends AccountManager {

    //Service connection for com.brivetor.secure.MemoryService
    private final ServiceConnection mMemoryServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("Memory", "onServiceConnected");
            // A null binder means the service refused the access token. The callback is told, then
            // the connection is unbound using the context saved in bindService.
            if (service == null) {
                Log.e("Memory", "Access Token Denied");
                if (serviceConnectionCallback != null)
                    serviceConnectionCallback.onTokenVerifyFailed();
                else
                    Log.e("Memory", "onServiceConnected: serviceConnectionCallback is null");
                // Unbinding may throw, so a failure is only logged.
                try {
                    unbindService(context);
                } catch (Exception e) {
                    Log.e("Memory", "onServiceConnected: unbindService failed");
                }
                return;
            }
            // getMemoryInfo and readSystemProperty check this field and return defaults until it
            // is set.
            memoryService = IMemoryService.Stub.asInterface(service);
            if (serviceConnectionCallback != null)
                serviceConnectionCallback.onServiceConnected();
            else
                Log.e("Memory", "onServiceConnected: serviceConnectionCallback is null");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("Memory", "onServiceDisconnected");
            // Accessors fall back to their defaults until the service reconnects.
            memoryService = null;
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
     * These fields are declared after the connection object, but its callbacks read them only when
     * they run, after bindService has set them.
     */
    private IMemoryService memoryService;
    private ServiceConnectionCallback serviceConnectionCallback;
    private Context context;

    /**
     * Binds to the service using serviceConnectionCallback
     */
    public void bindService(Context context, ServiceConnectionCallback serviceConnectionCallback, String accessToken) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.MemoryService"));
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("packageName", context.getPackageName());
        // Saved before binding because the connection callbacks read both fields.
        this.serviceConnectionCallback = serviceConnectionCallback;
        this.context = context;
        // The boolean result is ignored, so a failed bind produces no callback.
        context.bindService(intent, mMemoryServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the service
     *
     * @param context
     */
    public void unbindService(Context context) {
        context.unbindService(mMemoryServiceConnection);
    }

    /**
     * Returns the memory informations in JSONObject
     *
     * @return JSONObject containing memory information
     */
    public JSONObject getMemoryInfo() {
        // Returns an empty object when not connected, when the call fails, or when the reply is
        // not valid JSON.
        JSONObject jsonObj = new JSONObject();
        try {
            if (memoryService != null) {
                String memoryInfo = memoryService.getMemoryInfo();
                jsonObj = new JSONObject(memoryInfo);
            } else {
                Log.e("Memory", "getMemoryInfo - mMemoryService is null");
            }
        } catch (Exception e) {
            Log.e("Memory", "getMemoryInfo: " + e.getMessage());
        }
        return jsonObj;
    }


    /**
     * Returns the value of a system property when the property exists; otherwise, returns an
     * empty String.
     *
     * @param propertyName Simple system property name whose value is to be returned.
     * @return Value of a system property when the property exists; otherwise, an empty String.
     */
    public String readSystemProperty(String propertyName) {
        // Returns "" when not connected or when the remote call fails.
        String propertyValue = "";
        try {
            if (memoryService != null) {
                propertyValue = memoryService.readSystemProperty(propertyName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return propertyValue;
    }


}
