package com.cybetra.sdk.paymentManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.brivetor.secure.IPaymentService;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.systemManager.ServiceConnectionCallback;

/**
 * Client for the payment service, reached through a bound AIDL interface. Every call returns a
 * fallback value until onServiceConnected stores the binder, and again after a disconnect clears
 * it.
 */
public class EloPayFileLoaderManager extends AccountManager{

    private static final String TAG = "EloPayFileLoaderManager";

    private IPaymentService paymentService;
    private Context context;
    private ServiceConnectionCallback serviceConnectionCallback;

    /**
     * Sends the caller's own package name as "packageName". The bind result is dropped, so a
     * failed bind shows only as no callback arriving.
     */
    public void bindService(Context context, ServiceConnectionCallback callback, String accessToken){
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.brivetor.secure","com.brivetor.secure.PaymentService"));
        serviceIntent.putExtra("accessToken",accessToken);
        serviceIntent.putExtra("packageName",context.getPackageName());

        // Callback and context are stored before binding because onServiceConnected needs both,
        // including to unbind after a rejected token.
        this.serviceConnectionCallback = callback;
        this.context = context;
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same as the three-argument form, but the caller supplies the "packageName" extra and gets
     * back whether binding was started.
     */
    public boolean bindService(Context context, ServiceConnectionCallback callback, String accessToken, String packageName) {
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.PaymentService"));
        serviceIntent.putExtra("accessToken", accessToken);
        serviceIntent.putExtra("packageName", packageName);

        this.serviceConnectionCallback = callback;
        this.context = context;
        return context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Persists a digitally signed file to secure storage
     *
     * @param fileBytes The signed file as a byte array to store
     * @return The result reported by the payment service,
     *         or an empty string if the service is unavailable or an error occurs
     */
    public String writeSignedFileToStorage(byte[] fileBytes){
        Log.d(TAG, "writeSignedFileToStorage");
        // Any Exception is caught here and in the calls below, so remote failures and runtime
        // errors both turn into the fallback return value.
        try{
            if(paymentService != null){
                return paymentService.writeSignedFileToStorage(fileBytes);
            }else{
                Log.d(TAG, "writeSignedFileToStorage:  mPaymentService is null");
            }
        }catch (Exception e){
            Log.e(TAG, "writeSignedFileToStorage: " + e.getMessage());
        }
        // The empty string covers both an unbound service and a thrown exception, so callers
        // cannot tell the two apart.
        return "";
    }

    /**
     * Installs an EAP file through the payment service
     *
     * @param filePath The file path to the EAP file to be installed
     * @return The result reported by the payment service,
     *         or "error" if the service is unavailable or an error occurs
     */
    public String installEAPFile(String filePath){
        try{
            if(paymentService != null){
                return  paymentService.installEAPFile(filePath);
            }else{
                Log.e(TAG, "installEAPFile - mPaymentService is null");
            }
        }catch (Exception e){
            Log.e(TAG, "installEAPFile: " + e.getMessage());
        }

        // Unlike the other calls, failure here returns "error" rather than an empty string.
        return "error";
    }

    /**
     * Verifies the digital signature of a file
     *
     * @param fileBytes Byte array containing the file to verify
     * @return The result reported by the payment service,
     *         or an empty string if the service is unavailable or an error occurs
     */
    public String verifyFileSignature(byte[] fileBytes) {
        try {
            if (paymentService != null) {
                return paymentService.verifyFileSignatureByBytes(fileBytes);
            } else {
                Log.e(TAG, "verifyFileSignature - mPaymentService is null");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "verifyFileSignature: " + e.getMessage());
        }
        return "";
    }

    /**
     * Retrieves the current secure white list mode status
     *
     * @return "TRUE" or "FALSE" for the current secure white list mode status
     *         Returns empty string if service is unavailable or error occurs
     */
    public String isSecureWhiteListModeEnabled(){
        try{

            if (paymentService != null){
                String enabledState = paymentService.getSecureWhiteListMode();
                // Gives "TRUE" or "FALSE" only when the remote call succeeds. A null reply from
                // the service becomes "FALSE".
                return secureModeToFlag(enabledState);
            }else{
                Log.e(TAG, "isSecureWhiteListModeEnabled - mPaymentService is null");
            }
        }catch (Exception e){
            Log.e(TAG, "getSecureWhiteListMode: " + e.getMessage());
        }
        return "";
    }

    /**
     * Helper method to convert secure mode state to a flag string
     * @param secureMode String representing the secure mode state
     * @return "TRUE" if secure mode is enabled, "FALSE" otherwise
     */
    private String secureModeToFlag(String secureMode){
        // The mode counts as enabled only when the service returns exactly this value. Any other
        // string, including null, gives "FALSE" because equals is called on the constant.
        String defaultPin = "7b53668a256fba916455a5798228e111";
        return defaultPin.equals(secureMode) ? "TRUE" : "FALSE";
    }

    /**
     * Enables secure white list mode
     *
     * @return The result reported by the payment service,
     *         or an empty string if the service is unavailable or an error occurs
     */
    public String enableSecureWhiteListMode(){
        Log.d(TAG, "enableSecureWhiteListMode");
        try {
            if (paymentService != null){
                return paymentService.enableSecureWhiteListMode();
            }else{
                Log.e(TAG, "enableSecureWhiteListMode - mPaymentService is null");
            }
        }catch (Exception e){
            Log.e(TAG, "enableSecureWhiteListMode: " + e.getMessage());
        }
        return "";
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
            paymentService = IPaymentService.Stub.asInterface(service);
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
            paymentService = null;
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

    public void unbindService(Context context) {
        Log.d(TAG, "unbindService ");
        context.unbindService(serviceConnection);
    }
}
