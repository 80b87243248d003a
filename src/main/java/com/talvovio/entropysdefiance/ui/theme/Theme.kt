/*
 * Turns a theme setting string into a ColorPalette and wraps content in a Material 3 dark colour
 * scheme built from it. resolveColorPalette picks the palette in a fixed order. The system
 * sentinel derives a palette from the device's dynamic colours, a string starting with "#" derives
 * one from a parsed hex seed, and anything else is looked up by name in availableColorPalettes,
 * with GreenPalette as the fallback.
 */
package com.talvovio.entropysdefiance.ui.theme

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

const val SYSTEM_COLOR_THEME = "System"

private val md_theme_dark_primary = Color(0xFF487E4A)
private val md_theme_dark_onPrimary = Color(0xFF003314)
private val md_theme_dark_background = Color.Transparent
private val md_theme_dark_surface = Color.Transparent
private val md_theme_dark_surfaceVariant = Color(0x11FFFFFF)
private val md_theme_dark_onBackground = Color(0xFFE1E1E1)
private val md_theme_dark_onSurface = Color(0xFFE1E1E1)
private val md_theme_dark_outline = Color(0xFF858585)
private val md_theme_dark_primaryVariant1 = Color(0xFF589B5A)
private val md_theme_dark_primaryVariant2 = Color(0xFF69B76B)

/**
 * Only primary, onPrimary, secondary and tertiary vary by palette. Background, surfaces and tints
 * are transparent so whatever lies behind the content shows through, and any roles not passed keep
 * darkColorScheme's defaults.
 */
private fun createDarkColorScheme(colorPalette: ColorPalette): ColorScheme = darkColorScheme(
    primary = colorPalette.primary,
    onPrimary = colorPalette.onPrimary,
    secondary = colorPalette.secondary,
    tertiary = colorPalette.tertiary,
    background = md_theme_dark_background,
    onBackground = md_theme_dark_onBackground,
    surface = md_theme_dark_surface,
    onSurface = md_theme_dark_onSurface,
    surfaceVariant = md_theme_dark_surfaceVariant,
    surfaceTint = Color.Transparent,
    inverseSurface = Color.Transparent,
    outline = md_theme_dark_outline,
    surfaceBright = Color.Transparent,
    surfaceContainer = Color.Transparent
)

@Composable
fun EntropysDefianceTheme(
    palette: ColorPalette = GreenPalette,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = createDarkColorScheme(palette),
        typography = Typography,
        content = content
    )
}

/**
 * Moves each channel toward white by fraction f and forces full opacity. For example, a red
 * channel of 0.2 with f 0.2 gives 0.2 + 0.8 × 0.2 = 0.36; f 0 keeps c unchanged and f 1 yields
 * white.
 */
private fun lighten(c: Color, f: Float): Color = Color(
    red = c.red + (1f - c.red) * f,
    green = c.green + (1f - c.green) * f,
    blue = c.blue + (1f - c.blue) * f,
    alpha = 1f
)

fun paletteFromSeed(seed: Color, name: String): ColorPalette = ColorPalette(
    primary = seed,
    // Dark text on light seeds, white otherwise
    onPrimary = if (seed.luminance() > 0.5f) Color(0xFF1A1A1A) else Color.White,
    secondary = lighten(seed, 0.20f),
    tertiary = lighten(seed, 0.40f),
    displayName = name
)

fun parseHexColor(hex: String): Color? = try {
    Color(android.graphics.Color.parseColor(hex.trim()))
} catch (e: IllegalArgumentException) { null }

fun resolveColorPalette(theme: String, context: Context): ColorPalette {
    if (theme == SYSTEM_COLOR_THEME) {
        // Only the dynamic scheme's primary is kept; secondary and tertiary are rebuilt by
        // lightening it, the same way as for a hex seed.
        val dynamicPrimary = dynamicDarkColorScheme(context).primary
        return paletteFromSeed(dynamicPrimary, SYSTEM_COLOR_THEME)
    }
    if (theme.startsWith("#")) {
        val seed = parseHexColor(theme)
        if (seed != null) return paletteFromSeed(seed, theme)
        // An unparsable hex string falls back to green without trying a name lookup.
        return GreenPalette
    }
    return availableColorPalettes.firstOrNull { it.displayName == theme } ?: GreenPalette
}
