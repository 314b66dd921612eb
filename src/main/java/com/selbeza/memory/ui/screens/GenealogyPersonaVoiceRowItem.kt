/*
 * Draws a row of two voice-sample buttons for a persona inside a lazy list item: one opens the
 * audio picker, the other starts or stops a direct recording. The class holds the screen states
 * and helpers as fields, so invoke() only forwards them to startPersonaVoiceRecording and
 * stopRecordingAndSave. isRecordingState and busyState gate both buttons, so the row changes
 * whenever either flips.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import kotlinx.coroutines.CoroutineScope

/**
 * The same MutableState objects are shared with the recording helpers and the screen. The picker
 * result is handled by the callback audioPicker was registered with, not here.
 */
private class GenealogyPersonaVoiceRowItem(
  private val canEdit: Boolean,
  private val audioPicker: ManagedActivityResultLauncher<String, Uri?>,
  private val recorder: VoiceSampleRecorder,
  private val scope: CoroutineScope,
  private val personaState: MutableState<PersonaDetail?>,
  private val loadingState: MutableState<Boolean>,
  private val api: GenealogyApiClient,
  private val session: GenealogySession,
  private val member: GenealogyMemberRecord,
  private val personaNameState: MutableState<String>,
  private val relationshipLabelState: MutableState<String>,
  private val personalityState: MutableState<String>,
  private val speechStyleState: MutableState<String>,
  private val lifeSummaryState: MutableState<String>,
  private val transcriptState: MutableState<String>,
  private val notesState: MutableState<String>,
  private val onPersonaChanged: () -> Unit,
  private val context: Context,
  private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
  private val busyState: MutableState<Boolean>,
  private val isRecordingState: MutableState<Boolean>,
  private val recordingSecondsState: MutableIntState,
  private val messageState: MutableState<String>,
  private val pendingRecordingStartState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // Precondition: this row must only be composed while personaState holds a persona,
            // otherwise the non-null assertion throws during composition.
            val persona = personaState.value!!
            LightOutlinedButton(
              text = if (persona.hasVoiceSample) "重新上传原声" else "上传原声音频",
              onClick = { audioPicker.launch("audio/*") },
              modifier = Modifier.weight(1f),
              icon = Icons.Default.AudioFile,
              enabled = canEdit && !busyState.value && !isRecordingState.value,
            )
            // While recording, the label shows the elapsed seconds, e.g. recordingSecondsState at
            // 7 gives "停止录音 7s". Unlike the upload button, this one stays enabled during recording
            // so it can stop it.
            LightOutlinedButton(
              text = if (isRecordingState.value) "停止录音 ${recordingSecondsState.intValue}s" else "直接录制",
              onClick = {
                // The same button toggles between starting and stopping a recording.
                if (isRecordingState.value) {
                  // Stopping passes the scope, busyState and every form state, since saving the
                  // sample updates the persona fields and busy flag.
                  stopRecordingAndSave(recorder, isRecordingState, api, session, member, context, onPersonaChanged, personaState, loadingState, messageState, personaNameState, relationshipLabelState, personalityState, speechStyleState, lifeSummaryState, transcriptState, notesState, scope, busyState)
                } else {
                  // Starting passes the permission launcher and pendingRecordingStartState
                  // together with the recording flags and counter.
                  startPersonaVoiceRecording(context, recorder, recordPermission, isRecordingState, recordingSecondsState, messageState, pendingRecordingStartState)
                }
              },
              modifier = Modifier.weight(1f),
              icon = if (isRecordingState.value) Icons.Default.Stop else Icons.Default.Mic,
              enabled = canEdit && !busyState.value,
            )
          }
  }
}
