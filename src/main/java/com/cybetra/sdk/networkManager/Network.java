/*
 * Wraps a remote network service reached through a bound INetworkService proxy. bindService starts
 * the connection with an access token. The proxy field stays null until the connection callback
 * sets it, and while it is null the query and command wrappers (MAC addresses, Ethernet state,
 * DHCP host name, system properties, certificates) return empty or false, or do nothing. A network
 * setup goes from a NetworkConfig through field checks into a one-element JSON array, which a
 * background task hands to the service to write a config file and then apply. Results reach the
 * caller as messages on its Handler, mostly under the public response codes, and certificate
 * install statuses arrive later as broadcasts.
 */
package com.cybetra.sdk.networkManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brivetor.secure.IElosecureCallback;
import com.brivetor.secure.INetworkService;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;
import com.cybetra.sdk.rest.ExecutorServiceManager;
import com.cybetra.sdk.systemManager.ServiceConnectionCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * verifyToken, sendMessage, getIntentFilter, isValidTokenAction and registerInvalidActionReceiver
 * are called below but not defined in this class, so they come from the AccountManager parent
 * chain.
 */
public class Network extends AccountManager {

    /**
     * Codes that tag results sent to the caller's Handler through sendMessage: 601 for network
     * setup, 602 for the connection description, 605 for EST requests and 607 for certificate
     * install statuses.
     */
    public static final int SET_NETWORK_RESPONSE_CODE = 601;
    public static final int GET_NETWORK_RESPONSE_CODE = 602;
    public static final int GET_WIFI_MAC_ADDRESS_CODE = 603;
    public static final int GET_ETH_MAC_ADDRESS_CODE = 604;
    public static final int SET_EST_CERTIFICATE_CODE = 605;
    public static final int INSTALL_CERTIFICATE_CODE = 607;

    /**
     * Maps the negative status returned by the service's createNetworkConfigFile to a message for
     * the caller. getErrorMessage reads it, and a status missing from the table, such as -106,
     * becomes "Unknown error".
     */
    private static final Map<Integer, String> errorMessages = new HashMap<>();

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

    private static final Map<String, String> netmaskToPrefix = new HashMap<>();

    static {
        netmaskToPrefix.put("128.0.0.0", "1");
        netmaskToPrefix.put("192.0.0.0", "2");
        netmaskToPrefix.put("224.0.0.0", "3");
        netmaskToPrefix.put("240.0.0.0", "4");
        netmaskToPrefix.put("248.0.0.0", "5");
        netmaskToPrefix.put("252.0.0.0", "6");
        netmaskToPrefix.put("254.0.0.0", "7");
        netmaskToPrefix.put("255.0.0.0", "8");
        netmaskToPrefix.put("255.128.0.0", "9");
        netmaskToPrefix.put("255.192.0.0", "10");
        netmaskToPrefix.put("255.224.0.0", "11");
        netmaskToPrefix.put("255.240.0.0", "12");
        netmaskToPrefix.put("255.248.0.0", "13");
        netmaskToPrefix.put("255.252.0.0", "14");
        netmaskToPrefix.put("255.254.0.0", "15");
        netmaskToPrefix.put("255.255.0.0", "16");
        netmaskToPrefix.put("255.255.128.0", "17");
        netmaskToPrefix.put("255.255.192.0", "18");
        netmaskToPrefix.put("255.255.224.0", "19");
        netmaskToPrefix.put("255.255.240.0", "20");
        netmaskToPrefix.put("255.255.248.0", "21");
        netmaskToPrefix.put("255.255.252.0", "22");
        netmaskToPrefix.put("255.255.254.0", "23");
        netmaskToPrefix.put("255.255.255.0", "24");
        netmaskToPrefix.put("255.255.255.128", "25");
        netmaskToPrefix.put("255.255.255.192", "26");
        netmaskToPrefix.put("255.255.255.224", "27");
        netmaskToPrefix.put("255.255.255.240", "28");
        netmaskToPrefix.put("255.255.255.248", "29");
        netmaskToPrefix.put("255.255.255.252", "30");
        netmaskToPrefix.put("255.255.255.254", "31");
    }

    /**
     * Proxy to the remote service. It is set in onServiceConnected and cleared in
     * onServiceDisconnected, so each wrapper checks it for null before calling out.
     */
    private INetworkService networkService;
    /**
     * Context from the last bindService call, kept so that a refused connection can unbind itself.
     */
    private Context context;
    /**
     * Caller's listener for connect, disconnect and token refusal. Each bindService call replaces
     * it.
     */
    private ServiceConnectionCallback serviceCallback;
    /**
     * Handler that certificateReceiver reports install statuses to. runEstRequest writes it from
     * an executor thread.
     */
    private Handler certificateHandler;

