/*
 * Renders one free-text note as a full-width rounded card in the genealogy list, and picks the
 * text color from the note's content.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceCoral

@Composable
internal fun LazyItemScope.GenealogyNoteItem(note: String) {
    // Modifier order matters here. The outer padding insets the card from the screen edges. Clip
    // and background then fill the rounded shape, and the border is drawn on that same shape. The
    // last padding spaces the text inside the border.
    Text(
        note,
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(8.dp))
            .padding(12.dp),
        // Failure and expiry notes are highlighted
        color = if (note.contains("失败") || note.contains("过期")) referenceCoral else paperMuted,
        style = MaterialTheme.typography.bodyMedium
    )
}
