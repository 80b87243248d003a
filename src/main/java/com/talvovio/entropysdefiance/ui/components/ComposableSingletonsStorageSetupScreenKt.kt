/*
 * Provides one reusable "Choose folder" label lambda, drawn in the titleMedium style with W500
 * weight and 1 sp letter spacing.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsStorageSetupScreenKt {
    /**
     * The explicit fontWeight and letterSpacing take precedence over any values titleMedium
     * defines, so only its remaining attributes come from the style.
     */
    internal val chooseFolderLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Choose folder",
            fontWeight = FontWeight.W500,
            letterSpacing = 1.sp,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
