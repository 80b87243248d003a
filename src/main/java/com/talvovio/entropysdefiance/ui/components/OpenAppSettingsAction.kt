/*
 * Calls the settings callback with its app, then sets appShowingMenu to null. The callback runs
 * first, so it still sees the menu key set.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.MutableState
import com.talvovio.entropysdefiance.model.AppInfo

internal class OpenAppSettingsAction(
    private val onAppSettings: (AppInfo) -> Unit,
    private val app: AppInfo,
    private val appShowingMenu: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onAppSettings(app)
        appShowingMenu.value = null
    }
}
