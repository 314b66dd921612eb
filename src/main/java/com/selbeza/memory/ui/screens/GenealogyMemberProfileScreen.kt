/*
 * Shows one genealogy member's profile in a scrolling column: a header, the memorial card, and a
 * card listing only those recorded details that are filled in. The details are built as label and
 * value pairs in a fixed order, and any blank value is dropped before layout. All navigation and
 * edit actions are passed straight through to the memorial card.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted

/**
 * A genealogy member's card: header, memorial card and the recorded details. memorialPersonId is
 * non-null when the member's memorial file is enabled; the root decides where "进入缅怀" leads
 * (the chat, or the relationship screen first).
 */
@Composable
fun GenealogyMemberProfileScreen(
    member: GenealogyMemberRecord,
    genealogyName: String,
    canEdit: Boolean,
    memorialPersonId: String?,
    onBack: () -> Unit,
    onOpenMemorial: (String) -> Unit,
    onOpenPersona: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only filled-in details are listed.
    val details = listOf(
        "曾用名" to member.formerName, "字号" to member.courtesyName, "字辈" to member.generationChar,
        "父亲" to member.fatherName, "母亲" to member.motherName, "配偶" to member.spouseNames.joinToString("、"),
        "祖籍" to member.ancestralHometown, "出生地" to member.birthPlace, "安葬地" to member.burialPlace,
        "职业" to member.occupation, "教育" to member.education, "生平" to member.bio,
    ).filter { it.second.isNotBlank() }

    Column(modifier.fillMaxSize().background(paper).statusBarsPadding()) {
        LightScreenHeader(title = "人物资料", onBack = onBack)
        // weight(1f) lets the list take the height left below the screen header and scroll within
        // it.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { GenealogyMemberProfileHeader(member, genealogyName) }
            // The memorial card receives the edit right and decides for itself whether to show the
            // edit button.
            item { GenealogyMemberMemorialCard(memorialPersonId, member, onOpenMemorial, onOpenPersona, canEdit, onEdit) }
            // The whole card is skipped when every detail is blank. Spouses are joined with "、",
            // e.g. ["张氏", "李氏"] gives "张氏、李氏", while an empty list gives "" and is filtered out.
            if (details.isNotEmpty()) {
                item {
                    DetailCard {
                        // Entries appear in the fixed order of the details list, each as a label
                        // above its value.
                        details.forEach { (label, value) ->
                            Column {
                                Text(label, color = paperMuted, style = MaterialTheme.typography.labelMedium)
                                // The value has no line limit, so a long biography grows the card
                                // to its full length.
                                Text(value, color = paperInk, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}