    /**
     * Shared executor from ExecutorServiceManager that runs the EST validation and request tasks.
     */
    final ExecutorService executor = ExecutorServiceManager.getExecutorService();

    /**
     * Folder under external storage that the setup task makes sure exists before the service
     * writes and applies the network config.
     */
    private final String wifiFolder = Environment.getExternalStorageDirectory() + "/elo/wifi";

    /**
     * Receives the binding result. A null binder means the service refused the access token; in
     * that case the caller hears onTokenVerifyFailed and the binding is dropped.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("NetworkConfiguration", "onServiceConnected");
            if (service == null) {
                Log.e("NetworkConfiguration", "Access Token Denied");
                if (serviceCallback != null) {
                    serviceCallback.onTokenVerifyFailed();
                } else {
                    Log.e("NetworkConfiguration", "onServiceConnected: serviceConnectionCallback is null");
                }

                // A binding that delivered a null binder stays active until it is unbound, so it
                // is dropped here. The catch keeps a failed unbind from escaping the callback.
                try {
                    unbindService(context);
                } catch (Exception e) {
                    Log.e("NetworkConfiguration", "onServiceConnected: unbindService failed");
                }

                return;
            }
            // Turns the raw binder into the typed proxy; from here on the wrappers reach the
            // service.
            networkService = INetworkService.Stub.asInterface(service);
            if (serviceCallback != null) {
                serviceCallback.onServiceConnected();
            } else {
                Log.e("NetworkConfiguration", "onServiceConnected: serviceConnectionCallback is null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("NetworkConfiguration", "onServiceDisconnected");
            // Clearing the proxy makes the wrappers fall back to their empty or false results
            // until the service reconnects.
            networkService = null;
            if (serviceCallback != null) {
                serviceCallback.onServiceDisconnected();
            }
        }

        // A device reports the refused token's null binder here, not in onServiceConnected.
        @Override
        public void onNullBinding(ComponentName name) {
            // Passing null sends this case down the refusal path in onServiceConnected.
            onServiceConnected(name, null);
        }
    };

    /**
     * Listens for certificate install statuses broadcast by the service and turns each into a text
     * message for certificateHandler. installLocalCertificate registers it, and it unregisters
     * itself once a final status arrives.
     */
    private final BroadcastReceiver certificateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("certificateListener response received...");

            // Drops the broadcast when isValidTokenAction, from the parent chain, rejects its
            // action.
            if (!isValidTokenAction(intent.getAction(), certificateHandler)) {
                return;
            }

