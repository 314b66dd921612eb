package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.ui.components.DisclosureStrip
import com.selbeza.memory.ui.components.EvidenceCard
import com.selbeza.memory.ui.components.ScreenHeader
import com.selbeza.memory.ui.components.SectionHeading
import com.selbeza.memory.ui.theme.ink
import com.selbeza.memory.ui.theme.mutedText

/**
 * The memory archive: every evidence entry of the person, newest first as the list holds them.
 */
@Composable
fun ArchiveScreen(
    person: MemoriamPerson,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ink)
            .statusBarsPadding(),
    ) {
        ScreenHeader("记忆档案", onBack = onBack)
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                SectionHeading(person.name, caption = "${person.evidenceCount} 条授权记忆 · ${person.origin.label}")
            }
            if (person.evidence.isEmpty()) {
                item {
                    Text("还没有记忆素材。可以在形象与声音、人格蒸馏中补充。", color = mutedText, style = MaterialTheme.typography.bodyMedium)
                }
            }
            items(person.evidence, key = { it.id }) { evidence ->
                EvidenceCard(evidence)
            }
            item { DisclosureStrip() }
        }
    }
}
