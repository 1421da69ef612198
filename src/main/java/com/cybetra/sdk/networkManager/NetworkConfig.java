package com.cybetra.sdk.networkManager;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class represents the configuration of a network
 */
public class NetworkConfig {

    /**
     *  The type of network
     */
    private final NetworkType networkType;

    /**
     * Security type of network
     */
    private NetworkSecurityType securityType;

    /**
     * Name of network
     */
    private String name = "";

    /**
     * Password of network
     */
    private String password = "";

    /**
     * Host name of proxy
     */
    private String proxyHost = "";

    /**
     * Port of proxy
     */
    private Integer proxyPort = -1;

    /**
     * Static IP of network
     */
    private String staticIp = "";

    /**
     * Gateway of network
     */
    private String gateway = "";

    /**
     * Prefix of network
     */
    private String networkPrefix = "";

    /**
     * DNS 1 of network
     */
    private String dns1 = "";

    /**
     * DNS 2 of network
     */
    private String dns2 = "";

    /**
     * Proxy exclusion of network
     */
    private List proxyExclusion = new ArrayList();

    /**
     * Flag value of avoid wifi
     */
    private Boolean avoidPoorWifi = false;

    /**
     * Flag value of default exclude
     */
    private Boolean defaultExclude = false;

    /**
     * Alias name of network
     */
    private String certAlias = "";
    /**
     * EAP identity of network
     */
    private String eapIdentity = "";
    /**
     * EAP password of network
     */
    private String eapPassword = "";

    /**
     * Constructor of network
     * @param networkType type of network
     */
    public NetworkConfig(NetworkType networkType) {
        // Only the network type is set. Other fields keep their defaults: empty strings, proxy
        // port -1, both flags false, an empty exclusion list and a null security type. The type is
        // final and cannot change later.
        this.networkType = networkType;
    }

    /**
     * Returns flag value of avoid wifi
     * @return flag value of avoid wifi
     */
    public Boolean getAvoidPoorWifi() {
        // Returns the boxed value, which is null if null was passed to the setter. Unboxing it
        // then throws.
        return avoidPoorWifi;
    }

    /**
     * Returns alias name of certificate
     * @return alias name of certificate
     */
    public String getCertAlias() {
        return certAlias;
    }

    /**
     * Returns flag value of default exclude
     * @return flag value of default exclude
     */
    public Boolean getDefaultExclude() {
        // Same as avoidPoorWifi: false by default, null only if a caller sets null.
        return defaultExclude;
    }

    /**
     * Returns DNS1 of network
     * @return IP address of DNS1
     */
    public String getDns1() {
        return dns1;
    }

    /**
     * Returns DNS2 of network
     * @return IP address of DNS2
     */
    public String getDns2() {
        return dns2;
    }

    /**
     * Returns EAP identity of network
     * @return EAP identity of network
     */
    public String getEapIdentity() {
        return eapIdentity;
    }

    /**
     * Returns EAP password of network
     * @return EAP password of network
     */
    public String getEapPassword() {
        return eapPassword;
    }

    /**
     * Returns gateway of network
     * @return gateway IP address of network
     */
    public String getGateway() {
        return gateway;
    }

    /**
     * Returns network name
     * @return name of network
     */
    public String getName() {
        return name;
    }

    /**
     * Returns prefix of network
     * @return prefix of network
     */
    public String getNetworkPrefix() {
        return networkPrefix;
    }

    /**
     * Returns type of network
     * @return type of network
     */
    public NetworkType getNetworkType() {
        return networkType;
    }

    /**
     * Returns password of network
     * @return password of network
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns Proxy exclusion of network
     * @return proxy exclusion
     */
    public List<String> getProxyExclusion() {
        // Returns the stored list itself, not a copy, so changes made by the caller are seen here.
        // The field is a raw List, so the element type is not checked.
        return proxyExclusion;
    }

    /**
     * Returns proxy host of network
     * @return proxy host
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * Returns proxy port of network
     * @return proxy port
     */
    public Integer getProxyPort() {
        // -1 means no port was set. The value is null only if setProxyPort(null) was called.
        return proxyPort;
    }

    /**
     * Returns security type of network
     * @return security type of network
     */
    public NetworkSecurityType getSecurityType() {
        // Null unless given by setSecurityType or the four-argument constructor.
        return securityType;
    }

    /**
     * Returns static IP of network
     * @return static IP of network
     */
    public String getStaticIp() {
        return staticIp;
    }

    /**
     * Set flag value of avoid wifi
     * @param avoidPoorWifi value of flag
     */
    public void setAvoidPoorWifi(Boolean avoidPoorWifi) {
        this.avoidPoorWifi = avoidPoorWifi;
    }

    /**
     * Set certificate alias name to network
     * @param certAlias alias name of certificate
     */
    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    /**
     * Set flag value to default exclude
     * @param defaultExclude flag value of default exclude
     */
    public void setDefaultExclude(Boolean defaultExclude) {
        this.defaultExclude = defaultExclude;
    }

    /**
     * Sets IP to DNS1 of network
     * @param dns1 IP of DNS1
     */
    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    /**
     * Sets IP to DNS2 of network
     * @param dns2 IP of DNS2
     */
    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    /**
     * Sets EAP identity to network
     * @param eapIdentity EAP identity of network
     */
    public void setEapIdentity(String eapIdentity) {
        this.eapIdentity = eapIdentity;
    }

    /**
     * Sets EAP password to network
     * @param eapPassword EAP password of network
     */
    public void setEapPassword(String eapPassword) {
        this.eapPassword = eapPassword;
    }

    /**
     * Sets gateway to network
     * @param gateway gateway IP address of network
     */
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     * Sets name to network
     * @param name name of network
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets prefix to network
     * @param networkPrefix prefix of network
     */
    public void setNetworkPrefix(String networkPrefix) {
        this.networkPrefix = networkPrefix;
    }

    /**
     * Sets password to network
     * @param password password of network
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets exclusion to network
     * @param proxyExclusion proxy exclusion of network
     */
    public void setProxyExclusion(List<String> proxyExclusion) {
        // Stores the caller's list reference as is. Later edits to that list show through, and
        // null replaces the empty default.
        this.proxyExclusion = proxyExclusion;
    }

    /**
     * Sets host to proxy of network
     * @param proxyHost proxy host name of network
     */
    public void setProxyHost(String proxyHost) {
        // Stored without parsing. An empty string, the default, means no host was given.
        this.proxyHost = proxyHost;
    }

    /**
     * Sets proxy port to network
     * @param proxyPort proxy port of network
     */
    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Sets security type to network
     * @param securityType security type of network
     */
    public void setSecurityType(NetworkSecurityType securityType) {
        this.securityType = securityType;
    }

    /**
     * Sets static IP of network
     * @param staticIp static IP of network
     */
    public void setStaticIp(String staticIp) {
        // Stored as a plain string. Address format is not validated in this class.
        this.staticIp = staticIp;
    }

    /**
     * Constructor of network type certificate
     * @param networkType type of network
     * @param securityType security type of network
     * @param name name of network
     * @param password password of network
     */
    public NetworkConfig(NetworkType networkType, NetworkSecurityType securityType, String name, String password) {
        // Besides the type, only security type, name and password are set. Passing null for name
        // or password replaces the "" defaults with null.
        this.networkType = networkType;
        this.name = name;
        this.securityType = securityType;
        this.password = password;
    }
}
