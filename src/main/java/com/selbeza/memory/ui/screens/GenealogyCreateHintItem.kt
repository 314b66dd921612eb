/*
 * Draws an inset, rounded notice card for a lazy list item, suggesting the web version for
 * building a genealogy and offering an in-app quick-create button. The class holds the genealogy
 * list and the create callback. Its composable invoke reads only that state: the list's emptiness
 * picks both the heading and body wording.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.theme.PaperInk
import com.selbeza.memory.ui.theme.PaperMuted

// Hint card in the home list, shown when there are no genealogies or only the demo one.
internal class GenealogyCreateHintItem(
    private val genealogies: List<GenealogySummary>,
    private val onCreateGenealogy: () -> Unit
) {
    /**
     * As an operator, an instance can be called like a composable function inside a lazy item
     * block.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Modifier order matters: the outer horizontal padding insets the card, while clip and
        // border share one 10dp shape so the fill stays inside the rounded outline. The inner 16dp
        // padding comes last and spaces only the content.
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFFFF8EC))
                .border(1.dp, Color(0xFFF0D8AE), RoundedCornerShape(10.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the icon as decorative; the heading text
                // carries the meaning.
                Icon(Icons.Default.Info, null, Modifier.size(20.dp), tint = Color(0xFFA66A00))
                Spacer(Modifier.width(8.dp))
                // An empty list gives the "no genealogy yet" heading. A list of one entry, or of
                // any size, gives the "only the demo genealogy" heading.
                Text(
                    if (genealogies.isEmpty()) "还没有家谱" else "目前只有演示家谱",
                    color = PaperInk,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // This uses the same emptiness test as the heading, so the two always match. The
            // non-empty wording adds that the demo can be tried and that creating in the app is
            // also possible.
            Text(
                if (genealogies.isEmpty()) "建议登录电脑使用网页版创建家谱，可完整维护成员、世系、照片与排版。"
                else "演示家谱可以浏览和试用。正式建谱建议登录电脑使用网页版，可完整维护成员、世系、照片与排版；也可以先在 App 中快速创建。",
                color = PaperMuted,
                style = MaterialTheme.typography.bodyMedium
            )
            // The button appears in both cases and only calls onCreateGenealogy.
            LightPrimaryButton("在 App 中快速创建家谱", onCreateGenealogy, Modifier.fillMaxWidth(), Icons.Default.Add)
        }
    }
}
