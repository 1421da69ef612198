package us.branevia.app

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI
import com.zebra.scannercontrol.SimulatedScanners
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import us.branevia.DartSide
import us.branevia.app.branevia_zebra_validate.MainActivity
import us.branevia.zebra_android_sdk.OperationalMode

/**
 * The program's start (README): launches the activity as Android would, attaches a simulated
 * scanner, then plays the Dart side and prints each reply and each event that reaches Dart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart = DartSide(activity.flutterEngine)
    SimulatedScanners.attach(1, "Scanner 1", "DS8178", "S1", DCSSDK_CONNTYPE_USB_SNAPI)

    println("initialize(SNAPI) -> ${dart.pigeon("initialize", OperationalMode.SNAPI)}")
    println("getAvailableScanners -> ${dart.pigeon("getAvailableScanners")}")
    println("connect(1) -> ${dart.pigeon("connect", 1L)}")
    val getAll = "<inArgs><scannerID>1</scannerID></inArgs>"
    println("executeCommand(RSM_ATTR_GETALL) -> ${dart.pigeon("executeCommand", 1L, getAll, 1L)}")
    val png = dart.pigeon("getSnapiPairingBarcodePng", 240L, 80L)[0] as ByteArray
    println("getSnapiPairingBarcodePng(240, 80) -> ${png.size} bytes of PNG")
    SimulatedScanners.scan(1, "4006381333931".toByteArray(), 11)
    dart.settle()
    for ((method, args) in dart.events) {
      println("event to Dart: $method ${args.map { if (it is ByteArray) String(it) else it }}")
    }
  }
}
