package com.lorvirex.karensnotes.data

import kotlinx.coroutines.flow.Flow

class NoteRepository(private val noteDao: NoteDao) {

    val allNotes: Flow<List<Note>> = noteDao.getAllNotes()

    suspend fun getAllNotesSnapshot(): List<Note> = noteDao.getAllNotesSnapshot()

    suspend fun insertNote(text: String, photoPath: String? = null, isVoice: Boolean): Long =
        noteDao.insert(
            Note(
                text = text,
                timestamp = System.currentTimeMillis(),
                photoPath = photoPath,
                isVoice = isVoice
            )
        )

    suspend fun deleteNote(note: Note) {
        noteDao.delete(note)
    }
}
