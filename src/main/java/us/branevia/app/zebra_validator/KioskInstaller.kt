package us.branevia.app.zebra_validator

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Installs a self-update APK by streaming it into a PackageInstaller.Session.
 *
 * The flow:
 *   1. open a single-shot install session
 *   2. stream the APK bytes from [apkPath] into the session
 *   3. commit() with a result PendingIntent → result broadcast fires on
 *      [ACTION_INSTALL_RESULT], handled by KioskInstallResultReceiver
 */
class KioskInstaller(context: Context) {

    companion object {
        const val TAG = "KioskInstaller"
        const val ACTION_INSTALL_RESULT = "us.branevia.app.zebra_validator.INSTALL_RESULT"
        /**
         * The copy buffer is 64 KiB (65536 bytes).
         */
        private const val BUFFER = 64 * 1024

        // Delay and request code of the self-relaunch alarm armed before an install.
        private const val RELAUNCH_DELAY_MS = 4000L
        /**
         * A fixed request code with FLAG_UPDATE_CURRENT makes re-arming replace the earlier alarm
         * instead of adding a second one.
         */
        private const val RELAUNCH_REQUEST = 4242
    }

    private val appContext = context.applicationContext

    /**
     * Installs the APK already staged on disk at [apkPath]. Before the
     * PackageInstaller transaction it arms a self-relaunch alarm ([RELAUNCH_DELAY_MS]
     * out) so the app comes back after the update. Throws on I/O errors; the
     * install result is delivered asynchronously via the result broadcast.
     */
    fun install(apkPath: String) {
        val apk = File(apkPath)
        // A missing file throws IllegalArgumentException before any alarm or session is created.
        require(apk.exists()) { "APK not found at $apkPath" }

        // The alarm is armed before the session starts. If any later step throws, the alarm stays
        // armed and still fires.
        armRelaunchAlarm()

        val installer = appContext.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            // This limits the session to this app's own package, so an APK with a different
            // package name fails to install.
            setAppPackageName(appContext.packageName)
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                session.openWrite("kiosk_update", 0, apk.length()).use { out: OutputStream ->
                    FileInputStream(apk).use { input -> input.copyTo(out, BUFFER) }
                    // fsync forces the written bytes to storage before the stream closes and the
                    // session commits.
                    session.fsync(out)
                }
            } catch (e: IOException) {
                // A session that can't be filled is abandoned, so no staged install stays behind.
                session.abandon()
                throw e
            }
            val intent = Intent(appContext, KioskInstallResultReceiver::class.java).apply {
                action = ACTION_INSTALL_RESULT
            }
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer fill in the status extras that the receiver reads.
            val pi = PendingIntent.getBroadcast(
                appContext,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            Log.d(TAG, "committing session $sessionId for ${apk.name}")
            session.commit(pi.intentSender)
        }
    }

    // Schedule a relaunch of our own launch activity RELAUNCH_DELAY_MS out,
    // measured in elapsed realtime.
    private fun armRelaunchAlarm() {
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ?: return
        val pi = PendingIntent.getActivity(
            appContext,
            RELAUNCH_REQUEST,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed realtime ignores wall-clock changes. For example, at elapsedRealtime 100000 the
        // alarm fires at 104000.
        val triggerAt = SystemClock.elapsedRealtime() + RELAUNCH_DELAY_MS
        try {
            // Exact alarms can throw SecurityException when exact-alarm permission is not held.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            Log.d(TAG, "armed exact relaunch alarm in ${RELAUNCH_DELAY_MS}ms")
        } catch (e: SecurityException) {
            // Without exact-alarm permission, fall back to the inexact variant.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            Log.w(TAG, "no exact-alarm permission; armed INEXACT relaunch alarm", e)
        }
    }
}
