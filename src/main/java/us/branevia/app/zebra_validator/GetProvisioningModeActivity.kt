package us.branevia.app.zebra_validator

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log

/**
 * Answers the system's GET_PROVISIONING_MODE request with
 * FULLY_MANAGED_DEVICE, echoing back any admin-extras bundle, and
 * finishes immediately so the user never sees it.
 */
class GetProvisioningModeActivity : Activity() {

    companion object {
        private const val TAG = "KioskAdmin"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "GET_PROVISIONING_MODE requested — answering FULLY_MANAGED_DEVICE")

        val data = Intent().apply {
            // Echo back the admin-extras bundle if the system supplied one.
            intent.getParcelableExtra<PersistableBundle>(
                "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE",
            )?.let { putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", it) }
            // Fully managed is the only mode this activity ever returns, whatever extras the
            // request carried.
            putExtra("android.app.extra.PROVISIONING_MODE", DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
        }

        // The result must be set before finish(); an activity that finishes without one returns
        // RESULT_CANCELED to the caller.
        setResult(RESULT_OK, data)
        finish()
    }
}
