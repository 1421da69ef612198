// A stand-in for the scanner SDK (a device): the SDK's event listener.
package com.zebra.scannercontrol;

import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent;

/**
 * Receives the SDK's events. SDKHandler calls these on the thread of the call that caused the
 * event (see SimulatedScanners).
 */
public interface IDcsSdkApiDelegate {
    /** A scanner was attached (detection enabled). */
    void dcssdkEventScannerAppeared(DCSScannerInfo info);

    /** A scanner was detached (detection enabled). */
    void dcssdkEventScannerDisappeared(int scannerId);

    /** A session with the scanner was opened. */
    void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo info);

    /** The session with the scanner ended. */
    void dcssdkEventCommunicationSessionTerminated(int scannerId);

    /** The scanner read a barcode. */
    void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID);

    /** The scanner sent an image. */
    void dcssdkEventImage(byte[] imageData, int fromScannerID);

    /** The scanner sent a video frame. */
    void dcssdkEventVideo(byte[] videoFrame, int fromScannerID);

    /** The scanner sent binary data. */
    void dcssdkEventBinaryData(byte[] binaryData, int fromScannerID);

    /** Progress of a firmware update on the scanner. */
    void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event);

    /** A configuration update on the scanner. */
    void dcssdkEventConfigurationUpdate(ConfigurationUpdateEvent event);

    /** An auxiliary scanner appeared behind a scanner; newTopology is that scanner as it now stands. */
    void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner);
}
