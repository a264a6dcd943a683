package com.lorvirex.karensnotes

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

internal val backupFile
    get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "KarensNotes-backup.zip")

private fun zipBytes(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        for ((name, content) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(content.toByteArray())
            zip.closeEntry()
        }
    }
}.toByteArray()

private fun File.zipEntries(): Map<String, String> = ZipInputStream(inputStream()).use { zip ->
    generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
}

private fun File.put(bytes: ByteArray) = apply { parentFile!!.mkdirs(); writeBytes(bytes) }

private const val T = 1_700_000_000_000
private val TWO_NOTES = zipBytes(
    "notes.json" to """[{"id":3,"text":"Cat at the vet","timestamp":$T,"isVoice":false,"photo":"photos/cat.jpg"},
        {"id":4,"text":"Call Mary","timestamp":$T,"isVoice":true}]""",
    "photos/cat.jpg" to "CAT PIXELS"
)

@RunWith(AndroidJUnit4::class)
class BackupRestoreTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        markIntroPlayed()
    }

    @After
    fun tearDown() = resetDatabase()

    private fun texts(json: String?) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("text") }.toSet() }

    private fun openSettingsAndRestore(expectedStatus: String) {
        compose.onNodeWithTag("settings_button").performClick()
        compose.onNodeWithTag("settings_restore_button").performScrollTo().performClick()
        compose.waitForTag("restore_status_text")
        compose.onNodeWithTag("restore_status_text").assertTextEquals(expectedStatus)
    }

    @Test
    fun savingANoteBacksUpEveryNoteWithItsPhotoToDownloads() {
        val photo = File(appContext.filesDir, "photos/old.jpg").put("OLD PIXELS".toByteArray())
        runBlocking { repository.insertNote("Dentist", photo.path, isVoice = false) }
        launchFromLauncher().use {
            compose.waitFor { backupFile.isFile } // the start-up backup
            compose.writeNote("Buy milk")
            val zip = backupFile.zipEntries()
            assertEquals(setOf("Buy milk", "Dentist"), texts(zip["notes.json"]))
            assertEquals("OLD PIXELS", zip["photos/old.jpg"])
        }
    }

    @Test
    fun deletingANoteRewritesTheBackupWithoutIt() {
        runBlocking { repository.insertNote("Keep me", isVoice = false) }
        val doomed = runBlocking { repository.insertNote("Drop me", isVoice = false) }
        launchFromLauncher().use {
            compose.onNodeWithTag("delete_button_$doomed").performClick()
            compose.onNodeWithTag("confirm_delete_button").performClick()
            compose.waitFor { runCatching { texts(backupFile.zipEntries()["notes.json"]) }.getOrNull() == setOf("Keep me") }
        }
    }

    @Test
    fun unwritableBackupWarnsAtStartAndOnSaveUntilOk() {
        // A folder stands where the backup goes, so no backup can be put there. (A plain file in place
        // of Downloads would make Robolectric's Environment itself throw, which no phone does.)
        backupFile.mkdirs()
        runBlocking { repository.insertNote("Dentist", isVoice = false) }
        launchFromLauncher().use {
            for (step in listOf("start", "save")) {
                if (step == "save") compose.writeNote("Buy milk")
                compose.waitForText("Warning: Backup to Downloads did NOT save.")
                compose.onNodeWithTag("error_dialog_ok_button").performClick()
                compose.waitForNoTag("critical_error_dialog")
            }
            assertEquals(2, storedNotes().size) // the note itself still saved
        }
    }

    @Test
    fun bringMyNotesBackRestoresNotesAndPhotos() {
        backupFile.put(TWO_NOTES)
        launchFromLauncher().use {
            compose.waitForText("Found your backup in Downloads!")
            compose.onNodeWithTag("bring_my_notes_back_button").performClick()
            compose.waitForText("Call Mary")
            compose.onNodeWithTag("restore_banner_card").assertDoesNotExist()
            val notes = storedNotes().associateBy { it.text }
            assertEquals(setOf("Cat at the vet", "Call Mary"), notes.keys)
            val photo = File(notes.getValue("Cat at the vet").photoPath!!)
            assertEquals(File(appContext.filesDir, "photos/cat.jpg"), photo)
            assertEquals("CAT PIXELS", photo.readText())
            assertEquals(true, notes.getValue("Call Mary").isVoice)
        }
    }

    @Test
    fun settingsRestoreReportsTheCountNeverDoublesAndReportsAMissingBackup() {
        backupFile.put(TWO_NOTES)
        launchFromLauncher().use {
            openSettingsAndRestore("Restored 2 notes successfully!")
            compose.onNodeWithTag("settings_back_button").performScrollTo().performClick()
            openSettingsAndRestore("Restored 2 notes successfully!")
            assertEquals(2, storedNotes().size)

            backupFile.delete()
            compose.onNodeWithTag("settings_restore_button").performClick()
            compose.waitForText("No backup file found in Downloads.")
            compose.onNodeWithTag("restore_status_text").assertTextEquals("No backup file found in Downloads.")
            compose.onNodeWithTag("settings_choose_backup_file_myself_button").assertDoesNotExist()
        }
    }

    @Test
    fun emptyOrUnreadableBackupOffersChooseBackupFileMyself() {
        for (backup in listOf(zipBytes("notes.json" to "[]"), "not a zip at all".toByteArray())) {
            backupFile.put(backup)
            launchFromLauncher().use {
                compose.waitForTag("bring_my_notes_back_button")
                compose.onNodeWithTag("bring_my_notes_back_button").performClick()
                compose.waitForTag("choose_backup_file_myself_button")
                compose.onNodeWithTag("critical_error_dialog").assertDoesNotExist()
                compose.onNodeWithTag("settings_button").performClick()
                compose.onNodeWithTag("settings_choose_backup_file_myself_button").assertExists()
            }
        }
    }

    @Test
    fun chooseBackupFileMyselfRestoresTheChosenZip() {
        backupFile.put("not a zip at all".toByteArray())
        val chosen = File(appContext.cacheDir, "old-phone.zip").put(TWO_NOTES)
        launchFromLauncher().use { scenario ->
            compose.waitForTag("bring_my_notes_back_button")
            compose.onNodeWithTag("bring_my_notes_back_button").performClick()
            compose.waitForTag("choose_backup_file_myself_button")
            compose.onNodeWithTag("choose_backup_file_myself_button").performClick()
            val asked = scenario.answerNext { Intent().setData(Uri.fromFile(chosen)) }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
            assertEquals("application/zip", asked.type)
            assertTrue(asked.hasCategory(Intent.CATEGORY_OPENABLE))
            compose.waitForText("Call Mary")
            compose.onNodeWithTag("choose_backup_file_myself_button").assertDoesNotExist()
            assertEquals(2, storedNotes().size)
        }
    }

    @Test
    fun settingsChosenFileThatIsNotABackupShowsItsErrorThenARealOneRestores() {
        val notBackup = File(appContext.cacheDir, "holiday.zip").put(zipBytes("readme.txt" to "hello"))
        val chosen = File(appContext.cacheDir, "old-phone.zip").put(TWO_NOTES)
        launchFromLauncher().use { scenario ->
            openSettingsAndRestore("No backup file found in Downloads.")
            compose.onNodeWithTag("settings_choose_backup_file_myself_button").performScrollTo().performClick()
            scenario.answerNext { Intent().setData(Uri.fromFile(notBackup)) }
            compose.waitForTag("critical_error_dialog")
            compose.onNodeWithTag("restore_status_text").assertTextEquals("That file is not a Karen's Notes backup.")
            compose.onNodeWithTag("error_dialog_ok_button").performClick()
            assertEquals(0, storedNotes().size)

            compose.onNodeWithTag("settings_choose_backup_file_myself_button").performScrollTo().performClick()
            scenario.answerNext { Intent().setData(Uri.fromFile(chosen)) }
            compose.waitForText("Restored 2 notes successfully!")
            assertEquals(2, storedNotes().size)
        }
    }
}
