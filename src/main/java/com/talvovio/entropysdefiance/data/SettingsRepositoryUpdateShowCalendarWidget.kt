/*
 * Stores the calendar widget visibility flag as a Boolean in a preferences edit.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setShowCalendarWidget(show: Boolean) {
    this[SettingsRepository.PreferencesKeys.SHOW_CALENDAR_WIDGET] = show
}
