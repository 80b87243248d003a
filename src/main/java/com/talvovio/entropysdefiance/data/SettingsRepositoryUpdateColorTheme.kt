package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Helper extension function for MutablePreferences to update the color theme setting.
 */
internal fun MutablePreferences.setColorTheme(theme: String) {
    // The string is stored exactly as given; this function does not check it against any list of
    // themes.
    this[SettingsRepository.PreferencesKeys.COLOR_THEME] = theme
}
