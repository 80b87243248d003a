/*
 * Saves the productivity ratio into a pending preferences edit.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setProductivityRatio(ratio: Float) {
    // Clamped to the 0 to 1 range, so 1.4 is saved as 1.0.
    this[SettingsRepository.PreferencesKeys.PRODUCTIVITY_RATIO] = ratio.coerceIn(0f, 1f)
}
