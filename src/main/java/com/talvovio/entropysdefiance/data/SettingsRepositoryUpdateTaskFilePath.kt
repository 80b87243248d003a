/*
 * Stores the task file path string unchanged, with no checks, in a preferences edit.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTaskFilePath(path: String) {
    this[SettingsRepository.PreferencesKeys.TASK_FILE_PATH] = path
}
