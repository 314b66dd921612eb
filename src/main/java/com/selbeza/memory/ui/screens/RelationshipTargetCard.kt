/*
 * Draws the header card for a chat with one genealogy member. The card shows a circular avatar
 * with the member's initial, a title naming the member and a fixed hint line.
 * RelationshipTargetCard holds only the member and exposes Content as a LazyItemScope extension
 * declared as a member. A caller therefore brings an instance into scope, for example with with(),
 * and calls Content inside a lazy list item. The member's name is the only value the card reads.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

internal class RelationshipTargetCard(
    private val targetMember: GenealogyMemberRecord,
) {
    /**
     * As a member extension, Content needs two receivers: this card and a LazyItemScope.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Clip comes before background so the blue fill keeps the same 10dp corners as the border,
        // which is referenceBlue at 20% alpha.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(referenceBlueSoft)
                .border(1.dp, referenceBlue.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
                .padding(15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 46dp circle is filled with paperSurface so the blue initial stands out against
            // the blue card.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(paperSurface),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the name as an avatar initial; an empty name, or
                // one that starts with whitespace, shows "?" instead.
                Text(
                    text = targetMember.name.take(1).ifBlank { "?" },
                    color = referenceBlue,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The weight takes all width left after the 46dp avatar and the 12dp spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The title uses the name unchanged, so a blank name gives no "?" here the way the
                // avatar does.
                Text("与 ${targetMember.name} 对话", color = paperInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text("先确认你是谁，先人才能按正确的辈分和称呼回应。", color = paperMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
