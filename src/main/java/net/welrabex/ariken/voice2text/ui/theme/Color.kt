/*
 * Fixed colours for the app theme: a blue primary and secondary pair with white content colours,
 * plus an accent and an error colour, then parallel light and dark sets of background, surface,
 * container and outline colours that Theme.kt maps into its two Material schemes.
 */
package net.welrabex.ariken.voice2text.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * These primary and secondary values are shared by both the light and dark schemes.
 */
val BluePrimary = Color(0xFF2E86DE)
val BlueOnPrimary = Color(0xFFFFFFFF)

val BlueSecondary = Color(0xFF54A0FF)
val BlueOnSecondary = Color(0xFFFFFFFF)

val GreenAccent = Color(0xFF4CAF50)
val RedError = Color(0xFFE74C3C) // Error

val BackgroundLight = Color(0xFFF5F5F5)
val OnBackgroundLight = Color(0xFF1A1A1A)
val SurfaceLight = Color(0xFFFFFFFF)
val OnSurfaceLight = Color(0xFF1A1A1A)
val SurfaceVariantLight = Color(0xFFE8E8E8)
val OnSurfaceVariantLight = Color(0xFF5C5C5C)
val SurfaceContainerLowLight = Color(0xFFF0F0F0)
val SurfaceContainerHighLight = Color(0xFFE0E0E0)
val OutlineLight = Color(0xFF9E9E9E)



/**
 * Each dark value pairs with the light value of the same role name above.
 */
val BackgroundDark = Color(0xFF121212)
val OnBackgroundDark = Color(0xFFE6E6E6)
val SurfaceDark = Color(0xFF1E1E1E)
val OnSurfaceDark = Color(0xFFE6E6E6)
val SurfaceVariantDark = Color(0xFF2C2C2C)
val OnSurfaceVariantDark = Color(0xFFB0B0B0)
val SurfaceContainerLowDark = Color(0xFF252525)
val SurfaceContainerHighDark = Color(0xFF333333)
val OutlineDark = Color(0xFF6E6E6E)
