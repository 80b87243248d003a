/*
 * Stores its app in showUninstallDialog and then sets appShowingMenu to null. No uninstall happens
 * here; only the dialog state is set.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.MutableState
import com.talvovio.entropysdefiance.model.AppInfo

internal class RequestUninstallAction(
    private val app: AppInfo,
    private val showUninstallDialog: MutableState<AppInfo?>,
    private val appShowingMenu: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showUninstallDialog.value = app
        appShowingMenu.value = null
    }
}