            // A broadcast without extras sends nothing, not even an empty message.
            Bundle info = intent.getExtras();
            if (info != null) {
                String result = info.getString("result");
                String msg = info.getString("msg");
                PrintLog.d("result >> " + result + " msg >> " + msg);

                String message = "";
                // A responseCode extra takes precedence. The result extra is read only when
                // responseCode is absent.
                if (info.containsKey("responseCode")) {
                    int statusCode = info.getInt("responseCode", 0);

                    PrintLog.d("RESPONSE_CODE: " + statusCode);
                    // Codes 0 and 1000 leave the receiver registered, so later statuses are still
                    // received. Every other code, including unknown ones, is final and unregisters
                    // it. Code 0 leaves the message empty, so an empty string is passed on.
                    switch (statusCode) {
                        case 0:
                            break;
                        // Marks the start of an installation. It is not final, so the receiver
                        // stays registered.
                        case 1000:
                            message = "Certificate installation start";
                            break;
                        case 1001:
                            try {
                                // The receiver's own context parameter is used to unregister. Each
                                // final branch wraps this in try, because unregistering a receiver
                                // that is not registered throws IllegalArgumentException.
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message = "Certificate installed successfully.";
                            break;
                        case -1000:
                            try {
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            message = "Certificate installation Failed.";
                            break;
                        case -1001:
                            try {
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message = "Certificate installation failed due to Invalid Certificate Data";
                            break;
                        case -1002:
                            try {
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message = "Certificate installation failed due to Invalid Certificate File";
                            break;
                        case -1003:
                            try {
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message = "Certificate installation failed due to Certificate File Not Exist.";
                            break;

                        case -1004:
                            try {
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message = "Certificate installation failed due to Wrong User Certificate File Password.";
                            break;

                        case -1005:
                            try {
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            message = "Certificate installation failed due to Certificate Type is Invalid.";
                            break;

                        // Only this failure adds the service's msg extra, on a second line:
                        // "Certificate installation Failed.\n" followed by the msg text.
                        case -1006:
                            message = "Certificate installation Failed.\n" + msg;
                            try {
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // An unrecognised code is treated as final, so listening stops.
                        default:
                            try {
                                context.unregisterReceiver(certificateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message = "Unknown Error";
                            break;
                    }

                } else if (result != null) {
                    // Without responseCode, a result of "1" or "0" is final, and the text comes
                    // from the intent's message extra. Any other result value leaves the receiver
                    // registered and passes on an empty message.
                    if (result.equals("1")) {
                        message = "CERT_INSTALL_SUCCESS " + intent.getStringExtra("message");
                        try {
                            context.unregisterReceiver(certificateReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (result.equals("0")) {
                        message = "CERT_INSTALL_FAILURE " + intent.getStringExtra("message");
                        try {
                            context.unregisterReceiver(certificateReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // certificateHandler is set only by runEstRequest. Until an EST request has run,
                // certificate statuses are logged but not delivered.
                if (certificateHandler != null) {
                    sendMessage(certificateHandler, INSTALL_CERTIFICATE_CODE, message);
                }
            }
        }
    };

    private static boolean isValidIpAddress(String ipAddress) {
        String IPADDRESS_PATTERN =
                "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}" +
                        "(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";

        return ipAddress.matches(IPADDRESS_PATTERN);
    }

    /**
     * Binds to a fixed service component, passing the access token and the given package name as
     * extras. Returns Context.bindService's result; false means the system could not bind, and no
     * connection callback will follow.
     */
    public boolean bindService(final Context context, ServiceConnectionCallback serviceConnectionCallback, final String accessToken, String packageName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.NetworkService"));
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("packageName", packageName);

        // The callback and context are stored before binding so that the connection callbacks find
        // them.
        serviceCallback = serviceConnectionCallback;
        this.context = context;
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same binding as the four-argument form, but it sends the caller's own package name and does
     * not return bindService's result.
     */
    public void bindService(final Context context, ServiceConnectionCallback serviceConnectionCallback, final String accessToken) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.brivetor.secure", "com.brivetor.secure.NetworkService"));
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("packageName", context.getPackageName());

        serviceCallback = serviceConnectionCallback;
        this.context = context;
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the service.
     *
     * @param context the context to use for unbinding the service
     */
    public void unbindService(final Context context) {
        // Uses the same serviceConnection instance that both bind methods registered; Android
        // matches the binding by this object.
        context.unbindService(serviceConnection);
    }

    /**
     * Returns the host name from the service, or "" when the proxy is null or the call throws.
     */
    public String getDHCPServerHostName() {
        String dhcpServerHostName = "";
        if (networkService != null) {
            try {
                dhcpServerHostName = networkService.getDHCPServerHostName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return dhcpServerHostName;
    }

    /**
     * A false result covers three cases: Ethernet reported off, the service not bound, or the
     * remote call threw.
     */
    public boolean getEthState() {
        boolean ethernetState = false;
        if (networkService != null) {
            try {
                ethernetState = networkService.getEthernetState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ethernetState;
    }

    /**
     * verifyToken, from the parent chain, receives the lambda. When the lambda runs, the current
     * connection is described and sent with GET_NETWORK_RESPONSE_CODE.
     */
    public void getNetwork(Context context, String accessToken, Handler handler) {
        verifyToken(context, accessToken, handler, (verificationResult) -> {
            String msg = describeConnection(context);
            sendMessage(handler, GET_NETWORK_RESPONSE_CODE, msg);
        });
    }

    /**
     * Reads eth0 and eth1 and reports eth1 only when it has an address. The result is "eth0: A "
     * alone, or "eth0: A, eth1:B " when both exist, with the trailing space kept. If either call
     * throws, "" is returned.
     */
    public String getEthernetMac() {
        String ethMac = "";
        if (networkService != null) {
            try {
                String MAC_eth0 = networkService.getMacAddress("eth0");
                String MAC_eth1 = networkService.getMacAddress("eth1");

                if (MAC_eth1.isEmpty()){
                    ethMac = String.format("eth0: %s ", MAC_eth0);
                }
                else {
                    ethMac = String.format("eth0: %s, eth1:%s ", MAC_eth0, MAC_eth1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ethMac;
    }

    /**
     * Returns the wlan0 address from the service, or "" when unbound or when the call throws.
     */
    public String getWiFiMac() {
        String wifiMac = "";
        if (networkService != null) {
            try {
                wifiMac = networkService.getMacAddress("wlan0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return wifiMac;
    }

    /**
     * A null context or config is answered at once with "Invalid Data" under code 35. Otherwise
     * the checks and the request run on the executor.
     */
    public void installCertificate(Context context, ESTConfig estConfig, Handler handler) {
        if (context != null && estConfig != null) {
            installEstCertificate(context, estConfig, handler);
        } else {
            sendMessage(handler, 35, "Invalid Data");
        }
    }

    /**
     * Returns the service's result. Returns false when the service is not bound or the call
     * throws. The outcome is also reported later on certificateHandler through certificateReceiver.
     */
    public boolean installLocalCertificate(Context context, CertificateConfig cert) {
        // A null proxy skips registration entirely, so no receiver is left waiting.
        if (networkService != null) {
            try {
                // The certificate type is optional; a missing one is passed to the service as
                // null.
                String certType = null;
                if (cert.getCertType() != null) {
                    certType = cert.getCertType().getValue();
                }

                IntentFilter intentFilter = getIntentFilter("com.brivetor.secure.action.RESPONSE_INSTALL_WIFI_CERTIFICATE");
                intentFilter.addAction("android.intent.action.ELO_SILENT_CERT_INSTALL_STATUS");

                // The receiver is registered before the install call so that a status broadcast
                // sent during the call is not missed. It stays registered until a final status
                // unregisters it. The statuses come from another app, so it is exported.
                context.registerReceiver(certificateReceiver, intentFilter, Context.RECEIVER_EXPORTED);

                // The path, name, type and user certificate password go to the service in that
                // order.
                return networkService.installLocalCertificate(cert.getCertPath(), cert.getCertName(), certType, cert.getUserCertPwd());
            } catch (Exception e) {
                e.printStackTrace();
                // No final status follows a failed call.
                try {
                    context.unregisterReceiver(certificateReceiver);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Only RemoteException is caught here, so any other exception from the call reaches the
     * caller. "" means the service is unbound or the remote call failed.
     */
    public String readSystemProperty(String key) {
        try {
            if (networkService != null) {
                return networkService.readSystemProperty(key);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Forwards the callback only when bound. While unbound, the callback is only logged and not
     * kept, so it must be registered again after the connection completes.
     */
    public void registerCallback(IElosecureCallback callback) {
        if (networkService != null) {
            try {
                Log.d("NetworkConfiguration", "registerCallback:");
                networkService.registerCallback(callback);
            } catch (Exception e) {
                Log.d("NetworkConfiguration", "registerCallback: Exception : ");
                e.printStackTrace();
            }
        } else {
            Log.e("NetworkConfiguration", "registerCallback - mNetworkService is null");
        }
    }

    /**
     * Removes the certificate stored under alias through removeEstCertificate. Returns false when
     * unbound, when the service reports failure, or when the call throws.
     */
    public boolean removeCertificate(String alias) {
        boolean isCertificateRemoved = false;
        if (networkService != null) {
            try {
                isCertificateRemoved = networkService.removeEstCertificate(alias);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isCertificateRemoved;
    }

    /**
     * Does nothing while unbound. Failures are only printed, so the caller gets no result.
     */
    public void setEthState(boolean isEnabled) {
        if (networkService != null) {
            try {
                networkService.setEthernetState(isEnabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String setNetmask(NetworkConfig networkConfig, String subnetMask) {
        // user provided input
        if (subnetMask != null && !subnetMask.isEmpty()) {
            try {
                int cidr = Integer.parseInt(subnetMask.split("[.]")[0]);
                // checking if provided input is network prefix or IP
                if (cidr >= 0 && cidr <= 32) {
                    networkConfig.setNetworkPrefix(subnetMask);
                    return subnetMask;
                } else {
                    Log.d("NetworkConfiguration", "conversion");
                    if (netmaskToPrefix.containsKey(subnetMask)) {
                        networkConfig.setNetworkPrefix(netmaskToPrefix.get(subnetMask));
                        return netmaskToPrefix.get(subnetMask);
                    }
                }

            } catch (Exception e) {
                Log.e("NetworkConfiguration", "Exception: " + e);
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Same as the five-argument form with shouldApply set to false.
     */
    public void setNetwork(Context context, String accessToken, NetworkConfig networkResponse, Handler handler) {
        verifyToken(context, accessToken, handler,
                (verificationResult) -> setNetwork(context, networkResponse, handler, false));
    }

    /**
     * shouldApply is forwarded through the setup task to the service's setNetworkConfig.
     */
    public void setNetwork(Context context, String accessToken, NetworkConfig networkResponse, Handler handler, Boolean shouldApply) {
        verifyToken(context, accessToken, handler,
                (verificationResult) -> setNetwork(context, networkResponse, handler, shouldApply));
    }

    /**
     * A null config is only logged, so the handler gets no reply in that case. A config that fails
     * validation has already been answered by getNetworkConfigObject, which then returns null.
     */
    private void setNetwork(Context context, NetworkConfig networkConfig, Handler handler, Boolean shouldApply) {
        if (null != networkConfig) {
            JSONObject networkJsonObject = getNetworkConfigObject(networkConfig, handler);
            if (networkJsonObject != null) {
                processEloNetworkConfigSetup(context, networkJsonObject, handler, shouldApply);
            }
        } else {
            PrintLog.d("setNetworkConfig: NULL");
        }
    }

    /**
     * Builds the JSON entry passed to the service, with active fixed at "yes" and priority at "1".
     * Each IP field (static IP, gateway, DNS1, DNS2, proxy host) may be empty or a valid IPv4
     * address. The first field that is neither sends an "Invalid value for ..." message with
     * SET_NETWORK_RESPONSE_CODE and returns null. A JSONException also returns null, but without
     * sending a message.
     */
    private JSONObject getNetworkConfigObject(NetworkConfig networkResponse, Handler handler) {
        JSONObject networkConfigObject = null;
        try {
            networkConfigObject = new JSONObject();
            networkConfigObject.put("active", "yes");
            networkConfigObject.put("ssid_priority", "1");
            // network_type is left out entirely when no type is set, while a missing security type
            // is written as "".
            if (networkResponse.getNetworkType() != null)
                networkConfigObject.put("network_type", networkResponse.getNetworkType().getValue());

            networkConfigObject.put("ssid_security_type", (networkResponse.getSecurityType() != null) ? networkResponse.getSecurityType().getValue() : "");

            // check valid input for static IP
            String staticIp = networkResponse.getStaticIp();
            // Empty means no static IP. Both empty and valid values are written under the same
            // key.
            if (staticIp.isEmpty()) {
                networkConfigObject.put("static_ip", "");
            } else if (Network.isValidIpAddress(staticIp)) {
                networkConfigObject.put("static_ip", networkResponse.getStaticIp());
            } else {
                sendMessage(handler, SET_NETWORK_RESPONSE_CODE, "Invalid value for static ip");
                return null;
            }

            if (!networkResponse.getNetworkPrefix().isEmpty()) {
                Log.d("NetworkConfiguration", "not null");
                networkResponse.setNetworkPrefix(setNetmask(networkResponse, networkResponse.getNetworkPrefix()));
            }
            Log.d("NetworkConfiguration", "NETWORK PREFIX" + networkResponse.getNetworkPrefix());
            networkConfigObject.put("network_prefix", networkResponse.getNetworkPrefix());

            // check valid input for gateway
            String gateway = networkResponse.getGateway();
            if (gateway.isEmpty()) {
                networkConfigObject.put("gateway", "");
            } else if (Network.isValidIpAddress(gateway)) {
                networkConfigObject.put("gateway", networkResponse.getGateway());
            } else {
                sendMessage(handler, SET_NETWORK_RESPONSE_CODE, "Invalid value for gateway");
                return null;
            }

            // check valid input for DNS1
            String dns1 = networkResponse.getDns1();
            if (dns1.isEmpty()) {
                networkConfigObject.put("dns1", "");
            } else if (Network.isValidIpAddress(dns1)) {
                networkConfigObject.put("dns1", networkResponse.getDns1());
            } else {
                sendMessage(handler, SET_NETWORK_RESPONSE_CODE, "Invalid value for DNS1");

                return null;
            }

            // check valid input for DNS2
            String dns2 = networkResponse.getDns2();
            if (dns2.isEmpty()) {
                networkConfigObject.put("dns2", "");
            } else if (Network.isValidIpAddress(dns2)) {
                networkConfigObject.put("dns2", networkResponse.getDns2());
            } else {
                sendMessage(handler, SET_NETWORK_RESPONSE_CODE, "Invalid value for DNS2");
                return null;
            }

            // The name and the Wi-Fi and EAP credentials are copied as given, without checks.
            networkConfigObject.put("name", networkResponse.getName());
            networkConfigObject.put("ssid_password", networkResponse.getPassword());
            networkConfigObject.put("eap_identity", networkResponse.getEapIdentity());
            networkConfigObject.put("eap_password", networkResponse.getEapPassword());

            // check valid input for Proxy host
            String proxyHost = networkResponse.getProxyHost();
            if (proxyHost.isEmpty()) {
                networkConfigObject.put("ssid_proxy_host", "");
            } else if (Network.isValidIpAddress(proxyHost)) {
                networkConfigObject.put("ssid_proxy_host", networkResponse.getProxyHost());
            } else {
                sendMessage(handler, SET_NETWORK_RESPONSE_CODE, "Invalid value for Proxy Host");
                return null;
            }

            networkConfigObject.put("cert_alias", networkResponse.getCertAlias());
            // -1 marks no proxy port and is written as "". Any other port is written as its
            // decimal text, so 8080 becomes "8080".
            networkConfigObject.put("ssid_proxy_port", networkResponse.getProxyPort() == -1 ? "" : networkResponse.getProxyPort().toString());
            networkConfigObject.put("avoid_poor_wifi_connection", networkResponse.getAvoidPoorWifi() ? "yes" : "no");
            networkConfigObject.put("default_exclude", networkResponse.getDefaultExclude() ? "yes" : "no");

            if (networkResponse.getProxyExclusion() != null && !networkResponse.getProxyExclusion().isEmpty()) {
                // Several exclusions are joined with a comma and a space, so ["a.com", "b.com"]
                // becomes "a.com, b.com". A null or empty list is written as "".
                String proxyExclusionValue = TextUtils.join(", ", networkResponse.getProxyExclusion());
                if (proxyExclusionValue == null) {
                    proxyExclusionValue = "";
                }

                networkConfigObject.put("proxy_exclusion_list", proxyExclusionValue);
            } else {
                networkConfigObject.put("proxy_exclusion_list", "");
            }

            networkConfigObject.put("disable_open_network_notification", "");
            networkConfigObject.put("network_prefix", networkResponse.getNetworkPrefix());
            // is_SDK is stored as a JSON boolean, while the yes/no flags above are strings.
            networkConfigObject.put("is_SDK", true);
        } catch (JSONException e) {
            PrintLog.d("getNetworkObject: " + e.getMessage());
            return null;
        }

        return networkConfigObject;

    }

    /**
     * Wraps the network config into an array and hands it to {@link EloNetworkFileSetup}.
     *
     * @param context
     * @param networkConfigObject
     */
    private void processEloNetworkConfigSetup(Context context, JSONObject networkConfigObject, Handler handler, Boolean shouldApply) {
        // Reports a null config on the handler before any background work starts.
        if (networkConfigObject == null) {
            PrintLog.d("processEloNetworkConfigSetup error");
            sendMessage(handler, SET_NETWORK_RESPONSE_CODE, "Failure: network config is null");

            return;
        }

        // The config holds passwords, so only the network name is logged
        PrintLog.d("processEloNetworkConfigSetup :" + networkConfigObject.optString("name"));
        // The setup task passes an array of network entries to the service; here it always holds
        // exactly one.
        JSONArray networkConfigArray = new JSONArray();
        networkConfigArray.put(networkConfigObject);
        // Starts the setup on the shared executor and returns at once; the outcome arrives on the
        // handler later.
        new EloNetworkFileSetup(networkConfigArray, context, handler, shouldApply).execute();
    }

    /**
     * Returns true when the folder already exists or when mkdirs creates it along with any missing
     * parents. Returns false only when the folder is absent and cannot be created.
     */
    private boolean ensureWifiFolder() {
        File wifiDir = new File(wifiFolder);
        if (!wifiDir.exists()) {
            return wifiDir.mkdirs();
        }
        // Return true if the folder already exists or was successfully created
        return wifiDir.exists() || wifiDir.mkdirs();
    }

    /**
     * Describes the active connection for getNetwork. Wi-Fi and Ethernet get the service's
     * detailed text, and any other connected type gives "Connected to other Network". No active
     * network, or no ConnectivityManager, gives "Not connected to Any Network".
     */
    private String describeConnection(Context context) {
        PrintLog.d("getNetworkInfo");
        String msg = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected here.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                PrintLog.d("network type >>" + networkInfo.getType());
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        msg = fetchWifiInfo();
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        msg = fetchEthernetInfo();
                        break;
                    default:
                        msg = "Connected to other Network";
                }
            } else {
                PrintLog.d("No Internet Connection");
                msg = "Not connected to Any Network";
            }
        } else {
            PrintLog.d("Could not find connectivity manager");
            msg = "Not connected to Any Network";
        }

        return msg;
    }

    /**
     * Returns "" when unbound or when the remote call throws; fetchEthernetInfo below behaves the
     * same way.
     */
    private String fetchWifiInfo() {
        String wifiMessage = "";
        if (networkService != null) {
            try {
                wifiMessage = networkService.getWifiInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return wifiMessage;
    }

    private String fetchEthernetInfo() {
        String ethernetMessage = "";
        if (networkService != null) {
            try {
                ethernetMessage = networkService.getEthernetInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ethernetMessage;
    }

    /**
     * The creation result is only logged, so the config is applied even if the folder could not be
     * made. Returns whether the service applied it.
     */
    private boolean prepareFolderAndApply(boolean shouldApply) {
        File wifiDir = new File(wifiFolder);
        if (!wifiDir.exists()) {
            boolean wasSuccessful = wifiDir.mkdirs();
            PrintLog.v("createEloFolder: Creating " + wifiFolder + " [" + wasSuccessful + "]");
        } else {
            PrintLog.v(wifiDir.getPath() + " File Already Exist");
        }

        return applyNetworkConfig(shouldApply);
    }

    /**
     * Forwards the caller's flag to the service. Returns false when the service is not bound or
     * the call throws, so that call() reports a failure instead of success.
     */
    private boolean applyNetworkConfig(boolean shouldApply) {
        if (networkService != null) {
            try {
                // Success here means the remote call returned without throwing.
                networkService.setNetworkConfig(shouldApply);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * @param estConfig
     */
    private void installEstCertificate(Context context, ESTConfig estConfig, Handler handler) {
        // Validation runs on the executor. runEstRequest then queues a second task on the same
        // executor for the remote request.
        executor.execute(() -> {
            String alias = estConfig.getAlias();
            String url = estConfig.getUrl();
            String port = estConfig.getPort();
            String estUser = estConfig.getEstUsername();
            String estPass = estConfig.getEstPassword();
            String certPath = estConfig.getCertificateFilePath();
            Log.e("NetworkConfiguration", "file path ==>" + certPath);

            // Fields are checked in a fixed order, and only the first problem is reported. With
            // alias "a", an empty url and an empty port, the message is "Url empty". The file path
            // must end in ".pem", and "cert.PEM" fails because the check is case-sensitive.
            String message = "";
            if (TextUtils.isEmpty(alias)) {
                message = "Alias empty";
            } else if (TextUtils.isEmpty(url)) {
                message = "Url empty";
            } else if (TextUtils.isEmpty(port)) {
                message = "Port empty";
            } else if (TextUtils.isEmpty(estUser)) {
                message = "Est User empty";
            } else if (TextUtils.isEmpty(estPass)) {
                message = "Est Password empty";
            } else if (!certPath.endsWith(".pem")) {
                message = "Invalid file selected";
            }

            if (TextUtils.isEmpty(message)) {
                runEstRequest(context, estConfig, handler);
            } else {
                sendMessage(handler, SET_EST_CERTIFICATE_CODE, message);
            }
        });
    }

    /**
     * Sends the EST outcome with SET_EST_CERTIFICATE_CODE, then points certificateHandler at this
     * handler so that later install status broadcasts reach the same caller.
     */
    private void runEstRequest(Context context, ESTConfig estConfig, Handler handler) {
        executor.execute(() -> {
            boolean isSuccess;
            if (networkService != null) {
                try {
                    // If the remote call throws, the failure is reported too. The handler and
                    // receiver are still set up below.
                    isSuccess = networkService.processEstRequest(estConfig.getAlias(), estConfig.getUrl(), estConfig.getPort(), estConfig.getEstUsername(), estConfig.getEstPassword(), estConfig.getCertificateFilePath());
                    if (isSuccess) {
                        sendMessage(handler, SET_EST_CERTIFICATE_CODE, "EST server configuration done.");
                    } else {
                        sendMessage(handler, SET_EST_CERTIFICATE_CODE, "Failed to get certs from EST server.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(handler, SET_EST_CERTIFICATE_CODE, "Failed to get certs from EST server.");
                }
            } else {
                sendMessage(handler, SET_EST_CERTIFICATE_CODE, "Network Service is null");
            }
            this.certificateHandler = handler;
            // Runs whether the request succeeded, failed or found the service unbound.
            // registerInvalidActionReceiver comes from the parent chain.
            registerInvalidActionReceiver(context, handler);
        });
    }

    /**
     * Turns a service status into text through the table; for example, -118 gives "Priority must
     * be in between of 1 to 6".
     */
    private String getErrorMessage(int checkStatus) {
        String message = errorMessages.get(checkStatus);
        if (message == null) {
            message = "Unknown error";
        }

        return message;
    }

    /**
     * Makes sure the '/elo/wifi' folder exists, has the network service create the
     * network config file from the given array and then applies it.
     */
    private class EloNetworkFileSetup implements Callable<String> {
        /**
         * The entries to write, serialised to a JSON string when they are sent to the service.
         */
        final JSONArray networkConfigArray;
        /**
         * A weak reference does not keep the caller's context alive while the task waits. call()
         * skips the service work if the context has been collected.
         */
        private final WeakReference<Context> contextRef;
        private final Handler handler;
        private final Boolean applyFlag;

        /**
         * call() sets this on failure, and onPostExecute reads it on the main thread. An empty
         * value means there is nothing to report.
         */
        private String errorMessage = "";

        EloNetworkFileSetup(JSONArray networkConfigArray, Context context, Handler handler, Boolean shouldApply) {
            this.networkConfigArray = networkConfigArray;
            contextRef = new WeakReference<>(context);
            this.handler = handler;
            this.applyFlag = shouldApply;
        }

        /**
         * Wraps this task in a FutureTask and submits it to the shared executor.
         * processEloNetworkConfigSetup ignores the returned task.
         */
        private FutureTask execute() {
            FutureTask futureTask = new FutureTask(this);
            // Get a reusable ExecutorService instance
            ExecutorService executor = ExecutorServiceManager.getExecutorService();
            executor.submit(futureTask);

            //making sure it's not shutdown
            if (executor.isShutdown() || executor.isTerminated()) {
                Log.e("NetworkConfiguration", "ExecutorService is terminated. Cannot submit new tasks.");
                return futureTask;
            }

            return futureTask;
        }

        /**
         * Runs on the main thread after call() has set errorMessage, and reports a failure.
         */
        private void onPostExecute() {
            // Toast needs a thread with a Looper, which is why call() posts this method to the
            // main looper. Failures reach the handler here; success was already sent from call().
            Context context = contextRef.get();
            if (!TextUtils.isEmpty(errorMessage)) {
                PrintLog.d("onPostExecute: " + errorMessage);
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                sendMessage(handler, SET_NETWORK_RESPONSE_CODE, errorMessage);
            }
        }

        /**
         * Runs on the executor. A null entry array, or a folder that cannot be made, returns at
         * once without posting onPostExecute, so the handler hears nothing. Otherwise the service
         * writes the config file, and status 0 leads to apply and "Network Apply Success". Any
         * other status, a missing proxy, an apply failure or a RemoteException is stored in
         * errorMessage for onPostExecute.
         */
        @Override
        public String call() {
            PrintLog.i("EloNetworkFileSetup: background work in process");
            if (networkConfigArray == null) {
                PrintLog.e("EloNetworkFileSetup: mNetworkConfObjArray is null");
                return null;
            }

            // create "/elo/wifi" folder if it doesn't exists.
            boolean isFolderCreated = ensureWifiFolder();
            if (!isFolderCreated) {
                PrintLog.e("EloNetworkFileSetup: /elo/wifi creation failed");
                return null;
            }

            // When the context has been collected, the service work is skipped and onPostExecute
            // finds errorMessage empty.
            Context context = contextRef.get();
            if (context != null) {
                try {
                    if (networkService != null) {
                        // The config holds passwords, so only the entry count is logged
                        Log.d("NetworkConfiguration", "call: " + networkConfigArray.length());
                        // A status of 0 is treated as success. Negative values are mapped to text
                        // through errorMessages.
                        int checkStatus = networkService.createNetworkConfigFile(networkConfigArray.toString());
                        if (checkStatus == 0) {
                            PrintLog.i("EloNetworkFileSetup: processing EloSecure");
                            // The success message is sent from this background thread, while
                            // failures go through the main thread.
                            if (prepareFolderAndApply(applyFlag)) {
                                sendMessage(handler, SET_NETWORK_RESPONSE_CODE, "Network Apply Success");
                            } else {
                                errorMessage = "Network apply failed.";
                            }

                        } else {
                            String logMessage = getErrorMessage(checkStatus);
                            errorMessage = logMessage;
                            PrintLog.e("EloNetworkFileSetup: " + logMessage);
                        }
                        PrintLog.i("EloNetworkFileSetup: Network config file created successfully.");
                    } else {
                        String logMessage = "Network service is not available.";
                        errorMessage = logMessage;
                        PrintLog.e("EloNetworkFileSetup: " + logMessage);
                    }
                } catch (RemoteException remoteException) {
                    String logMessage = "RemoteException while creating network config file: " + remoteException.getMessage();
                    errorMessage = logMessage;
                    PrintLog.e("EloNetworkFileSetup: " + logMessage);
                }
            }

            // A new Handler on the main looper moves the failure report onto the main thread.
            new Handler(Looper.getMainLooper()).post(this::onPostExecute);
            return null;
        }

    }
}
