package us.branevia.app.zebra_validator

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Centralizes the device-owner policy this app applies when it IS the
 * device owner. Every method checks Device Owner status and no-ops otherwise.
 */
class KioskPolicyManager(context: Context) {

    companion object {
        const val TAG = "KioskPolicy"
    }

    private val appContext = context.applicationContext
    private val dpm: DevicePolicyManager =
        appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin: ComponentName = KioskAdminReceiver.componentName(appContext)

    /**
     * Whether this app currently holds Device Owner status.
     */
    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(appContext.packageName)

    /**
     * Apply the full policy set, each step guarded on its own.
     */
    fun applyAllIfDeviceOwner() {
        if (!isDeviceOwner()) {
            Log.d(TAG, "Not Device Owner — skipping kiosk policy.")
            return
        }
        // The steps run in this order. A step that throws is logged, and the next step still runs.
        runGuarded("setLockTaskPackages") { setLockTaskActivityAllowed() }
        runGuarded("grantRuntimePermissions") { grantRuntimePermissions() }
        runGuarded("clearRiskyRestrictions") { clearRiskyRestrictions() }
        runGuarded("keepScreenAlwaysOn") { keepScreenAlwaysOn() }
        runGuarded("clearHomeLauncher") { clearHomeLauncher() }
        Log.d(TAG, "Kiosk policy applied.")
    }

    /**
     * Runs one policy step and logs any failure, so a single throwing step
     * doesn't stop the remaining ones.
     */
    private inline fun runGuarded(name: String, block: () -> Unit) {
        // Throwable is caught, so Errors are swallowed as well, and the log is the only record of
        // the failure.
        try {
            block()
        } catch (t: Throwable) {
            Log.e(TAG, "policy step '$name' failed: ${t.message}", t)
        }
    }

    /**
     * Clears the persistent preferred activities (such as a HOME launcher
     * preference) set for this package.
     */
    fun clearHomeLauncher() {
        if (!isDeviceOwner()) return
        dpm.clearPackagePersistentPreferredActivities(admin, appContext.packageName)
        Log.d(TAG, "Cleared HOME launcher preference.")
    }

    /**
     * Allow only our own package to enter Lock Task mode, with the home
     * button and keyguard features enabled on Android P and later.
     */
    fun setLockTaskActivityAllowed() {
        if (!isDeviceOwner()) return
        // This replaces the whole allowlist, so any package allowed before is removed.
        dpm.setLockTaskPackages(admin, arrayOf(appContext.packageName))
        // setLockTaskFeatures exists only from API 28 onward. Older devices keep their default
        // lock-task features.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only HOME and KEYGUARD are enabled here; every lock-task feature not listed stays
            // off.
            dpm.setLockTaskFeatures(
                admin,
                DevicePolicyManager.LOCK_TASK_FEATURE_HOME or
                    DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD,
            )
        }
    }

    /**
     * Pre-grant the runtime permissions the app needs so no permission
     * dialog has to be answered. Each grant failure is logged and skipped.
     */
    fun grantRuntimePermissions() {
        if (!isDeviceOwner()) return
        val perms = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        for (p in perms) {
            runCatching {
                // GRANTED also stops the user from changing the permission. A grant that throws is
                // logged, and the next permission is still tried.
                dpm.setPermissionGrantState(
                    admin,
                    appContext.packageName,
                    p,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                )
            }.onFailure { Log.w(TAG, "grant $p failed: ${it.message}") }
        }
    }

    /**
     * Keep the display awake: stay on while plugged in on any power source,
     * disable the keyguard and make the screen-off timeout effectively infinite.
     */
    fun keepScreenAlwaysOn() {
        if (!isDeviceOwner()) return
        // This value is a bitmask of plug types: AC 1 | USB 2 | WIRELESS 4 = 7. It is not wrapped,
        // so a throw here skips the keyguard and timeout steps, and runGuarded logs it.
        dpm.setGlobalSetting(
            admin,
            Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
            (
                BatteryManager.BATTERY_PLUGGED_AC or
                    BatteryManager.BATTERY_PLUGGED_USB or
                    BatteryManager.BATTERY_PLUGGED_WIRELESS
                ).toString(),
        )
        // Prevent the keyguard from showing.
        runCatching { dpm.setKeyguardDisabled(admin, true) }
            .onFailure { Log.w(TAG, "setKeyguardDisabled failed: ${it.message}") }
        // Effectively-infinite screen-off timeout.
        runCatching {
            // Int.MAX_VALUE milliseconds is about 24.8 days. A failure here is only logged.
            Settings.System.putInt(
                appContext.contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT,
                Int.MAX_VALUE,
            )
        }.onFailure { Log.w(TAG, "SCREEN_OFF_TIMEOUT failed: ${it.message}") }
        Log.d(TAG, "Always-on policy applied (stay-on-while-plugged, keyguard off).")
    }

    /**
     * Clears the factory-reset and safe-boot user restrictions.
     */
    fun clearRiskyRestrictions() {
        if (!isDeviceOwner()) return
        // Clearing both restrictions leaves factory reset and safe boot available to the user.
        dpm.clearUserRestriction(admin, android.os.UserManager.DISALLOW_FACTORY_RESET)
        dpm.clearUserRestriction(admin, android.os.UserManager.DISALLOW_SAFE_BOOT)
    }

    /**
     * Clears the launcher preference and restrictions, then relinquishes
     * Device Owner status.
     */
    fun clearDeviceOwner() {
        if (!isDeviceOwner()) return
        // The cleanup runs while the app is still Device Owner. After clearDeviceOwnerApp, each
        // step's ownership check would skip it.
        runGuarded("clearHomeLauncher") { clearHomeLauncher() }
        runGuarded("clearRiskyRestrictions") { clearRiskyRestrictions() }
        // If this fails, the app stays Device Owner, with the launcher preference and restrictions
        // already cleared.
        runCatching {
            @Suppress("DEPRECATION")
            dpm.clearDeviceOwnerApp(appContext.packageName)
            Log.d(TAG, "Device Owner relinquished.")
        }.onFailure { Log.e(TAG, "clearDeviceOwnerApp failed: ${it.message}", it) }
    }
}
