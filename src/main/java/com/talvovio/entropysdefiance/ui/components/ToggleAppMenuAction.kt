/*
 * Toggles appShowingMenu on the app's listKey. If the state already holds that key, it becomes
 * null; if it holds null or another app's key, it switches to this one.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.MutableState
import com.talvovio.entropysdefiance.model.AppInfo

internal class ToggleAppMenuAction(
    private val app: AppInfo,
    private val appShowingMenu: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        appShowingMenu.value = if (appShowingMenu.value == app.listKey) null else app.listKey
    }
}
