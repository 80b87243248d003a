/*
 * Stores the left-handed flag as a Boolean within a pending preferences edit.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLeftHanded(leftHanded: Boolean) {
    this[SettingsRepository.PreferencesKeys.LEFT_HANDED] = leftHanded
}
