package com.talvovio.entropysdefiance.utils

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Query the system's HOME resolver with MATCH_DEFAULT_ONLY and check
 * whether the resolved launcher belongs to this app.
 */
fun isAppDefaultLauncher(context: Context): Boolean {
    val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val resolveInfo = context.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
    // If there is no resolver result, or the resolver returns a package other than this app, the
    // function returns false.
    return resolveInfo?.activityInfo?.packageName == context.packageName
}

/**
 * Build an Intent that launches the system “choose default launcher” sheet.
 * Prefers the RoleManager request flow when the HOME role is available and
 * not yet held; otherwise opens the home settings screen.
 */
fun buildDefaultLauncherIntent(context: Context): Intent {
    // The safe cast yields null when no RoleManager is available, and that case falls through to
    // the settings screen.
    val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
    return when {
        // The request flow is used only when the role exists and is not held. If this app or
        // another launcher already holds it, the home settings screen opens instead.
        roleManager != null &&
            roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_HOME) ->
            roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
        else -> Intent(Settings.ACTION_HOME_SETTINGS)
    }
}
