/*
 * Draws one status message as a full-width rounded card. Its wording decides the look: muted text
 * on the normal surface, or coral text on a pale red background.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceCoral

internal class PersonaTextItem(
    private val text: String,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Messages mentioning a failure or a missing prerequisite are shown highlighted.
        val isNormal = !text.contains("失败") && !text.contains("请先")
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isNormal) paperMuted else referenceCoral,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (isNormal) paperSurface else Color(0xFFFFF1EF))
                .border(1.dp, paperLine, RoundedCornerShape(8.dp))
                .padding(12.dp),
        )
    }
}
