/*
 * Wraps content in MaterialTheme using either a light or a dark colour scheme built from the
 * Color.kt constants, together with Voice2TextTypography. darkTheme defaults to the system
 * setting, which is read during composition, so the theme follows changes to the system mode. A
 * caller can force either scheme by passing the flag explicitly.
 */
package net.welrabex.ariken.voice2text.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Any colour role not named here keeps the default value from lightColorScheme.
 */
private val LightColors = lightColorScheme(
        primary = BluePrimary,
        onPrimary = BlueOnPrimary,
        secondary = BlueSecondary,
        onSecondary = BlueOnSecondary,
        background = BackgroundLight,
        onBackground = OnBackgroundLight,
        surface = SurfaceLight,
        onSurface = OnSurfaceLight,
        surfaceVariant = SurfaceVariantLight,
        onSurfaceVariant = OnSurfaceVariantLight,
        error = RedError,
        outline = OutlineLight,
        surfaceContainerHigh = SurfaceContainerHighLight,
        surfaceContainerLow = SurfaceContainerLowLight,
    )

/**
 * Primary, secondary and error match the light scheme, so only the neutral background, surface and
 * outline colours change in dark mode.
 */
private val DarkColors = darkColorScheme(
    primary = BluePrimary,
    onPrimary = BlueOnPrimary,
    secondary = BlueSecondary,
    onSecondary = BlueOnSecondary,
    background = BackgroundDark,
    onBackground = OnBackgroundDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    error = RedError,
    outline = OutlineDark,
    surfaceContainerHigh = SurfaceContainerHighDark,
    surfaceContainerLow = SurfaceContainerLowDark,
)

@Composable
fun Voice2TextTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both schemes are built once at top level, so this choice only picks an existing object on
    // each recomposition.
    val colorScheme = if (darkTheme) DarkColors else LightColors

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Voice2TextTypography,
        content = content
    )
}
