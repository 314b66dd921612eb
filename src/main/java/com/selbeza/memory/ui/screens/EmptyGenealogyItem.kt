/*
 * Draws a centered placeholder in a lazy list: a muted icon, a headline, a hint line and a button
 * that calls onCreateGenealogy. A non-null emptyError replaces the default headline and also
 * switches the hint to its alternative text. A null emptyError shows both default texts.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbeza.memory.ui.theme.referenceBlue

    // Sidebar list item shown when there is no genealogy to display
@Composable
internal fun LazyItemScope.EmptyGenealogyItem(
    emptyError: String?,
    onCreateGenealogy: () -> Unit,
) {
            // Fixed 10.dp spacing separates the four children. fillMaxWidth lets the horizontal
            // centering span the full width of the item.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is decorative: a null contentDescription keeps accessibility services
                // from announcing it. Its tint is SidebarMuted at 65% alpha.
                Icon(
                    imageVector = Icons.Default.AccountTree,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = SidebarMuted.copy(alpha = 0.65f),
                )
                // The headline shows emptyError when it is non-null and the fixed default message
                // otherwise.
                Text(
                    emptyError ?: "还没有创建家谱",
                    color = SidebarInk,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The same null check as the headline picks this hint, so the headline and hint
                // always switch together.
                Text(
                    if (emptyError != null) "点击下方创建家谱，或稍后点击右上角刷新重试。" else "创建家谱后，就能在这里展开成员并开始缅怀对话。",
                    color = SidebarMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
                // This button is the item's only action. It forwards clicks straight to
                // onCreateGenealogy in both the error state and the empty state.
                Button(
                    onClick = onCreateGenealogy,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = referenceBlue, contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    // The button label stays the same in both states.
                    Text("创建家谱")
                }
            }
        }
