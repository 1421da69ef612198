/*
 * Tests the scanner plug-in through the Pigeon calls of the second app's MainActivity engine, with
 * SimulatedScanners acting as the hardware. Each test resets SimulatedScanners, builds a fresh
 * activity and destroys it afterwards. As the assertions read it, a reply list holds the result at
 * index 0, or an error code string there when the call fails. Events the plug-in sends to Dart are
 * collected and read after dart.settle().
 */
package us.branevia.zebra_android_sdk

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_FU_EVENT_TYPE
import com.zebra.scannercontrol.SimulatedScanners
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import us.branevia.DartSide
import us.branevia.app.branevia_zebra_validate.MainActivity

/** The scanner plug-in as the second activity's engine registers it, called from the Dart side. */
@RunWith(RobolectricTestRunner::class)
class ZebraScannerPluginTest {
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var dart: DartSide

  @Before
  fun launch() {
    // Resetting first keeps scanners attached by an earlier test out of this one.
    SimulatedScanners.reset()
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    dart = DartSide(controller.get().flutterEngine)
  }

  @After
  fun close() {
    controller.destroy()
  }

  private fun initializeWithScanner() {
    // A successful initialize answers a one-element list holding null; the scanner is attached
    // afterwards, so its arrival also shows up as an onScannerAppeared event.
    assertEquals(listOf(null), dart.pigeon("initialize", OperationalMode.SNAPI))
    SimulatedScanners.attach(3, "Scanner 3", "DS8178", "S3", DCSSDK_CONNTYPE_USB_SNAPI)
  }

  @Test
  fun initializeTwiceInAnotherModeNeedsShutdownFirst() {
    // Calls made before initialize fail with ERR_SDK_NOT_INITIALIZED.
    assertEquals("ERR_SDK_NOT_INITIALIZED", dart.pigeon("getAvailableScanners")[0])
    assertEquals(listOf(null), dart.pigeon("initialize", OperationalMode.SNAPI))
    assertEquals(listOf(null), dart.pigeon("initialize", OperationalMode.SNAPI))
    // Repeating initialize in the same mode succeeds; another mode is refused with INVALID_PARAMS
    // until shutdown.
    assertEquals("INVALID_PARAMS", dart.pigeon("initialize", OperationalMode.USB_CDC)[0])
    assertEquals(listOf(null), dart.pigeon("shutdown"))
    assertEquals(listOf(null), dart.pigeon("initialize", OperationalMode.USB_CDC))
  }

  @Test
  fun attachedScannerIsListedAndItsComingAndGoingReachDart() {
    initializeWithScanner()
    val available = dart.pigeon("getAvailableScanners")[0] as List<*>
    val scanner = available.single() as ScannerInfoMsg
    // The id 3 passed to attach comes back as the Long 3L.
    assertEquals(3L, scanner.scannerId)
    assertEquals("DS8178", scanner.modelNumber)
    assertEquals(ConnectionType.USB_SNAPI, scanner.connectionType)
    SimulatedScanners.detach(3)
    dart.settle()
    // The appearance event carries a ScannerInfoMsg, the disappearance only the id.
    assertEquals(3L, (dart.eventsOf("onScannerAppeared").single()[0] as ScannerInfoMsg).scannerId)
    assertEquals(listOf(3L), dart.eventsOf("onScannerDisappeared").single())
  }

