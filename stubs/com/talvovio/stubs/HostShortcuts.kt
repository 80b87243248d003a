// Plays the host's part for pinned shortcuts, which Robolectric's LauncherApps shadow leaves out (it
// answers no pinned-only query and starts no shortcut): the system's shortcut service, which hands
// an app's pin request to the launcher's CONFIRM_PIN_SHORTCUT activity, keeps what the launcher
// accepted, lists it to the launcher and starts it. Tests register the LauncherApps part with
// @Config(shadows = [HostLauncherApps::class]).
package com.talvovio.stubs

import android.app.Activity
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import androidx.test.core.app.ActivityScenario
import java.util.WeakHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Pinned shortcuts per running application, as the system's shortcut service keeps them. */
private val pinnedByApp = WeakHashMap<Context, MutableList<ShortcutInfo>>()
private val pinned get() = pinnedByApp.getOrPut(RuntimeEnvironment.getApplication()) { mutableListOf() }

/**
 * What ShortcutManager.requestPinShortcut sets off: the request goes to the activity of
 * [context]'s package (the launcher) that handles CONFIRM_PIN_SHORTCUT, and the shortcut is pinned
 * once that activity accepts. Returns whether it was accepted.
 */
fun requestPinShortcut(context: Context, shortcut: ShortcutInfo): Boolean {
    var accepted = false
    val request = LauncherApps.PinItemRequest(object : IPinItemRequest.Stub() {
        override fun isValid() = !accepted
        override fun accept(options: Bundle?): Boolean {
            if (!accepted) pinned += shortcut
            accepted = true
            return true
        }
        override fun getShortcutInfo() = shortcut
        override fun getAppWidgetProviderInfo(): AppWidgetProviderInfo? = null
        override fun getExtras(): Bundle? = null
    }, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
    val intent = Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).setPackage(context.packageName)
    val confirm = context.packageManager.queryIntentActivities(intent, 0).firstOrNull() ?: return false
    intent.setClassName(confirm.activityInfo.packageName, confirm.activityInfo.name)
        .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)
    ActivityScenario.launch<Activity>(intent).close()
    return accepted
}

/** The launcher's side of the shortcut service. */
@Implements(LauncherApps::class)
class HostLauncherApps {
    /** The app asks for pinned shortcuts only. */
    @Implementation
    fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo> = pinned.toList()

    /** Starts a pinned shortcut's intents in a new task; one not pinned cannot be started. */
    @Implementation
    fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle) {
        val intents = pinned.firstOrNull { it.`package` == packageName && it.id == shortcutId }?.intents
            ?: throw ActivityNotFoundException("Shortcut $shortcutId of $packageName is not pinned")
        RuntimeEnvironment.getApplication()
            .startActivities(intents.onEach { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, startActivityOptions)
    }
}
