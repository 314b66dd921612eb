package com.selbeza.memory.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.selbeza.memory.ui.media.VoiceSampleRecorder

// Cancels any in-progress recording when the effect leaves composition.
class PersonaRecorderDisposable(private val recorder: VoiceSampleRecorder) : DisposableEffectResult {
    /**
     * Runs unconditionally, so cancel is called even when no recording was started.
     */
    override fun dispose() = recorder.cancel()
}
