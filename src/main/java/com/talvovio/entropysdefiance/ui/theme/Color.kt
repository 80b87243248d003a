/*
 * Defines the fixed set of named colour palettes the theme can be built from, each a ColorPalette
 * value, and collects them in availableColorPalettes. resolveColorPalette looks a stored theme
 * string up in that list by displayName and falls back to GreenPalette. EntropysDefianceTheme then
 * feeds the chosen palette's four colours into a dark Material colour scheme, so each displayName
 * also serves as the stored key.
 */
package com.talvovio.entropysdefiance.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * GreenPalette is the default palette in EntropysDefianceTheme. It is also the fallback whenever
 * resolveColorPalette gets an unknown name or an unparsable hex string, so removing or renaming it
 * breaks both paths.
 */
val GreenPalette = ColorPalette(
    primary = Color(0xFF487E4A),
    onPrimary = Color(0xFF003314),
    secondary = Color(0xFF589B5A),
    tertiary = Color(0xFF69B76B),
    displayName = "Green"
)

val BluePalette = ColorPalette(
    primary = Color(0xFF3F51B5),
    onPrimary = Color(0xFF000B5C),
    secondary = Color(0xFF5C6BC0),
    tertiary = Color(0xFF7986CB),
    displayName = "Blue"
)

val PurplePalette = ColorPalette(
    primary = Color(0xFF673AB7),
    onPrimary = Color(0xFF2A0463),
    secondary = Color(0xFF7E57C2),
    tertiary = Color(0xFF9575CD),
    displayName = "Purple"
)

val OrangePalette = ColorPalette(
    primary = Color(0xFFFF9800),
    onPrimary = Color(0xFF502F00),
    secondary = Color(0xFFFFA726),
    tertiary = Color(0xFFFFB74D),
    displayName = "Orange"
)

val RedPalette = ColorPalette(
    primary = Color(0xFFF44336),
    onPrimary = Color(0xFF6E1210),
    secondary = Color(0xFFEF5350),
    tertiary = Color(0xFFE57373),
    displayName = "Red"
)

val TealPalette = ColorPalette(
    primary = Color(0xFF009688),
    onPrimary = Color(0xFF003D36),
    secondary = Color(0xFF26A69A),
    tertiary = Color(0xFF4DB6AC),
    displayName = "Teal"
)

val PinkPalette = ColorPalette(
    primary = Color(0xFFE91E63),
    onPrimary = Color(0xFF5F0A2B),
    secondary = Color(0xFFEC407A),
    tertiary = Color(0xFFF06292),
    displayName = "Pink"
)

val IndigoPalette = ColorPalette(
    primary = Color(0xFF3F51B5),
    onPrimary = Color(0xFF000B5C),
    secondary = Color(0xFF5C6BC0),
    tertiary = Color(0xFF7986CB),
    displayName = "Indigo"
)

val CyanPalette = ColorPalette(
    primary = Color(0xFF00BCD4),
    onPrimary = Color(0xFF00363A),
    secondary = Color(0xFF26C6DA),
    tertiary = Color(0xFF4DD0E1),
    displayName = "Cyan"
)

val DeepPurplePalette = ColorPalette(
    primary = Color(0xFF673AB7),
    onPrimary = Color(0xFF2A0463),
    secondary = Color(0xFF7E57C2),
    tertiary = Color(0xFF9575CD),
    displayName = "Deep Purple"
)

val LightBluePalette = ColorPalette(
    primary = Color(0xFF03A9F4),
    onPrimary = Color(0xFF002A3A),
    secondary = Color(0xFF29B6F6),
    tertiary = Color(0xFF4FC3F7),
    displayName = "Light Blue"
)

val LimePalette = ColorPalette(
    primary = Color(0xFFCDDC39),
    onPrimary = Color(0xFF2A3A00),
    secondary = Color(0xFFD4E157),
    tertiary = Color(0xFFDCE775),
    displayName = "Lime"
)

val AmberPalette = ColorPalette(
    primary = Color(0xFFFFC107),
    onPrimary = Color(0xFF3A2A00),
    secondary = Color(0xFFFFCA28),
    tertiary = Color(0xFFFFD54F),
    displayName = "Amber"
)

val DeepOrangePalette = ColorPalette(
    primary = Color(0xFFFF5722),
    onPrimary = Color(0xFF3A0A00),
    secondary = Color(0xFFFF7043),
    tertiary = Color(0xFFFF8A65),
    displayName = "Deep Orange"
)

val BrownPalette = ColorPalette(
    primary = Color(0xFF795548),
    onPrimary = Color(0xFF2A1A14),
    secondary = Color(0xFF8D6E63),
    tertiary = Color(0xFFA1887F),
    displayName = "Brown"
)

val GreyPalette = ColorPalette(
    primary = Color(0xFF607D8B),
    onPrimary = Color(0xFF1A2A2F),
    secondary = Color(0xFF78909C),
    tertiary = Color(0xFF90A4AE),
    displayName = "Grey"
)

val BlueGreyPalette = ColorPalette(
    primary = Color(0xFF455A64),
    onPrimary = Color(0xFF0F1416),
    secondary = Color(0xFF546E7A),
    tertiary = Color(0xFF607D8B),
    displayName = "Blue Grey"
)

/**
 * Lookup scans this list in order with firstOrNull on displayName, so names must stay unique: with
 * a duplicate, only the earlier entry can ever be chosen. A palette left out of this list can
 * still be passed straight to EntropysDefianceTheme but can never be resolved from a stored name.
 * Names must also not equal SYSTEM_COLOR_THEME or begin with "#", because resolveColorPalette
 * checks those cases first and would never reach this list for them.
 */
val availableColorPalettes = listOf(
    GreenPalette, BluePalette, PurplePalette, OrangePalette, RedPalette, TealPalette,
    PinkPalette, IndigoPalette, CyanPalette, DeepPurplePalette, LightBluePalette,
    LimePalette, AmberPalette, DeepOrangePalette, BrownPalette, GreyPalette, BlueGreyPalette
)
