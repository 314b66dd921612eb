/*
 * Binds a labelled text field to the caller-owned search state: the field shows search.value, and
 * each edit replaces it with the full new text.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbeza.memory.ui.components.LightTextField

@Composable
internal fun LazyItemScope.GenealogyMemberSearchItem(search: MutableState<String>) {
  LightTextField(
    label = "搜索成员",
    value = search.value,
    onValueChange = { search.value = it },
    placeholder = "姓名、籍贯、职业或生平",
  )
}
