/*
 * Submits a voice sample to a VoiceCloneProvider and mirrors the outcome into Compose state. On
 * success the person is copied with the returned model id plus a VOICE evidence entry and handed
 * back through onPersonChanged; on failure only the message is set, falling back to a default when
 * the error has none.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import com.selbeza.memory.data.EvidenceKind
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.data.MemoryEvidence
import com.selbeza.memory.domain.VoiceCloneProvider

internal suspend fun runVoiceClone(
    voiceProvider: VoiceCloneProvider,
    sample: String,
    person: MemoriamPerson,
    voiceBusy: MutableState<Boolean>,
    voiceMessage: MutableState<String?>,
    onPersonChanged: (MemoriamPerson) -> Unit
) {
    // Busy is raised and any earlier message cleared before the suspending call, so a previous
    // result isn't shown while this one runs.
    voiceBusy.value = true
    voiceMessage.value = null
    voiceProvider.createVoiceProfile(sample, person.authorization.name)
        .onSuccess { providerModelId ->
            // Store the returned model id and record the clone as voice evidence.
            val updated = person.copy(voiceModelId = providerModelId)
                .replaceEvidence(
                    MemoryEvidence(
                        id = "asset-voice-model-${person.id}",
                        kind = EvidenceKind.VOICE,
                        title = "声音克隆记录",
                        quote = "已提交授权声音样本进行声音克隆。当前为本地演示标识，正式声纹模型由云端服务返回。",
                        source = "VoiceCloneProvider · 本地演示",
                        tags = listOf("声音克隆", "声纹")
                    )
                )
            onPersonChanged(updated)
            voiceMessage.value = "声音克隆流程已完成（本地演示）"
        }
        .onFailure { voiceMessage.value = it.message ?: "声音克隆失败" }
    // Runs after either branch, so the busy flag clears whether cloning succeeded or failed.
    voiceBusy.value = false
}
