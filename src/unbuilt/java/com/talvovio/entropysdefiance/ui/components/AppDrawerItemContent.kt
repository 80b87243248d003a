/*
 * Adds one AppItem row per app to a lazy list and wires each row's gestures to MutableState
 * holders owned by the caller. appShowingMenu holds the listKey of the app whose menu is open, and
 * the dialog states hold the app a dialog is pending for. Each click or menu action sets
 * appShowingMenu to null before acting, so the open menu closes first.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talvovio.entropysdefiance.model.AppInfo

/**
 * Item content for the app list. Each row remembers its own click and menu callbacks,
 * keyed on the app (and the outer callback where one is used).
 */
internal fun LazyListScope.appDrawerItems(
    items: List<AppInfo>,
    onAppClick: (AppInfo) -> Unit,
    onAppSettings: (AppInfo) -> Unit,
    leftHanded: Boolean,
    appShowingMenu: MutableState<String?>,
    showUninstallDialog: MutableState<AppInfo?>,
    showResetCounterDialog: MutableState<AppInfo?>
) {
    // No key is passed, so rows are tracked by position; keying each remember on app rebuilds a
    // callback when a different app lands in that slot.
    items(items) { app ->
        AppItem(
            app = app,
            onClick = remember(onAppClick, app) {
                {
                    appShowingMenu.value = null
                    onAppClick(app)
                }
            },
            onLongClick = remember(app) {
                { appShowingMenu.value = app.listKey }
            },
            showMenu = appShowingMenu.value == app.listKey,
            onMenuSettings = remember(onAppSettings, app) {
                {
                    appShowingMenu.value = null
                    onAppSettings(app)
                }
            },
            onMenuUninstall = remember(app) {
                {
                    appShowingMenu.value = null
                    showUninstallDialog.value = app
                }
            },
            onMenuResetCounter = remember(app) {
                {
                    appShowingMenu.value = null
                    showResetCounterDialog.value = app
                }
            },
            leftHanded = leftHanded
        )
    }
}
