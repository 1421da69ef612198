/*
 * Enumerates the wired and wireless connection kinds, each with its config string.
 */
package com.cybetra.sdk.networkManager;

/**
 * This enum holds types of network connection
 */
public enum NetworkType {

    /**
     * getValue returns the value written as network_type in the network config.
     */
    LAN("lan"),
    WIFI("wifi");
    private final String value;
    private NetworkType(String value){
        this.value = value;
    }
    /**
     * WIFI gives "wifi" and LAN gives "lan".
     */
    public String getValue(){
        return this.value;
    }
}
