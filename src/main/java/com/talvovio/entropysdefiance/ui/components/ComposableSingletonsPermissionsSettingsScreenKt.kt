/*
 * Holds one shared composable lambda that draws the "Refresh status" text in the theme's primary
 * colour at medium weight. Being an object property, it is built once and then reused.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsPermissionsSettingsScreenKt {
    /**
     * The RowScope receiver lets this lambda fill Row-based content slots, such as a button body.
     */
    internal val refreshStatusLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Refresh status",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
        )
    }
}
