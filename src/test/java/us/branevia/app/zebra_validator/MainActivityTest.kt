/*
 * Tests the kiosk channel's task calls on one activity. startLockTask and stopLockTask answer null
 * and switch ActivityManager's lock-task state between LOCKED and NONE. moveToBack answers true
 * and moves the task to the back, and reboot is not handled by this channel.
 */
package us.branevia.app.zebra_validator

import android.app.ActivityManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.branevia.DartSide

/** The `branevia/kiosk` channel's lock-task and task calls. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun lockTaskPinsAndUnpinsAndMoveToBackLeaves() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart = DartSide(activity.flutterEngine)
    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    assertNull(dart.method(MainActivity.CHANNEL_KIOSK, "startLockTask"))
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    assertNull(dart.method(MainActivity.CHANNEL_KIOSK, "stopLockTask"))
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
    assertEquals(true, dart.method(MainActivity.CHANNEL_KIOSK, "moveToBack"))
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    // reboot comes back as DartSide.NOT_IMPLEMENTED, not as an error code.
    assertEquals(DartSide.NOT_IMPLEMENTED, dart.method(MainActivity.CHANNEL_KIOSK, "reboot"))
  }
}
