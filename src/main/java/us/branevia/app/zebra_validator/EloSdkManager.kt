/*
 * Exposes a vendor device SDK to Flutter through MethodChannel handlers. verifyToken reads a JWT
 * from the app's assets and verifies it through AccountManager; on success it binds the System,
 * Peripheral and Package services with that same token. Each service's ServiceConnectionCallback
 * sets or clears a volatile connected flag. The System and Peripheral connect callbacks can answer
 * the held verifyToken Result once both are up, with a main-thread timeout as a backstop. Every
 * other SDK call first checks the flag of the one service it uses, then maps the SDK's return
 * value or thrown error onto the Result, and dispose releases any waiting caller before unbinding.
 */
package us.branevia.app.zebra_validator

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.cybetra.sdk.accountManager.AccountManager
import com.cybetra.sdk.packageManager.Package
import com.cybetra.sdk.peripheralManager.Peripheral
import com.cybetra.sdk.systemManager.ServiceConnectionCallback
import com.cybetra.sdk.systemManager.System

import io.flutter.plugin.common.MethodChannel

import java.util.Properties

/**
 * Wraps the Elo android-sdk so it binds once, stays bound, and no-ops+logs on failure.
 *
 * LIFECYCLE:
 *   1. AccountManager.verifyEloToken(activity, jwt, callback) -> verified or not.
 *   2. On verified: bind ALL THREE services (System, Peripheral, Package).
 *   3. Once System + Peripheral report "connected", we acknowledge once via
 *      verifyToken()'s Result (or on timeout / System onTokenVerifyFailed).
 *   4. All other methods are gated on their service being connected.
 *
 * Each SDK touchpoint is individually try/catch-wrapped and logged so a failing
 * call won't crash.
 */
class EloSdkManager(private val activity: Activity) {

    companion object {
        const val TAG = "EloSdk"

        /** Asset properties file holding the JWT under the key `jwt`. */
        const val JWT_ASSET = "elo_jwt.prop"

        /**
         * How long verifyToken() waits for System AND Peripheral to come back "connected"
         * before answering with the current System state.
         */
        const val SERVICE_CONNECT_TIMEOUT_MS = 8_000L
    }

    /**
     * One instance per service, created with the manager and reused for every bind, call and
     * unbind, so dispose unbinds the same objects that bindServices bound.
     */
    private val system = System()
    private val peripheral = Peripheral()
    private val pkg = Package()

    @Volatile private var tokenValid = false
    @Volatile private var systemConnected = false
    @Volatile private var peripheralConnected = false
    @Volatile private var packageConnected = false

    /**
     * The verifyToken() Result we're currently waiting to acknowledge, held until BOTH
     * System and Peripheral report connected (or onTokenVerifyFailed fires / timeout).
     */
    private var pendingVerify: MethodChannel.Result? = null
    /**
     * Holds the Runnable that the success branch of verifyToken posts, so completeVerify can
     * cancel exactly that timeout when the Result is answered some other way first.
     */
    private var verifyTimeout: Runnable? = null

