/*
 * Calls the click callback with its app, then sets the shared appShowingMenu state to null, so no
 * menu key stays selected.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.MutableState
import com.talvovio.entropysdefiance.model.AppInfo

internal class OpenAppAction(
    private val onAppClick: (AppInfo) -> Unit,
    private val app: AppInfo,
    private val appShowingMenu: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onAppClick(app)
        appShowingMenu.value = null
    }
}
