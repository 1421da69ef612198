/*
 * Checks that the two provisioning-flow actions resolve through the manifest to their activities,
 * and that each activity answers RESULT_OK and finishes as soon as it is created. The
 * provisioning-mode activity also chooses the fully managed mode and returns the admin extras
 * bundle it was given.
 */
package us.branevia.app.zebra_validator

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PersistableBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The activities the provisioning flow starts by action, resolved through the manifest. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningActivitiesTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Limits the intent to this app's package and returns the name of the activity the manifest
   * resolves; the !! fails the test when nothing resolves.
   */
  private fun resolve(action: String): String =
    app.packageManager.resolveActivity(Intent(action).setPackage(app.packageName), 0)!!.activityInfo.name

  @Test
  fun provisioningModeIsFullyManagedWithTheAdminExtrasEchoed() {
    val action = DevicePolicyManager.ACTION_GET_PROVISIONING_MODE
    assertEquals(GetProvisioningModeActivity::class.java.name, resolve(action))
    // Any key will do; the check is that the same bundle comes back in the result.
    val extras = PersistableBundle().apply { putString("site", "lobby") }
    val intent = Intent(action).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
    val activity = Robolectric.buildActivity(GetProvisioningModeActivity::class.java, intent).setup().get()

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    val data = shadowOf(activity).resultIntent
    assertEquals(
      DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
      data.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1),
    )
    // The class-typed getParcelableExtra reads the bundle back as a PersistableBundle.
    val echoed = data.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle::class.java)
    assertEquals("lobby", echoed!!.getString("site"))
    // The activity finishes right after setting its result, with no user input.
    assertTrue(activity.isFinishing)
  }

  @Test
  fun policyComplianceAnswersOk() {
    val action = DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE
    assertEquals(PolicyComplianceActivity::class.java.name, resolve(action))
    val activity = Robolectric.buildActivity(PolicyComplianceActivity::class.java, Intent(action)).setup().get()
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertTrue(activity.isFinishing)
  }
}
