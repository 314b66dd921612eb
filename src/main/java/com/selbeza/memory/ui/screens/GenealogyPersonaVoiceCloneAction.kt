/*
 * Runs the voice-clone step for one member's persona as a suspend call: it gets a persona from
 * ensurePersona, stops when that persona has no voice sample, asks the API to clone the voice,
 * writes the result into the shared form states and then fires the change callback.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail

internal class GenealogyPersonaVoiceCloneAction(
  private val api: GenealogyApiClient,
  private val session: GenealogySession,
  private val member: GenealogyMemberRecord,
  private val onPersonaChanged: () -> Unit,
  private val personaState: MutableState<PersonaDetail?>,
  private val loadingState: MutableState<Boolean>,
  private val messageState: MutableState<String>,
  private val personaNameState: MutableState<String>,
  private val relationshipLabelState: MutableState<String>,
  private val personalityState: MutableState<String>,
  private val speechStyleState: MutableState<String>,
  private val lifeSummaryState: MutableState<String>,
  private val transcriptState: MutableState<String>,
  private val notesState: MutableState<String>,
) {
  suspend operator fun invoke(): Unit {
    val currentPersona = ensurePersona(api, session, member, onPersonaChanged, personaState, loadingState, messageState, personaNameState, relationshipLabelState, personalityState, speechStyleState, lifeSummaryState, transcriptState, notesState)
                // Cloning requires an uploaded voice sample.
                if (!currentPersona.hasVoiceSample) error("请先上传 10 秒以上的先人原声素材")
                val clonedPersona = api.cloneVoice(session, member.genealogyId, currentPersona.id)
                applyPersona(personaState, personaNameState, member, relationshipLabelState, personalityState, speechStyleState, lifeSummaryState, transcriptState, notesState, clonedPersona)
                // Runs only after applyPersona has stored the cloned persona, so listeners read
                // updated states.
                onPersonaChanged()
  }
}
