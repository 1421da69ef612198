/*
 * Handles the result broadcast that a committed PackageInstaller session sends back under
 * KioskInstaller.ACTION_INSTALL_RESULT. onReceive drops any other action, reads the status extra
 * and branches: success starts the app again through relaunch, while a pending user action or any
 * other status is only logged.
 */
package us.branevia.app.zebra_validator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Receives the result broadcast for a kiosk self-update install and relaunches
 * the app on success.
 */
class KioskInstallResultReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "KioskInstallResult"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != KioskInstaller.ACTION_INSTALL_RESULT) return
        // A missing status extra yields -999, which falls to the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Log.e(TAG, "install needs user action — app is NOT Device Owner?")
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.d(TAG, "install STATUS_SUCCESS — relaunching")
                relaunch(context)
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.e(TAG, "install failed status=$status msg=$msg")
            }
        }
    }

    private fun relaunch(context: Context) {
        // With no launch intent for the package, relaunch returns without starting anything;
        // NEW_TASK lets a receiver context start an activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ?: return
        context.startActivity(launch)
    }
}
