/*
 * Lets a DisposableEffect return this, so the voice manager is released when the effect is
 * disposed.
 */
package com.lorvirex.karensnotes.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lorvirex.karensnotes.voice.VoiceRecognitionManager

internal class VoiceManagerDisposable(
    private val voiceManager: VoiceRecognitionManager
) : DisposableEffectResult {

    override fun dispose() {
        voiceManager.release()
    }
}
