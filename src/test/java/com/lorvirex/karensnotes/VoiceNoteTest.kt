/*
 * Drives the voice capture screen through Robolectric's ShadowSpeechRecognizer. Tests open the
 * Talk screen, settle the mic permission, then push partial, final or error callbacks into the
 * latest recognizer. They check the transcript, the status text and the stored notes. The mic must
 * be granted, either beforehand with grantMic or through answerMicRequest, before a recognizer
 * exists to feed. The last test calls stripTrailingStopWord directly.
 */
package com.lorvirex.karensnotes

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorvirex.karensnotes.voice.VoiceRecognitionManager.Companion.stripTrailingStopWord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
class VoiceNoteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        markIntroPlayed()
        // A phone with a speech service installed: isRecognitionAvailable resolves it.
        val service = ComponentName("com.example.speech", "com.example.speech.SpeechService")
        shadowOf(appContext.packageManager).apply {
            addServiceIfNotPresent(service)
            // The RecognitionService interface filter lets the package manager's query for
            // recognition services find this component.
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    @After
    fun tearDown() = resetDatabase()

    /**
     * Grants at the application level, so the screen's permission check passes without a dialog.
     */
    private fun grantMic() = shadowOf(appContext as Application).grantPermissions(RECORD_AUDIO)

    private fun openTalk(): ActivityScenario<MainActivity> = launchFromLauncher().also {
        compose.onNodeWithTag("talk_action_button").performClick()
        // The helper waits until the voice screen is composed, so callers can use its tags at
        // once.
        compose.waitForTag("voice_capture_screen")
    }

    /** Answers the screen's RECORD_AUDIO request the way the system's permission dialog does. */
    private fun ActivityScenario<MainActivity>.answerMicRequest(granted: Boolean) {
        // The permission state is set first, so a later self-check agrees with the result
        // delivered below.
        if (granted) grantMic() else shadowOf(appContext as Application).denyPermissions(RECORD_AUDIO)
        onActivity { activity ->
            val shadow = shadowOf(activity)
            // The screen must have asked for RECORD_AUDIO and nothing else.
            assertEquals(listOf(RECORD_AUDIO), shadow.lastRequestedPermission.requestedPermissions.toList())
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The permission request runs as an activity for result; it is answered with the name
            // and result extras the system's dialog returns.
            shadow.receiveResult(
                shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(RECORD_AUDIO))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
            )
        }
        compose.waitForIdle()
    }

    private fun recognizer(): ShadowSpeechRecognizer {
        // waitForIdle first lets the screen create its recognizer before the latest one is
        // fetched.
        compose.waitForIdle()
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    private fun words(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    private fun hearPartial(text: String) = recognizer().triggerOnPartialResults(words(text))

    private fun hearFinal(text: String) = recognizer().triggerOnResults(words(text))

    private fun assertTranscript(text: String) =
        compose.onNodeWithTag("voice_transcript_text").assertTextEquals(text)

    private fun assertStatus(text: String) = compose.onNodeWithTag("voice_status_text").assertTextEquals(text)

    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()

    /**
     * Pairs each stored note's text with its voice flag, so one list equality checks both.
     */
    private fun storedKinds() = storedNotes().map { it.text to it.isVoice }

    /** Back on the main screen with a card that carries both the mic icon and [text]. */
    private fun assertVoiceCardListed(text: String) {
        compose.waitForTag("main_screen")
        val card = hasContentDescription("Voice Note") and hasText(text)
        // The card can appear after the stored list loads, so the wait allows up to 5000 ms for a
        // node that matches both the icon and the text.
        compose.waitUntil(5_000) { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(card).assertIsDisplayed()
    }

    @Test
    fun grantedMicShowsPartialThenFinalWordsAndSaveListsAVoiceNote() {
        openTalk().use { scenario ->
            scenario.answerMicRequest(granted = true)
            assertStatus("Listening...")
            hearPartial("Buy milk")
            assertTranscript("Buy milk")
            // The final words replace the partial ones rather than adding to them.
            hearFinal("Buy milk and eggs")
            assertTranscript("Buy milk and eggs")
            assertStatus("Finished Speaking")

            click("voice_save_button")
            assertVoiceCardListed("Buy milk and eggs")
            assertEquals(listOf("Buy milk and eggs" to true), storedKinds())
        }
    }

    @Test
    fun deniedMicLeavesTryAgainOnScreen() {
        openTalk().use { scenario ->
            scenario.answerMicRequest(granted = false)
            compose.onNodeWithTag("voice_try_again_button").assertIsDisplayed()
            compose.onNodeWithText("Tap TRY AGAIN to speak.").assertIsDisplayed()
            // A denied mic means no recognizer is ever created.
            assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        }
    }

    @Test
    fun stopWordEndsDictationAndSavesWithoutIt() {
        // Granting before opening skips the dialog, so listening starts as soon as the screen
        // opens.
        grantMic()
        openTalk().use {
            // Only the stop word: nothing to save, straight back to the main screen.
            hearFinal("Done")
            compose.waitForTag("main_screen")
            assertEquals(emptyList<Pair<String, Boolean>>(), storedKinds())

            click("talk_action_button")
            // The stop word and its "!" are dropped, while the sentence's own period stays: "Call
            // the doctor.".
            hearFinal("Call the doctor. Done!")
            assertVoiceCardListed("Call the doctor.")
            assertEquals(listOf("Call the doctor." to true), storedKinds())
        }
    }

    @Test
    fun addMoreWordsAppendsNewWordsToTheOld() {
        grantMic()
        openTalk().use {
            hearFinal("Buy milk")
            click("voice_add_more_button")
            assertStatus("Listening...")
            // The new partial is appended after the kept words with a space: "Buy milk" plus "and
            // bread" gives "Buy milk and bread".
            hearPartial("and bread")
            assertTranscript("Buy milk and bread")
            // The final result replaces the partial appended earlier, so the earlier "and bread"
            // appears only once.
            hearFinal("and bread please")
            assertTranscript("Buy milk and bread please")
        }
    }

    @Test
    fun startOverKeepsWordsOnKeepAndClearsThemOnErase() {
        grantMic()
        openTalk().use {
            hearFinal("Buy milk")
            click("voice_start_over_button")
            click("keep_my_words_button")
            // Keeping closes the dialog and leaves the words untouched.
            compose.onNodeWithTag("start_over_confirm_dialog").assertDoesNotExist()
            assertTranscript("Buy milk")

            click("voice_start_over_button")
            click("erase_and_start_over_button")
            // Erasing removes the transcript and starts listening again.
            compose.onNodeWithTag("voice_transcript_text").assertDoesNotExist()
            assertStatus("Listening...")
            hearFinal("Call Sam")
            assertTranscript("Call Sam")
        }
    }

    @Test
    fun unfinishedWordsComeBackWithoutListeningAndASaveClearsThem() {
        grantMic()
        openTalk().use {
            hearFinal("Water the plants")
            click("voice_back_button")
            compose.waitForTag("main_screen")
            // The recognizer is saved so the check below can show that returning to the screen
            // creates no new one.
            val firstRecognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()

            click("talk_action_button")
            compose.onNodeWithTag("unfinished_note_banner").assertTextEquals("Unfinished note — still here")
            assertTranscript("Water the plants")
            // The same instance means returning to the screen did not start a new recognizer.
            assertSame(firstRecognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer())

            click("voice_save_button")
            assertVoiceCardListed("Water the plants")
            click("talk_action_button")
            // After a save, the next visit starts fresh and listens at once.
            compose.onNodeWithTag("unfinished_note_banner").assertDoesNotExist()
            compose.onNodeWithTag("voice_transcript_text").assertDoesNotExist()
            assertStatus("Listening...")
        }
    }

    @Test
    fun systemBackStopsListeningAndReturnsToTheMainScreen() {
        grantMic()
        openTalk().use { scenario ->
            hearPartial("Water the")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForTag("main_screen")
            // System back must destroy the recognizer, not just leave the screen.
            assertTrue(recognizer().isDestroyed)
        }
    }

    @Test
    fun recognizerErrorShowsPlainWords() {
        grantMic()
        openTalk().use {
            // A network error is shown as a plain sentence, with a way to try again.
            recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
            compose.onNodeWithText("Could not reach the internet to hear your words. Please try again.")
                .assertIsDisplayed()
            compose.onNodeWithTag("voice_try_again_button").assertIsDisplayed()
        }
    }

    @Test
    fun stripTrailingStopWordRules() {
        // The stop word matches in any case.
        assertEquals("Buy milk", stripTrailingStopWord("Buy milk DONE"))
        // Trailing punctuation and spaces go with the stop word, while the period before it stays.
        assertEquals("Buy milk.", stripTrailingStopWord("Buy milk. Done!?  "))
        // "abandoned" contains "done" inside a word, so nothing is stripped.
        assertEquals("I felt abandoned", stripTrailingStopWord("I felt abandoned"))
        // "undone" ends in "done" but is a different word, so it is kept.
        assertEquals("The job is undone", stripTrailingStopWord("The job is undone"))
        // Only one trailing stop word is removed, so "done done" keeps the first.
        assertEquals("It is done", stripTrailingStopWord("It is done done"))
    }
}
