/*
 * Renders the name text field in a lazy list, reading and writing a caller-owned String state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class NameFieldItem(private val name: MutableState<String>) {
    
        @Composable
        operator fun LazyItemScope.invoke() {
            var value by name
            // Each edit replaces the whole stored string.
            FormField("姓名", value, { value = it }, "例如：林远山")
        }
    }
