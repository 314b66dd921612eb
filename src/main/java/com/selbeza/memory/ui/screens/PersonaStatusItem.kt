/*
 * Maps the persona's digital-human status code to display text and passes it, with the stored
 * error, to PersonaStatusCard. A non-null persona is required because of the !! reads.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.PersonaDetail

@Composable
internal fun LazyItemScope.PersonaStatusItem(
    persona: MutableState<PersonaDetail?>,
) {
    // Listed codes get fixed texts, and an empty string gets its own text. Any code not listed
    // here is shown as is, so an unexpected status still appears.
    val statusText = when (persona.value!!.digitalHumanStatus) {
        "generating" -> "生成中"
        "ready" -> "已生成并保存"
        "portrait_ready" -> "照片已就绪"
        "video_material_ready" -> "视频素材已保存"
        "failed" -> "生成失败"
        "" -> "尚未开始"
        else -> persona.value!!.digitalHumanStatus
    }
    // Only "ready" marks the card as a success, so "portrait_ready" and "video_material_ready" are
    // shown without it.
    val isReady = persona.value!!.digitalHumanStatus == "ready"
    PersonaStatusCard(
        label = "数字人状态",
        status = statusText,
        success = isReady,
        error = persona.value!!.digitalHumanError
    )
}
