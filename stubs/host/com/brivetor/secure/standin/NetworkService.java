// Stand-in for the secure app's NetworkService (com.brivetor.secure/.NetworkService): network settings kept in SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.put;
import static com.brivetor.secure.standin.SecureAppStandIn.store;

import android.content.Intent;

import com.brivetor.secure.IElosecureCallback;
import com.brivetor.secure.INetworkService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * MACs ("MacAddress:<interface>"), DHCP host and Wi-Fi/Ethernet info are what a test puts in the
 * store. A network config file is kept when each entry names its type (lan/wifi, else -120) and a
 * Wi-Fi entry its name (else -112). Certificates are kept by name/alias and answered with the
 * device app's result broadcasts: a local install starts (1000), then succeeds (1001) when the
 * file exists (-1003) and the type is ca/user (-1005); an EST enrolment succeeds when its CA file
 * exists.
 */
public class NetworkService extends INetworkService.Stub {
    @Override public String readSystemProperty(String key) { return get(key, ""); }
    @Override public void setNetworkConfig(boolean shouldApply) { put("NetworkConfig", shouldApply); }
    @Override public String getDHCPServerHostName() { return get("DHCPServerHostName", ""); }
    @Override public String getEthernetInfo() { return get("EthernetInfo", ""); }
    @Override public String getWifiInfo() { return get("WifiInfo", ""); }
    @Override public boolean getEthernetState() { return get("EthernetState", false); }
    @Override public void setEthernetState(boolean isEnabled) { put("EthernetState", isEnabled); }
    @Override public String getMacAddress(String interfaceName) { return get("MacAddress:" + interfaceName, ""); }
    @Override public boolean removeEstCertificate(String alias) { return store().remove("EstCertificate:" + alias) != null; }
    @Override public void registerCallback(IElosecureCallback callback) { put("NetworkCallback", callback); }

    @Override
    public int createNetworkConfigFile(String data) {
        try {
            JSONArray entries = new JSONArray(data);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String type = entry.optString("network_type");
                if (!type.equalsIgnoreCase("lan") && !type.equalsIgnoreCase("wifi")) return -120;
                if (type.equalsIgnoreCase("wifi") && entry.optString("name").isEmpty()) return -112;
            }
        } catch (JSONException e) {
            return -100;
        }
        put("NetworkConfigFile", data);
        return 0;
    }

    @Override
    public boolean installLocalCertificate(String certPath, String certName, String certType, String userCertPwd) {
        send(new Intent("com.brivetor.secure.action.RESPONSE_INSTALL_WIFI_CERTIFICATE").putExtra("responseCode", 1000));
        int status = certPath == null || !new File(certPath).isFile() ? -1003
                : !"ca".equals(certType) && !"user".equals(certType) ? -1005 : 1001;
        if (status == 1001) put("LocalCertificate:" + certName, certPath);
        send(new Intent("com.brivetor.secure.action.RESPONSE_INSTALL_WIFI_CERTIFICATE").putExtra("responseCode", status));
        return status == 1001;
    }

    @Override
    public boolean processEstRequest(String alias, String url, String port, String estUsername, String estPassword, String certificateFilePath) {
        boolean enrolled = new File(certificateFilePath).isFile();
        if (enrolled) put("EstCertificate:" + alias, Arrays.asList(url, port));
        send(new Intent("android.intent.action.ELO_SILENT_CERT_INSTALL_STATUS")
                .putExtra("result", enrolled ? "1" : "0").putExtra("message", alias));
        return enrolled;
    }

    /** Sends the device app's result broadcast to the app. */
    private static void send(Intent result) {
        SecureAppStandIn.broadcast(RuntimeEnvironment.getApplication(), result);
    }
}
