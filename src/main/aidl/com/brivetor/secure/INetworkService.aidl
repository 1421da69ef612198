package com.brivetor.secure;

import com.brivetor.secure.IElosecureCallback;

/**
 * Binder contract for the device's network service, as called by Network. Holds only the methods
 * the SDK calls. Transaction codes follow the order below (readSystemProperty first, as in the
 * other secure services; the rest alphabetical).
 */
interface INetworkService {
    String readSystemProperty(String key);

    int createNetworkConfigFile(String data);
    String getDHCPServerHostName();
    String getEthernetInfo();
    boolean getEthernetState();
    /** Mac address of the named interface (eth0, eth1, wlan0). */
    String getMacAddress(String interfaceName);
    String getWifiInfo();
    boolean installLocalCertificate(String certPath, String certName, String certType, String userCertPwd);
    boolean processEstRequest(String alias, String url, String port, String estUsername, String estPassword, String certificateFilePath);
    void registerCallback(IElosecureCallback callback);
    boolean removeEstCertificate(String alias);
    void setEthernetState(boolean isEnabled);
    void setNetworkConfig(boolean shouldApply);
}
