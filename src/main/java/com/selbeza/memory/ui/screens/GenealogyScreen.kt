/*
 * Shows a scrollable list of the people who belong to a genealogy, under a title, a summary header
 * and a section label. The caller's members are filtered once per composition, and the header
 * receives the filtered list, the number of distinct genealogies, the session, the message, the
 * loading flag and the refresh callback. Each member gets a clickable card that reports its id
 * through onOpenMember. The screen keeps no state of its own, so the caller owns loading, message
 * and the member list.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.theme.deepSurface
import com.selbeza.memory.ui.theme.hairline
import com.selbeza.memory.ui.theme.mist
import com.selbeza.memory.ui.theme.mutedText
import com.selbeza.memory.ui.theme.sage

@Composable
fun GenealogyScreen(
    session: GenealogySession,
    members: List<MemoriamPerson>,
    loading: Boolean,
    message: String?,
    onRefresh: () -> Unit,
    onOpenMember: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Members whose genealogyId is null are dropped here, and everything below works on this
    // filtered list. For example, ids "a", "a", "b" and null leave three members and give a count
    // of 2.
    val genealogyMembers = members.filter { it.genealogyId != null }
    // Number of distinct genealogies the members belong to
    val genealogyCount = genealogyMembers.mapNotNull { it.genealogyId }.distinct().size
    // Every item, including the title and header, is separated by 16dp, and 110dp of empty space
    // follows the last card.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text(
                "家谱",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = mist,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall
            )
        }
        item {
            // The header gets the derived count and the filtered list, not the raw members, so it
            // never sees people without a genealogy.
            GenealogyHeader(genealogyCount, genealogyMembers, session, message, loading, onRefresh)
        }
        item {
            Text(
                "成员",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = mutedText,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // The empty-state text appears only once loading is false. While loading with no members,
        // only the title, header and label show.
        if (!loading && genealogyMembers.isEmpty()) {
            item {
                Text(
                    "暂无家谱成员",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = mutedText,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Keying by id keeps each card's identity across recompositions when the list changes. Ids
        // must be unique in the filtered list, because LazyColumn rejects duplicate keys.
        items(genealogyMembers, key = { it.id }) { member ->
            MemberCard(member, onClick = { onOpenMember(member.id) })
        }
    }
}

/**
 * Draws one member row: an icon tile, a column of text lines, and a trailing chevron. The whole
 * card forwards a tap to onClick.
 */
@Composable
private fun MemberCard(person: MemoriamPerson, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clipping comes before the background and clickable so the fill and ripple stay inside the
    // rounded corners. Padding comes last, so the padded area is part of the tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(deepSurface)
            .border(1.dp, hairline, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(7.dp)).background(sage.copy(alpha = .12f)),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Default.Person, contentDescription = null, tint = sage) }
        Spacer(Modifier.width(12.dp))
        // The weight gives this column the width left after the 44dp tile, the 12dp spacer and the
        // 20dp chevron. Long text then ellipsizes instead of pushing the chevron out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the row's spare width, so the badge after it keeps its natural
                // size.
                Text(
                    person.name,
                    modifier = Modifier.weight(1f),
                    color = mist,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // This badge is drawn unconditionally, so every listed member shows it.
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = sage, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(4.dp))
                Text("已启用", color = sage, style = MaterialTheme.typography.labelMedium)
            }
            // Blank parts are skipped before joining. Relationship "Uncle" with blank years gives
            // "Uncle" with no separator; if both are blank, an empty line is still laid out.
            Text(
                listOf(person.relationship, person.years).filter { it.isNotBlank() }.joinToString(" · "),
                color = mutedText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            if (person.hometown.isNotBlank()) {
                Text(
                    person.hometown,
                    color = mutedText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Both null and whitespace-only values hide this line.
            if (!person.lastConversation.isNullOrBlank()) {
                Text(
                    "最近：${person.lastConversation}",
                    color = sage.copy(alpha = .82f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // The icons pass a null contentDescription, so accessibility services treat them as
        // decorative.
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = mutedText, modifier = Modifier.size(20.dp))
    }
}
