/*
 * Copies every field of an AppSettings into a mutable preferences set, overwriting all twelve
 * stored settings in one pass.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences
import com.talvovio.entropysdefiance.data.SettingsRepository.PreferencesKeys
import com.talvovio.entropysdefiance.model.AppSettings

/**
 * The id sets inside settings are not read here. The string sets passed in are written as given,
 * so they need to hold decimal ids that the reader can parse back with toLongOrNull.
 */
internal suspend fun writeAllSettings(
    preferences: MutablePreferences,
    settings: AppSettings,
    selectedCalendarIdStrings: Set<String>,
    calculationCalendarIdStrings: Set<String>,
) {
    preferences[PreferencesKeys.SHOW_CALENDAR_WIDGET] = settings.showCalendarWidget
    preferences[PreferencesKeys.CALENDAR_DAYS_TO_SHOW] = settings.calendarDaysToShow
    preferences[PreferencesKeys.ENABLE_DOUBLE_TAP_DIALER] = settings.enableDoubleTapForDialer
    preferences[PreferencesKeys.COLOR_THEME] = settings.colorTheme
    preferences[PreferencesKeys.LEFT_HANDED] = settings.leftHanded
    preferences[PreferencesKeys.ENABLE_AUTOMATIC_BACKUP] = settings.enableAutomaticBackup
    preferences[PreferencesKeys.BACKUP_INTERVAL_HOURS] = settings.backupIntervalHours
    // Entries that are not numbers are stored here but dropped when the settings are read back.
    preferences[PreferencesKeys.SELECTED_CALENDAR_IDS] = selectedCalendarIdStrings
    preferences[PreferencesKeys.CALCULATION_CALENDAR_IDS] = calculationCalendarIdStrings
    preferences[PreferencesKeys.PRODUCTIVITY_RATIO] = settings.productivityRatio
    preferences[PreferencesKeys.TASK_FILE_PATH] = settings.taskFilePath
    preferences[PreferencesKeys.TUTORIAL_COMPLETED] = settings.tutorialCompleted
}
