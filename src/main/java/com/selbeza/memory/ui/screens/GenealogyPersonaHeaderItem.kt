/*
 * Draws the top row of the persona list: a square badge with the member's initial, the member's
 * name, the genealogy label and a pill shown once the persona is enabled. The class only holds the
 * member, the genealogy name and the persona state it is given. Content is an extension on
 * LazyItemScope, so it has to run inside a lazy list item, as the persona screen does with
 * with(...) { Content() }.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.components.LightStatusPill
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

/**
 * personaState is the screen's own MutableState object, so when the screen loads or saves a
 * persona, this row sees the new value without being rebuilt.
 */
internal class GenealogyPersonaHeaderItem(
    private val member: GenealogyMemberRecord,
    private val genealogyName: String,
    private val personaState: MutableState<PersonaDetail?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Padding comes last in the chain, so it insets the content inside the filled, bordered
        // area rather than adding space outside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(referenceBlueSoft)
                .border(
                    1.dp,
                    referenceBlue.copy(alpha = 0.18f),
                    RoundedCornerShape(10.dp),
                )
                .padding(15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 52dp square, so the badge keeps its size however long the name is.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(paperSurface),
                contentAlignment = Alignment.Center,
            ) {
                // Takes the first character of the name. An empty name, or one that starts with a
                // space, gives a blank string and shows "?" instead. For example, "李明" shows "李".
                Text(
                    member.name.take(1).ifBlank { "?" },
                    color = referenceBlue,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            Spacer(Modifier.width(13.dp))
            // Weight 1f gives this column only the width left after the avatar and pill. That
            // keeps the pill at the end and lets long names ellipsize.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    member.name,
                    style = MaterialTheme.typography.titleLarge,
                    color = paperInk,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank genealogy name falls back to a fixed label.
                Text(
                    genealogyName.ifBlank { "家谱成员" },
                    style = MaterialTheme.typography.bodyMedium,
                    color = paperMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Reading personaState.value here makes the row recompose when the shared state
            // changes. A null detail and a disabled one both hide the pill.
            if (personaState.value?.enabled == true) {
                LightStatusPill("已启用")
            }
        }
    }

}
