package us.branevia.app.zebra_validator

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives DevicePolicyManager callbacks. When this admin is enabled,
 * the kiosk policy is applied if the app is the Device Owner.
 */
class KioskAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.d(TAG, "onEnabled — app is now Device Owner admin. Applying kiosk policy.")
        // This runs on every enable, but policy is applied only if this app is Device Owner,
        // because applyAllIfDeviceOwner checks that again.
        KioskPolicyManager(context).applyAllIfDeviceOwner()
    }

    companion object {
        const val TAG = "KioskAdmin"

        /**
         * This names the admin component passed to every DevicePolicyManager call in
         * KioskPolicyManager.
         */
        fun componentName(context: Context): ComponentName =
            ComponentName(context.applicationContext, KioskAdminReceiver::class.java)
    }
}
