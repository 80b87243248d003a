/*
 * Stores its app in showResetCounterDialog and then sets appShowingMenu to null. No counter is
 * reset here; only the dialog state is set.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.MutableState
import com.talvovio.entropysdefiance.model.AppInfo

internal class RequestResetCounterAction(
    private val app: AppInfo,
    private val showResetCounterDialog: MutableState<AppInfo?>,
    private val appShowingMenu: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showResetCounterDialog.value = app
        appShowingMenu.value = null
    }
}
