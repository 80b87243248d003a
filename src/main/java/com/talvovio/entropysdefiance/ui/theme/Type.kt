/*
 * Defines the app's Material 3 type scale on a single font family with three weights, so
 * composables that read MaterialTheme.typography get these sizes and spacings. Six roles are
 * overridden, and every other role keeps the Typography constructor's defaults.
 */
package com.talvovio.entropysdefiance.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talvovio.entropysdefiance.R

/**
 * Each Font entry maps one resource to one weight. Text that asks for W100, W400 or W500 gets that
 * exact file, and Compose matches any other weight to the closest of these three.
 */
val PoppinsFontFamily = FontFamily(
    Font(R.font.poppins_thin, FontWeight.W100),
    Font(R.font.poppins_regular, FontWeight.W400),
    Font(R.font.poppins_medium, FontWeight.W500)
)

/**
 * Every overridden style except bodyLarge uses the thinnest weight. displayMedium pairs a 30sp
 * size with an 80sp line height, so each line takes far more vertical space than its glyphs.
 */
val Typography = Typography(
    displayMedium = TextStyle(
        fontWeight = FontWeight.W100,
        fontSize = 30.sp,
        fontFamily = PoppinsFontFamily,
        letterSpacing = 0.sp,
        lineHeight = 80.sp
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.W100,
        fontSize = 42.sp,
        fontFamily = PoppinsFontFamily,
        letterSpacing = (-0.5).sp,
        lineHeight = 48.sp
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.W100,
        fontSize = 24.sp,
        fontFamily = PoppinsFontFamily,
        letterSpacing = (-0.25).sp,
        lineHeight = 32.sp
    ),
    titleSmall = TextStyle(
        fontWeight = FontWeight.W100,
        fontSize = 20.sp,
        fontFamily = PoppinsFontFamily,
        letterSpacing = 0.sp,
        lineHeight = 28.sp
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.W400,
        fontSize = 16.sp,
        fontFamily = PoppinsFontFamily,
        letterSpacing = 0.sp,
        lineHeight = 24.sp
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.W100,
        fontSize = 20.sp,
        fontFamily = PoppinsFontFamily,
        letterSpacing = 0.1.sp,
        lineHeight = 28.sp
    )
)
