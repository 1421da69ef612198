/*
 * Connects a Flutter UI to native kiosk controls through three method channels: one for
 * device-owner policy and lock task, one for the Elo SDK wrapper, and one for installing an
 * external APK. Each channel's handler picks a helper by method name, fills in or checks
 * arguments, and replies through the channel's result object. The policy manager, installer and
 * Elo wrapper are created lazily and shared by every call on their channel. Policies are applied
 * once in onCreate, and Dart can apply them again later. onDestroy releases the Elo wrapper before
 * the normal Activity teardown.
 */
package us.branevia.app.zebra_validator

import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlin.concurrent.thread

class MainActivity : FlutterFragmentActivity() {
    /**
     * Each helper is built with this Activity as its context, on first use: the policy manager in
     * onCreate, the others on their first channel call.
     */
    private val policy by lazy { KioskPolicyManager(this) }
    private val installer by lazy { KioskInstaller(this) }
    /**
     * If no ELO channel call arrives, the dispose call in onDestroy is what first builds this
     * wrapper.
     */
    private val elo by lazy { EloSdkManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Catching Throwable means a policy failure is only logged and never stops the Activity
        // from starting or the Flutter engine from being set up.
        try {
            policy.applyAllIfDeviceOwner()
        } catch (t: Throwable) {
            Log.e(TAG, "applyAllIfDeviceOwner failed: ${t.message}", t)
        }
    }

