/*
 * Ends the provisioning compliance step with no UI and no policy work, so the provisioning flow
 * gets a success result right away.
 */
package us.branevia.app.zebra_validator

import android.app.Activity
import android.os.Bundle
import android.util.Log

/**
 * Handles `ACTION_ADMIN_POLICY_COMPLIANCE` after provisioning: it only
 * acknowledges with RESULT_OK and finishes.
 */
class PolicyComplianceActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "ADMIN_POLICY_COMPLIANCE reached — provisioning complete, acknowledging")
        // The result is set before finish so that it is delivered when the Activity closes.
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        private const val TAG = "KioskAdmin"
    }
}
