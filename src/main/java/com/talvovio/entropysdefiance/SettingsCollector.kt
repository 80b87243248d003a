/*
 * Collects AppSettings emissions to mark settings as loaded and then set up calendar access. On
 * each emission, if READ_CALENDAR is missing, the permission is requested through the launcher;
 * otherwise the calendar view model is initialized. The emitted settings are never read, so every
 * emission repeats the permission check.
 */
package com.talvovio.entropysdefiance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.talvovio.entropysdefiance.model.AppSettings
import com.talvovio.entropysdefiance.viewmodel.CalendarViewModel
import kotlinx.coroutines.flow.FlowCollector

// Helper class to collect settings flow
class SettingsCollector(
    private val context: Context,
    private val calendarPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val calendarViewModel: CalendarViewModel,
    private val settingsLoaded: MutableState<Boolean>
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Set before the permission branch, so the loaded flag flips even when a permission
        // request is started.
        settingsLoaded.value = true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            calendarPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
        } else {
            calendarViewModel.initialize()
        }
    }
}
