/*
 * Holds the notes screen's state: a live note list from the repository, a dark mode choice
 * persisted in shared preferences, and flags and error text about the backup copy. At construction
 * it launches a startup job that backs up existing notes, or, when there are none, only checks
 * whether a backup file exists. Every successful save or delete then rewrites the whole backup
 * through refreshBackup. Failures are reported by setting criticalErrorMessage, which stays set
 * until clearCriticalError is called. The two restore paths also update showManualRestoreButton.
 */
package com.lorvirex.karensnotes.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvirex.karensnotes.backup.BackupManager
import com.lorvirex.karensnotes.data.AppDatabase
import com.lorvirex.karensnotes.data.Note
import com.lorvirex.karensnotes.data.NoteRepository
import com.lorvirex.karensnotes.voice.VoiceRecognitionManager
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)
    private val noteDao = database.noteDao()
    private val repository = NoteRepository(noteDao)

    /**
     * Until the repository's first emission this holds the empty initial list, so an empty value
     * does not prove the database is empty. Collection keeps running for 5 seconds after the last
     * subscriber leaves.
     */
    val notes: StateFlow<List<Note>> = repository.allNotes.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList()
    )

    private val prefs = application.getSharedPreferences("karens_notes_prefs", android.content.Context.MODE_PRIVATE)
    
    /**
     * Only the stored strings "dark" and "light" select a fixed mode. A missing or unknown value
     * falls back to MATCH_SYSTEM. setDarkModePref writes these same strings.
     */
    private val _darkModePref = MutableStateFlow(
        when (prefs.getString("pref_dark_mode", "system")) {
            "dark" -> DarkModePreference.ALWAYS_DARK
            "light" -> DarkModePreference.ALWAYS_LIGHT
            else -> DarkModePreference.MATCH_SYSTEM
        }
    )
    val darkModePref: StateFlow<DarkModePreference> = _darkModePref.asStateFlow()

    private val _hasBackupInDownloads = MutableStateFlow(false)
    val hasBackupInDownloads: StateFlow<Boolean> = _hasBackupInDownloads.asStateFlow()

    /**
     * Set true when a restore on an empty database finds nothing or fails. Set false only when a
     * restore brings back at least one note.
     */
    private val _showManualRestoreButton = MutableStateFlow(false)
    val showManualRestoreButton: StateFlow<Boolean> = _showManualRestoreButton.asStateFlow()

    /**
     * Null means no error is showing. Each failure overwrites any earlier message.
     */
    private val _criticalErrorMessage = MutableStateFlow<String?>(null)
    val criticalErrorMessage: StateFlow<String?> = _criticalErrorMessage.asStateFlow()

    /**
     * The startup work is launched, not awaited, so the flows start from their defaults and change
     * later.
     */
    init {
        performStartupBackupAndCheck()
    }

    private fun performStartupBackupAndCheck() {
        viewModelScope.launch {
            // Back up existing notes in the background on every startup
            try {
                val existingNotes = repository.getAllNotesSnapshot()
                if (existingNotes.isNotEmpty()) {
                    // Run an immediate backup automatically to keep backup up to date
                    val backupResult = BackupManager.createBackup(getApplication(), existingNotes)
                    // A failed Result gives null here and becomes 0L, so a failure and a zero-byte
                    // backup both take the warning branch.
                    val copiedSize = backupResult.getOrNull() ?: 0L
                    
                    if (backupResult.isSuccess && copiedSize > 0) {
                        _hasBackupInDownloads.value = true
                        // Mark the initial backup as done
                        prefs.edit().putBoolean("v1_1_initial_backup_done", true).apply()
                    } else {
                        // Backup failed to write. Display critical warning
                        _criticalErrorMessage.value = "Warning: Backup to Downloads did NOT save."
                    }
                } else {
                    // No notes in DB, check whether a backup file exists
                    _hasBackupInDownloads.value = BackupManager.hasBackupFile(getApplication())
                }
            } catch (e: Exception) {
                // Any exception while reading or backing up falls back to a plain file check. No
                // warning is shown in this case.
                _hasBackupInDownloads.value = BackupManager.hasBackupFile(getApplication())
            }
        }
    }

    fun checkBackupAvailability() {
        viewModelScope.launch {
            _hasBackupInDownloads.value = BackupManager.hasBackupFile(getApplication())
        }
    }

    /**
     * The flow updates at once. apply() then persists the string in the background.
     */
    fun setDarkModePref(pref: DarkModePreference) {
        _darkModePref.value = pref
        val prefStr = when (pref) {
            DarkModePreference.ALWAYS_DARK -> "dark"
            DarkModePreference.ALWAYS_LIGHT -> "light"
            DarkModePreference.MATCH_SYSTEM -> "system"
        }
        prefs.edit().putString("pref_dark_mode", prefStr).apply()
    }

    fun reportSaveFailure(message: String = "That note did NOT save.") {
        _criticalErrorMessage.value = message
    }

    fun clearCriticalError() {
        _criticalErrorMessage.value = null
    }

    /**
     * Blank or whitespace-only text returns before anything is launched, so onComplete is never
     * called. A non-positive insert result is treated as a failed save.
     */
    fun saveVoiceNote(text: String, onComplete: () -> Unit = {}) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            try {
                val inserted = repository.insertNote(trimmed, isVoice = true)
                if (inserted <= 0L) {
                    _criticalErrorMessage.value = "That note did NOT save."
                    return@launch
                }
                // The draft is cleared only after a successful insert, so a failed save keeps the
                // dictated text.
                VoiceRecognitionManager.clearDraft(getApplication())
                // refreshBackup catches its own errors and only sets a warning, so onComplete
                // still runs when the backup fails.
                refreshBackup()
                onComplete()
            } catch (_: Exception) {
                _criticalErrorMessage.value = "That note did NOT save."
            }
        }
    }

    fun saveTypedNote(text: String, onComplete: () -> Unit = {}) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            try {
                val inserted = repository.insertNote(trimmed, isVoice = false)
                if (inserted <= 0L) {
                    _criticalErrorMessage.value = "That note did NOT save."
                    return@launch
                }
                refreshBackup()
                onComplete()
            } catch (_: Exception) {
                _criticalErrorMessage.value = "That note did NOT save."
            }
        }
    }

    /**
     * There is no blank-text check here, unlike the other save methods, so a photo note may have
     * empty text.
     */
    fun savePhotoNote(text: String, photoPath: String, onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val inserted = repository.insertNote(text.trim(), photoPath, isVoice = false)
                if (inserted <= 0L) {
                    _criticalErrorMessage.value = "That note did NOT save."
                    return@launch
                }
                refreshBackup()
                onComplete()
            } catch (_: Exception) {
                _criticalErrorMessage.value = "That note did NOT save."
            }
        }
    }

    fun deleteNote(note: Note, onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // The row is removed before the photo file. Errors while deleting the file are
                // swallowed, so the backup refresh and onComplete still run. Only a failed row
                // delete reaches the outer catch.
                repository.deleteNote(note)
                // Clean up the orphaned photo file in the background
                if (!note.photoPath.isNullOrBlank()) {
                    // File checks and deletion run on the IO dispatcher, off the main thread.
                    withContext(Dispatchers.IO) {
                        try {
                            val file = File(note.photoPath)
                            if (file.exists()) file.delete()
                        } catch (e: Exception) {
                            // Silent
                        }
                    }
                }
                refreshBackup()
                onComplete()
            } catch (_: Exception) {
                _criticalErrorMessage.value = "That note could not be removed."
            }
        }
    }

    fun restoreFromBackup(
        onSuccess: (count: Int) -> Unit,
        onError: (msg: String) -> Unit
    ) {
        viewModelScope.launch {
            // Both checks must be empty, because notes.value may still be the initial empty list.
            val notesEmptyBefore = notes.value.isEmpty() && repository.getAllNotesSnapshot().isEmpty()
            
            val result = BackupManager.restoreBackup(getApplication(), noteDao)
            // When the database already held notes and the restore returns 0, the button state is
            // left as it was.
            result.onSuccess { count ->
                checkBackupAvailability()
                
                // If we were on an empty database and restore found nothing
                if (notesEmptyBefore && count == 0) {
                    _showManualRestoreButton.value = true
                } else if (count > 0) {
                    _showManualRestoreButton.value = false
                }
                
                onSuccess(count)
            }
            // On an empty database a failure shows the manual restore button instead of the error
            // banner. onError is called in both cases.
            result.onFailure { error ->
                val msg = error.localizedMessage ?: "Could not restore backup file."
                if (notesEmptyBefore) {
                    _showManualRestoreButton.value = true
                } else {
                    _criticalErrorMessage.value = msg
                }
                onError(msg)
            }
        }
    }

    /**
     * Unlike restoreFromBackup, a failure here always sets the error banner, whatever the database
     * held. A count of 0 leaves the button state unchanged.
     */
    fun restoreFromBackupUri(
        uri: Uri,
        onSuccess: (count: Int) -> Unit = {},
        onError: (msg: String) -> Unit = {}
    ) {
        viewModelScope.launch {
            val result = BackupManager.restoreBackupFromUri(getApplication(), uri, noteDao)
            result.onSuccess { count ->
                if (count > 0) {
                    _showManualRestoreButton.value = false
                }
                checkBackupAvailability()
                onSuccess(count)
            }
            result.onFailure { error ->
                val msg = error.localizedMessage ?: "Could not restore backup file."
                _criticalErrorMessage.value = msg
                onError(msg)
            }
        }
    }

    /**
     * Each call writes a backup of the full current snapshot, not just the changed note. Success
     * sets hasBackupInDownloads; a failed or zero-size result sets the warning. Exceptions stop
     * here, so callers carry on.
     */
    private suspend fun refreshBackup() {
        try {
            val allCurrent = repository.getAllNotesSnapshot()
            val backupResult = BackupManager.createBackup(getApplication(), allCurrent)
            val copiedSize = backupResult.getOrNull() ?: 0L
            if (backupResult.isSuccess && copiedSize > 0) {
                _hasBackupInDownloads.value = true
            } else {
                _criticalErrorMessage.value = "Warning: Backup to Downloads did NOT save."
            }
        } catch (_: Exception) {
            _criticalErrorMessage.value = "Warning: Backup to Downloads did NOT save."
        }
    }

    /**
     * Copies the picked image into app-private storage and returns the new absolute path, or null
     * if the stream could not be opened, the copy threw, or the file ended up empty.
     */
    suspend fun copyUriToPrivateStorage(uri: Uri): String? = withContext(Dispatchers.IO) {
        try {
            val context = getApplication<Application>()
            val photoDir = File(context.filesDir, "photos")
            // mkdirs returns false when the folder already exists; the result is not needed.
            photoDir.mkdirs()
            // A random UUID name keeps new photos from overwriting earlier ones.
            val imageFile = File(photoDir, "photo_${UUID.randomUUID()}.jpg")

            // A null stream returns null before any output is opened, so no file is created.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                imageFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: return@withContext null

            if (imageFile.exists() && imageFile.length() > 0L) {
                imageFile.absolutePath
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }
    companion object {
        /**
         * Compares calendar dates in the system zone, not elapsed hours, so 11:50 PM yesterday
         * against 12:10 AM today gives daysDiff 1 and "Yesterday, 11:50 PM". A note 3 days back
         * reads as its weekday, for example "Monday, 9:05 AM". Older notes show month and day,
         * with the year added only when it differs from the current year. A future timestamp gives
         * a negative daysDiff and falls through to the date branches.
         */
        fun formatPlainWordsTimestamp(epochMs: Long): String {
            val zone = ZoneId.systemDefault()
            val zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMs), zone)
            val noteDate = zdt.toLocalDate()
            val today = LocalDate.now(zone)

            // Locale.US keeps month and weekday names and the AM/PM marker in English, whatever
            // the device language.
            val timeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
            val timeStr = zdt.format(timeFormatter)

            val daysDiff = ChronoUnit.DAYS.between(noteDate, today)

            return when {
                daysDiff == 0L -> {
                    "Today, $timeStr"
                }
                daysDiff == 1L -> {
                    "Yesterday, $timeStr"
                }
                daysDiff in 2..6 -> {
                    val dayName = zdt.format(DateTimeFormatter.ofPattern("EEEE", Locale.US))
                    "$dayName, $timeStr"
                }
                noteDate.year == today.year -> {
                    val dateStr = zdt.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
                    "$dateStr, $timeStr"
                }
                else -> {
                    val dateStr = zdt.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US))
                    "$dateStr, $timeStr"
                }
            }
        }
    }
}
