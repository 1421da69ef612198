/*
 * Lists the network security types, each tied to a fixed lowercase string that getValue returns.
 */
package com.cybetra.sdk.networkManager;

/**
 * This enum holds security types of network connection
 */
public enum NetworkSecurityType {

    WEP("wep"),
    WPA("wpa"),
    OPEN("open"),
    WPA2("wpa2"),
    EAP_PEAP("eap_peap"),
    EAP_PWD("eap_pwd"),
    EAP_TTLS("eap_ttls"),
    EAP_TLS("eap_tls");
    /**
     * Fixed at construction; it matches the constant's name in lowercase.
     */
    private final String value;
    private NetworkSecurityType(String value){
        this.value = value;
    }
    public String getValue(){
        return this.value;
    }
}
