/*
 * Sets only the automatic backup flag inside an edit, leaving every other stored preference
 * unchanged.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences
import com.talvovio.entropysdefiance.data.SettingsRepository.PreferencesKeys

internal suspend fun writeAutomaticBackup(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[PreferencesKeys.ENABLE_AUTOMATIC_BACKUP] = enabled
}
