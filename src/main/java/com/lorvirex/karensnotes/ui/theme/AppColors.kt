/*
 * Bundles six neutral theme colors so composables can read one light or dark set.
 */
package com.lorvirex.karensnotes.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val border: Color,
    val textPrimary: Color,
    val textMuted: Color
)
