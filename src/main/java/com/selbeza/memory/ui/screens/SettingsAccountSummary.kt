/*
 * Shows a rounded, tinted summary card for the signed-in genealogy account. A header row pairs an
 * icon with the session's display name, and two fixed lines of muted text follow it. Nothing is
 * stored here, and each call renders straight from the session passed in, reading only its
 * displayName.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

@Composable
internal fun SettingsAccountSummary(
    session: GenealogySession,
) {
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // background so the tint also covers the inset around the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(referenceBlueSoft)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so a null contentDescription leaves the account name text
            // for accessibility services to read.
            Icon(
                Icons.Default.AccountTree,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = referenceBlue,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "家谱账号 · ${session.displayName}",
                color = paperInk,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // This status line is capped at one line and ends in an ellipsis when the card is too
        // narrow.
        Text(
            "家谱数据已同步，当前账号已连接",
            color = paperMuted,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // This text has no maxLines, so the explanatory sentence wraps over as many lines as it
        // needs.
        Text(
            "成员、关系与对话都来自这个家谱账号，不再使用示例数据。",
            color = paperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
