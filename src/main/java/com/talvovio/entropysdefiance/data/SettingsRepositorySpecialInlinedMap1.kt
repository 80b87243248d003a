package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.Preferences
import com.talvovio.entropysdefiance.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a fresh collection of preferencesFlow and maps every emission to
 * AppSettings.
 */
public class SettingsRepositorySpecialInlinedMap1(
    private val preferencesFlow: Flow<Preferences?>,
) : Flow<AppSettings> {
    public override suspend fun collect(collector: FlowCollector<AppSettings>): Unit {
        preferencesFlow.collect(SettingsRepositorySpecialInlinedMap12(collector))
    }
}
