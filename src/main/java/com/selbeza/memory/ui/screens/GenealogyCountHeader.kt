/*
 * Draws the header row above the genealogy list: a small bold label stacked over a large title on
 * the left, and a count subtitle on the right, aligned to the row's bottom. It reads only the
 * list's size and demoCount, and keeps no state of its own.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted

@Composable
internal fun LazyItemScope.GenealogyCountHeader(genealogies: List<GenealogySummary>, demoCount: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // weight(1f) gives the title column all the width the subtitle does not need, which pushes
        // the subtitle to the right edge.
        Column(Modifier.weight(1f)) {
            Text("MY GENEALOGIES", style = MaterialTheme.typography.labelLarge, color = paperMuted, fontWeight = FontWeight.Bold)
            Text("我的家谱", style = MaterialTheme.typography.headlineMedium, color = paperInk)
        }
        val subtitle = buildString {
            append("${genealogies.size} 部")
            // For example, 3 genealogies with demoCount 1 give "3 部 · 含演示". A demoCount of 0 or
            // less leaves just "3 部".
            if (demoCount > 0) append(" · 含演示")
        }
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = paperMuted)
    }
}
