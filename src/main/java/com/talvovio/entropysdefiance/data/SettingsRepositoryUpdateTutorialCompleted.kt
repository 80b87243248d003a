/*
 * Marks the tutorial as completed or not by writing a Boolean into a preferences edit.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTutorialCompleted(completed: Boolean) {
    this[SettingsRepository.PreferencesKeys.TUTORIAL_COMPLETED] = completed
}
