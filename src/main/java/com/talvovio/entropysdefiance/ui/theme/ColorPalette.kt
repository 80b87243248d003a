/*
 * Four theme colours plus the name a palette is looked up by.
 */
package com.talvovio.entropysdefiance.ui.theme

import androidx.compose.ui.graphics.Color

data class ColorPalette(
    val primary: Color,
    val onPrimary: Color,
    val secondary: Color,
    val tertiary: Color,
    val displayName: String
)
