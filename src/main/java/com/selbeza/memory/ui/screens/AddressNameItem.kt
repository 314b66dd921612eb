/*
 * Shows one form field for how the user wishes to be addressed, writing each edit straight into
 * the caller-owned MutableState.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 称呼输入项。 */
class AddressNameItem(
    private val addressAs: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        FormField("希望怎么称呼你", addressAs.value,
            { addressAs.value = it }, "例如：小舟")
    }
}
