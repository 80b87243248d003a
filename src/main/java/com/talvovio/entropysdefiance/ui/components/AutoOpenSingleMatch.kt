/*
 * Opens the only filtered app once a non-empty search query leaves exactly one match. Any other
 * case does nothing.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.MutableState
import com.talvovio.entropysdefiance.model.AppInfo

internal fun autoOpenSingleMatch(
    filteredApps: List<AppInfo>,
    onAppClick: (AppInfo) -> Unit,
    searchQuery: MutableState<String>
) {
    if (searchQuery.value.isNotEmpty() && filteredApps.size == 1) {
        onAppClick(filteredApps.first())
    }
}
