/*
 * Supplies two reusable RowScope label lambdas with deliberately contrasting emphasis: a muted
 * "Skip" and a more prominent "Begin".
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsWelcomeScreenKt {
    /**
     * The colour is fixed white at 55% opacity rather than taken from the theme, so it stays the
     * same under any colour scheme.
     */
    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Skip",
            color = Color.White.copy(alpha = 0.55f),
            fontWeight = FontWeight.W400,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * Styling matches chooseFolderLabel in the storage setup singletons: titleMedium, W500 weight
     * and 1 sp spacing.
     */
    internal val beginLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Begin",
            fontWeight = FontWeight.W500,
            letterSpacing = 1.sp,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
