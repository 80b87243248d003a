/*
 * Writes the backup interval in hours as given; readers substitute 24 only when this key is
 * absent.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences
import com.talvovio.entropysdefiance.data.SettingsRepository.PreferencesKeys

internal suspend fun writeBackupInterval(
    preferences: MutablePreferences,
    hours: Int,
) {
    preferences[PreferencesKeys.BACKUP_INTERVAL_HOURS] = hours
}
