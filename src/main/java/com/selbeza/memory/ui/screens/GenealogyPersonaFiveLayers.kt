/*
 * Renders a dark card that shows the persona's distillationJson string in green monospace text
 * under a five-layer structure title, requiring a non-null persona in the shared state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.PersonaDetail

@Composable
internal fun LazyItemScope.GenealogyPersonaFiveLayers(personaState: MutableState<PersonaDetail?>) {
    // Colors are hard-coded here instead of using the paper theme values used by the
    // distilled-profile card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF232323))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "五层认知结构",
            color = Color(0xFFE8E8E8),
            style = MaterialTheme.typography.titleSmall,
        )
        // The JSON is displayed as stored with no parsing or formatting; heightIn limits the text
        // to 460dp, and no scroll modifier is added here. A null state throws at this read.
        Text(
            checkNotNull(personaState.value).distillationJson,
            color = Color(0xFFB9E6B9),
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.heightIn(max = 460.dp),
        )
    }
}
