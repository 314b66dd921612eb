/*
 * Renders two Compose pieces of a genealogy member's profile screen, both written as extensions on
 * LazyItemScope so they are emitted inside a lazy list's item content. The header shows a
 * one-letter avatar, the member's name, a gender/years/generation line and the genealogy name. The
 * memorial card picks its message and buttons from three inputs: whether a memorial person id is
 * present, whether a death date is recorded, and whether editing is allowed. Neither composable
 * holds state. Taps go back to the caller through the callback parameters.
 */
package com.selbeza.memory.ui.screens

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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightStatusPill
import com.selbeza.memory.ui.theme.PaperInk
import com.selbeza.memory.ui.theme.PaperMuted
import com.selbeza.memory.ui.theme.ReferenceBlue
import com.selbeza.memory.ui.theme.ReferenceBlueSoft
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue

@Composable
fun LazyItemScope.GenealogyMemberProfileHeader(
    member: GenealogyMemberRecord,
    genealogyName: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(ReferenceBlueSoft),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = member.name.take(1).ifBlank { "?" },
                color = ReferenceBlue,
                style = MaterialTheme.typography.headlineLarge,
            )
        }
        Spacer(Modifier.width(14.dp))
        // `weight(1f)` gives this column whatever width is left after the 64dp avatar and the 14dp
        // spacer, so a long name is ellipsized instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = member.name,
                color = PaperInk,
                style = MaterialTheme.typography.headlineMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = listOf(member.genderLabel, member.years, "第 ${member.generation} 世")
                    .joinToString(" · "),
                color = PaperMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank genealogy name falls back to a generic member label.
            Text(
                text = genealogyName.ifBlank { "家谱成员" },
                color = ReferenceBlue,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * `memorialPersonId` drives both the status pill and the enter button. When it is non-null, it is
 * the exact value passed to `onOpenMemorial`.
 */
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.GenealogyMemberMemorialCard(
    memorialPersonId: String?,
    member: GenealogyMemberRecord,
    onOpenMemorial: (String) -> Unit,
    onOpenPersona: () -> Unit,
    canEdit: Boolean,
    onEdit: () -> Unit,
) {
    // Rounded paper card with a thin outline
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(10.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.ChatBubbleOutline, null, Modifier.size(20.dp), tint = referenceBlue)
            Spacer(Modifier.width(8.dp))
            Text("缅怀与数字能力", color = paperInk, style = MaterialTheme.typography.titleMedium)
            // This uses the same condition as the primary button below, so the "enabled" pill and
            // the enter button always appear together.
            if (memorialPersonId != null) {
                Spacer(Modifier.width(8.dp))
                LightStatusPill("已开启")
            }
        }
        Text(
            when {
                memorialPersonId != null -> "这位先人已启用缅怀资料，可以进入文字交流。"
                member.deathDate.isNotBlank() -> "这位先人尚未启用缅怀资料。可登录电脑网页版开启后，再回到 App 使用。"
                else -> "缅怀资料通常为已故先人开启。可登录电脑网页版维护生卒信息与缅怀资料。"
            },
            color = paperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (memorialPersonId != null) {
            // `memorialPersonId` is a parameter, so it is smart-cast to `String` inside this `if`,
            // and the lambda captures a non-null id.
            LightPrimaryButton("进入缅怀", { onOpenMemorial(memorialPersonId) }, Modifier.fillMaxWidth(), Icons.Default.ChatBubbleOutline)
        }
        // The persona button is shown in every state, whatever the memorial status or the edit
        // permission.
        LightOutlinedButton("打开人物档案", onOpenPersona, Modifier.fillMaxWidth(), Icons.Default.Info)
        // Whether the edit button appears depends only on the caller-supplied `canEdit`. The card
        // itself does no permission check.
        if (canEdit) {
            LightOutlinedButton("编辑家谱资料", onEdit, Modifier.fillMaxWidth(), Icons.Default.Edit)
        }
    }
}
