package com.talvovio.entropysdefiance

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.core.content.ContextCompat

/**
 * Long press starts alignment. A tap opens the calendar app only when READ_CALENDAR is granted.
 */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.alignmentAndCalendarTaps(alignmentViewModel: com.talvovio.entropysdefiance.viewmodel.AlignmentViewModel, context: android.content.Context, launcherViewModel: com.talvovio.entropysdefiance.viewmodel.LauncherViewModel, calendarViewModel: com.talvovio.entropysdefiance.viewmodel.CalendarViewModel) {
    detectTapGestures(
        onLongPress = { alignmentViewModel.startAlignment() },
        onTap = {
            val hasCalendarPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
            if (hasCalendarPermission) {
                launcherViewModel.launchCalendarApp("org.fossify.calendar")
            } else {
                // Without the permission, the view model is initialized and a toast explains why
                // nothing opened.
                calendarViewModel.initialize()
                android.widget.Toast.makeText(context, "Calendar permission needed to open calendar app", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    )
}
