package com.lorvirex.karensnotes.ui

enum class DarkModePreference {
    MATCH_SYSTEM,
    ALWAYS_DARK,
    ALWAYS_LIGHT
}
