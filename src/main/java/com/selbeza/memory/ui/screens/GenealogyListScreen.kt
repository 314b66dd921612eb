/*
 * Renders the home tab's list of genealogies as one lazy column: a count header, a refresh button,
 * an optional status note, one tappable card per genealogy and, when no real genealogy exists, a
 * create hint. All data and actions come in as parameters, so a refresh only changes what is shown
 * once the caller passes a new list or loading flag. Each card is opened through a click action
 * built from onOpenGenealogy and that genealogy. GenealogyCard formats one summary into an
 * initial, a name, a meta line and an optional description.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

/**
 * The HOME tab "家谱": the genealogies of the account. Holds no state; the root loads the list
 * (onRefresh) and opens a genealogy or the create form.
 */
@Composable
fun GenealogyListScreen(
    genealogies: List<GenealogySummary>,
    loading: Boolean,
    message: String?,
    onRefresh: () -> Unit,
    onOpenGenealogy: (String) -> Unit,
    onCreateGenealogy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 110dp bottom padding leaves room at the end so the last card can scroll clear of
    // anything drawn over the bottom of the screen.
    LazyColumn(
        modifier.fillMaxSize().background(paper).statusBarsPadding(),
        contentPadding = PaddingValues(top = 16.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header gets the full list plus the number of demo entries, counted here on every
        // recomposition.
        item { GenealogyCountHeader(genealogies, genealogies.count { it.isDemo }) }
        item {
            // The last argument is the enabled flag, so the button is disabled while a load runs
            // and the label switches to the loading text.
            LightOutlinedButton(
                if (loading) "正在加载家谱…" else "刷新家谱",
                onRefresh,
                Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
                Icons.Default.Refresh,
                !loading,
            )
        }
        // The note item is added only for a non-null message. An empty string still produces an
        // item.
        message?.let { item { GenealogyNoteItem(it) } }
        // Cards are keyed by id, so each id must be unique within the list, because Compose
        // rejects duplicate keys in a lazy list.
        items(genealogies, key = { it.id }) { genealogy ->
            GenealogyCard(genealogy, GenealogyOpenAction(onOpenGenealogy, genealogy))
        }
        // The hint card and its quick-create button show when only demo genealogies (or none) exist.
        if (!loading && genealogies.all { it.isDemo }) {
            // all() is true for an empty list, so after loading finishes with no genealogies the
            // hint still appears; during a load it is never shown.
            item { GenealogyCreateHintItem(genealogies, onCreateGenealogy)(this) }
        }
    }
}

@Composable
private fun GenealogyCard(genealogy: GenealogySummary, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded corners. clickable sits before the inner padding, so the whole card, padding
    // included, responds to taps.
    Row(
        Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(referenceBlueSoft),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the name's first character, e.g. "陈氏族谱" gives "陈". An empty name, or
            // one that starts with whitespace, shows "谱" instead.
            Text(genealogy.name.take(1).ifBlank { "谱" }, color = referenceBlue, style = MaterialTheme.typography.titleLarge)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(genealogy.name, color = paperInk, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops the parts whose takeIf fails. For example, 36 members, 0
            // generations, a demo entry and no edit right give "36 位成员 · 演示 · 只读". A generation
            // count of zero or less is left out.
            Text(
                listOfNotNull(
                    "${genealogy.memberCount} 位成员",
                    "${genealogy.generations} 世".takeIf { genealogy.generations > 0 },
                    "演示".takeIf { genealogy.isDemo },
                    "只读".takeIf { !genealogy.canEdit },
                ).joinToString(" · "),
                color = paperMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank or whitespace-only description adds no line. A longer one is cut to two
            // lines with an ellipsis.
            if (genealogy.description.isNotBlank()) {
                Text(genealogy.description, color = paperMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = paperMuted)
    }
}
