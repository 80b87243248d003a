package com.talvovio.entropysdefiance.model

/**
 * Represents an application's package name, display name, and its main launch intent.
 *
 * @property packageName The package identifier of the application.
 * @property appName The human-readable display name of the application.
 * @property launchIntent The string used to launch the app.
 * @property shortcutId Optional ID for an app shortcut.
 */
data class AppInfo(
    val packageName: String,
    val appName: String,
    val launchIntent: String,
    val shortcutId: String? = null
) {
    /** Unique key used for usage statistics, incorporating shortcuts if present. */
    val usageKey: String
        get() = if (shortcutId != null) "shortcut:$packageName:$shortcutId" else packageName

    /** Key used for list identity. */
    val listKey: String
        get() = if (shortcutId != null) "shortcut:$packageName:$shortcutId" else "$packageName/$launchIntent"
}
