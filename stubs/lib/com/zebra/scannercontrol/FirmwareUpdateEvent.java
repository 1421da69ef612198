// A stand-in for the scanner SDK (a device): a firmware-update progress event.
package com.zebra.scannercontrol;

/**
 * One step of a firmware update: which scanner, what stage, and how many records of how many are done.
 */
public class FirmwareUpdateEvent {
    private final DCSScannerInfo scannerInfo;
    private final DCSSDKDefs.DCSSDK_FU_EVENT_TYPE eventType;
    private final int currentRecord;
    private final int maxRecords;

    FirmwareUpdateEvent(DCSScannerInfo scannerInfo, DCSSDKDefs.DCSSDK_FU_EVENT_TYPE eventType, int currentRecord,
                        int maxRecords) {
        this.scannerInfo = scannerInfo;
        this.eventType = eventType;
        this.currentRecord = currentRecord;
        this.maxRecords = maxRecords;
    }

    public DCSScannerInfo getScannerInfo() {
        return scannerInfo;
    }

    public DCSSDKDefs.DCSSDK_FU_EVENT_TYPE getEventType() {
        return eventType;
    }

    /** Records written so far. */
    public int getCurrentRecord() {
        return currentRecord;
    }

    /** Records in the whole update. */
    public int getMaxRecords() {
        return maxRecords;
    }
}
