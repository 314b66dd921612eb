/*
 * Shows a bordered card in a lazy list when no members are listed, and picks its title and hint by
 * whether the shared search text is blank.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface

/**
 * A search of only spaces counts as blank, so it gets the empty-genealogy wording, not the
 * no-match wording.
 */
@Composable
internal fun LazyItemScope.EmptyMemberMessage(
    search: MutableState<String>,
) {
        // Clip and border use the same 10.dp shape so their corners line up, and padding comes
        // last so it insets the text.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(paperSurface)
                    .border(1.dp, paperLine, RoundedCornerShape(10.dp))
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A blank search means the genealogy has no members at all.
            Text(
                text = if (search.value.isBlank()) "这部家谱还没有成员" else "没有找到匹配的成员",
                color = paperInk,
                style = MaterialTheme.typography.titleMedium,
            )
            // The hint uses the same blank test as the title, so the two lines always agree.
            Text(
                text =
                    if (search.value.isBlank()) {
                        "请登录电脑使用网页版添加成员。成员添加后，回到 App 刷新即可查看和修改档案。"
                    } else {
                        "换一个姓名、籍贯或职业关键词试试。"
                    },
                color = paperMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
