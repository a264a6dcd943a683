package com.lorvirex.karensnotes.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NoteDao {

    @Query("SELECT * FROM notes ORDER BY timestamp DESC, id DESC")
    fun getAllNotes(): Flow<List<Note>>

    @Query("SELECT * FROM notes ORDER BY timestamp DESC, id DESC")
    suspend fun getAllNotesSnapshot(): List<Note>

    @Insert
    suspend fun insert(note: Note): Long

    // Used by restore: a note put back under its own id replaces that row.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(note: Note): Long

    @Delete
    suspend fun delete(note: Note)
}
