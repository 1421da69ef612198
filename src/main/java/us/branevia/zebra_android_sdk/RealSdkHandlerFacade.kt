/*
 * Implements SdkHandlerFacade by forwarding each call to one SDKHandler that is built from the
 * given Context when the facade is constructed. Arguments, output lists and result codes pass
 * through unchanged, and the facade adds no state or checks of its own. Callers such as
 * PairingBarcodeRenderer depend only on the interface.
 */
package us.branevia.zebra_android_sdk

import android.content.Context
import com.zebra.scannercontrol.BarCodeView
import com.zebra.scannercontrol.DCSSDKDefs
import com.zebra.scannercontrol.DCSScannerInfo
import com.zebra.scannercontrol.IDcsSdkApiDelegate
import com.zebra.scannercontrol.SDKHandler
import java.util.ArrayList

/**
 * Thin wrapper around [SDKHandler]. One method per SDK call we use.
 *
 * The [Context] is forwarded to [SDKHandler]'s constructor.
 */
internal class RealSdkHandlerFacade(
    context: Context,
) : SdkHandlerFacade {

    /**
     * This handler is created eagerly in the constructor, so building the facade also builds the
     * SDK handler, and every method below uses this one instance.
     */
    private val handler: SDKHandler = SDKHandler(context, true)

    override fun setDelegate(delegate: IDcsSdkApiDelegate?) {
        handler.dcssdkSetDelegate(delegate)
    }

    override fun subscribeForEvents(notificationsMask: Int) {
        handler.dcssdkSubsribeForEvents(notificationsMask)
    }

    override fun setOperationalMode(mode: DCSSDKDefs.DCSSDK_MODE) {
        handler.dcssdkSetOperationalMode(mode)
    }

    override fun enableAvailableScannersDetection(enable: Boolean) {
        handler.dcssdkEnableAvailableScannersDetection(enable)
    }

    /**
     * The caller supplies the list, and the scanners are read back from that list after the call
     * rather than from a return value.
     */
    override fun getAvailableScannersList(into: ArrayList<DCSScannerInfo>) {
        handler.dcssdkGetAvailableScannersList(into)
    }

    override fun getActiveScannersList(into: ArrayList<DCSScannerInfo>) {
        handler.dcssdkGetActiveScannersList(into)
    }

    /**
     * The result may be null and is returned as is, without mapping it to SdkResult.
     */
    override fun establishCommunicationSession(scannerId: Int): DCSSDKDefs.DCSSDK_RESULT? =
        handler.dcssdkEstablishCommunicationSession(scannerId)

    override fun terminateCommunicationSession(scannerId: Int): DCSSDKDefs.DCSSDK_RESULT? =
        handler.dcssdkTerminateCommunicationSession(scannerId)

    override fun enableAutomaticSessionReestablishment(enable: Boolean, scannerId: Int): DCSSDKDefs.DCSSDK_RESULT? =
        handler.dcssdkEnableAutomaticSessionReestablishment(enable, scannerId)

    /**
     * The SDK writes the response XML into outXml, which the caller owns and reads after this
     * returns.
     */
    override fun executeCommandOpCodeInXMLForScanner(
        opCode: DCSSDKDefs.DCSSDK_COMMAND_OPCODE,
        inXml: String?,
        outXml: StringBuilder,
        scannerId: Int,
    ): DCSSDKDefs.DCSSDK_RESULT? = handler.dcssdkExecuteCommandOpCodeInXMLForScanner(
        opCode, inXml, outXml, scannerId,
    )

    /**
     * This has the same shape as the command call above but goes to the SDK's SSI variant.
     */
    override fun executeSsiCommandOpCodeInXMLForScanner(
        opCode: DCSSDKDefs.DCSSDK_COMMAND_OPCODE,
        inXml: String?,
        outXml: StringBuilder,
        scannerId: Int,
    ): DCSSDKDefs.DCSSDK_RESULT? = handler.dcssdkExecuteSSICommandOpCodeInXMLForScanner(
        opCode, inXml, outXml, scannerId,
    )

    /**
     * PairingBarcodeRenderer calls this on the main thread and reports null as
     * ERR_SDK_NOT_INITIALIZED.
     */
    override fun getUSBSNAPIWithImagingBarcode(): BarCodeView? =
        handler.dcssdkGetUSBSNAPIWithImagingBarcode()

    // Closing disables the SDK's operational mode.
    override fun close() {
        handler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED)
    }
}
