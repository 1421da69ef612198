/*
 * Tests the branevia/elo channel of the kiosk MainActivity end to end. Before each test
 * SecureAppStandIn is installed and CloudStandIn started; a test may then bundle a token, build
 * the activity and call the channel through DartSide. Device calls work only after verifyToken has
 * connected the services. The settings they write land in the map from SecureAppStandIn.store(),
 * which the tests read and also seed directly. Failures come back as FlutterException codes such
 * as not_connected and bad_args.
 */
package us.branevia.app.zebra_validator

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.brivetor.secure.standin.SecureAppStandIn
import com.cybetra.sdk.MainLooper
import com.cybetra.standin.CloudStandIn
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import us.branevia.DartSide

/** The `branevia/elo` channel: the device SDK session through the secure-app and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
class EloSdkManagerTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Device settings keyed by name such as "Brightness": tests assert on what channel calls wrote
   * and seed values the channel then reads back.
   */
  private val store = SecureAppStandIn.store()

  @Before
  fun standIns() {
    SecureAppStandIn.install(app)
    CloudStandIn.start()
  }

  @After
  fun stopCloud() {
    CloudStandIn.stop()
  }

  /**
   * Each call builds and sets up a fresh MainActivity, so every launch starts without a verified
   * session.
   */
  private fun launch() = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)

  private fun DartSide.elo(name: String, vararg args: Pair<String, Any?>) = method(MainActivity.CHANNEL_ELO, name, mapOf(*args))

  /**
   * Yields only the error code of the FlutterException the call must throw; the test fails if the
   * call answers normally.
   */
  private fun DartSide.eloError(name: String, vararg args: Pair<String, Any?>) =
    assertThrows(FlutterException::class.java) { elo(name, *args) }.code

  /** Launches with a token the cloud stand-in accepts and verifies it. */
  private fun verified(): DartSide {
    CloudStandIn.bundleJwt(app, CloudStandIn.jwt("user-1", "org-1"))
    return launch().also { assertEquals(true, it.elo("verifyToken")) }
  }

  @Test
  fun withoutABundledTokenVerifyAnswersFalse() {
    val dart = launch()
    assertEquals(false, dart.elo("verifyToken"))
    assertEquals(false, dart.elo("isTokenValid"))
  }

  @Test
  fun anAcceptedTokenConnectsTheServices() {
    CloudStandIn.bundleJwt(app, CloudStandIn.jwt("user-1", "org-1"))
    val dart = launch()
    // isTokenValid stays false until verifyToken has run, even with an acceptable token bundled.
    assertEquals(false, dart.elo("isTokenValid"))
    assertEquals(true, dart.elo("verifyToken"))
    assertEquals(true, dart.elo("isTokenValid"))
  }

  @Test
  fun aTokenTheCloudRefusesAnswersFalse() {
    // One extra character gives a token CloudStandIn rejects, and verify then answers false
    // instead of throwing.
    CloudStandIn.bundleJwt(app, CloudStandIn.jwt("user-1", "org-1") + "x")
    val dart = launch()
    assertEquals(false, dart.elo("verifyToken"))
    assertEquals(false, dart.elo("isTokenValid"))
  }

  @Test
  fun aTokenTheDeviceRefusesAnswersFalse() {
    // refuse is set before launch, so the rejection comes from the device side while the cloud
    // would accept the token.
    SecureAppStandIn.refuse(app)
    CloudStandIn.bundleJwt(app, CloudStandIn.jwt("user-1", "org-1"))
    val dart = launch()
    assertEquals(false, dart.elo("verifyToken"))
    assertEquals(false, dart.elo("isTokenValid"))
  }

  @Test
  fun aVerifyWhileOneIsInFlightAnswersAtOnceAndTheFirstIsStillAnswered() {
    CloudStandIn.bundleJwt(app, CloudStandIn.jwt("user-1", "org-1"))
    // EloSdkManager is driven directly with a hand-made Result so that the order of the two
    // answers can be recorded.
    val elo = EloSdkManager(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    val answers = mutableListOf<Any?>()
    val result = object : MethodChannel.Result {
      override fun success(value: Any?) { answers.add(value) }
      override fun error(code: String, message: String?, details: Any?) { answers.add(code) }
      override fun notImplemented() {}
    }
    elo.verifyToken(result)
    elo.verifyToken(result)
    // Waits until both replies are in: the second verify answers false at once while the first is
    // still in flight, and the first then answers true, giving [false, true].
    MainLooper.await { answers.size == 2 }
    assertEquals(listOf(false, true), answers)
    assertEquals(3, shadowOf(app).boundServiceConnections.size)
  }

  @Test
  fun deviceCallsBeforeVerifyAnswerNotConnected() {
    val dart = launch()
    val calls = listOf(
      "setBacklightTimeout", "setHomeButton", "setBarcodeReaderEnabled", "setNtpServerUrl", "getNtpServerUrl",
      "setNtpPollInterval", "getNtpPollInterval", "setAutoDateTime", "setDateTime", "setPowerButton", "silentReboot",
      "setScreenWakeUp", "wakeupScreen", "setBrightness", "getBrightness", "setNavigationBar", "setStatusBar",
      "setIdleModeTile", "setIdleMode", "getAutoIdleMode", "getAutoAllowUsb", "setAutoAllowUsb", "triggerScan",
      "setTimeFormat24", "setGrantAllAppPermissions", "setInstallAllAppPermissions", "getAttachedPeripheralDetails",
      "whitelistUsbDevices", "setAppAutostartPinned", "removeAppAutostartPinned", "getAppAutoStartPinnedStatus",
    )
    // The first argument is the assertion message, so a failure names the call that answered
    // differently.
    for (call in calls) assertEquals(call, "not_connected", dart.eloError(call))
    assertEquals("not_connected", dart.eloError("setDeviceOwner", "packageName" to "p", "className" to "p.Admin"))
    // Without className the answer is bad_args, although the session is unverified here too, so
    // arguments are checked before the connection.
    assertEquals("bad_args", dart.eloError("setDeviceOwner", "packageName" to "p"))
    // factoryReset is not handled at all: it comes back as DartSide.NOT_IMPLEMENTED, not as an
    // error code.
    assertEquals(DartSide.NOT_IMPLEMENTED, dart.elo("factoryReset"))
  }

  @Test
  fun settingsRoundTripThroughTheDevice() {
    val dart = verified()
    assertEquals(true, dart.elo("setBrightness", "value" to 120))
    assertEquals(120, dart.elo("getBrightness"))
    assertEquals(true, dart.elo("setNtpServerUrl", "url" to "time.example.org"))
    assertEquals("time.example.org", dart.elo("getNtpServerUrl"))
    assertEquals(true, dart.elo("setNtpPollInterval", "interval" to 900_000))
    // The interval goes in as an Int and comes back as the Long 900_000L, while brightness comes
    // back as the Int it was given.
    assertEquals(900_000L, dart.elo("getNtpPollInterval"))
    assertEquals(true, dart.elo("setAutoAllowUsb", "enable" to true))
    assertEquals(true, dart.elo("getAutoAllowUsb"))
    assertEquals(true, dart.elo("setIdleMode", "enable" to true))
    assertEquals(true, dart.elo("getAutoIdleMode"))
  }

  @Test
  fun otherSystemCallsAnswerAsTheManagerSaysWithTheChannelDefaults() {
    val dart = verified()
    // These calls carry no arguments, so each stores the channel's default, checked below:
    // brightness 255, date-time 0L, home, power and barcode-reader switches false, the rest true.
    for (call in listOf("setBrightness", "setAutoDateTime", "setTimeFormat24", "setHomeButton", "setPowerButton",
        "setBarcodeReaderEnabled", "setDateTime", "triggerScan", "wakeupScreen", "setInstallAllAppPermissions")) {
      assertEquals(call, true, dart.elo(call))
    }
    assertEquals(255, store["Brightness"])
    assertEquals(true, store["AutoDateTime"])
    assertEquals(true, store["TimeFormat"])
    assertEquals(false, store["HomeButton"])
    assertEquals(false, store["PowerButton"])
    assertEquals(false, store["BarcodeReader"])
    assertEquals(0L, store["DateTime"])
    assertEquals(true, store["scanBarcodeReader"])
    assertEquals(true, store["InstallAllAppPermission"])
    // Unlike the calls above, setNtpPollInterval without an interval answers false.
    assertEquals(false, dart.elo("setNtpPollInterval"))
    assertEquals(true, dart.elo("setBacklightTimeout", "timeout" to 30))
    assertEquals(30, store["BacklightTimeOut"])
    assertEquals(true, dart.elo("silentReboot", "delaySeconds" to 5))
    assertEquals(5, store["silentReboot"])
    assertEquals(true, dart.elo("setDeviceOwner", "packageName" to app.packageName, "className" to KioskAdminReceiver::class.java.name))
    assertEquals(app.packageName, store["DeviceOwner"])

    // Bars, tiles and grants need the device's standard-Android mode.
    assertEquals(false, dart.elo("setStatusBar", "enable" to true))
    assertEquals(-2, dart.elo("setIdleModeTile", "enable" to true))
    assertEquals(true, dart.elo("setNavigationBar"))
    assertEquals(true, dart.elo("setGrantAllAppPermissions"))
    // The elvis passes only when neither key was written, so both calls answered true without
    // storing anything.
    assertEquals(null, store["NavigationBar"] ?: store["GrantAllAppPermission"])
    // Seeding this key with the string "true" switches the device to standard-Android mode for the
    // calls that follow.
    store["persist.sys.stdandroid"] = "true"
    assertEquals(true, dart.elo("setStatusBar", "enable" to true))
    assertEquals(0, dart.elo("setIdleModeTile", "enable" to true))
    assertEquals(true, dart.elo("setNavigationBar"))
    assertEquals(true, dart.elo("setGrantAllAppPermissions"))
    // setNavigationBar still has no arguments, so NavigationBar is stored as false while the other
    // three are true.
    assertEquals(listOf(true, true, false, true),
      listOf("StatusBar", "IdleModeTile", "NavigationBar", "GrantAllAppPermission").map { store[it] })

    ShadowBuild.setModel("M50")
    assertEquals(true, dart.elo("setScreenWakeUp", "delaySeconds" to 5))
    // After the model is set, the delay of 5 seconds is stored as 5_000L milliseconds.
    assertEquals(5_000L, store["ScreenWakeUp"])
  }

  @Test
  fun peripheralAndPackageCallsReachTheirServices() {
    val dart = verified()
    assertEquals(true, dart.elo("whitelistUsbDevices", "vidPids" to listOf("0C2E:0B61")))
    assertEquals(setOf("0C2E:0B61"), store["UsbWhiteList"])
    store["AttachedPeripheralDetails"] = "{\"scanner\":\"0C2E:0B61\"}"
    // The seeded string comes back unchanged, and asking for it also turns UsbMonitoring on.
    assertEquals("{\"scanner\":\"0C2E:0B61\"}", dart.elo("getAttachedPeripheralDetails"))
    assertEquals(true, store["UsbMonitoring"])

    assertEquals(true, dart.elo("setAppAutostartPinned", "newPassword" to "1234"))
    // While pinned, the status is this app's package name; after removal with the same password it
    // is the empty string.
    assertEquals(app.packageName, dart.elo("getAppAutoStartPinnedStatus"))
    assertEquals(true, dart.elo("removeAppAutostartPinned", "password" to "1234"))
    assertEquals("", dart.elo("getAppAutoStartPinnedStatus"))
  }

  @Test
  fun usbDevicesAreListedFromTheUsbManager() {
    // No verifyToken here: USB devices are listed from UsbManager without the device session.
    val dart = launch()
    assertEquals("(no USB devices)", dart.elo("getAttachedUsbDevices"))
    val serial = object : IUsbSerialReader.Stub() {
      override fun getSerial(packageName: String) = "S123"
    }
    val device: UsbDevice = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0C2E, 0x0B61, 0, 0, 0, "Maker", "Scanner", "1.0",
      arrayOf(), "S123", false, false, false, false, false).build(serial)
    shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
    // The entry gives VID:PID as four-digit upper-case hex, with two spaces before name and
    // serial: 0x0C2E and 0x0B61 become "0C2E:0B61".
    assertEquals("0C2E:0B61  name=Scanner  serial=S123", dart.elo("getAttachedUsbDevices"))
  }
}
