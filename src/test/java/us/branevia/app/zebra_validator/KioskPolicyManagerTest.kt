/*
 * Tests the kiosk channel's device-owner calls and KioskAdminReceiver, with
 * HostDevicePolicyManager as the DevicePolicyManager shadow. The app becomes device owner when
 * KioskAdminReceiver's component is set as owner on the shadow. The policy can then be applied by
 * any of three routes: the applyPolicies call, launching the activity, or the admin-enabled
 * broadcast. assertPolicyApplied checks the full result in one place. The clear calls are checked
 * to undo the home preference, the factory-reset restriction and ownership.
 */
package us.branevia.app.zebra_validator

import android.Manifest
import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDevicePolicyManager
import us.branevia.DartSide

/** The `branevia/kiosk` channel's policy calls and KioskAdminReceiver, with Robolectric's DevicePolicyManager as the host's. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KioskPolicyManagerTest.HostDevicePolicyManager::class])
class KioskPolicyManagerTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  private val admin = KioskAdminReceiver.componentName(app)

  private fun launch() = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)

  /**
   * Both settings read 0 when unset, so an untouched device can be told apart from an applied
   * policy.
   */
  private fun screenOffTimeout() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0)

  private fun stayOn() = Settings.Global.getInt(app.contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0)

  private fun assertPolicyApplied() {
    // Lock task is allowed for this app's package alone, with only the home and keyguard features
    // on.
    assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
    assertEquals(
      DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD,
      dpm.getLockTaskFeatures(admin),
    )
    for (p in listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      assertEquals(p, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(admin, app.packageName, p))
    }
    // 7 combines the AC, USB and wireless plug flags, so the screen stays on with any charger.
    assertEquals(7, stayOn())
    assertEquals(Int.MAX_VALUE, screenOffTimeout())
  }

  @Test
  fun policiesApplyOnlyAsDeviceOwner() {
    val dart = launch()
    assertEquals(false, dart.method(MainActivity.CHANNEL_KIOSK, "isDeviceOwner"))
    // Without ownership applyPolicies still answers null, not an error, but changes nothing, as
    // the three checks below show.
    assertNull(dart.method(MainActivity.CHANNEL_KIOSK, "applyPolicies"))
    assertFalse(dpm.isLockTaskPermitted(app.packageName))
    assertEquals(0, stayOn())
    assertTrue(screenOffTimeout() != Int.MAX_VALUE)

    // Ownership is granted on the same DevicePolicyManager the app reads, and the next calls see
    // it without a relaunch.
    shadowOf(dpm).setDeviceOwner(admin)
    assertEquals(true, dart.method(MainActivity.CHANNEL_KIOSK, "isDeviceOwner"))
    assertNull(dart.method(MainActivity.CHANNEL_KIOSK, "applyPolicies"))
    assertPolicyApplied()
  }

  @Test
  fun startAsDeviceOwnerAppliesThePolicy() {
    shadowOf(dpm).setDeviceOwner(admin)
    // Launching as device owner is enough; no channel call is made.
    launch()
    assertPolicyApplied()
  }

  @Test
  fun adminEnabledBroadcastAppliesThePolicy() {
    shadowOf(dpm).setDeviceOwner(admin)
    // The broadcast is aimed at the admin component and is delivered once the main looper is
    // idled.
    app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
    shadowOf(Looper.getMainLooper()).idle()
    assertPolicyApplied()
  }

  @Test
  fun clearHomeLauncherAndClearDeviceOwner() {
    shadowOf(dpm).setDeviceOwner(admin)
    val dart = launch()
    val home = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
    // Counts the persistent preferred activities registered for this app's package.
    fun homePreferences() = shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf(), mutableListOf(), app.packageName)
    // A HOME preference is added by hand first, so clearHomeLauncher has something to remove.
    dpm.addPersistentPreferredActivity(admin, home, ComponentName(app, MainActivity::class.java))
    assertNull(dart.method(MainActivity.CHANNEL_KIOSK, "clearHomeLauncher"))
    assertEquals(0, homePreferences())

    dpm.addPersistentPreferredActivity(admin, home, ComponentName(app, MainActivity::class.java))
    dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
    // clearDeviceOwner also removes the home preference and the factory-reset restriction and
    // gives up ownership, so isDeviceOwner then answers false.
    assertNull(dart.method(MainActivity.CHANNEL_KIOSK, "clearDeviceOwner"))
    assertEquals(0, homePreferences())
    val um = app.getSystemService(Context.USER_SERVICE) as UserManager
    assertFalse(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
    assertEquals(false, dart.method(MainActivity.CHANNEL_KIOSK, "isDeviceOwner"))
  }

  /** Robolectric's DevicePolicyManager plus the owner calls it leaves out: global settings, giving up ownership. */
  @Implements(DevicePolicyManager::class)
  class HostDevicePolicyManager : ShadowDevicePolicyManager() {
    @Implementation
    protected fun setGlobalSetting(admin: ComponentName, setting: String, value: String) {
      // Writes into Settings.Global of the same application, which is where stayOn() reads the
      // value the policy sets.
      Settings.Global.putString(RuntimeEnvironment.getApplication().contentResolver, setting, value)
    }

    @Implementation
    protected fun clearDeviceOwnerApp(packageName: String) {
      // Ownership is dropped only when the asking package is the owner; otherwise nothing changes.
      if (isDeviceOwnerApp(packageName)) setDeviceOwner(null)
    }
  }
}
