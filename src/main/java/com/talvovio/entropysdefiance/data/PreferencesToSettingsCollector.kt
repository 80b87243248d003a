/*
 * Turns each Preferences snapshot into an AppSettings value and passes it downstream, using a
 * fixed default for any key that has never been written.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.Preferences
import com.talvovio.entropysdefiance.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlin.text.toLongOrNull

class PreferencesToSettingsCollector(
    private val collector: FlowCollector<AppSettings>,
) : FlowCollector<Preferences?> {
    override suspend fun emit(value: Preferences?) {
        // Missing keys fall back to defaults such as 7 days, 24 hours, a ratio of 0.5 and the
        // "System" theme. Calendar ids are stored as strings and parsed to Long, and unparsable
        // entries are dropped, so {"3", "x", "03"} yields {3}. An absent key yields an empty set.
        val settings = AppSettings(
            showCalendarWidget = (value as Preferences)[SettingsRepository.PreferencesKeys.SHOW_CALENDAR_WIDGET] ?: true,
            calendarDaysToShow = value[SettingsRepository.PreferencesKeys.CALENDAR_DAYS_TO_SHOW] ?: 7,
            enableDoubleTapForDialer = value[SettingsRepository.PreferencesKeys.ENABLE_DOUBLE_TAP_DIALER] ?: true,
            colorTheme = value[SettingsRepository.PreferencesKeys.COLOR_THEME] ?: "System",
            leftHanded = value[SettingsRepository.PreferencesKeys.LEFT_HANDED] ?: false,
            enableAutomaticBackup = value[SettingsRepository.PreferencesKeys.ENABLE_AUTOMATIC_BACKUP] ?: false,
            backupIntervalHours = value[SettingsRepository.PreferencesKeys.BACKUP_INTERVAL_HOURS] ?: 24,
            productivityRatio = value[SettingsRepository.PreferencesKeys.PRODUCTIVITY_RATIO] ?: 0.5f,
            taskFilePath = value[SettingsRepository.PreferencesKeys.TASK_FILE_PATH] ?: "",
            selectedCalendarIds = value[SettingsRepository.PreferencesKeys.SELECTED_CALENDAR_IDS]?.mapNotNull { it.toLongOrNull() }?.toSet()
                ?: emptySet(),
            calculationCalendarIds = value[SettingsRepository.PreferencesKeys.CALCULATION_CALENDAR_IDS]?.mapNotNull { it.toLongOrNull() }?.toSet()
                ?: emptySet(),
            tutorialCompleted = value[SettingsRepository.PreferencesKeys.TUTORIAL_COMPLETED] ?: false
        )
        // Emits exactly one AppSettings for each incoming snapshot, in the same order.
        collector.emit(settings)
    }
}
