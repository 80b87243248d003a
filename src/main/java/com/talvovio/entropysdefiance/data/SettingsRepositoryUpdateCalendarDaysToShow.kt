/*
 * Writes the calendar days-to-show count into a set of mutable DataStore preferences under the
 * repository's key.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences
import com.talvovio.entropysdefiance.data.SettingsRepository.PreferencesKeys

/**
 * Any Int, including zero or a negative value, is stored exactly as given.
 */
internal suspend fun writeCalendarDaysToShow(
    preferences: MutablePreferences,
    days: Int,
) {
    preferences[PreferencesKeys.CALENDAR_DAYS_TO_SHOW] = days
}
