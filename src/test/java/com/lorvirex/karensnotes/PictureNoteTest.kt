/*
 * Drives MainActivity's picture-note screen under Robolectric and checks what the note store holds
 * afterward. Each test launches from the launcher and opens the picture screen. It supplies a
 * photo by answering the gallery or camera activity result, then saves. saveAndCheckPictureNote is
 * the shared check: the store holds exactly one note, and its photo is a byte-identical copy under
 * filesDir/photos. setUp marks the intro as played so launches land on the main screen, and
 * tearDown calls resetDatabase after each test, which the single() checks rely on.
 */
package com.lorvirex.karensnotes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PictureNoteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A 4x4 ARGB_8888 bitmap compressed to PNG at quality 100. These bytes are written as both the
     * picked file and the camera output, then compared byte for byte with the stored copy, so the
     * app has to copy the file rather than re-encode it.
     */
    private val image = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Before
    fun setUp() {
        markIntroPlayed()
    }

    @After
    fun tearDown() = resetDatabase()

    /**
     * Taps the choose button, then answers the next started activity with a plain file Uri as its
     * data; the file does not have to exist, as the gone.png test shows.
     */
    private fun ActivityScenario<MainActivity>.choosePhoto(file: File) {
        compose.onNodeWithTag("choose_photo_button").performClick()
        answerNext { Intent().setData(Uri.fromFile(file)) }
    }

    /** Saves, waits for the main screen, and checks the one stored note holds a private copy of [image]. */
    private fun saveAndCheckPictureNote(caption: String) {
        compose.onNodeWithTag("picture_save_button").performClick()
        // Saving returns to the main screen, and the card there carries the "Picture Note" content
        // description.
        compose.waitForTag("main_screen")
        compose.onNodeWithContentDescription("Picture Note").assertExists()
        // single() fails if the store holds zero notes or more than one.
        val note = storedNotes().single()
        assertEquals(caption, note.text)
        val copy = File(note.photoPath!!)
        // The parent must be filesDir/photos, so a note that still points at the picked file or
        // the camera's cache file fails here.
        assertEquals(File(appContext.filesDir, "photos"), copy.parentFile)
        assertArrayEquals(image, copy.readBytes())
    }

    @Test
    fun chosenPhotoWithCaptionIsSavedAsPictureNote() {
        // The source lives in cacheDir, and the app has to copy it out of there.
        val picked = File(appContext.cacheDir, "beach.png").apply { writeBytes(image) }
        launchFromLauncher().use { scenario ->
            compose.onNodeWithTag("picture_action_button").performClick()
            scenario.choosePhoto(picked)
            compose.onNodeWithTag("picture_caption_input").performTextInput("Beach day")
            saveAndCheckPictureNote("Beach day")
            compose.onNodeWithText("Beach day").assertExists()
        }
    }

    @Test
    fun takePhotoSavesWhatTheCameraWroteAndACancelledCameraAttachesNothing() {
        launchFromLauncher().use { scenario ->
            compose.onNodeWithTag("picture_action_button").performClick()
            compose.onNodeWithTag("take_photo_button").performClick()
            // The first camera launch is cancelled; with no photo and an empty caption, save stays
            // disabled.
            scenario.answerNext(Activity.RESULT_CANCELED)
            compose.onNodeWithTag("picture_save_button").assertIsNotEnabled()

            compose.onNodeWithTag("take_photo_button").performClick()
            // The started intent comes back as asked; cameraWrites fills its EXTRA_OUTPUT target
            // and returns null data, as a camera that writes full-size output does.
            val asked = scenario.answerNext(data = ::cameraWrites)
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
            // An empty caption is expected: a photo alone is enough to save.
            saveAndCheckPictureNote("")
        }
    }

    /**
     * The camera writes the file behind the FileProvider Uri it was given. Robolectric cannot close
     * a provider's file descriptor on this JVM (java.io is not opened), so the Uri's stream is
     * served from that file directly.
     */
    private fun cameraWrites(asked: Intent): Intent? {
        val target = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The file is placed under cacheDir/images and named by the Uri's last path segment.
        val file = File(appContext.cacheDir, "images/" + target.lastPathSegment).apply { writeBytes(image) }
        // Mapping that file back through the app's FileProvider authority has to give the same
        // Uri, which proves the app's output Uri names exactly this file.
        assertEquals(target, FileProvider.getUriForFile(appContext, "com.lorvirex.karensnotes.fileprovider", file))
        shadowOf(appContext.contentResolver).registerInputStreamSupplier(target) { file.inputStream() }
        // Null result data: the photo is reached through the output Uri, not through the returned
        // intent.
        return null
    }

    @Test
    fun photoAndCaptionOutliveTheActivityBeingRecreatedWhileTheCameraIsOpen() {
        launchFromLauncher().use { scenario ->
            compose.onNodeWithTag("picture_action_button").performClick()
            compose.onNodeWithTag("picture_caption_input").performTextInput("Beach day")
            compose.onNodeWithTag("take_photo_button").performScrollTo().performClick()
            lateinit var asked: Intent
            // The camera intent is captured before recreation, because afterwards the shadow
            // belongs to a new activity instance that never started it.
            scenario.onActivity { asked = shadowOf(it).nextStartedActivityForResult.intent }
            // The activity is recreated while the camera is open, so the caption and the pending
            // output Uri must survive into the new instance.
            scenario.recreate()
            compose.waitForIdle()
            // The result is delivered to the recreated activity, as the system would deliver it.
            scenario.onActivity { shadowOf(it).receiveResult(asked, Activity.RESULT_OK, cameraWrites(asked)) }
            saveAndCheckPictureNote("Beach day")
        }
    }

    @Test
    fun captionAloneSavesATypedNoteAndNeitherLeavesSaveDisabled() {
        launchFromLauncher().use {
            compose.onNodeWithTag("picture_action_button").performClick()
            compose.onNodeWithTag("picture_save_button").assertIsNotEnabled()
            // Whitespace alone does not count as a caption, so save stays disabled.
            compose.onNodeWithTag("picture_caption_input").performTextInput("   ")
            compose.onNodeWithTag("picture_save_button").assertIsNotEnabled()
            // The input goes at the cursor after the spaces, so the equality check below shows
            // that surrounding whitespace is dropped before saving.
            compose.onNodeWithTag("picture_caption_input").performTextInput("Garden gate is loose")
            compose.onNodeWithTag("picture_save_button").assertIsEnabled().performClick()
            compose.waitForTag("main_screen")
            // No "Picture Note" description means the saved card has no picture.
            compose.onNodeWithContentDescription("Picture Note").assertDoesNotExist()
            val note = storedNotes().single()
            assertEquals("Garden gate is loose", note.text)
            assertNull(note.photoPath)
        }
    }

    @Test
    fun anImageThatCannotBeReadShowsDidNotSaveAndStoresNothing() {
        launchFromLauncher().use { scenario ->
            compose.onNodeWithTag("picture_action_button").performClick()
            // gone.png is never written, so reading it fails when the note is saved.
            scenario.choosePhoto(File(appContext.cacheDir, "gone.png"))
            compose.onNodeWithTag("picture_save_button").performClick()
            compose.waitForText("That note did NOT save.")
            compose.onNodeWithTag("error_dialog_ok_button").performClick()
            // After OK the picture screen stays open, so the user can try again.
            compose.onNodeWithTag("picture_caption_input").assertExists()
            assertEquals(0, storedNotes().size)
        }
    }
}
