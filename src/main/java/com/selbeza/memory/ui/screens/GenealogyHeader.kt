/*
 * Draws a card summarizing a connected genealogy session inside a lazy list item. It shows a
 * header row with an icon, a fixed title and the session's display name, then a line of counts,
 * the session base URL, a refresh button and an optional status message. Every value arrives as a
 * parameter: the composable keeps no state of its own and reports taps only through onRefresh. The
 * loading flag disables the button and, through GenealogyRefreshLabel, swaps the button's icon for
 * a spinner and changes its text.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.theme.copper
import com.selbeza.memory.ui.theme.deepSurface
import com.selbeza.memory.ui.theme.hairline
import com.selbeza.memory.ui.theme.mist
import com.selbeza.memory.ui.theme.mutedText
import com.selbeza.memory.ui.theme.sage

/**
 * genealogyCount is displayed exactly as passed in, while the member count is taken from the size
 * of genealogyMembers. A null message removes the status box from the layout entirely.
 */
@Composable
internal fun LazyItemScope.GenealogyHeader(
    genealogyCount: Int,
    genealogyMembers: List<MemoriamPerson>,
    session: GenealogySession,
    message: String?,
    loading: Boolean,
    onRefresh: () -> Unit
) {

            // The modifier order sets the shape. The 20dp horizontal padding comes first, so it
            // acts as an outer margin. The clip, background and border follow and draw the rounded
            // card, and the final 16dp padding spaces the content inside the border.
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(deepSurface)
                    .border(1.dp, hairline, RoundedCornerShape(8.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(sage.copy(alpha = 0.13f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.AccountTree, contentDescription = null, tint = sage)
                    }
                    Spacer(Modifier.width(11.dp))
                    // weight(1f) gives this column whatever width remains after the fixed 42dp
                    // icon box, the 11dp spacer and the 8dp dot. This keeps the dot at the right
                    // edge and lets a long display name be cut to one line with an ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text("已连接家谱", color = mist, style = MaterialTheme.typography.titleMedium)
                        Text(
                            session.displayName,
                            color = sage,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // An 8dp box clipped with a 4dp corner radius becomes a full circle. It is
                    // always drawn in sage and does not depend on loading or message.
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(sage)
                    )
                }

                // Summary
                Text(
                    listOf(
                        "$genealogyCount 个家谱",
                        "${genealogyMembers.size} 位缅怀成员"
                    ).joinToString(" · "),
                    color = mutedText,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The summary above joins its parts with " · ". For example, a count of 3 and a
                // list of 12 members gives "3 个家谱 · 12 位缅怀成员". The base URL is limited to one line
                // so that a long address cannot push the button down.
                Text(
                    session.baseUrl,
                    color = mutedText,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Refresh action
                Row(
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) makes this single button span the whole row width. enabled =
                    // !loading blocks repeated taps while a refresh is marked as running.
                    OutlinedButton(
                        onClick = onRefresh,
                        enabled = !loading,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(7.dp)
                    ) { GenealogyRefreshLabel(loading) }
                }

                // Status message
                message?.let {
                    // The color is chosen by substring. A message containing any of the four
                    // listed words is drawn in copper, and any other message in sage.
                    Text(
                        text = it,
                        color = if (it.contains("失败") || it.contains("错误") ||
                            it.contains("过期") || it.contains("未找到")) {
                            copper
                        } else {
                            sage
                        },
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.White.copy(alpha = 0.045f))
                            .padding(10.dp)
                    )
                }
            }
}

/** Label of the refresh button: a spinner while loading, otherwise an icon. */
@Composable
internal fun RowScope.GenealogyRefreshLabel(loading: Boolean) {
    // The spinner is 16dp while the refresh icon is 18dp, so the button's content changes size
    // slightly when loading flips.
    if (loading) {
        CircularProgressIndicator(Modifier.size(16.dp), color = sage, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp), tint = sage)
    }
    // The RowScope receiver places the graphic, this 8dp spacer and the text side by side inside
    // the button. The spacer is shared by both states.
    Spacer(Modifier.width(8.dp))
    Text(if (loading) "正在同步…" else "刷新家谱", color = mist)
}
