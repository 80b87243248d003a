/*
 * Keeps one reusable close icon lambda whose tint is the theme's onBackground colour, so the icon
 * follows light or dark schemes.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsDialogKt {
    /**
     * The contentDescription gives accessibility services a spoken label. The lambda has no
     * receiver, so it fits any plain composable slot.
     */
    internal val closeSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close Settings",
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }
}