    /**
     * The timeout is posted on this Handler and removed from this same Handler in completeVerify;
     * posting it on a different Handler would make removeCallbacks miss it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * System is one of the two services verifyToken waits for, so its connect tries to finish the
     * pending verify; a disconnect only clears the flag, and every System call then answers
     * not_connected until the next connect.
     */
    private val systemCallback = object : ServiceConnectionCallback {
        override fun onServiceConnected() {
            systemConnected = true
            Log.d(TAG, "System service connected")
            maybeCompleteVerify()
        }
        override fun onServiceDisconnected() {
            systemConnected = false
            Log.d(TAG, "System service disconnected")
        }
        // Only System's token failure answers the pending verify; the Peripheral and Package
        // versions just log and clear their own flag.
        override fun onTokenVerifyFailed() {
            systemConnected = false
            Log.e(TAG, "System service onTokenVerifyFailed")
            completeVerify(false)      // fail immediately instead of waiting out the timeout
        }
    }
    /**
     * Peripheral connect also calls maybeCompleteVerify, so whichever of System and Peripheral
     * connects second is the one that answers the caller with true.
     */
    private val peripheralCallback = object : ServiceConnectionCallback {
        override fun onServiceConnected() {
            peripheralConnected = true
            Log.d(TAG, "Peripheral service connected")
            maybeCompleteVerify()
        }
        override fun onServiceDisconnected() {
            peripheralConnected = false
            Log.d(TAG, "Peripheral service disconnected")
        }
        override fun onTokenVerifyFailed() {
            peripheralConnected = false
            Log.e(TAG, "Peripheral service onTokenVerifyFailed")
        }
    }
    /**
     * Package is bound alongside the other two but plays no part in answering verifyToken; its
     * flag only decides whether the three Package calls run.
     */
    private val packageCallback = object : ServiceConnectionCallback {
        override fun onServiceConnected() {
            packageConnected = true
            Log.d(TAG, "Package service connected")
        }
        override fun onServiceDisconnected() {
            packageConnected = false
            Log.d(TAG, "Package service disconnected")
        }
        override fun onTokenVerifyFailed() {
            packageConnected = false
            Log.e(TAG, "Package service onTokenVerifyFailed")
        }
    }

    // Services are bound and unbound with the Application Context, not the Activity.
    private val appCtx: Context = activity.applicationContext

    /**
     * Verify the token and (re)bind. Acknowledges the caller only once BOTH the System
     * and Peripheral services report connected, guarded by a timeout so a hung service
     * can't stall the Flutter Result forever.
     */
    fun verifyToken(result: MethodChannel.Result) {
        // Idempotent: already verified + connected → don't re-run verifyEloToken + binds.
        if (tokenValid && systemConnected) {
            // This check looks at System alone, so once System is connected the caller gets true
            // at once even if Peripheral is not connected.
            result.success(true)
            return
        }
        // A verify is already in flight → answer with the current state rather than
        // stacking a second pending Result / second timeout.
        if (pendingVerify != null) {
            // The second caller gets System's current state, usually false while binding is still
            // under way, and the first caller's Result stays pending.
            result.success(systemConnected)
            return
        }
        // A missing asset, a missing key and a blank value all end here with false, without
        // calling into the SDK at all.
        val jwt = readBundledJwt()
        if (jwt.isNullOrBlank()) {
            tokenValid = false
            result.success(false)
            return
        }
        // Marked in flight before the asynchronous verify starts, so a call made meanwhile takes
        // the in-flight path above.
        pendingVerify = result
        try {
            // AccountManager reports its outcome as a Message to this Handler; since the Handler
            // uses the main looper, the callback and everything it starts run on the main thread.
            AccountManager.instance.verifyEloToken(
                activity,
                jwt,
                android.os.Handler(Looper.getMainLooper()) { msg ->
                    tokenValid = msg.what == AccountManager.TOKEN_VERIFY_SUCCESS
                    Log.d(TAG, "verifyEloToken -> valid=$tokenValid (what=${msg.what})")
                    if (tokenValid) {
                        // Hold the Result until BOTH services connect; keep a timeout so we
                        // never hang the Flutter MethodChannel forever.
                        val timeout = Runnable {
                            // With both services still down the caller gets false; with System up
                            // and Peripheral not, after 8000 ms the caller gets true.
                            Log.w(TAG, "service connect timeout; systemConnected=$systemConnected")
                            completeVerify(systemConnected)
                        }
                        // Stored before posting so that completeVerify, run later from a connect
                        // or failure callback, removes this exact Runnable.
                        verifyTimeout = timeout
                        // Posted before bindServices so the timeout is already registered, and so
                        // can be cancelled, by the time any connect callback reaches
                        // completeVerify.
                        main.postDelayed(timeout, SERVICE_CONNECT_TIMEOUT_MS)
                        // Binds with the same token string that was just verified.
                        bindServices(jwt)
                    } else {
                        // pendingVerify is cleared, so the next verifyToken call runs
                        // verifyEloToken again instead of taking the in-flight path.
                        completeVerify(false)
                    }
                    // Returning true tells Handler the message was consumed, so no further
                    // handling runs.
                    true
                },
            )
        } catch (t: Throwable) {
            // Only a synchronous throw from verifyEloToken lands here; clearing pendingVerify
            // keeps the next call from taking the in-flight path.
            Log.e(TAG, "verifyToken failed", t)
            tokenValid = false
            pendingVerify = null
            // The code elo_verify_failed lets Dart tell an SDK exception apart from the plain
            // false given for an unverified token.
            result.error("elo_verify_failed", t.message, null)
        }
    }

