/*
 * Keeps the launcher's app list and starts apps, pinned shortcuts and system screens for the UI.
 * loadApps queries launchable activities and pinned shortcuts off the main thread and merges them.
 * It orders them by launch counts read from the app_usage_prefs SharedPreferences file, then
 * publishes the result through apps. launchApp raises those counts after a start that did not
 * throw and then reloads, so the order follows use. The calendar and phone helpers search the last
 * published list without its shortcuts and fall back to system intents when nothing matches; their
 * start calls catch exceptions and log or print them instead of rethrowing.
 */
package com.talvovio.entropysdefiance.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvovio.entropysdefiance.model.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each finished load replaces this list whole. Until the first load publishes it is empty, so
     * lookups through appsWithoutShortcuts find nothing and go to their intent fallbacks.
     */
    private val _apps = MutableStateFlow<List<AppInfo>>(emptyList())
    val apps: StateFlow<List<AppInfo>> = _apps
    /**
     * Declared above init because Kotlin runs property initializers and init blocks in textual
     * order, and loadApps reads this file. It maps a usage key to a launch count, and a key that
     * was never written reads as 0.
     */
    private val appUsagePrefs: SharedPreferences =
        application.getSharedPreferences("app_usage_prefs", Context.MODE_PRIVATE)

    init {
        // Starts the first load at construction; callers see an empty list until that load
        // publishes.
        loadApps()
    }

    /**
     * Holds the coroutine of the most recent load, so the next call to loadApps can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * Each call cancels the load still running and starts a new coroutine, whose result replaces
     * the whole list. The package query and sorting run on Dispatchers.Default, and only the
     * finished list is published.
     */
    private fun loadApps() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val context = getApplication<Application>()
            val loadedApps =
                withContext(
                    Dispatchers.Default
                ) {
                    val pm = context.packageManager
                    val intent =
                        Intent(
                            Intent.ACTION_MAIN,
                            null
                        ).apply {
                            addCategory(
                                Intent.CATEGORY_LAUNCHER
                            )
                        }
                    // Each resolved launcher activity becomes its own entry, so a package with two
                    // launcher activities yields two entries.
                    val launchableApps =
                        pm.queryIntentActivities(
                            intent,
                            PackageManager.MATCH_ALL
                        )
                    // launchApp passes activityClassName to setClassName.
                    val apps =
                        launchableApps.map { info ->
                            AppInfo(
                                packageName =
                                    info.activityInfo.packageName,
                                appName =
                                    info.loadLabel(pm).toString(),
                                activityClassName =
                                    info.activityInfo.name
                            )
                        }

                    // Add pinned shortcuts as individual AppInfo entries
                    val shortcuts = loadPinnedShortcuts(context)
                    // distinctBy keeps the first entry for each listKey. Activities come before
                    // shortcuts in the concatenation, so an activity wins over a shortcut that has
                    // the same key.
                    val combined = (apps + shortcuts).distinctBy { it.listKey }

                    // Sort by usage: most used first
                    combined.sortedByDescending {
                        // sortedByDescending is stable, so entries with equal counts, including
                        // all unused ones at 0, keep the order the query and shortcut lookup
                        // returned. For counts A=5, B=0, C=2 the result is A, C, B.
                        appUsagePrefs.getInt(
                            it.usageKey,
                            0
                        )
                    }
                }
            // Runs back on the launching dispatcher after withContext returns. If this job was
            // cancelled in the meantime, withContext throws CancellationException and the stale
            // list is never published.
            _apps.value = loadedApps
        }
    }

    /**
     * Returns only pinned shortcuts for the current user, as AppInfo entries that carry a
     * shortcutId. Any exception from the service or the query is logged and yields an empty list,
     * so the activity list still loads.
     */
    @Suppress("DEPRECATION")
    private fun loadPinnedShortcuts(context: Context): List<AppInfo> {
        return try {
            val launcherApps =
                context.getSystemService(
                    Context.LAUNCHER_APPS_SERVICE
                ) as LauncherApps
            val query =
                LauncherApps.ShortcutQuery()
                    .apply {
                        setQueryFlags(
                            LauncherApps.ShortcutQuery.FLAG_GET_PINNED
                        )
                    }
            val results =
                launcherApps.getShortcuts(
                    query,
                    android.os.Process.myUserHandle()
                )
            // A null result from getShortcuts becomes an empty list. The label falls back from
            // shortLabel to longLabel to the package name, so every entry gets a non-null name.
            results?.map { shortcut ->
                AppInfo(
                    packageName = shortcut.`package`,
                    appName =
                        shortcut.shortLabel?.toString()
                            ?: shortcut.longLabel?.toString()
                            ?: shortcut.`package`,
                    activityClassName = "", // shortcuts don't have an activity class
                    shortcutId = shortcut.id
                )
            }
                ?: emptyList()
        } catch (e: Exception) {
            Log.e(
                "LauncherViewModel",
                "Failed to load pinned shortcuts: ${e.message}",
                e
            )
            emptyList()
        }
    }

    /**
     * The list without pinned shortcuts, for the calendar and phone lookups: launchApp starts a
     * shortcut only with its shortcut id, which those lookups do not pass.
     */
    private val appsWithoutShortcuts: List<AppInfo>
        get() = apps.value.filter { it.shortcutId == null }

    /**
     * Public entry to loadApps for callers that know the installed set has changed; like every
     * reload, it cancels any load already in progress.
     */
    fun refreshApps() {
        loadApps()
    }

    /**
     * Starts a pinned shortcut when shortcutId is non-null, otherwise an explicit activity. The
     * launch is counted only if starting did not throw, and the list reloads in both cases so its
     * order reflects the new count.
     */
    fun launchApp(
        packageName: String,

        activityClassName: String,

        shortcutId: String? = null
    ) {
        val context = getApplication<Application>()

        if (shortcutId != null) {
            val launcherApps =
                context.getSystemService(
                    Context.LAUNCHER_APPS_SERVICE
                ) as LauncherApps
            try {
                // Goes through LauncherApps by package and id, and activityClassName is ignored on
                // this path, so shortcut entries can carry an empty one.
                launcherApps.startShortcut(
                    packageName,
                    shortcutId,
                    null,

                    null,

                    android.os.Process.myUserHandle()
                )
                // Shortcut counts live under their own key, separate from the bare package name
                // that activity launches use, so launching a shortcut does not raise its app's
                // count. Example: package p and id s give shortcut:p:s.
                val usageKey = "shortcut:$packageName:$shortcutId"
                val current =
                    appUsagePrefs.getInt(
                        usageKey,
                        0
                    )
                // edit from core-ktx applies asynchronously but updates the in-memory preferences
                // at once, so the loadApps call that follows already reads the new count.
                appUsagePrefs.edit { putInt(usageKey, current + 1) }
            } catch (e: Exception) {
                Log.e(
                    "LauncherViewModel",
                    "Failed to launch shortcut: ${e.message}",
                    e
                )
            }
            // Reloads even after a failed start. The return keeps the activity path below from
            // running as well.
            loadApps()
            return
        }

        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context
        // rather than from an Activity.
        val intent =
            Intent().apply {
                setClassName(
                    packageName,
                    activityClassName
                )
                
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }
        try {
            context.startActivity(intent)

            // Activity launches are counted under the bare package name, so two launcher
            // activities of one package share one count. Example: a count of 3 before a start that
            // succeeds becomes 4.
            val current = appUsagePrefs.getInt(packageName, 0)
            appUsagePrefs.edit { putInt(packageName, current + 1) }
        } catch (e: Exception) {
            // Log the exception for debugging purposes
            Log.e(
                "LauncherViewModel",
                "Failed to launch app $packageName: ${e.message}",
                e
            )
        }
        loadApps() // Refresh the apps list to update counters/order
    }

    /**
     * Launches the calendar app based on the customName if present.
     */
    fun launchCalendarApp(
        customCalendarName: String =
            "Calendar"
    ) {
        val context = getApplication<Application>()
        // Both passes search appsWithoutShortcuts in usage order, so when several apps match, the
        // most-launched one is chosen. The name check is a case-insensitive substring test on
        // appName. The package check first lowercases the name and removes spaces, so Business Cal
        // is tried as businesscal.
        Log.d("LauncherViewModel", "Attempting to launch calendar app: $customCalendarName")
        
        // First try the custom calendar name against app names and packages
        val calendarApp = appsWithoutShortcuts.firstOrNull { app ->
            app.appName.contains(customCalendarName, ignoreCase = true) ||
            app.packageName.contains(
                customCalendarName.lowercase().replace(" ", ""),
                ignoreCase = true
            )
        }
        
        if (calendarApp != null) {
            Log.d("LauncherViewModel", "Found custom calendar app: ${calendarApp.appName}, launching it")
            // Goes through launchApp without a shortcut id, so this launch is counted and the list
            // reloads.
            launchApp(
                calendarApp.packageName,
                calendarApp.activityClassName
            )
            return
        }
        
        // If custom calendar name not found, look for ANY calendar app
        Log.d("LauncherViewModel", "Custom calendar app not found, looking for any calendar app")
        // Runs only when the custom name matched nothing. It checks the label for Calendar and the
        // package for the listed fragments, again taking the first match in usage order.
        val anyCalendarApp = appsWithoutShortcuts.firstOrNull { app ->
            app.appName.equals("Calendar", ignoreCase = true) ||
            app.appName.contains("Calendar", ignoreCase = true) ||
            app.packageName.contains("calendar", ignoreCase = true) ||
            app.packageName.contains("com.google.android.calendar", ignoreCase = true) ||
            app.packageName.contains("com.android.calendar", ignoreCase = true) ||
            app.packageName.contains("samsung.android.calendar", ignoreCase = true) ||
            app.packageName.contains("huawei.calendar", ignoreCase = true) ||
            app.packageName.contains("xiaomi.calendar", ignoreCase = true) ||
            app.packageName.contains("oppo.calendar", ignoreCase = true) ||
            app.packageName.contains("vivo.calendar", ignoreCase = true) ||
            app.packageName.contains("oneplus.calendar", ignoreCase = true)
        }
        
        if (anyCalendarApp != null) {
            Log.d("LauncherViewModel", "Found general calendar app: ${anyCalendarApp.appName}, launching it")
            launchApp(
                anyCalendarApp.packageName,
                anyCalendarApp.activityClassName
            )
            return
        }
        
        // Last resort: use system calendar intent
        try {
            Log.d("LauncherViewModel", "No calendar app found in app list, using system intent")
            // Reached when no list entry matched, which includes the time before the first load
            // publishes. The system resolves the calendar category instead, and this path does not
            // touch usage counts.
            val intent =
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(
                        Intent.CATEGORY_APP_CALENDAR
                    )
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Log that we failed to launch calendar app
            Log.e(
                "LauncherViewModel",
                "Failed to launch calendar app via system intent: ${e.message}",
                e
            )
            // Try one more approach - just the generic calendar intent
            try {
                Log.d("LauncherViewModel", "Trying VIEW intent for calendar as last resort")
                // Reached only if the category intent threw. It asks the system to view the
                // calendar provider's time URI instead, and a failure here is only logged.
                val calendarIntent = Intent(Intent.ACTION_VIEW)
                calendarIntent.data = Uri.parse("content://com.android.calendar/time/")
                calendarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(calendarIntent)
            } catch (e2: Exception) {
                Log.e("LauncherViewModel", "All calendar launch attempts failed: ${e2.message}", e2)
            }
        }
    }

    /**
     * Find phone/dialer app for direct access to call screen.
     */
    fun findPhoneApp(): AppInfo? {
        // Look for common phone/dialer packages and app names, logging each app checked
        return appsWithoutShortcuts.firstOrNull { app ->
            println(
                "App: ${app.appName}, Package: ${app.packageName}"
            )
            // The predicate prints each entry as it is tested, so the output stops at the first
            // match. It accepts a label equal to Phone or Dialer, or a package containing dialer,
            // phone or call anywhere, ignoring case, so any package with call in its name also
            // qualifies.
            app.appName.equals(
                "Phone",
                ignoreCase = true
            ) ||
                app.appName.equals(
                    "Dialer",
                    ignoreCase = true
                ) ||
                app.packageName.contains(
                    "dialer",
                    ignoreCase = true
                ) ||
                app.packageName.contains(
                    "phone",
                    ignoreCase = true
                ) ||
                app.packageName.contains(
                    "call",
                    ignoreCase = true
                )
        }
    }

    /**
     * Launches the phone app, prioritizing finding the actual dialer app.
     */
    fun launchPhoneApp() {
        val context = getApplication<Application>()
        // A found app goes through launchApp and is counted. A null result, including when no list
        // has been published yet, falls to the generic ACTION_DIAL intent, whose failure is only
        // printed.
        val phoneApp = findPhoneApp()

        if (phoneApp != null) {
            println(
                "Found phone app: ${phoneApp.appName}, package: ${phoneApp.packageName}"
            )
            launchApp(
                phoneApp.packageName,
                phoneApp.activityClassName
            )
        } else {
            try {
                // As a last resort, try to use the system's telephony app intent directly
                println("Trying direct dial intent")
                val intent =
                    Intent(Intent.ACTION_DIAL).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    }
                context.startActivity(intent)
            } catch (
                e: Exception
            ) {
                println(
                    "Failed to launch phone app: ${e.message}"
                )
            }
        }
    }

    /**
     * Directly launches the dialer app, falling back to the system dial intent.
     */
    fun launchDialerApp() {
        // Uses the same label and package checks as findPhoneApp except for call, and prints
        // nothing. A failed ACTION_DIAL start is swallowed without a log.
        val context = getApplication<Application>()
        
        // Try to find the phone/dialer app first
        val dialerApp = appsWithoutShortcuts.firstOrNull { app ->
            app.appName.equals("Phone", ignoreCase = true) ||
            app.appName.equals("Dialer", ignoreCase = true) ||
            app.packageName.contains("dialer", ignoreCase = true) ||
            app.packageName.contains("phone", ignoreCase = true)
        }
        
        if (dialerApp != null) {
            launchApp(dialerApp.packageName, dialerApp.activityClassName)
        } else {
            // Fallback to system dialer intent
            try {
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // Silent fail for dialer
            }
        }
    }

    /**
     * Opens a specific calendar event.
     * If event details are not available or cannot be opened, falls back to launching the calendar app.
     */
    fun openCalendarEvent(
        eventId: Long?,

        calendarId: Long?,

        beginMillis: Long? = null,

        endMillis: Long? = null
    ) {
        val context = getApplication<Application>()
        
        // Log the attempt to open a calendar event
        Log.d("LauncherViewModel", "Opening calendar event: eventId=$eventId, calendarId=$calendarId")
        
        // With a null eventId the event URI cannot be built, so the calendar opens through
        // launchCalendarApp with its default name. calendarId is only logged and plays no part in
        // choosing what opens.
        if (eventId == null) {
            // Fallback to general calendar app if specific event cannot be determined
            Log.d("LauncherViewModel", "No eventId provided, falling back to calendar app")
            launchCalendarApp()
            return
        }

        try {
            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    // The URI is built from eventId alone. The begin and end times are added as
                    // extras only when they are non-null, and if the start throws, the code falls
                    // back to launchCalendarApp.
                    data = Uri.parse("content://com.android.calendar/events/$eventId")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    beginMillis?.let {
                        putExtra(
                            CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                            it
                        )
                    }
                    endMillis?.let {
                        putExtra(
                            CalendarContract.EXTRA_EVENT_END_TIME,
                            it
                        )
                    }
                }
            Log.d("LauncherViewModel", "Launching intent with URI: content://com.android.calendar/events/$eventId")
            context.startActivity(intent)
        } catch (
            e: Exception
        ) {
            // If the specific event fails to open, launch the calendar app as fallback
            Log.e(
                "LauncherViewModel",
                "Failed to open event: ${e.message}",
                e
            )
            launchCalendarApp()
        }
    }


    /**
     * Removes the bare-package key that activity launches increment, so after the reload the app's
     * count reads as 0 and it sorts among the unused entries. Counts stored under shortcut: keys
     * are left as they are.
     */
    fun resetAppCounter(packageName: String) {
        appUsagePrefs.edit { remove(packageName) }
        loadApps() // Refresh the apps list to update order/counters
    }

    /**
     * Opens the system settings for the specified package.
     */
    fun openAppSettings(packageName: String) {
        val context = getApplication<Application>()
        try {
            val intent =
                Intent(
                    Settings
                        .ACTION_APPLICATION_DETAILS_SETTINGS
                ).apply {
                    // The package: URI selects which app's details page Settings opens. A failure
                    // is logged and nothing else happens.
                    data = Uri.parse("package:$packageName")
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                }

            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(
                "LauncherViewModel",
                "Failed to open app settings: ${e.message}",
                e
            )
        }
    }

    /**
     * Launches the system uninstaller for the specified package.
     */
    fun uninstallApp(packageName: String) {
        val context = getApplication<Application>()
        try {
            val intent =
                Intent(Intent.ACTION_DELETE).apply {
                    // ACTION_DELETE with a package: URI asks the system to show its uninstall
                    // confirmation. The list is not reloaded here, so a removed app stays listed
                    // until refreshApps or another reload runs.
                    data = Uri.parse("package:$packageName")
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(
                "LauncherViewModel",
                "Failed to launch uninstall dialog: ${e.message}",
                e
            )
        }
    }

}
