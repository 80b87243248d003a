/*
 * Manages the device admin grant that lets the app lock the screen. Callers check
 * isDeviceAdminEnabled or canLockDevice, and ask for the grant through
 * requestDeviceAdminPermission with a launcher they registered themselves. They then call
 * lockDevice, which succeeds only once the admin component is active.
 */
package com.talvovio.entropysdefiance.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

class ZenModeManager(private val context: Context) {

    companion object {
        private const val TAG = "ZenModeManager"
        private const val DEVICE_ADMIN_REQUEST_CODE = 1001
    }

    /**
     * Both values are resolved once at construction from the given context, and every method
     * checks admin status through this component.
     */
    private val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val adminComponent = ComponentName(context, ZenModeDeviceAdmin::class.java)

    /**
     * Check if the app has device admin permissions enabled
     */
    fun isDeviceAdminEnabled(): Boolean {
        return devicePolicyManager.isAdminActive(adminComponent)
    }

    /**
     * Request device admin permissions from the user
     */
    fun requestDeviceAdminPermission(activity: ComponentActivity, launcher: ActivityResultLauncher<Intent>) {
        // Does nothing when the grant is already active, so repeated calls don't reopen the system
        // prompt.
        if (!isDeviceAdminEnabled()) {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
                putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "This allows Zen Mode to lock your phone to help you focus on one task at a time.")
            }
            // The result goes to the callback the caller registered with the launcher. This method
            // neither waits for that result nor reads it.
            launcher.launch(intent)
        }
    }

    /**
     * Lock the device if device admin is enabled
     */
    fun lockDevice(): Boolean {
        // Returns true only when the lock call ran without throwing. A missing grant or any
        // exception gives false and a log entry instead of propagating.
        return if (isDeviceAdminEnabled()) {
            try {
                devicePolicyManager.lockNow()
                Log.d(TAG, "Device locked for Zen Mode")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to lock device", e)
                false
            }
        } else {
            Log.w(TAG, "Device admin not enabled, cannot lock device")
            false
        }
    }

    /**
     * Check if device locking is available
     */
    fun canLockDevice(): Boolean {
        return isDeviceAdminEnabled()
    }

    /**
     * Get explanation text for device admin permission
     */
    fun getDeviceAdminExplanation(): String {
        // Returns a fixed string that is separate from, and longer than, the explanation placed in
        // the request intent.
        return "To provide the full Zen Mode experience, this app needs permission to lock your phone. " +
                "This ensures you can focus on one task without distractions from other apps. " +
                "You can revoke this permission at any time in your device settings."
    }
}
