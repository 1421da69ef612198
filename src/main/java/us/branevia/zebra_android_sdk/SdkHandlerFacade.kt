/*
 * Declares the Zebra SDK operations the plugin uses, so that other code depends only on this
 * interface. RealSdkHandlerFacade supplies the SDK-backed version, and another implementation can
 * take its place.
 */
package us.branevia.zebra_android_sdk

import com.zebra.scannercontrol.BarCodeView
import com.zebra.scannercontrol.DCSSDKDefs
import com.zebra.scannercontrol.DCSScannerInfo
import com.zebra.scannercontrol.IDcsSdkApiDelegate
import java.util.ArrayList

/**
 * Thin facade over the Zebra SDK's `SDKHandler`. One method per SDK call we
 * use, so the handler can be swapped for another implementation.
 */
internal interface SdkHandlerFacade {
    /**
     * Registers the object that receives SDK callbacks.
     */
    fun setDelegate(delegate: IDcsSdkApiDelegate?)
    fun subscribeForEvents(notificationsMask: Int)
    fun setOperationalMode(mode: DCSSDKDefs.DCSSDK_MODE)
    fun enableAvailableScannersDetection(enable: Boolean)
    /**
     * Both list getters fill the list passed in instead of returning a new one.
     */
    fun getAvailableScannersList(into: java.util.ArrayList<DCSScannerInfo>)
    fun getActiveScannersList(into: java.util.ArrayList<DCSScannerInfo>)
    /**
     * Session and command calls return the SDK result as nullable, and the command executors write
     * their reply into outXml.
     */
    fun establishCommunicationSession(scannerId: Int): DCSSDKDefs.DCSSDK_RESULT?
    fun terminateCommunicationSession(scannerId: Int): DCSSDKDefs.DCSSDK_RESULT?
    fun enableAutomaticSessionReestablishment(enable: Boolean, scannerId: Int): DCSSDKDefs.DCSSDK_RESULT?
    fun executeCommandOpCodeInXMLForScanner(
        opCode: DCSSDKDefs.DCSSDK_COMMAND_OPCODE,
        inXml: String?,
        outXml: StringBuilder,
        scannerId: Int,
    ): DCSSDKDefs.DCSSDK_RESULT?

    fun executeSsiCommandOpCodeInXMLForScanner(
        opCode: DCSSDKDefs.DCSSDK_COMMAND_OPCODE,
        inXml: String?,
        outXml: StringBuilder,
        scannerId: Int,
    ): DCSSDKDefs.DCSSDK_RESULT?

    fun getUSBSNAPIWithImagingBarcode(): BarCodeView?
    fun close()
}
