package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.ui.theme.PaperInk
import com.selbeza.memory.ui.theme.PaperMuted
import com.selbeza.memory.ui.theme.ReferenceBlue
import com.selbeza.memory.ui.theme.ReferenceBlueSoft

/**
 * Receiver is LazyItemScope, so this can only be called from inside a lazy list item block.
 */
@Composable
fun LazyItemScope.GenealogyMemberProfileItem(
    member: GenealogyMemberRecord,
    genealogyName: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(ReferenceBlueSoft),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) of an empty name gives "", and a name starting with whitespace gives a blank
            // first character; both show "?" in the avatar.
            Text(
                text = member.name.take(1).ifBlank { "?" },
                color = ReferenceBlue,
                style = MaterialTheme.typography.headlineLarge,
            )
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) takes the width left after the 64dp avatar and 14dp spacer, so long names
        // ellipsize instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = member.name,
                color = PaperInk,
                style = MaterialTheme.typography.headlineMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Fields are joined as they are, e.g. "男", "1920-1988" and generation 5 give "男 ·
            // 1920-1988 · 第 5 世".
            Text(
                text = listOf(member.genderLabel, member.years, "第 ${member.generation} 世")
                    .joinToString(" · "),
                color = PaperMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank genealogy name falls back to a generic member label.
            Text(
                text = genealogyName.ifBlank { "家谱成员" },
                color = ReferenceBlue,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
