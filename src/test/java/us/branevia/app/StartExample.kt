/*
 * Runs the whole app once under Robolectric with native graphics and prints what the Dart side
 * gets back, asserting nothing. It sets up SecureAppStandIn and CloudStandIn and bundles a token.
 * It then builds the kiosk MainActivity and sends both method-channel calls and scanner calls
 * through one DartSide bound to that activity's engine, so one engine serves both kinds of call.
 */
package us.branevia.app

import com.brivetor.secure.standin.SecureAppStandIn
import com.cybetra.standin.CloudStandIn
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI
import com.zebra.scannercontrol.SimulatedScanners
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import us.branevia.DartSide
import us.branevia.app.zebra_validator.MainActivity
import us.branevia.zebra_android_sdk.OperationalMode

/**
 * The program's start (README): registers the device's secure app and the cloud, bundles a test
 * token, launches the kiosk app as Android would, then plays the Dart side and prints each reply and
 * each event that reaches Dart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    SecureAppStandIn.install(app)
    CloudStandIn.start()
    // The finally stops CloudStandIn even when a call throws, so a failed run does not leave it
    // running.
    try {
      // The token is bundled before the activity is built, the same order every test keeps where
      // verifyToken should answer true.
      CloudStandIn.bundleJwt(app, CloudStandIn.jwt("user-1", "org-1"))
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      val dart = DartSide(activity.flutterEngine)

      println("kiosk isDeviceOwner -> ${dart.method("branevia/kiosk", "isDeviceOwner")}")
      println("elo verifyToken -> ${dart.method("branevia/elo", "verifyToken")}")
      println("elo setBrightness(180) -> ${dart.method("branevia/elo", "setBrightness", mapOf("value" to 180))}")
      println("elo getBrightness -> ${dart.method("branevia/elo", "getBrightness")}")
      val apk = File(app.cacheDir, "update.apk").apply { writeBytes("PK-update".toByteArray()) }
      println("kiosk_installer installApk(${apk.name}) -> " +
        dart.method("branevia/kiosk_installer", "installApk", mapOf("path" to apk.path)))

      // Scanner 1 is attached before initialize, and its id 1 is the one that connect and the
      // scannerID inside getAll refer to.
      SimulatedScanners.attach(1, "Scanner 1", "DS8178", "S1", DCSSDK_CONNTYPE_USB_SNAPI)
      println("initialize(SNAPI) -> ${dart.pigeon("initialize", OperationalMode.SNAPI)}")
      println("getAvailableScanners -> ${dart.pigeon("getAvailableScanners")}")
      println("connect(1) -> ${dart.pigeon("connect", 1L)}")
      val getAll = "<inArgs><scannerID>1</scannerID></inArgs>"
      println("executeCommand(RSM_ATTR_GETALL) -> ${dart.pigeon("executeCommand", 1L, getAll, 1L)}")
      val png = dart.pigeon("getSnapiPairingBarcodePng", 240L, 80L)[0] as ByteArray
      println("getSnapiPairingBarcodePng(240, 80) -> ${png.size} bytes of PNG")
      SimulatedScanners.scan(1, "4006381333931".toByteArray(), 11)
      // settle lets queued events reach dart.events before they are printed; byte arrays such as
      // barcode data become strings only for printing.
      dart.settle()
      for ((method, args) in dart.events) {
        println("event to Dart: $method ${args.map { if (it is ByteArray) String(it) else it }}")
      }
    } finally {
      CloudStandIn.stop()
    }
  }
}
