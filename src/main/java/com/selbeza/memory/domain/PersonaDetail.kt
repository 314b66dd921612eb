/*
 * Holds one persona's profile, voice, distillation and digital-human state as an immutable value,
 * and turns it into a JSON update body with snake_case keys. The has* flags test only whether the
 * related path, id or profile text is non-blank, and never look at any status or error field.
 */
package com.selbeza.memory.domain

import org.json.JSONObject

/**
 * Only id, genealogyId and memberId have no default. Every other text field defaults to empty,
 * except status ("draft") and voiceSource ("none"), and enabled defaults to false.
 */
data class PersonaDetail(
    val id: String,
    val genealogyId: String,
    val memberId: String,
    val personaName: String = "",
    val relationshipLabel: String = "",
    val personality: String = "",
    val speechStyle: String = "",
    val lifeSummary: String = "",
    val voiceId: String = "",
    val avatarPath: String = "",
    val enabled: Boolean = false,
    val status: String = "draft",
    val voiceSource: String = "none",
    val sourceAudioPath: String = "",
    val sourceAudioText: String = "",
    val voiceStatus: String = "",
    val voiceError: String = "",
    val distilledProfile: String = "",
    val distillationJson: String = "",
    val distillationSourceText: String = "",
    val distillationStatus: String = "",
    val distillationError: String = "",
    val digitalHumanPath: String = "",
    val digitalHumanStatus: String = "",
    val digitalHumanError: String = "",
) {
    /**
     * A whitespace-only avatarPath counts as no portrait.
     */
    val hasPortrait: Boolean
        get() = avatarPath.isNotBlank()

    val hasDigitalHuman: Boolean
        get() = digitalHumanPath.isNotBlank()

    val hasVoice: Boolean
        get() = voiceId.isNotBlank()

    val hasVoiceSample: Boolean
        get() = sourceAudioPath.isNotBlank()

    val hasDistillation: Boolean
        get() = distilledProfile.isNotBlank()

    /**
     * Leaves out id, genealogyId, sourceAudioPath, voiceStatus and voiceError. A blank voiceId or
     * avatarPath is passed as null rather than an empty string. A blank voiceSource falls back to
     * "none", so copy(voiceSource = "") still sends "none".
     */
    fun toUpdatePayload(): JSONObject =
        JSONObject()
            .put("member_id", memberId)
            .put("persona_name", personaName)
            .put("relationship_label", relationshipLabel)
            .put("personality", personality)
            .put("speech_style", speechStyle)
            .put("life_summary", lifeSummary)
            .put("voice_id", voiceId.ifBlank { null })
            .put("avatar_path", avatarPath.ifBlank { null })
            .put("voice_source", voiceSource.ifBlank { "none" })
            .put("source_audio_text", sourceAudioText)
            .put("distilled_profile", distilledProfile)
            .put("distillation_json", distillationJson)
            .put("distillation_source_text", distillationSourceText)
            .put("distillation_status", distillationStatus)
            .put("distillation_error", distillationError)
            .put("digital_human_path", digitalHumanPath)
            .put("digital_human_status", digitalHumanStatus)
            .put("digital_human_error", digitalHumanError)
            .put("status", status)
            .put("enabled", enabled)
}
