/*
 * Shows a lazy-list consent row whose checked value lives in a Boolean state owned by the caller.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ConsentItem(private val consent: MutableState<Boolean>) {
    
        @Composable
        operator fun LazyItemScope.invoke() {
            // Delegation makes each write visible to every holder of this MutableState and
            // recomposes any composable that reads it.
            var confirmed by consent
            ConsentRow(
                checked = confirmed,
                onCheckedChange = { confirmed = it },
                title = "我理解它是 AI 缅怀形象，不是本人",
                body = "它会明确标识 AI 身份；不会编造遗言、遗产、密码或医疗指令，也不会替代现实中的家人与专业帮助。"
            )
        }
    }
