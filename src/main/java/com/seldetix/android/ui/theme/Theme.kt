/*
 * Builds the app's Material 3 theme from a dark color scheme drawn mostly from TheiaTokens, a
 * typography whose listed styles all use SpektraFontFamily, and TheiaShapes.material. TheiaTheme
 * hands all three to MaterialTheme, so composables inside its content read them through
 * MaterialTheme. The private values are built once, when the file is first loaded, and only take
 * effect in UI wrapped by TheiaTheme.
 */
package com.seldetix.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.seldetix.android.R

/**
 * Roles not given here keep darkColorScheme defaults; several roles share one token, such as
 * onBackground and onSurface both using paper. Because surfaceTint equals surface, tonal elevation
 * blends surface with itself and elevated surfaces show no tint.
 */
private val TheiaColors = darkColorScheme(
    primary = TheiaTokens.amber,
    onPrimary = Color(0xFF261A0C),
    primaryContainer = TheiaTokens.amberDeep,
    onPrimaryContainer = Color(0xFFFFE1B6),
    secondary = Color(0xFFC8BCA5),
    onSecondary = Color(0xFF28231C),
    secondaryContainer = Color(0xFF38352E),
    onSecondaryContainer = Color(0xFFE7DECF),
    background = TheiaTokens.background,
    onBackground = TheiaTokens.paper,
    surface = TheiaTokens.surface,
    onSurface = TheiaTokens.paper,
    surfaceVariant = TheiaTokens.surfaceMid,
    onSurfaceVariant = TheiaTokens.paperMuted,
    surfaceTint = TheiaTokens.surface,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF32110C),
    outline = Color(0xFF888888),
    outlineVariant = TheiaTokens.line,
    surfaceBright = Color(0xFF3A3A3A),
    surfaceDim = TheiaTokens.background,
    surfaceContainer = TheiaTokens.surfaceMid,
    surfaceContainerHigh = TheiaTokens.surfaceHigh,
    surfaceContainerHighest = Color(0xFF363636),
    surfaceContainerLow = TheiaTokens.surfaceLow,
    surfaceContainerLowest = Color(0xFF101010),
)

/**
 * Only Normal, Medium and Bold have files, so the SemiBold used by titleMedium and titleSmall is
 * resolved by Compose's weight matching against these three.
 */
val SpektraFontFamily = FontFamily(
    Font(R.font.resource_han_rounded_regular, FontWeight.Normal),
    Font(R.font.resource_han_rounded_medium, FontWeight.Medium),
    Font(R.font.resource_han_rounded_bold, FontWeight.Bold),
)

/**
 * Styles not passed here keep Material's default sizes; the four given set size, weight and line
 * height, with letter spacing zeroed.
 */
private val TheiaTypography = Typography(
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.sp,
        lineHeight = 22.sp,
    ),
    titleSmall = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.sp,
        lineHeight = 20.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        letterSpacing = 0.sp,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp,
        lineHeight = 16.sp,
    ),
).run {
    // copy swaps in the font family while keeping each style's other attributes; titleMedium, for
    // example, stays 16.sp SemiBold with a 22.sp line height. Without this step, styles keep their
    // default font family.
    copy(
        displayLarge = displayLarge.copy(fontFamily = SpektraFontFamily),
        displayMedium = displayMedium.copy(fontFamily = SpektraFontFamily),
        displaySmall = displaySmall.copy(fontFamily = SpektraFontFamily),
        headlineLarge = headlineLarge.copy(fontFamily = SpektraFontFamily),
        headlineMedium = headlineMedium.copy(fontFamily = SpektraFontFamily),
        headlineSmall = headlineSmall.copy(fontFamily = SpektraFontFamily),
        titleLarge = titleLarge.copy(fontFamily = SpektraFontFamily),
        titleMedium = titleMedium.copy(fontFamily = SpektraFontFamily),
        titleSmall = titleSmall.copy(fontFamily = SpektraFontFamily),
        bodyLarge = bodyLarge.copy(fontFamily = SpektraFontFamily),
        bodyMedium = bodyMedium.copy(fontFamily = SpektraFontFamily),
        bodySmall = bodySmall.copy(fontFamily = SpektraFontFamily),
        labelLarge = labelLarge.copy(fontFamily = SpektraFontFamily),
        labelMedium = labelMedium.copy(fontFamily = SpektraFontFamily),
        labelSmall = labelSmall.copy(fontFamily = SpektraFontFamily),
    )
}

@Composable
fun TheiaTheme(content: @Composable () -> Unit) {
    // MaterialTheme supplies the scheme, shapes and typography to content through composition
    // locals.
    MaterialTheme(
        colorScheme = TheiaColors,
        shapes = TheiaShapes.material,
        typography = TheiaTypography,
        content = content,
    )
}
