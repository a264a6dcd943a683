/*
 * Checks the ongoing quick-note notification and where its tap leads. A cold launch from the tap
 * intent opens the voice capture screen. A new intent sent to an already running activity also
 * switches it to that screen, while a plain launcher relaunch does not. postedTapIntent reads the
 * notification from the shadow NotificationManager, so a launch that posts it must come first.
 */
package com.lorvirex.karensnotes

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class QuickNoteNotificationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = markIntroPlayed()

    @After
    fun tearDown() = resetDatabase()

    /** The one quick-note notification and the intent its tap sends. */
    private fun postedTapIntent(): Intent {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() requires exactly one posted notification.
        val notification = shadowOf(manager).allNotifications.single()
        // The notification must be ongoing, so the user cannot swipe it away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // savedIntent is the intent wrapped in the notification's content PendingIntent.
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun notificationTapOpensTheVoiceScreenOnAColdStart() {
        // The first launch posts the notification; its scenario is closed before the tap is
        // replayed.
        launchFromLauncher().use { compose.onNodeWithTag("main_screen").assertExists() }
        val tap = postedTapIntent()
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        ActivityScenario.launch<MainActivity>(tap).use {
            compose.onNodeWithTag("voice_capture_screen").assertExists()
        }
    }

    @Test
    fun notificationTapSwitchesARunningActivityToTheVoiceScreen() {
        // The controller delivers new intents as the system does to a running singleTop activity.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(appContext, MainActivity::class.java)
        // setup() drives the activity through create, start and resume, so it is running before
        // new intents arrive.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        compose.onNodeWithTag("main_screen").assertExists()

        // A plain relaunch leaves the open screen alone; the notification's tap opens the voice screen.
        controller.newIntent(launcher)
        compose.onNodeWithTag("main_screen").assertExists()
        controller.newIntent(postedTapIntent())
        compose.onNodeWithTag("voice_capture_screen").assertExists()
        // A controller is not closed automatically the way a scenario is, so the test ends its
        // lifecycle here.
        controller.pause().stop().destroy()
    }
}
