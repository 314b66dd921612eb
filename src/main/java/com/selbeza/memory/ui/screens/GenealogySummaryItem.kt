/*
 * Renders one summary card for a genealogy list: a rounded, bordered row with a tree icon on the
 * left, and on the right a title line above a one-line count summary. The caller supplies the
 * member list and precomputed generation and deceased counts; only the member count is derived
 * here, from members.size. The isDemo flag switches the icon's background and tint to hard-coded
 * colors and adds a badge after the title.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.ui.theme.PaperInk
import com.selbeza.memory.ui.theme.PaperLine
import com.selbeza.memory.ui.theme.PaperMuted
import com.selbeza.memory.ui.theme.PaperSurface
import com.selbeza.memory.ui.theme.ReferenceBlue
import com.selbeza.memory.ui.theme.ReferenceBlueSoft
import com.selbeza.memory.ui.theme.ReferenceCoral

/**
 * Declared on LazyItemScope, so it needs that receiver and is called from inside a lazy list item;
 * the body does not use the scope itself.
 */
@Composable
internal fun LazyItemScope.GenealogySummaryItem(
    isDemo: Boolean,
    members: List<GenealogyMemberRecord>,
    generations: Int,
    deceased: Int
) {
    // Clip comes before background so the fill follows the 10.dp rounded corners; the border
    // reuses the same shape, and padding comes last so it insets the content inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(PaperSurface)
            .border(1.dp, PaperLine, RoundedCornerShape(10.dp))
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (isDemo) Color(0xFFFFF1E4) else ReferenceBlueSoft),
            contentAlignment = Alignment.Center
        ) {
            // With a null contentDescription, accessibility services skip the icon and leave the
            // title text to carry the meaning.
            Icon(
                Icons.Default.AccountTree,
                contentDescription = null,
                tint = if (isDemo) ReferenceCoral else ReferenceBlue
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the icon and spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("家谱成员", color = PaperInk, style = MaterialTheme.typography.titleMedium)
                // The badge and its 8.dp gap appear only in demo mode; otherwise the title stands
                // alone.
                if (isDemo) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "演示家谱",
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFFFFE8D5))
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color(0xFF9A4B1C),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            // A zero or negative generation count yields an empty entry, which the blank filter
            // drops so no stray separator appears. For example, 5 members, 0 generations and 2
            // deceased give "5 位成员 · 2 位已故", while 3 generations insert "3 世" between them.
            val subtitle = listOf(
                "${members.size} 位成员",
                if (generations > 0) "$generations 世" else "",
                "$deceased 位已故"
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(subtitle, color = PaperMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
