package com.lorvirex.karensnotes

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        markIntroPlayed()
        scenario = launchFromLauncher()
    }

    @After
    fun tearDown() {
        scenario.close()
        resetDatabase()
    }

    private fun storedTexts() = storedNotes().map { it.text }

    @Test
    fun writtenNotesAreListedNewestFirstWithPlainWordsTime() {
        compose.writeNote("Call the plumber")
        compose.onNodeWithText("Today, ", substring = true).assertExists()
        compose.writeNote("Buy stamps")

        compose.onNodeWithTag("notes_list").onChildAt(0).assert(hasText("Buy stamps"))
        assertEquals(listOf("Buy stamps", "Call the plumber"), storedTexts())
    }

    @Test
    fun blankTextCannotBeSavedAndEveryWayOutSavesNothing() {
        compose.onNodeWithTag("write_action_button").performClick()
        compose.onNodeWithTag("write_note_input").performTextInput("   ")
        compose.onNodeWithTag("write_save_button").assertIsNotEnabled()

        compose.onNodeWithTag("write_note_input").performTextInput("not kept")
        compose.onNodeWithTag("write_cancel_button").performClick()
        compose.onNodeWithTag("write_action_button").performClick()
        compose.onNodeWithTag("write_note_input").performTextInput("not kept")
        compose.onNodeWithTag("write_back_button").performClick()
        compose.onNodeWithTag("write_action_button").performClick()
        compose.onNodeWithTag("write_note_input").performTextInput("not kept")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        compose.onNodeWithTag("empty_notes_text").assertExists()
        assertEquals(emptyList<String>(), storedTexts())
    }

    @Test
    fun typedWordsOutliveTheActivityBeingRecreated() {
        compose.onNodeWithTag("write_action_button").performClick()
        compose.onNodeWithTag("write_note_input").performTextInput("Call the plumber")
        scenario.recreate()
        compose.onNodeWithTag("write_save_button").performClick()
        compose.waitForTag("main_screen")
        assertEquals(listOf("Call the plumber"), storedTexts())
    }

    @Test
    fun tappingACardOpensTheWholeNoteUntilClosed() {
        val long = (1..12).joinToString(" ") { "Line $it of a long letter to my sister." }
        compose.writeNote(long)
        compose.onNodeWithText(long).performClick()
        compose.onNodeWithTag("read_note_full_text").assertTextEquals(long)
        compose.onNodeWithText("Note").assertExists()
        compose.onNodeWithTag("close_read_dialog_button").performClick()
        compose.onNodeWithTag("read_note_dialog").assertDoesNotExist()
    }

    @Test
    fun deleteAsksFirstAndKeepKeepsTheNote() {
        compose.writeNote("Dentist Tuesday")
        val tag = "delete_button_" + storedNotes().single().id

        compose.onNodeWithTag(tag).performClick()
        compose.onNodeWithText("Delete Note?").assertExists()
        compose.onNodeWithTag("cancel_delete_button").performClick()
        compose.onNodeWithText("Dentist Tuesday").assertExists()

        compose.onNodeWithTag(tag).performClick()
        compose.onNodeWithTag("confirm_delete_button").performClick()
        compose.waitForNoTag(tag)
        assertEquals(emptyList<String>(), storedTexts())
    }

    @Test
    fun deletingFromTheReaderRemovesTheNoteAndItsPhoto() {
        val photo = File(appContext.filesDir, "photos/kept.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        scenario.viewModel().savePhotoNote("Garden roses", photo.absolutePath)
        compose.waitForText("Garden roses")
        val id = storedNotes().single().id

        compose.onNodeWithText("Garden roses").performClick()
        compose.onNodeWithTag("read_dialog_delete_button").performClick()
        compose.onNodeWithTag("read_note_dialog").assertDoesNotExist()
        compose.onNodeWithTag("confirm_delete_button").performClick()
        compose.waitForNoTag("note_card_" + id)
        assertEquals(emptyList<String>(), storedTexts())
        assertFalse(photo.exists())
    }
}
