/*
 * Covers what the app shows at start and its dark-mode setting. The intro video plays on first
 * launch and ends on skip, completion or error; the dark-mode choice is checked in the view model
 * and prefs across recreation; the plain-words timestamp formatter is checked on each of its
 * branches. No setUp marks the intro as played, so the intro tests see a first launch, and the
 * dark-mode test marks it itself.
 */
package com.lorvirex.karensnotes

import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorvirex.karensnotes.ui.DarkModePreference
import com.lorvirex.karensnotes.ui.NoteViewModel
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartAndThemeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun firstLaunchPlaysIntroUntilSkippedAndLaterLaunchesGoStraightToMain() {
        launchFromLauncher().use {
            compose.onNodeWithTag("intro_video_screen").assertIsDisplayed()
            compose.onNodeWithText("SKIP").performClick()
            compose.onNodeWithTag("main_screen").assertIsDisplayed()
            // Skipping writes this flag, and the second launch depends on it to go straight to the
            // main screen.
            assertTrue(prefs.getBoolean("has_played_intro_video", false))
        }
        launchFromLauncher().use {
            compose.onNodeWithTag("main_screen").assertIsDisplayed()
            compose.onNodeWithTag("intro_video_screen").assertDoesNotExist()
        }
    }

    @Test
    fun introEndsWhenTheVideoEndsOrFails() {
        // The video can end in two ways; each invokes the listener the intro registered on the
        // VideoView, with a null player.
        val endings = listOf<(VideoView) -> Unit>(
            { shadowOf(it).onCompletionListener.onCompletion(null) },
            { shadowOf(it).onErrorListener.onError(null, 1, 0) },
        )
        for (end in endings) {
            // Clearing prefs makes each pass a first launch again; commit writes synchronously
            // before the launch.
            prefs.edit().clear().commit()
            launchFromLauncher().use { scenario ->
                compose.onNodeWithTag("intro_video_screen").assertIsDisplayed()
                // The VideoView is an Android View inside the window, so it is found by walking
                // the decor view rather than through Compose semantics.
                scenario.onActivity { end(findVideoView(it.window.decorView)!!) }
                compose.onNodeWithTag("main_screen").assertIsDisplayed()
                assertTrue(prefs.getBoolean("has_played_intro_video", false))
            }
        }
    }

    /**
     * Depth-first search that returns the first VideoView found, or null.
     */
    private fun findVideoView(view: View): VideoView? = view as? VideoView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findVideoView(group.getChildAt(it)) } }

    @Test
    fun darkModeChoiceAppliesAtOnceAndSurvivesRecreation() {
        markIntroPlayed()
        launchFromLauncher().use { scenario ->
            compose.onNodeWithTag("settings_button").performClick()
            compose.onNodeWithTag("dark_mode_always_dark").performClick()
            compose.waitForIdle()
            assertEquals(DarkModePreference.ALWAYS_DARK, scenario.viewModel().darkModePref.value)
            // The choice is stored as the string "dark" under pref_dark_mode.
            assertEquals("dark", prefs.getString("pref_dark_mode", null))

            // After recreation, the new activity's view model still holds ALWAYS_DARK.
            scenario.recreate()
            assertEquals(DarkModePreference.ALWAYS_DARK, scenario.viewModel().darkModePref.value)
            compose.onNodeWithTag("dark_mode_match_phone").performClick()
            compose.waitForIdle()
            assertEquals(DarkModePreference.MATCH_SYSTEM, scenario.viewModel().darkModePref.value)
            assertEquals("system", prefs.getString("pref_dark_mode", null))
        }
    }

    @Test
    fun plainWordsTimestampCoversEachBranch() {
        val zone = ZoneId.systemDefault()
        // Pinning the time to 12:05 makes every expected string end in "12:05 PM".
        val now = ZonedDateTime.now(zone).withHour(12).withMinute(5)
        val today = LocalDate.now(zone)
        fun format(time: ZonedDateTime) = NoteViewModel.formatPlainWordsTimestamp(time.toInstant().toEpochMilli())

        assertEquals("Today, 12:05 PM", format(now))
        assertEquals("Yesterday, 12:05 PM", format(now.minusDays(1)))
        // Three days back falls on the full weekday-name branch, for example "Monday, 12:05 PM".
        val threeDaysAgo = now.minusDays(3)
        assertEquals(
            threeDaysAgo.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.US) + ", 12:05 PM",
            format(threeDaysAgo)
        )
        // Earlier this year, or later this year in its first week: the dated branch without a year.
        val sameYear = if (today.dayOfYear > 7) now.withDayOfYear(1) else now.withMonth(12).withDayOfMonth(31)
        // For example, on day 40 of the year, Jan 1 is 39 days back, so the expected text is "Jan
        // 1, 12:05 PM".
        assertEquals(
            (if (today.dayOfYear > 7) "Jan 1" else "Dec 31") + ", 12:05 PM",
            format(sameYear)
        )
        // A date from another year carries the year, with the minute padded and the hour not: 9:07
        // AM.
        assertEquals("Mar 4, 2020, 9:07 AM", format(ZonedDateTime.of(2020, 3, 4, 9, 7, 0, 0, zone)))
    }
}
