// A stand-in for the scanner SDK (a device): what the SDK tells about one scanner.
package com.zebra.scannercontrol;

import java.util.Map;

/**
 * A snapshot of one scanner as an SDKHandler sees it.
 */
public class DCSScannerInfo {
    private final int scannerID;
    private final String scannerName;
    private final String scannerModel;
    private final String scannerHWSerialNumber;
    private final DCSSDKDefs.DCSSDK_CONN_TYPES connectionType;
    private final boolean active;
    private final boolean autoCommunicationSessionReestablishment;
    private final Map<Integer, DCSScannerInfo> auxiliaryScanners;

    DCSScannerInfo(int scannerID, String scannerName, String scannerModel, String scannerHWSerialNumber,
                   DCSSDKDefs.DCSSDK_CONN_TYPES connectionType, boolean active,
                   boolean autoCommunicationSessionReestablishment, Map<Integer, DCSScannerInfo> auxiliaryScanners) {
        this.scannerID = scannerID;
        this.scannerName = scannerName;
        this.scannerModel = scannerModel;
        this.scannerHWSerialNumber = scannerHWSerialNumber;
        this.connectionType = connectionType;
        this.active = active;
        this.autoCommunicationSessionReestablishment = autoCommunicationSessionReestablishment;
        this.auxiliaryScanners = auxiliaryScanners;
    }

    public int getScannerID() {
        return scannerID;
    }

    public String getScannerName() {
        return scannerName;
    }

    public String getScannerModel() {
        return scannerModel;
    }

    public String getScannerHWSerialNumber() {
        return scannerHWSerialNumber;
    }

    public DCSSDKDefs.DCSSDK_CONN_TYPES getConnectionType() {
        return connectionType;
    }

    /** True when the handler that made this snapshot holds a session with the scanner. */
    public boolean isActive() {
        return active;
    }

    /** True when that handler re-opens the session whenever the scanner is attached again. */
    public boolean isAutoCommunicationSessionReestablishment() {
        return autoCommunicationSessionReestablishment;
    }

    /** The scanners attached behind this one, by id (empty when none). */
    public Map<Integer, DCSScannerInfo> getAuxiliaryScanners() {
        return auxiliaryScanners;
    }
}
