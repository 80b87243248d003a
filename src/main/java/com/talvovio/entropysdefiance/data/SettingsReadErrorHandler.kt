/*
 * Decides how a failed preferences read continues: an I/O failure is logged and replaced by empty
 * preferences, while any other error is logged and rethrown.
 */
package com.talvovio.entropysdefiance.data

import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun handleSettingsReadError(
    collector: FlowCollector<Preferences?>,
    error: Throwable,
) {
    if (error is IOException) {
        Log.e("SettingsRepository", "Error reading preferences: ${error.message}", error)
        // Empty preferences make every setting take its default downstream.
        collector.emit(emptyPreferences())
    } else {
        Log.e("SettingsRepository", "Critical error during preferences loading: ${error.message}", error)
        throw error
    }
}
