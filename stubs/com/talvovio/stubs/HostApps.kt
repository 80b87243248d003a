// Plays the host's part for installed apps: Robolectric's package manager knows only the app under
// test, so the other launchable apps a device would have are installed here, each as a package with
// one MAIN/LAUNCHER activity whose label the launcher lists.
package com.talvovio.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Shadows.shadowOf

/** Installs [packageName] with the launchable activity [activityName], labelled [label]. */
fun registerLaunchableApp(context: Context, packageName: String, activityName: String, label: String) {
    val component = ComponentName(packageName, activityName)
    val packageManager = shadowOf(context.packageManager)
    packageManager.addActivityIfNotPresent(component).apply {
        nonLocalizedLabel = label
        applicationInfo.nonLocalizedLabel = label
    }
    packageManager.addIntentFilterForActivity(
        component,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
}
