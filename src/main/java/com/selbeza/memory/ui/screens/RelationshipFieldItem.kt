/*
 * Renders the relationship text field in a lazy list, backed by a String state the caller shares.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class RelationshipFieldItem(private val relationship: MutableState<String>) {
    
        @Composable
        operator fun LazyItemScope.invoke() {
            var value by relationship
            // The lambda writes every edit straight into the shared state.
            FormField("与你的关系", value, { value = it }, "例如：外公")
        }
    }
