/*
 * Shows one piece of memory evidence in Jetpack Compose, either as a full bordered card or as a
 * small one-line reference chip. The card puts a kind-coloured icon badge next to the title and a
 * meta line, with a quote below and, outside compact mode, up to three tags. Both composables get
 * their icon from kindIcon, so a kind looks the same in either form. The card also uses kindColor
 * for the badge tint. Nothing is remembered between recompositions: the output depends only on the
 * evidence fields, the compact flag and the theme colours.
 */
package com.selbeza.memory.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selbeza.memory.data.EvidenceKind
import com.selbeza.memory.data.MemoryEvidence
import com.selbeza.memory.ui.theme.copper
import com.selbeza.memory.ui.theme.deepSurface
import com.selbeza.memory.ui.theme.hairline
import com.selbeza.memory.ui.theme.mist
import com.selbeza.memory.ui.theme.mutedText
import com.selbeza.memory.ui.theme.sage

/**
 * The caller's modifier comes first in the chain, so its size or offset settings apply before the
 * card's own full width, shape and padding. Compact mode reduces padding from 16dp to 14dp, shows
 * three quote lines instead of five, and hides the tags.
 */
@Composable
fun EvidenceCard(
    evidence: MemoryEvidence,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Clip comes before background so the fill takes the rounded 8dp corners. The border reuses
    // the same shape so it follows that outline. Padding comes last so the content sits inside the
    // border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(deepSurface)
            .border(1.dp, hairline, RoundedCornerShape(8.dp))
            .padding(if (compact) 14.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 34dp badge fills with the kind colour at 12% alpha behind an icon drawn in that
            // colour at full strength. For example, VOICE gives a faint copper square with a
            // copper icon.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(kindColor(evidence.kind).copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The content description is null, so the icon is decorative and screen readers
                // skip it. The title text beside it carries the meaning.
                Icon(
                    imageVector = kindIcon(evidence.kind),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = kindColor(evidence.kind),
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column whatever width is left after the 34dp badge and the
            // 10dp spacer. This bounds the column so long titles end in an ellipsis instead of
            // pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    evidence.title,
                    color = mist,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The meta line is the kind label, then the year if present, then the source. With
                // year 1998 it reads "label · 1998 · source". With a null year it reads "label ·
                // source".
                Text(
                    buildString {
                        append(evidence.kind.label)
                        if (evidence.year != null) append(" · ${evidence.year}")
                        append(" · ")
                        append(evidence.source)
                    },
                    color = mutedText,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The quote is cut with an ellipsis after 3 lines in compact mode and 5 otherwise.
        Text(
            evidence.quote,
            color = mist.copy(alpha = 0.9f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (compact) 3 else 5,
            overflow = TextOverflow.Ellipsis,
        )
        // The tag row is skipped entirely when compact or when there are no tags, so no empty row
        // adds spacing.
        if (!compact && evidence.tags.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Only the first three tags are shown, with no sign that more exist. The row does
                // not wrap, so long tags can run past the card width.
                evidence.tags.take(3).forEach { tag ->
                    Text(
                        "#$tag",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color.White.copy(alpha = 0.045f))
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = mutedText,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * A compact sage-tinted marker for citing evidence elsewhere: the kind icon, then the literal
 * prefix "引用 · " before the title, kept to one ellipsized line.
 */
@Composable
fun EvidenceReferenceChip(
    evidence: MemoryEvidence,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(sage.copy(alpha = 0.08f))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = kindIcon(evidence.kind),
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = sage,
        )
        Text(
            "引用 · ${evidence.title}",
            color = sage,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * This when has no else branch, so adding an EvidenceKind value will not compile until it gets a
 * colour here. PHOTO and VOICE use theme colours. The other kinds use fixed ARGB literals.
 */
private fun kindColor(kind: EvidenceKind) = when (kind) {
    EvidenceKind.PHOTO -> sage
    EvidenceKind.VOICE -> copper
    EvidenceKind.STORY -> Color(0xFFB6A7D2)
    EvidenceKind.RELATION -> Color(0xFF8BB8CF)
    EvidenceKind.VIDEO -> Color(0xFFE2B579)
}

/**
 * This is the same exhaustive mapping as kindColor. It is shared by the card and the chip, so a
 * new kind needs an entry in both functions.
 */
private fun kindIcon(kind: EvidenceKind): ImageVector = when (kind) {
    EvidenceKind.PHOTO -> Icons.Default.Image
    EvidenceKind.VOICE -> Icons.Default.GraphicEq
    EvidenceKind.STORY -> Icons.Default.Notes
    EvidenceKind.RELATION -> Icons.Default.People
    EvidenceKind.VIDEO -> Icons.Default.PlayCircle
}
