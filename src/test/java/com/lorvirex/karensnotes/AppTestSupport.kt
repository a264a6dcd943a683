package com.lorvirex.karensnotes

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorvirex.karensnotes.data.AppDatabase
import com.lorvirex.karensnotes.data.NoteRepository
import com.lorvirex.karensnotes.ui.NoteViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

val appContext: Context get() = ApplicationProvider.getApplicationContext()

val prefs get() = appContext.getSharedPreferences("karens_notes_prefs", Context.MODE_PRIVATE)

fun markIntroPlayed() {
    prefs.edit().putBoolean("has_played_intro_video", true).commit()
}

/** Starts MainActivity the way the launcher does. */
fun launchFromLauncher(): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(appContext, MainActivity::class.java)
)

/** The view model the activity holds, as `by viewModels()` hands it out. */
fun ActivityScenario<MainActivity>.viewModel(): NoteViewModel {
    lateinit var viewModel: NoteViewModel
    onActivity { viewModel = ViewModelProvider(it)[NoteViewModel::class.java] }
    return viewModel
}

/**
 * Singletons outlive a test in this JVM: Room's database, AndroidX's view model factory, which
 * would hand later tests' view models the first test's Application (robolectric/robolectric#6251),
 * and FileProvider's path cache, which would keep the first test's folders.
 */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

fun ComposeTestRule.waitForTag(tag: String) =
    waitUntil(5_000) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoTag(tag: String) =
    waitUntil(5_000) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

val repository get() = NoteRepository(AppDatabase.getInstance(appContext).noteDao())

fun storedNotes() = runBlocking { repository.getAllNotesSnapshot() }

fun ComposeTestRule.writeNote(text: String) {
    onNodeWithTag("write_action_button").performClick()
    onNodeWithTag("write_note_input").performTextInput(text)
    onNodeWithTag("write_save_button").performClick()
    waitForTag("main_screen")
    waitForText(text)
}

/** Waits for a state outside Compose, letting the main looper run the app's coroutines meanwhile. */
fun ComposeTestRule.waitFor(check: () -> Boolean) = waitUntil(5_000) { waitForIdle(); check() }

/** Answers the activity the app last started for a result, as the system would; returns its intent. */
fun ActivityScenario<MainActivity>.answerNext(
    code: Int = Activity.RESULT_OK,
    data: (asked: Intent) -> Intent? = { null }
): Intent {
    lateinit var asked: Intent
    onActivity {
        val shadow = shadowOf(it)
        asked = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(asked, code, data(asked))
    }
    return asked
}
