/*
 * Serves as the cleanup result of a Compose DisposableEffect. When the effect leaves, it cancels
 * the timer job if one is set, cancels the recorder, then releases the audio player.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.selbeza.memory.ui.media.CallAudioController
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import kotlinx.coroutines.Job

internal class RecorderAndPlayerDisposable(private val recorder: VoiceSampleRecorder, private val audioPlayer: CallAudioController, private val timerJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() { timerJob.value?.cancel(); recorder.cancel(); audioPlayer.release() }
}
