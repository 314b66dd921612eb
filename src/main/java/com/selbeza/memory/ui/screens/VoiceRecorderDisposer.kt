/*
 * Lets a DisposableEffect cancel the given voice recorder when the effect leaves composition or
 * its keys change.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.selbeza.memory.ui.media.VoiceSampleRecorder

internal class VoiceRecorderDisposer(
    private val recorder: VoiceSampleRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
