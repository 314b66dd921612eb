/*
 * Shows one status message as a full-width rounded card inside a lazy list. The text colour is
 * chosen from the message's own content.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

/**
 * The message text is shown exactly as passed in.
 */
internal class StatusTextItem(
    private val text: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Clipping comes before the background so the fill follows the rounded corners, and
        // padding comes last so it insets the text inside the border.
        val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(8.dp))
            .padding(12.dp)
        // The colour depends only on a substring match against two fixed words. Any message
        // containing either word turns coral and all others stay muted, so new failure wording
        // must include one of those words to be highlighted.
        Text(
            text = text,
            modifier = modifier,
            // Failure messages are highlighted
            color = if (text.contains("失败") || text.contains("无法")) referenceCoral else paperMuted,
            style = MaterialTheme.typography.bodyMedium
        )
    }

}
