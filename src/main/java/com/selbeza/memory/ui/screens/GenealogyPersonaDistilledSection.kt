/*
 * Renders a rounded paper-style card showing a persona's distilled profile text and, when the
 * distillation is only a local preview, a coral notice explaining that. It reads the persona from
 * the shared MutableState rather than taking a plain value, so the state must hold a non-null
 * PersonaDetail whenever this item is composed.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceCoral

@Composable
internal fun LazyItemScope.GenealogyPersonaDistilledSection(personaState: MutableState<PersonaDetail?>) {
    // checkNotNull throws IllegalStateException on a null state, so callers must emit this item
    // only after a persona has been loaded.
    val distillation = checkNotNull(personaState.value)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("人格蒸馏结果", color = paperInk, style = MaterialTheme.typography.titleMedium)
        Text(distillation.distilledProfile, color = paperInk, style = MaterialTheme.typography.bodyMedium)
        // Only the exact status string "preview" shows the notice; any other status, including a
        // blank one, shows just the title and profile.
        if (checkNotNull(personaState.value).distillationStatus == "preview") {
            // takeIf maps a blank or whitespace-only error to null, so an error of "  " adds no
            // reason and the notice ends after its fixed sentence.
            val errorText = checkNotNull(personaState.value).distillationError.takeIf { it.isNotBlank() }
            val reason = if (errorText == null) {
                ""
            } else {
                "原因：$errorText"
            }
            // A present reason is appended directly after the fixed preview sentence with no
            // separator, e.g. error "timeout" yields that sentence, the reason label, then
            // "timeout".
            Text(
                text = "当前是本地预览，不是模型蒸馏结果。$reason",
                color = referenceCoral,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
