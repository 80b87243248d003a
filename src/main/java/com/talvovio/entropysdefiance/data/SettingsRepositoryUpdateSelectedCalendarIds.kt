/*
 * Overwrites the stored calendar ID strings with the given set, with no merging into earlier
 * selections.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSelectedCalendarIds(calendarIdStrings: Set<String>) {
    this[SettingsRepository.PreferencesKeys.SELECTED_CALENDAR_IDS] = calendarIdStrings
}
