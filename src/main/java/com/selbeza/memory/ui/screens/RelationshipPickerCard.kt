/*
 * Shows a card that asks the user to find themselves in the family tree. It has a title, a status
 * line and a button. The status line and the button label both change with whether viewer is null.
 * The card never opens a picker itself. Its button only sets the caller-owned pickerOpen flag to
 * true and never sets it back to false.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue

@Composable
internal fun LazyItemScope.RelationshipPickerCard(
    viewer: GenealogyMemberRecord?,
    pickerOpen: MutableState<Boolean>
) {
    // Clip and border use the same 10.dp rounded shape so the background and outline corners line
    // up. Padding comes after the border, so the content sits inside the outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(10.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("在家谱中找到你自己", color = paperInk, style = MaterialTheme.typography.titleMedium)
        // With a viewer, this shows its name and generation in the accent blue. With null, it
        // shows muted text saying relationships will be derived once a choice is made.
        Text(
            text = viewer?.let { "已选择：${it.name} · 第 ${it.generation} 世" } ?: "还没有选择。选择后，系统会按父子、祖孙、叔侄等家谱关系自动推导称谓。",
            color = if (viewer == null) paperMuted else referenceBlue,
            style = MaterialTheme.typography.bodyMedium
        )
        // After a viewer exists, the label changes to a re-select wording. Either way, clicking
        // only raises pickerOpen.
        LightOutlinedButton(
            text = if (viewer == null) "选择我在家谱中的姓名" else "重新选择",
            onClick = { pickerOpen.value = true },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Default.Person
        )
    }
}
