package com.lorvirex.karensnotes.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notes")
data class Note(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val text: String,
    // Epoch milliseconds
    val timestamp: Long,
    val photoPath: String? = null,
    val isVoice: Boolean
) {
    fun isVoiceNote() = isVoice
}