    /**
     * Generated plugins are registered before the custom channels are set up. Channel names come
     * from the companion constants and must match the names used on the Dart side.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Kiosk lockdown + lifecycle channel.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_KIOSK)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isDeviceOwner" -> result.success(policy.isDeviceOwner())
                    "applyPolicies" -> {
                        // This is the same call onCreate makes at launch, so Dart can apply the
                        // policies again, for example after ownership changes. It replies null
                        // once the call returns.
                        policy.applyAllIfDeviceOwner()
                        result.success(null)
                    }
                    "clearHomeLauncher" -> {
                        policy.clearHomeLauncher()
                        result.success(null)
                    }
                    "clearDeviceOwner" -> {
                        policy.clearDeviceOwner()
                        result.success(null)
                    }
                    "startLockTask" -> {
                        // Pins this Activity; it can only be left via stopLockTask.
                        try {
                            // Both lock-task calls report any Throwable as lock_task_failed with
                            // its message, so Dart gets an error reply instead of the app
                            // crashing.
                            startLockTask()
                            result.success(null)
                        } catch (t: Throwable) {
                            result.error("lock_task_failed", t.message, null)
                        }
                    }
                    "stopLockTask" -> {
                        try {
                            // Start and stop share one error code, so only the message tells the
                            // two failures apart.
                            stopLockTask()
                            result.success(null)
                        } catch (t: Throwable) {
                            result.error("lock_task_failed", t.message, null)
                        }
                    }
                    "moveToBack" -> {
                        // Drops our task to the back of the stack; returns
                        // false if the OS refused.
                        result.success(moveTaskToBack(true))
                    }
                    else -> result.notImplemented()
                }
            }

        // ELO SDK channel.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_ELO)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "verifyToken" -> elo.verifyToken(result)
                    "isTokenValid" -> elo.isTokenValid(result)
                    "setBacklightTimeout" ->
                        elo.setBacklightTimeout(
                            call.argument<Int>("timeout") ?: 0,
                            result,
                        )
                    "setAppAutostartPinned" ->
                        elo.setAppAutostartPinned(
                            newPassword = call.argument<String>("newPassword") ?: "",
                            oldPassword = call.argument<String>("oldPassword") ?: "",
                            packageName = call.argument<String>("packageName") ?: packageName,
                            result = result,
                        )
                    "removeAppAutostartPinned" ->
                        elo.removeAppAutostartPinned(
                            password = call.argument<String>("password") ?: "",
                            tempUnlock = call.argument<Boolean>("tempUnlock") ?: true,
                            result = result,
                        )
                    "getAppAutoStartPinnedStatus" -> elo.getAppAutoStartPinnedStatus(result)
                    "setHomeButton" -> elo.setHomeButton(call.argument<Boolean>("enable") ?: false, result)
                    "setBarcodeReaderEnabled" -> elo.setBarcodeReaderEnabled(call.argument<Boolean>("enable") ?: false, result)
                    "setNtpServerUrl" -> elo.setNtpServerUrl(
                        call.argument<String>("url") ?: "",
                        call.argument<Boolean>("rebootRequired") ?: false,
                        result,
                    )
                    "getNtpServerUrl" -> elo.getNtpServerUrl(result)
                    "setNtpPollInterval" -> elo.setNtpPollInterval(
                        call.argument<Number>("interval")?.toLong() ?: 0L,
                        call.argument<Boolean>("rebootRequired") ?: false,
                        result,
                    )
                    "getNtpPollInterval" -> elo.getNtpPollInterval(result)
                    "setAutoDateTime" -> elo.setAutoDateTime(call.argument<Boolean>("enable") ?: true, result)
                    "setDateTime" -> elo.setDateTime(
                        call.argument<Number>("epochMillis")?.toLong() ?: 0L,
                        result,
                    )
                    "setPowerButton" -> elo.setPowerButton(call.argument<Boolean>("enable") ?: false, result)
                    "silentReboot" -> elo.silentReboot(call.argument<Int>("delaySeconds") ?: 0, result)
                    "setScreenWakeUp" -> elo.setScreenWakeUp(call.argument<Int>("delaySeconds") ?: 0, result)
                    "wakeupScreen" -> elo.wakeupScreen(result)
                    "setBrightness" -> elo.setBrightness(call.argument<Int>("value") ?: 255, result)
                    "getBrightness" -> elo.getBrightness(result)
                    "setNavigationBar" -> elo.setNavigationBar(call.argument<Boolean>("enable") ?: false, result)
                    "setStatusBar" -> elo.setStatusBar(call.argument<Boolean>("enable") ?: false, result)
                    "setIdleModeTile" -> elo.setIdleModeTile(call.argument<Boolean>("enable") ?: false, result)
                    "setIdleMode" -> elo.setIdleMode(call.argument<Boolean>("enable") ?: false, result)
                    "getAutoIdleMode" -> elo.getAutoIdleMode(result)
                    "getAutoAllowUsb" -> elo.getAutoAllowUsb(result)
                    "setAutoAllowUsb" -> elo.setAutoAllowUsb(call.argument<Boolean>("enable") ?: false, result)
                    "getAttachedUsbDevices" -> elo.getAttachedUsbDevices(result)
                    "getAttachedPeripheralDetails" -> elo.getAttachedPeripheralDetails(result)
                    "whitelistUsbDevices" -> elo.whitelistUsbDevices(
                        call.argument<List<String>>("vidPids") ?: emptyList(),
                        call.argument<Boolean>("add") ?: true,
                        result,
                    )
                    "triggerScan" -> elo.triggerScan(result)
                    "setTimeFormat24" -> elo.setTimeFormat24(call.argument<Boolean>("enable") ?: true, result)
                    "setGrantAllAppPermissions" -> elo.setGrantAllAppPermissions(call.argument<Boolean>("enable") ?: true, result)
                    "setInstallAllAppPermissions" -> elo.setInstallAllAppPermissions(call.argument<Boolean>("enable") ?: true, result)
                    "setDeviceOwner" -> {
                        // Every other ELO method fills a missing argument with a default, for
                        // example empty passwords, brightness 255 or delay 0. This one has no
                        // sensible default for a device-owner component, so a missing name rejects
                        // the call with bad_args.
                        val pkg = call.argument<String>("packageName")
                        val cls = call.argument<String>("className")
                        if (pkg == null || cls == null) {
                            result.error("bad_args", "missing packageName/className", null)
                        } else {
                            elo.setDeviceOwner(pkg, cls, result)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // External-APK installer channel.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_INSTALLER)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "installApk" -> {
                        // A missing path is rejected at once on the calling thread. Otherwise a
                        // new thread starts right away, because kotlin.concurrent.thread starts by
                        // default.
                        val path = call.argument<String>("path")
                        if (path == null) {
                            result.error("bad_args", "missing path", null)
                        } else thread {
                            // The copy runs on its own thread, off the UI thread; Dart is answered
                            // back on the UI thread.
                            try {
                                // install blocks only this worker thread. Flutter requires
                                // MethodChannel results to be sent on the platform thread, which
                                // is why each reply goes through runOnUiThread.
                                installer.install(path)
                                runOnUiThread { result.success(null) }
                            } catch (t: Throwable) {
                                // The full stack trace goes to the log, while Dart receives only
                                // the message under install_failed.
                                Log.e(TAG, "installApk failed", t)
                                runOnUiThread { result.error("install_failed", t.message, null) }
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    override fun onDestroy() {
        // The wrapper is released before super.onDestroy, while the Activity is still valid. A
        // failure is logged as a warning with its message only, so teardown still finishes.
        try { elo.dispose() } catch (t: Throwable) { Log.w(TAG, "elo.dispose failed: ${t.message}") }
        super.onDestroy()
    }

    /**
     * The TAG constant labels every log line from this Activity. Each channel constant sets the
     * name that Dart must use to reach that handler.
     */
    companion object {
        const val TAG = "KioskMain"
        const val CHANNEL_KIOSK = "branevia/kiosk"
        const val CHANNEL_INSTALLER = "branevia/kiosk_installer"
        const val CHANNEL_ELO = "branevia/elo"
    }
}
