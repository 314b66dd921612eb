/*
 * Runs one personality distillation: it reads the screen's edited MutableState fields and the
 * person's story evidence into a request, sends it to the provider, and on success passes an
 * updated person to onPersonChanged, while busy and message report progress.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import com.selbeza.memory.data.EvidenceKind
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.data.MemoryEvidence
import com.selbeza.memory.domain.PersonalityDistillationProvider
import com.selbeza.memory.domain.PersonalityDistillationRequest

internal suspend fun distillPersonality(
  provider: PersonalityDistillationProvider,
  person: MemoriamPerson,
  busy: MutableState<Boolean>,
  message: MutableState<String?>,
  tone: MutableState<String>,
  catchphrases: MutableState<String>,
  biography: MutableState<String>,
  favoriteFoods: MutableState<String>,
  hobbies: MutableState<String>,
  onPersonChanged: (MemoriamPerson) -> Unit,
) {
  busy.value = true
  // Clears any earlier message so only this run's outcome is shown.
  message.value = null
  // Catchphrases are split on Chinese and Western commas and semicolons, trimmed, stripped of
  // blanks and deduplicated, so "a、 b,,a" becomes [a, b]; only the first three STORY quotes go as
  // source notes.
  val request = PersonalityDistillationRequest(
    name = person.name,
    relationship = person.relationship,
    addressAs = person.addressAs,
    tone = tone.value,
    catchphrases = catchphrases.value
      .split('、', ',', '，', ';', '；')
      .map(String::trim)
      .filter(String::isNotBlank)
      .distinct(),
    biography = biography.value,
    favoriteFoods = favoriteFoods.value,
    hobbies = hobbies.value,
    sourceNotes = person.evidence
      .filter { it.kind == EvidenceKind.STORY }
      .map(MemoryEvidence::quote)
      .take(3),
  )
  provider.distill(request).onSuccess { distilled ->
    val updated = person.copy(
      summary = distilled.summary,
      tone = distilled.tone,
      catchphrases = distilled.catchphrases,
      biography = biography.value.trim(),
      favoriteFoods = favoriteFoods.value.trim(),
      hobbies = hobbies.value.trim(),
      personalityModelId = distilled.profileVersion,
    )
    // The evidence id depends only on the person id, so every run for a person uses the same id.
    val withResult = updated.appendEvidence(
      MemoryEvidence(
        id = "distill-result-${person.id}",
        kind = EvidenceKind.STORY,
        title = "人格蒸馏摘要",
        quote = distilled.summary,
        source = "PersonalityDistillationProvider · 本地演示",
        tags = listOf("人格蒸馏", "表达方式"),
      ),
    )
    onPersonChanged(withResult)
    message.value = "人格摘要已保存。接入真实 LLM 后可替换本页的本地提炼结果。"
  }.onFailure { error ->
    message.value = error.message ?: "人格蒸馏失败"
  }
  // Reached after either branch, so busy is cleared on success and on failure.
  busy.value = false
}
