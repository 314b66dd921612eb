/*
 * Renders one person's voice-sample card and connects its buttons to file picking, microphone
 * recording and voice cloning. All mutable UI state (recording flag, seconds counter, busy flag,
 * message and pending-start flag) belongs to the caller and is passed in, so this class only reads
 * and writes it. The record button either stops a running recording through stopRecording, starts
 * one through startRecording, or first requests the microphone permission. The clone button
 * launches runVoiceClone in the supplied scope on the person's saved voiceUri and hands it the
 * busy and message states.
 */
package com.selbeza.memory.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.VoiceCloneProvider
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Voice sample item of the persona studio list: recording, upload and voice cloning.
 */
internal class VoiceItem(
    private val person: MemoriamPerson,
    private val scope: CoroutineScope,
    private val voiceProvider: VoiceCloneProvider,
    private val onPersonChanged: (MemoriamPerson) -> Unit,
    private val isRecordingState: MutableState<Boolean>,
    private val recordingSecondsState: MutableIntState,
    private val voiceBusyState: MutableState<Boolean>,
    private val audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val recorder: VoiceSampleRecorder,
    private val context: Context,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceMessageState: MutableState<String?>,
    private val pendingRecordingStartState: MutableState<Boolean>,
) {
  /**
   * Every shared state is read through .value or .intValue during composition, so any change to
   * recording, seconds, busy flag or message recomposes this item.
   */
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(paperSurface)
        .padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // 声音克隆
      Row(
        modifier = Modifier.fillMaxWidth().background(referenceBlueSoft,
            RoundedCornerShape(8.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Icon(
          imageVector = Icons.Default.AudioFile,
          contentDescription = null,
          tint = referenceBlue,
          modifier = Modifier.size(23.dp)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
          // While recording, the title shows the live counter; for example, an intValue of 7 gives
          // a label ending in "7s".
          Text(
            text = if (isRecordingState.value) "正在录音 ${recordingSecondsState.intValue}s" else "声音样本",
            color = paperInk,
            style = MaterialTheme.typography.titleMedium
          )
          // The subtitle is chosen by priority: the recording hint wins, then whether a voiceUri
          // is already saved, then the empty-sample hint.
          person.voiceUri.let {
            if (isRecordingState.value) "再次点击停止并保存" else
              if (it != null) "已保存，可重新录制或上传" else "尚未添加声音样本"
          }.let {
            Text(
              text = it, color = paperMuted, style = MaterialTheme.typography.bodyMedium,
              maxLines = 2, overflow = TextOverflow.Ellipsis
            )
          }
        }
        // The spinner appears only while voiceBusyState is true, and that same state is passed
        // into runVoiceClone.
        if (voiceBusyState.value) {
          CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = referenceBlue
          )
        }
      }
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
      ) {
        // Upload is disabled during recording. The picker is filtered to audio MIME types, and its
        // Uri result is handled by whoever registered audioPicker.
        LightOutlinedButton(
          onClick = remember(audioPicker) {
            { audioPicker.launch("audio/*") }
          },
          enabled = !isRecordingState.value,
          modifier = Modifier.weight(1f)
        ) {
          Icon(Icons.Default.UploadFile, contentDescription = null)
          Spacer(Modifier.width(8.dp))
          Text("本地样本")
        }
        // The remember keys cover only the captured objects. The recording, seconds and message
        // states are read at click time through .value, so changes to them need no new lambda.
        LightOutlinedButton(
          onClick = remember(recorder, onPersonChanged, person, context, recordPermission) {
            {
              if (isRecordingState.value) {
                // The current seconds count and setters for the message and recording flag are
                // handed over, so stopRecording can report back without holding the states.
                stopRecording(
                  recorder,
                  onPersonChanged,
                  person,
                  recordingSecondsState.intValue,
                  { voiceMessageState.value = it },
                  { isRecordingState.value = it }
                )
              } else if (ContextCompat.checkSelfPermission(
                  context,
                  Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
              ) {
                // This branch is reached only when RECORD_AUDIO is already granted.
                startRecording(recorder) { message ->
                  voiceMessageState.value = message
                  // A null message means the start succeeded. Any non-null message is shown to the
                  // user and leaves the recording flag false.
                  isRecordingState.value = message == null
                  // The counter restarts at 0 whether or not the start succeeded.
                  recordingSecondsState.intValue = 0
                }
              } else {
                // Start recording once the permission result arrives
                pendingRecordingStartState.value = true
                // The pending flag is set before launching the request, so whoever handles the
                // permission result can see it.
                recordPermission.launch(Manifest.permission.RECORD_AUDIO)
              }
            }
          },
          modifier = Modifier.weight(1f)
        ) {
          Icon(Icons.Default.Mic, contentDescription = null)
          Spacer(Modifier.width(8.dp))
          // The label mirrors the toggle: the same button stops a running recording.
          Text(if (isRecordingState.value) "停止录音" else "录制样本")
        }
      }
      // The button is enabled only when nothing is being cloned, no recording runs and a sample
      // exists.
      LightPrimaryButton(
        text = if (voiceBusyState.value) "声音克隆中…" else "开始声音克隆",
        onClick = remember(person, scope, voiceProvider, onPersonChanged) {
          {
            // This null check repeats the enabled guard, so a click with no saved sample does
            // nothing.
            person.voiceUri?.let { sample ->
              scope.launch {
                runVoiceClone(
                  voiceProvider,
                  sample,
                  person,
                  voiceBusyState,
                  voiceMessageState,
                  onPersonChanged
                )
              }
              Unit
            }
            // The explicit Unit makes the handler yield nothing instead of the result of let,
            // matching a plain click callback.
            Unit
          }
        },
        enabled = !voiceBusyState.value && !isRecordingState.value && person.voiceUri != null,
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Default.Mic
      )
      // The message line is rendered only while voiceMessageState holds a non-null text.
      voiceMessageState.value?.let { message ->
        Text(
          text = message, color = paperMuted, style = MaterialTheme.typography.bodyMedium
        )
      }
    }
  }
}
