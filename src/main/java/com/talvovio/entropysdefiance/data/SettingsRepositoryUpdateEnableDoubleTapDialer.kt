/*
 * Writes the double-tap dialer flag into a pending preferences edit under its repository key.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setEnableDoubleTapDialer(enable: Boolean) {
    this[SettingsRepository.PreferencesKeys.ENABLE_DOUBLE_TAP_DIALER] = enable
}
