package com.talvovio.entropysdefiance.model

/**
 * Represents an application's package name, display name, and its launch activity.
 *
 * @property packageName The package identifier of the application.
 * @property appName The human-readable display name of the application.
 * @property activityClassName The class name of the activity that launches the app.
 * @property shortcutId Optional ID for an app shortcut.
 */
data class AppInfo(
    val packageName: String,
    val appName: String,
    val activityClassName: String,
    val shortcutId: String? = null
) {
    /** Unique key used for usage statistics, incorporating shortcuts if present. */
    val usageKey: String
        get() = if (shortcutId != null) "shortcut:$packageName:$shortcutId" else packageName

    /** Key used for list identity. */
    val listKey: String
        get() = if (shortcutId != null) "shortcut:$packageName:$shortcutId" else "$packageName/$activityClassName"
}
