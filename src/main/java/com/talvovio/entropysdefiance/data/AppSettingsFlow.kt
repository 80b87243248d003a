/*
 * Adapts a flow of nullable Preferences into a flow of AppSettings by passing every upstream value
 * through PreferencesToSettingsCollector.
 */
package com.talvovio.entropysdefiance.data

import androidx.datastore.preferences.core.Preferences
import com.talvovio.entropysdefiance.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsFlow(
    private val preferencesFlow: Flow<Preferences?>,
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        // Each call to collect starts a fresh collection of the upstream flow.
        preferencesFlow.collect(PreferencesToSettingsCollector(collector))
    }
}
