/*
 * Tests the branevia/kiosk_installer channel and KioskInstallResultReceiver, with RecordingSession
 * in place of PackageInstaller.Session so the bytes written into a session and the thread writing
 * them can be checked. A successful installApk opens one session for the app's package and copies
 * the file into it off the main thread. It also schedules an alarm that restarts MainActivity. The
 * receiver restarts the activity only when an install reports success.
 */
package us.branevia.app.zebra_validator

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import io.flutter.plugin.common.FlutterException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import us.branevia.DartSide

/** The `branevia/kiosk_installer` channel and the install result receiver. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KioskInstallerTest.RecordingSession::class])
class KioskInstallerTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun launch() = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)

  @Test
  fun installApkStreamsTheFileIntoASessionAndArmsTheRelaunch() {
    // The content does not matter; the check is that the session receives exactly these bytes.
    val apk = File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(0x50, 0x4B, 3, 4, 42)) }
    val dart = launch()

    assertNull(dart.method(MainActivity.CHANNEL_INSTALLER, "installApk", mapOf("path" to apk.path)))
    assertArrayEquals(apk.readBytes(), RecordingSession.written.toByteArray())
    // The copy must not run on the main looper's thread; writer holds whichever thread last wrote
    // a byte.
    assertNotEquals(Looper.getMainLooper().thread, RecordingSession.writer)
    val session = app.packageManager.packageInstaller.allSessions.single()
    assertEquals(app.packageName, session.appPackageName)
    val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    val relaunch = alarms.scheduledAlarms.single()
    // The relaunch uses an elapsed-realtime wakeup alarm, and firing it by hand starts
    // MainActivity.
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, relaunch.getType())
    alarms.fireAlarm(relaunch)
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    // No path argument gives bad_args; a path with no file behind it gives install_failed, with
    // the path in the message.
    val missingPath = assertThrows(FlutterException::class.java) { dart.method(MainActivity.CHANNEL_INSTALLER, "installApk") }
    assertEquals("bad_args", missingPath.code)
    val missingFile = assertThrows(FlutterException::class.java) {
      dart.method(MainActivity.CHANNEL_INSTALLER, "installApk", mapOf("path" to "/nowhere/update.apk"))
    }
    assertEquals("install_failed", missingFile.code)
    assertEquals("APK not found at /nowhere/update.apk", missingFile.message)
    // A folder exists but can't be copied: the session opened for it is abandoned.
    val folder = assertThrows(FlutterException::class.java) {
      dart.method(MainActivity.CHANNEL_INSTALLER, "installApk", mapOf("path" to app.cacheDir.path))
    }
    assertEquals("install_failed", folder.code)
    // Sessions are compared by id: only the session from the successful install is still listed.
    assertEquals(listOf(session.sessionId), app.packageManager.packageInstaller.allSessions.map { it.sessionId })
  }

  @Test
  fun resultReceiverRelaunchesOnlyOnSuccess() {
    fun result(status: Int) = Intent(app, KioskInstallResultReceiver::class.java)
      .setAction(KioskInstaller.ACTION_INSTALL_RESULT).putExtra(PackageInstaller.EXTRA_STATUS, status)
    val shadowApp = shadowOf(app)

    app.sendBroadcast(result(PackageInstaller.STATUS_FAILURE))
    app.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION))
    // Broadcasts are delivered only when the main looper runs, so it is idled before checking what
    // was started.
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(shadowApp.nextStartedActivity)

    app.sendBroadcast(result(PackageInstaller.STATUS_SUCCESS))
    shadowOf(Looper.getMainLooper()).idle()
    val relaunch = shadowApp.nextStartedActivity
    assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
    // The relaunch carries FLAG_ACTIVITY_CLEAR_TASK, so it replaces the old task instead of
    // stacking on it.
    assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
  }

  /** Robolectric's install session, keeping the bytes written to it (Robolectric's drops them). */
  @Implements(PackageInstaller.Session::class)
  class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
      // Cleared at every openWrite, so written holds only the latest session's bytes.
      written.reset()
      return object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
        // FilterOutputStream sends array writes through write(Int) one byte at a time, so every
        // byte is recorded here and then passed on to the real stream.
        override fun write(b: Int) { writer = Thread.currentThread(); written.write(b); out.write(b) }
      }
    }

    companion object {
      /**
       * Kept in the companion because Robolectric creates the shadow instances itself; the test
       * reads the values through the class.
       */
      val written = ByteArrayOutputStream()
      /**
       * Volatile because the copying thread writes it and the test thread reads it.
       */
      @Volatile var writer: Thread? = null
    }
  }
}
