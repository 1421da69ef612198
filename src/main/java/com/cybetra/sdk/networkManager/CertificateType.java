/*
 * Enumerates the certificate kinds, each paired with the type string used for it.
 */
package com.cybetra.sdk.networkManager;

/**
 * This enum holds types of certificate that installLocalCertificate accepts
 */
public enum CertificateType {

    /**
     * CertificateConfig parcels the ordinal, so new constants go at the end. getValue is the type
     * string sent to the network service.
     */
    CA("ca"),
    USER("user");
    private final String value;
    private CertificateType(String value){
        this.value = value;
    }
    /**
     * Returns the lower-case string given to the constant; for example, USER gives "user".
     */
    public String getValue(){
        return this.value;
    }
}
