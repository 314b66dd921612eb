/*
 * Shows one message as a full-width rounded card in a lazy list, and colors it by its wording.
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

@Composable
internal fun LazyItemScope.MemberTextItem(
    text: String,
) {
        // Clip and border share one 8.dp shape so the surface fill stays inside the outline. The
        // color test is a plain substring match anywhere in the text, and any other message gets
        // the muted color.
        Text(
            text = text,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(paperSurface)
                    .border(1.dp, paperLine, RoundedCornerShape(8.dp))
                    .padding(12.dp),
            // Failure and expiry messages are highlighted.
            color = if (text.contains("失败") || text.contains("过期")) referenceCoral else paperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