    /**
     * Each bind has its own try, so one failing service does not stop the others from binding. A
     * failed System or Peripheral bind leaves its flag false, so verifyToken is then answered only
     * by the timeout.
     */
    private fun bindServices(jwt: String) {
        try {
            system.bindService(appCtx, systemCallback, jwt)
        } catch (t: Throwable) { Log.e(TAG, "system.bindService failed", t) }
        try {
            peripheral.bindService(appCtx, peripheralCallback, jwt)
        } catch (t: Throwable) { Log.e(TAG, "peripheral.bindService failed", t) }
        try {
            pkg.bindService(appCtx, packageCallback, jwt)
        } catch (t: Throwable) { Log.e(TAG, "package.bindService failed", t) }
    }

    /** Fire verifyToken's Result exactly once, clearing the pending timeout. */
    private fun completeVerify(success: Boolean) {
        // With nothing pending, every step here does nothing. The timeout, System's failure
        // callback, a connect and dispose can therefore all call this, and the Result is answered
        // at most once.
        verifyTimeout?.let { main.removeCallbacks(it) }
        verifyTimeout = null
        pendingVerify?.success(success)
        // Clearing the field lets the next verifyToken start a fresh verify instead of taking the
        // in-flight path.
        pendingVerify = null
    }

    /**
     * Runs from both connect callbacks: the first to arrive sees the other flag still false and
     * does nothing, and the second answers true.
     */
    private fun maybeCompleteVerify() {
        // Wait for BOTH System and Peripheral.
        if (systemConnected && peripheralConnected) completeVerify(true)
    }

    // ---- helpers ----

    fun isTokenValid(result: MethodChannel.Result) = result.success(tokenValid && systemConnected)

