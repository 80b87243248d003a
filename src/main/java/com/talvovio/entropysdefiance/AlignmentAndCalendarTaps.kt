/*
 * Turns presses on this pointer area into alignment or calendar actions. A long press starts
 * alignment through the alignment view model. A single tap checks READ_CALENDAR at that moment: if
 * it is granted, a calendar app is launched by package name; if not, the calendar view model is
 * initialized and a short toast is shown.
 */
package com.talvovio.entropysdefiance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import com.talvovio.entropysdefiance.viewmodel.AlignmentViewModel
import com.talvovio.entropysdefiance.viewmodel.CalendarViewModel
import com.talvovio.entropysdefiance.viewmodel.LauncherViewModel

internal suspend fun PointerInputScope.alignmentAndCalendarTaps(alignmentViewModel: AlignmentViewModel, context: Context, launcherViewModel: LauncherViewModel, calendarViewModel: CalendarViewModel) {
    detectTapGestures(
        onLongPress = { alignmentViewModel.startAlignment() },
        onTap = {
            val hasCalendarPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
            if (hasCalendarPermission) {
                // The permission is checked on every tap, so a grant made later takes effect on
                // the very next tap.
                launcherViewModel.launchCalendarApp("org.fossify.calendar")
            } else {
                // Even without the permission, the calendar view model is initialized before the
                // toast explains why nothing opened.
                calendarViewModel.initialize()
                Toast.makeText(context, "Calendar permission needed to open calendar app", Toast.LENGTH_SHORT).show()
            }
        }
    )
}
