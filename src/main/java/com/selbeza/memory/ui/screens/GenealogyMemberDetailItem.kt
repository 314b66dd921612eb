/*
 * Renders an editable form for one genealogy member as a lazy list item, writing each edit
 * straight into caller-owned MutableState holders. The caller keeps all five states, so edits
 * persist across recomposition and can be read back when saving. Gender is stored as a code string
 * while the pills show a label.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.selbeza.memory.ui.components.LightTextField

internal class GenealogyMemberDetailItem(
    private val nameState: MutableState<String>,
    private val generationState: MutableState<String>,
    private val birthDateState: MutableState<String>,
    private val deathDateState: MutableState<String>,
    private val genderState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        DetailCard {
            LightTextField(
                "姓名",
                nameState.value,
                { nameState.value = it },
                "必填",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection compares the stored code, so a gender value outside these three codes
                // leaves every pill unselected; tapping writes the code, never the label.
                listOf("male" to "男", "female" to "女", "other" to "其他").forEach { (value, label) ->
                    ChoicePill(label, genderState.value == value) { genderState.value = value }
                }
            }
            // For example, typing "1a2" stores "12"; if nothing survives the filter, the field is
            // left empty.
            LightTextField(
                "世次",
                generationState.value,
                // Only digits are kept in the generation field.
                { generationState.value = it.filter(Char::isDigit) },
                "例如：1",
            )
            // Dates are stored as typed with no format check here; the hint only shows the
            // expected year-month-day shape.
            LightTextField(
                "出生日期",
                birthDateState.value,
                { birthDateState.value = it },
                "例如：1942-03-15",
            )
            LightTextField(
                "逝世日期",
                deathDateState.value,
                { deathDateState.value = it },
                "例如：2018-09-02",
            )
        }
    }
}
