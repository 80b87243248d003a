/*
 * Replaces the whole stored set of calculation calendar id strings; entries that fail toLongOrNull
 * are dropped when settings are read.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences
import com.talvovio.entropysdefiance.data.SettingsRepository.PreferencesKeys

internal suspend fun writeCalculationCalendarIds(
    preferences: MutablePreferences,
    calendarIdStrings: Set<String>,
) {
    preferences[PreferencesKeys.CALCULATION_CALENDAR_IDS] = calendarIdStrings
}
