/*
 * Renders the calendar settings page without holding any state of its own: every value shown is
 * read from the given AppSettings, and every change goes out through a callback. The caller must
 * write the change back and recompose with new settings before the screen shows it. A fixed header
 * sits above a scrolling list, and the day slider and calendar selection row appear only while the
 * widget switch is on.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvovio.entropysdefiance.model.AppSettings
import kotlin.math.roundToInt

/**
 * onBack goes to the header and onCalendarSelectionClick goes straight to the action row, both
 * unchanged.
 */
@Composable
fun CalendarSettingsScreen(
    appSettings: AppSettings,
    onBack: () -> Unit,
    onToggleCalendarWidget: () -> Unit,
    onCalendarDaysChange: (Int) -> Unit,
    onCalendarSelectionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
        ) {
            ScreenHeader(title = "Calendar", onBack = onBack)
            // weight(1f) gives this inner column all the height left under the header, so only the
            // settings list scrolls and the header stays in place.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp)
            ) {
                // The switch's new Boolean is ignored and only a toggle is requested, so the
                // caller decides the new flag value.
                SettingsSwitchItem(
                    title = "Show Calendar Widget",
                    subtitle = "Display calendar events on the home screen",
                    checked = appSettings.showCalendarWidget,
                    onCheckedChange = { onToggleCalendarWidget() }
                )

                // When the flag is off, the slider and selection row leave composition entirely,
                // so their callbacks cannot fire.
                if (appSettings.showCalendarWidget) {
                    Spacer(Modifier.height(16.dp))
                    // The slider's float is rounded to the nearest whole day (1 to 30: 28 steps).
                    // The label reads the stored calendarDaysToShow, not the slider position, so
                    // it changes only after the caller writes the new value back into appSettings.
                    SettingsSliderItem(
                        title = "Days to Show",
                        subtitle = "Number of days to look ahead for events",
                        value = appSettings.calendarDaysToShow.toFloat(),
                        onValueChange = { onCalendarDaysChange(it.roundToInt()) },
                        valueRange = 1f..30f,
                        steps = 28,
                        label = "${appSettings.calendarDaysToShow} days"
                    )
                    Spacer(Modifier.height(16.dp))
                    SettingsActionItem(
                        title = "Calendar Selection",
                        subtitle = "Choose which calendars to display",
                        onClick = onCalendarSelectionClick
                    )
                }
                // Trailing space keeps the last item clear of the end of the scroll area.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
