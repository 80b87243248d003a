/*
 * Accepts a launcher's pin-shortcut request without showing a screen. It reads the request from
 * the launching intent, accepts only shortcut requests, shows a toast on success and always
 * finishes.
 */
package com.talvovio.entropysdefiance.ui

import android.app.Activity
import android.content.Context
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.RequiresApi

class ConfirmPinShortcutActivity : Activity() {
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val launcherApps =
            getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val request = launcherApps.getPinItemRequest(intent)
        // Because of short-circuiting, accept() runs only for a present shortcut request, and a
        // false result skips the toast.
        if (request != null &&
            request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT &&
            request.accept()
        ) {
            // Shortcut pinned successfully
            Toast.makeText(this, "Shortcut added to app drawer", Toast.LENGTH_SHORT).show()
        }

        finish()
    }
}
