/*
 * Defines the fixed color values the theme reads: six neutrals each for light and dark mode, three
 * accents shared by both modes, and three semantic colors. Each literal is a fully opaque ARGB
 * value.
 */
package com.lorvirex.karensnotes.ui.theme

import androidx.compose.ui.graphics.Color

// --- Light mode ---
val WarmBackgroundLight      = Color(0xFFF9F6F0)
/**
 * The light surface is pure white, a step lighter than the background, so surfaces stand apart
 * from it.
 */
val WarmSurfaceLight         = Color(0xFFFFFFFF)
val WarmSurfaceVariantLight  = Color(0xFFF2ECE1)
val WarmBorderLight          = Color(0xFFDDD4C5)
val HighContrastTextLight    = Color(0xFF1E1A16)
val MutedTextLight           = Color(0xFF5C5248)

// --- Dark mode ---
val WarmBackgroundDark      = Color(0xFF151210)
val WarmSurfaceDark         = Color(0xFF221E1A)
val WarmSurfaceVariantDark  = Color(0xFF2D2823)
val WarmBorderDark          = Color(0xFF3F3831)
val HighContrastTextDark    = Color(0xFFFBF8F4)
val MutedTextDark           = Color(0xFFB5ABA0)

// --- Category accent colors (same in both themes) ---
val TerracottaTalk = Color(0xFFBF481A)
val SlateWrite     = Color(0xFF25574E)
val NavyPicture    = Color(0xFF2F465E)

// --- Semantic colors ---
val SaveGreen    = Color(0xFF236829)
/**
 * The color schemes in Theme.kt do not include these three, so a change here affects only code
 * that names them directly.
 */
val TryAgainBrown = Color(0xFF6B4226)
val DeleteCrimson = Color(0xFFB3261E)