  @Test
  fun connectWaitsForTheSessionAndDisconnectEndsIt() {
    initializeWithScanner()
    // connect answers SUCCESS only once the session is up, after which the scanner lists as
    // active.
    assertEquals(listOf(SdkResult.SUCCESS), dart.pigeon("connect", 3L))
    val active = (dart.pigeon("getActiveScanners")[0] as List<*>).single() as ScannerInfoMsg
    assertTrue(active.isActive)
    assertEquals(listOf(SdkResult.SUCCESS), dart.pigeon("setAutoReconnect", 3L, true))
    // An id that is not attached, 9, answers SCANNER_NOT_AVAILABLE instead of failing.
    assertEquals(listOf(SdkResult.SCANNER_NOT_AVAILABLE), dart.pigeon("setAutoReconnect", 9L, true))
    assertEquals(listOf(SdkResult.SUCCESS), dart.pigeon("disconnect", 3L))
    assertEquals(listOf(emptyList<Any>()), dart.pigeon("getActiveScanners"))
    dart.settle()
    assertEquals(3L, (dart.eventsOf("onSessionEstablished").single()[0] as ScannerInfoMsg).scannerId)
    assertEquals(listOf(3L), dart.eventsOf("onSessionTerminated").single())
  }

  @Test
  fun commandsReachTheScannerAndUnknownOpcodesAreRefused() {
    initializeWithScanner()
    dart.pigeon("connect", 3L)
    val set = "<inArgs><scannerID>3</scannerID><cmdArgs><arg-xml><attrib_list><attribute><id>140</id>" +
      "<datatype>B</datatype><value>1</value></attribute></attrib_list></arg-xml></cmdArgs></inArgs>"
    // The set request stores attribute 140 with value 1; the trailing 3L matches the scannerID in
    // the XML.
    val stored = dart.pigeon("executeCommand", 3L, set, 3L)[0] as CommandResultMsg
    assertEquals(SdkResult.SUCCESS, stored.result)
    val get = "<inArgs><scannerID>3</scannerID><cmdArgs><arg-xml><attrib_list>140</attrib_list></arg-xml></cmdArgs></inArgs>"
    val read = dart.pigeon("executeSsiCommand", 2L, get, 3L)[0] as CommandResultMsg
    assertEquals(SdkResult.SUCCESS, read.result)
    // Reading attribute 140 back with opcode 2 through executeSsiCommand returns it inside outXml.
    assertTrue(read.outXml!!.contains("<attribute><id>140</id><value>1</value></attribute>"))
    assertEquals("INVALID_PARAMS", dart.pigeon("executeCommand", 999L, get, 3L)[0])
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun pairingBarcodeIsAPngOfTheRequestedSizeAndNeedsAnActivity() {
    dart.pigeon("initialize", OperationalMode.SNAPI)
    // Native graphics lets the bitmap encode into real PNG bytes: the PNG signature sits at offset
    // 0, and the IHDR width and height at 16 and 20, here 200 by 80.
    val png = ByteBuffer.wrap(dart.pigeon("getSnapiPairingBarcodePng", 200L, 80L)[0] as ByteArray)
    assertEquals(0x89504E47.toInt(), png.getInt(0))
    assertEquals(200, png.getInt(16))
    assertEquals(80, png.getInt(20))
    controller.get().flutterEngine.detachFromActivity()
    // Once the engine is detached from its activity, the same call answers ERR_NO_ACTIVITY.
    assertEquals("ERR_NO_ACTIVITY", dart.pigeon("getSnapiPairingBarcodePng", 200L, 80L)[0])
  }

  @Test
  fun scanAndFirmwareProgressOfAConnectedScannerReachDart() {
    initializeWithScanner()
    dart.pigeon("connect", 3L)
    SimulatedScanners.scan(3, "0123456789".toByteArray(), 11)
    SimulatedScanners.firmwareUpdate(3, DCSSDK_FU_EVENT_TYPE.PROGRESS, 50, 200)
    dart.settle()
    // The third value, 25, is 50 of 200 expressed as a percentage.
    assertEquals(listOf(3L, 1L, 25L, "PROGRESS"), dart.eventsOf("onFirmwareUpdate").single())
    val barcode = dart.eventsOf("onBarcode").single()[0] as BarcodeEventMsg
    assertEquals(3L, barcode.fromScannerId)
    assertArrayEquals("0123456789".toByteArray(), barcode.data)
    // The type 11 given to scan arrives unchanged as 11L.
    assertEquals(11L, barcode.type)
  }
}
