package com.lorvirex.karensnotes.backup

import android.content.Context
import android.net.Uri
import android.os.Environment
import com.lorvirex.karensnotes.data.Note
import com.lorvirex.karensnotes.data.NoteDao
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BackupManager {

    private const val BACKUP_FILE_NAME = "KarensNotes-backup.zip"
    private const val NOTES_ENTRY = "notes.json"
    private const val PHOTOS_PREFIX = "photos/"
    private const val NOT_A_BACKUP = "That file is not a Karen's Notes backup."

    private val writeLock = Mutex()

    private fun backupDir(): File =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    private fun backupFile(): File = File(backupDir(), BACKUP_FILE_NAME)

    /** Writes every note and its photo to the backup zip in Downloads; returns the file size. */
    suspend fun createBackup(context: Context, notes: List<Note>): Result<Long> =
        // One writer at a time: the start-up backup and a save's backup share the temp file.
        writeLock.withLock { withContext(Dispatchers.IO) { runCatching { writeBackup(notes) } } }

    private fun writeBackup(notes: List<Note>): Long {
        val dir = backupDir()
        dir.mkdirs()
        val target = File(dir, BACKUP_FILE_NAME)
        // Written beside the real file first, so a failed write leaves the last good backup.
        val temp = File(dir, "$BACKUP_FILE_NAME.tmp")
        try {
            ZipOutputStream(temp.outputStream().buffered()).use { zip ->
                val array = JSONArray()
                val photos = LinkedHashMap<String, File>()
                for (note in notes) {
                    val json = JSONObject()
                        .put("id", note.id)
                        .put("text", note.text)
                        .put("timestamp", note.timestamp)
                        .put("isVoice", note.isVoice)
                    val photo = note.photoPath?.let { File(it) }
                    if (photo != null && photo.isFile) {
                        val entryName = PHOTOS_PREFIX + photo.name
                        json.put("photo", entryName)
                        photos[entryName] = photo
                    }
                    array.put(json)
                }

                zip.putNextEntry(ZipEntry(NOTES_ENTRY))
                zip.write(array.toString().toByteArray(Charsets.UTF_8))
                zip.closeEntry()

                // One entry per photo file, even if two notes share it.
                for ((entryName, photo) in photos) {
                    zip.putNextEntry(ZipEntry(entryName))
                    photo.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            if (!temp.renameTo(target)) {
                throw IOException("Could not save the backup file.")
            }
        } finally {
            if (temp.exists()) temp.delete()
        }
        return target.length()
    }

    suspend fun hasBackupFile(context: Context): Boolean = withContext(Dispatchers.IO) {
        val file = backupFile()
        file.exists() && file.length() > 0L
    }

    suspend fun restoreBackup(context: Context, noteDao: NoteDao): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                val file = backupFile()
                if (!file.exists()) throw IOException("No backup file found in Downloads.")
                file.inputStream().use { restoreFromStream(context, it, noteDao) }
            }
        }

    suspend fun restoreBackupFromUri(context: Context, uri: Uri, noteDao: NoteDao): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw IOException("Could not open the chosen file.")
                input.use { restoreFromStream(context, it, noteDao) }
            }
        }

    /** Puts back the photos and notes from a backup zip; returns how many notes were restored. */
    private suspend fun restoreFromStream(context: Context, input: InputStream, noteDao: NoteDao): Int {
        val photoDir = File(context.filesDir, "photos")
        photoDir.mkdirs()
        var notesJson: String? = null
        // Zip entry name -> path of the restored photo file
        val restoredPhotos = HashMap<String, String>()

        ZipInputStream(input.buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    if (entry.name == NOTES_ENTRY) {
                        notesJson = zip.readBytes().toString(Charsets.UTF_8)
                    } else if (entry.name.startsWith(PHOTOS_PREFIX)) {
                        // Only the file name is kept, never a path from the zip.
                        val fileName = File(entry.name).name
                        if (fileName.isNotBlank() && fileName != "." && fileName != "..") {
                            val outFile = File(photoDir, fileName)
                            outFile.outputStream().use { zip.copyTo(it) }
                            restoredPhotos[entry.name] = outFile.absolutePath
                        }
                    }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }

        val json = notesJson ?: throw IOException(NOT_A_BACKUP)
        val notes = try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                Note(
                    id = obj.getLong("id"),
                    text = obj.getString("text"),
                    timestamp = obj.getLong("timestamp"),
                    photoPath = if (obj.has("photo")) restoredPhotos[obj.getString("photo")] else null,
                    isVoice = obj.getBoolean("isVoice")
                )
            }
        } catch (e: JSONException) {
            throw IOException(NOT_A_BACKUP, e)
        }

        for (note in notes) {
            noteDao.insertOrReplace(note)
        }
        return notes.size
    }
}