    /** System.setAutoAllowUsbPermissionEnabled(enable) — idempotent (set only if it differs). */
    fun setAutoAllowUsb(enable: Boolean, result: MethodChannel.Result) {
        // Each System call below starts with this check and answers not_connected. tokenValid in
        // the message tells an unverified token apart from a service that is only unbound.
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // Reads the setting first so an unchanged value causes no write; the caller gets true
            // either way.
            if (system.getAutoAllowUsbPermissionEnabled() != enable) {
                system.setAutoAllowUsbPermissionEnabled(enable)
            }
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.getAutoAllowUsbPermissionEnabled() — reads the auto-allow USB permission setting. */
    fun getAutoAllowUsb(result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The SDK's value is passed straight to Flutter.
            result.success(system.getAutoAllowUsbPermissionEnabled())
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setBarcodeReaderEnabled(enable). */
    fun setBarcodeReaderEnabled(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // Any return value from the SDK is dropped; true here only means the call did not
            // throw.
            system.setBarcodeReaderEnabled(enable)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setScanBarcodeReaderEnabled(true) — one-shot scan trigger. */
    fun triggerScan(result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // Always sends true; this method takes no argument.
            system.setScanBarcodeReaderEnabled(true)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setDeviceOwner(pkg, cls) — sets the given admin component as device owner. */
    fun setDeviceOwner(pkg: String, cls: String, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The pkg parameter shadows the Package field of the same name inside this method;
            // this.pkg would reach the service.
            result.success(system.setDeviceOwner(pkg, cls))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.silentReboot(delaySeconds). */
    fun silentReboot(delaySeconds: Int, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // delaySeconds goes through unchanged, unlike setScreenWakeUp, which converts to
            // milliseconds.
            system.silentReboot(delaySeconds)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setGrantAllAppPermissionEnabled(enable). */
    fun setGrantAllAppPermissions(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // As with the other setters that answer true, this only reports that no exception was
            // thrown.
            system.setGrantAllAppPermissionEnabled(enable)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setInstallAllAppPermissionEnabled(enable). */
    fun setInstallAllAppPermissions(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // Unlike setGrantAllAppPermissions, this forwards the SDK's own return value rather
            // than a fixed true.
            result.success(system.setInstallAllAppPermissionEnabled(enable))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setStatusBarEnabled(enable). */
    fun setStatusBar(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The SDK's return value, not a fixed true, becomes the answer.
            result.success(system.setStatusBarEnabled(enable))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setNavigationBarEnabled(enable). */
    fun setNavigationBar(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // true only means the call did not throw.
            system.setNavigationBarEnabled(enable)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setHomeButtonEnabled(enable). */
    fun setHomeButton(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // true only means the call did not throw.
            system.setHomeButtonEnabled(enable)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setPowerButtonEnabled(enable). */
    fun setPowerButton(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // true only means the call did not throw.
            system.setPowerButtonEnabled(enable)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setIdleModeEnabled(enable). */
    fun setIdleMode(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // true only means the call did not throw.
            system.setIdleModeEnabled(enable)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.getAutoIdleModeEnabled(). */
    fun getAutoIdleMode(result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The SDK's value is passed straight through.
            result.success(system.getAutoIdleModeEnabled())
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setIdleModeTileEnabled(enable). */
    fun setIdleModeTile(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The SDK's return value, not a fixed true, becomes the answer.
            result.success(system.setIdleModeTileEnabled(enable))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.wakeupScreen() — wakes the display. */
    fun wakeupScreen(result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The SDK's return value, not a fixed true, becomes the answer.
            result.success(system.wakeupScreen())
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setScreenWakeUp(delaySeconds), handed on in milliseconds. */
    fun setScreenWakeUp(delaySeconds: Int, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // Multiplying by a Long keeps the product in Long, so large second counts do not
            // overflow Int; for example, 5 becomes 5000L.
            system.setScreenWakeUp(delaySeconds * 1000L)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setBacklightTimeOut(timeout). */
    fun setBacklightTimeout(timeout: Int, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // timeout is passed without unit conversion, unlike setScreenWakeUp.
            result.success(system.setBacklightTimeOut(timeout))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.getBrightness(). */
    fun getBrightness(result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The SDK's value is passed straight through.
            result.success(system.getBrightness())
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setBrightness(value). */
    fun setBrightness(value: Int, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // value is not range-checked here; any Int reaches the SDK.
            system.setBrightness(value)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.getNtpServerUrl() — reads the current NTP server ("" if none). */
    fun getNtpServerUrl(result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // A null from the SDK is turned into a String, so Dart always receives a String here.
            result.success(system.getNtpServerUrl() ?: "")
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setNtpServerUrl(url, rebootRequired). */
    fun setNtpServerUrl(url: String, rebootRequired: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // url is passed as given, with no validation in this method.
            system.setNtpServerUrl(url, rebootRequired)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.getNtpPollInterval() — reads the NTP sync interval. */
    fun getNtpPollInterval(result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The SDK's value is passed straight through.
            result.success(system.getNtpPollInterval())
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setNtpPollInterval(interval, rebootRequired) — sets the NTP sync interval. */
    fun setNtpPollInterval(interval: Long, rebootRequired: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // Unlike setNtpServerUrl, this forwards the SDK's return value.
            result.success(system.setNtpPollInterval(interval, rebootRequired))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setAutoDateTimeEnabled(enable). */
    fun setAutoDateTime(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // true only means the call did not throw.
            system.setAutoDateTimeEnabled(enable)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setTimeFormatEnabled(enable) — 12/24-hour toggle. */
    fun setTimeFormat24(enable: Boolean, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // true only means the call did not throw.
            system.setTimeFormatEnabled(enable)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** System.setDateTime(epochMillis). */
    fun setDateTime(epochMillis: Long, result: MethodChannel.Result) {
        if (!systemConnected) {
            result.error("not_connected", "Elo System service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // epochMillis is passed unchanged; no conversion or range check is done here.
            system.setDateTime(epochMillis)
            result.success(true)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** Peripheral.updateUsbWhiteList(vidPids, add) — adds or removes USB devices on the whitelist. */
    fun whitelistUsbDevices(vidPids: List<String>, add: Boolean, result: MethodChannel.Result) {
        // Peripheral calls check peripheralConnected rather than systemConnected, so they can work
        // while System is down and fail while it is up.
        if (!peripheralConnected) {
            result.error("not_connected", "Elo Peripheral service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The Dart list becomes an Array<String> for the SDK; an empty list is still sent, and
            // the SDK's return value is forwarded.
            result.success(peripheral.updateUsbWhiteList(vidPids.toTypedArray(), add))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /**
     * Peripheral.getAttachedPeripheralDetails() — enumerate peripherals through the SDK.
     * Starts USB monitoring first; a failure there is only logged.
     */
    fun getAttachedPeripheralDetails(result: MethodChannel.Result) {
        if (!peripheralConnected) {
            result.error("not_connected", "Elo Peripheral service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // Log and continue to the read so we still surface whatever the SDK returns.
            try {
                // Runs before every read, so repeated calls start monitoring again each time.
                peripheral.startUsbMonitoring()
            } catch (t: Throwable) {
                Log.w(TAG, "startUsbMonitoring failed: ${t.message}")
            }
            val details = peripheral.getAttachedPeripheralDetails()
            // A null result becomes a String, and otherwise the result's toString() is sent, so
            // the text format follows the SDK type.
            val out = details?.toString() ?: ""
            Log.d(TAG, "getAttachedPeripheralDetails -> $out")
            result.success(out)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** Package API — pins an app to start on boot. */
    fun setAppAutostartPinned(newPassword: String, oldPassword: String, packageName: String, result: MethodChannel.Result) {
        // The Package calls check packageConnected, which verifyToken never waits for, so they can
        // answer not_connected just after verifyToken returned true.
        if (!packageConnected) {
            result.error("not_connected", "Elo Package service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // Both passwords and the package name go to the SDK as given, and its return value is
            // forwarded.
            result.success(pkg.setAppAutostartPinned(newPassword, oldPassword, packageName))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** Package API — removes the app's boot-start pin (the reverse of above). */
    fun removeAppAutostartPinned(password: String, tempUnlock: Boolean, result: MethodChannel.Result) {
        if (!packageConnected) {
            result.error("not_connected", "Elo Package service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // The SDK's return value is forwarded unchanged.
            result.success(pkg.removeAppAutostartPinned(password, tempUnlock))
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /** Package API — returns the current boot-start pin status (string, "" if none). */
    fun getAppAutoStartPinnedStatus(result: MethodChannel.Result) {
        if (!packageConnected) {
            result.error("not_connected", "Elo Package service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            // appAutoStartPinnedStatus is read through the Kotlin property for the SDK getter, and
            // a null is mapped to a String.
            val status = pkg.appAutoStartPinnedStatus ?: ""
            Log.d(TAG, "getAppAutoStartPinnedStatus -> $status")
            result.success(status)
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    // ---- Diagnostic: enumerate currently-attached USB devices (plain Android
    //      UsbManager, NOT the Elo SDK). ----

    /** Returns a string listing every attached USB device: "VID:PID  name  serial". */
    fun getAttachedUsbDevices(result: MethodChannel.Result) {
        // Uses only the platform UsbManager, so it has no connection check and works before
        // verifyToken or after dispose.
        try {
            // If the service lookup yields null, the cast throws and the caller gets
            // usb_list_failed.
            val um = activity.getSystemService(Context.USB_SERVICE) as UsbManager
            val lines = um.deviceList.values.map { d: UsbDevice ->
                val vid = "%04X".format(d.vendorId)
                val pid = "%04X".format(d.productId)
                // productName can be null, so deviceName is used in its place.
                val name = d.productName ?: d.deviceName
                // A throw while reading the serial and a null serial both give n/a, so one
                // device's unreadable serial does not fail the whole list.
                val serial = try { d.serialNumber } catch (_: Throwable) { null } ?: "n/a"
                "$vid:$pid  name=$name  serial=$serial"
            }
            // The placeholder text is sent instead of an empty string when no devices are
            // attached.
            val out = if (lines.isEmpty()) "(no USB devices)" else lines.joinToString("\n")
            Log.d(TAG, "getAttachedUsbDevices ->\n$out")
            result.success(out)
        } catch (t: Throwable) {
            Log.e(TAG, "getAttachedUsbDevices failed", t)
            result.error("usb_list_failed", t.message, null)
        }
    }

    /**
     * Runs in a fixed order. First it answers any waiting verify, which also removes its timeout
     * from the Handler. Then it unbinds with the same appCtx used in bindServices, and last it
     * unregisters the AccountManager listener for this activity. Each step has its own try, so one
     * failure does not skip the rest.
     */
    fun dispose() {
        completeVerify(false)   // release any caller still waiting on verifyToken
        // Every unbind passes the Application Context we bound with. Each is guarded.
        try { system.unbindService(appCtx) } catch (t: Throwable) { Log.w(TAG, "system.unbindService: ${t.message}") }
        try { peripheral.unbindService(appCtx) } catch (t: Throwable) { Log.w(TAG, "peripheral.unbindService: ${t.message}") }
        try { pkg.unbindService(appCtx) } catch (t: Throwable) { Log.w(TAG, "package.unbindService: ${t.message}") }
        try {
            // Takes the activity, not appCtx, matching the activity passed to verifyEloToken.
            AccountManager.instance.unregisterAccountManagerListener(activity)
        } catch (t: Throwable) {
            Log.w(TAG, "dispose/unregister failed: ${t.message}")
        }
    }

    /**
     * Shared guard for SDK calls: errors with "not_connected" if the service isn't bound,
     * otherwise answers with the body's value or "elo_call_failed" if it throws.
     */
    private fun gated(connected: Boolean, service: String, result: MethodChannel.Result, body: () -> Any?) {
        if (!connected) {
            result.error("not_connected", "Elo $service service not connected (tokenValid=$tokenValid) — call verifyToken first", null)
            return
        }
        try {
            result.success(body())
        } catch (t: Throwable) {
            Log.e(TAG, "Elo SDK call failed", t)
            result.error("elo_call_failed", t.message, null)
        }
    }

    /**
     * Reads the JWT from assets/elo_jwt.prop (a Java properties file: `jwt=<token>`).
     * Returns null if the file/key is missing.
     */
    private fun readBundledJwt(): String? = try {
        // use closes the asset stream even when load throws. A missing file throws and is caught
        // below, while a missing key makes getProperty return null.
        activity.assets.open(JWT_ASSET).use { input ->
            Properties().apply { load(input) }.getProperty("jwt")
        }
    } catch (t: Throwable) {
        // Logged at debug level; verifyToken treats the null returned here as no token and answers
        // false.
        Log.d(TAG, "no $JWT_ASSET present yet: ${t.message}")
        null
    }
}
