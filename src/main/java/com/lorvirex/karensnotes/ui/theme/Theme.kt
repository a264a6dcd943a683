/*
 * Picks light or dark mode from a user preference and gives that mode to everything composed
 * inside KarensNotesTheme. Two color sets are supplied: a Material 3 color scheme with the app's
 * typography, and an AppColors bundle through LocalAppColors. Both come from the same dark flag,
 * so Material components and code that reads LocalAppColors stay on the same mode. The accent
 * roles are the same in both schemes; only the neutrals change.
 */
package com.lorvirex.karensnotes.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.lorvirex.karensnotes.ui.DarkModePreference

/**
 * Falls back to the light palette when read outside any KarensNotesTheme, for example in a preview
 * without the wrapper. Because it is static, providing a new value recomposes the whole subtree,
 * not just the readers.
 */
val LocalAppColors = staticCompositionLocalOf {
    // Keep this default equal to the light branch in KarensNotesTheme so that code outside the
    // provider looks the same as light mode.
    AppColors(
        background      = WarmBackgroundLight,
        surface         = WarmSurfaceLight,
        surfaceVariant  = WarmSurfaceVariantLight,
        border          = WarmBorderLight,
        textPrimary     = HighContrastTextLight,
        textMuted       = MutedTextLight
    )
}

/**
 * Material roles not listed here keep the library's light defaults, so components that use them
 * may not match the warm palette.
 */
private val LightColorScheme = lightColorScheme(
    primary                  = TerracottaTalk,
    onPrimary                = Color.White,
    primaryContainer         = WarmSurfaceVariantLight,
    onPrimaryContainer       = HighContrastTextLight,

    secondary                = SlateWrite,
    onSecondary              = Color.White,

    tertiary                 = NavyPicture,
    onTertiary               = Color.White,

    background               = WarmBackgroundLight,
    onBackground             = HighContrastTextLight,
    surface                  = WarmSurfaceLight,
    onSurface                = HighContrastTextLight,
    surfaceVariant           = WarmSurfaceVariantLight,
    onSurfaceVariant         = MutedTextLight,

    outline                  = WarmBorderLight,
)

/**
 * Mirrors LightColorScheme role for role. The accents and their white on-colors are shared; only
 * the neutral roles swap to dark values.
 */
private val DarkColorScheme = darkColorScheme(
    primary                  = TerracottaTalk,
    onPrimary                = Color.White,
    primaryContainer         = WarmSurfaceVariantDark,
    onPrimaryContainer       = HighContrastTextDark,

    secondary                = SlateWrite,
    onSecondary              = Color.White,

    tertiary                 = NavyPicture,
    onTertiary               = Color.White,

    background               = WarmBackgroundDark,
    onBackground             = HighContrastTextDark,
    surface                  = WarmSurfaceDark,
    onSurface                = HighContrastTextDark,
    surfaceVariant           = WarmSurfaceVariantDark,
    onSurfaceVariant         = MutedTextDark,

    outline                  = WarmBorderDark,
)

/**
 * Callers that omit the preference follow the system setting. Changing the preference recomposes
 * this function with the other scheme and a new AppColors value.
 */
@Composable
fun KarensNotesTheme(
    darkModePreference: DarkModePreference = DarkModePreference.MATCH_SYSTEM,
    content: @Composable () -> Unit
) {
    // The user's preference decides before the system setting does
    val darkTheme = when (darkModePreference) {
        // Only this branch depends on the device; the other two ignore it entirely.
        DarkModePreference.MATCH_SYSTEM -> isSystemInDarkTheme()
        DarkModePreference.ALWAYS_DARK  -> true
        DarkModePreference.ALWAYS_LIGHT -> false
    }

    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // These fields must line up with the scheme chosen above, for example border with outline and
    // textMuted with onSurfaceVariant.
    val appColors = if (darkTheme) {
        AppColors(
            background     = WarmBackgroundDark,
            surface        = WarmSurfaceDark,
            surfaceVariant = WarmSurfaceVariantDark,
            border         = WarmBorderDark,
            textPrimary    = HighContrastTextDark,
            textMuted      = MutedTextDark
        )
    } else {
        AppColors(
            background     = WarmBackgroundLight,
            surface        = WarmSurfaceLight,
            surfaceVariant = WarmSurfaceVariantLight,
            border         = WarmBorderLight,
            textPrimary    = HighContrastTextLight,
            textMuted      = MutedTextLight
        )
    }

    // The provider wraps MaterialTheme, so content sees both LocalAppColors and the MaterialTheme
    // values. Typography here is the value from Type.kt, not the Material class.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography  = Typography,
            content     = content
        )
    }
}
