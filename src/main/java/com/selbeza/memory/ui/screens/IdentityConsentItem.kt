/*
 * Shows a lazy-list row for confirming rights to the supplied photos, voice and materials, backed
 * by a caller-owned Boolean state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IdentityConsentItem(private val identityConfirmed: MutableState<Boolean>) {
    
        @Composable
        operator fun LazyItemScope.invoke() {
            var confirmed by identityConfirmed
            // Unchecking writes false back, so the confirmation can be withdrawn as well as given.
            ConsentRow(
                checked = confirmed,
                onCheckedChange = { confirmed = it },
                title = "我确认有权处理这些照片、声音与资料",
                body = "包括取得其他近亲属的必要同意，并承诺不用于冒充、诈骗或骚扰。"
            )
        }
    }
