/*
 * Exposes the app's settings storage as one preferences DataStore, file name app_settings,
 * reachable from any Context.
 */
package com.talvovio.entropysdefiance.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val TAG = "SettingsRepository"

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")
