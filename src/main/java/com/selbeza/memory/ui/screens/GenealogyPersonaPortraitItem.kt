/*
 * Shows a read-only status card telling whether the current persona already has a portrait. It
 * offers no actions and depends only on the persona holder.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.PersonaDetail

internal class GenealogyPersonaPortraitItem(
    private val persona: MutableState<PersonaDetail?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // persona must be non-null here. Both the status text and the done flag come from
        // hasPortrait.
        PersonaStatusCard(
            title = "人物照片",
            status = if (persona.value!!.hasPortrait) "已就绪" else "待上传",
            done = persona.value!!.hasPortrait,
        )
    }
}
