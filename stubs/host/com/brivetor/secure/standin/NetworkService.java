// Stand-in for the secure app's NetworkService (com.brivetor.secure/.NetworkService): network settings kept in SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.put;
import static com.brivetor.secure.standin.SecureAppStandIn.store;

import com.brivetor.secure.IElosecureCallback;
import com.brivetor.secure.INetworkService;

import java.util.Arrays;

/**
 * MACs ("MacAddress:<interface>"), DHCP host and Wi-Fi/Ethernet info are what a test puts in the
 * store. Certificates are kept by name/alias; their result broadcasts are not sent.
 */
public class NetworkService extends INetworkService.Stub {
    @Override public String readSystemProperty(String key) { return get(key, ""); }
    @Override public int createNetworkConfigFile(String data) { put("NetworkConfigFile", data); return 0; }
    @Override public void setNetworkConfig(boolean shouldApply) { put("NetworkConfig", shouldApply); }
    @Override public String getDHCPServerHostName() { return get("DHCPServerHostName", ""); }
    @Override public String getEthernetInfo() { return get("EthernetInfo", ""); }
    @Override public String getWifiInfo() { return get("WifiInfo", ""); }
    @Override public boolean getEthernetState() { return get("EthernetState", false); }
    @Override public void setEthernetState(boolean isEnabled) { put("EthernetState", isEnabled); }
    @Override public String getMacAddress(String interfaceName) { return get("MacAddress:" + interfaceName, ""); }
    @Override public boolean installLocalCertificate(String certPath, String certName, String certType, String userCertPwd) { return put("LocalCertificate:" + certName, certPath); }
    @Override public boolean processEstRequest(String alias, String url, String port, String estUsername, String estPassword, String certificateFilePath) { return put("EstCertificate:" + alias, Arrays.asList(url, port)); }
    @Override public boolean removeEstCertificate(String alias) { return store().remove("EstCertificate:" + alias) != null; }
    @Override public void registerCallback(IElosecureCallback callback) { put("NetworkCallback", callback); }
}
