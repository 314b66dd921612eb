/*
 * Renders six free-text fields for a genealogy member inside one DetailCard, as a single lazy list
 * item. Each field reads from and writes to a MutableState that the caller passes in. The caller
 * therefore owns every value and sees each keystroke, and this item keeps no state of its own.
 * Reading .value during composition ties each field to its state, so an edit recomposes that
 * field.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbeza.memory.ui.components.LightTextField

internal class GenealogyMemberEditFieldsItem(
    private val bio: MutableState<String>,
    private val occupation: MutableState<String>,
    private val education: MutableState<String>,
    private val currentAddress: MutableState<String>,
    private val contact: MutableState<String>,
    private val pedigreeLink: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            DetailCard {
                // Bio is the only multi-line field and starts at five lines; the other fields keep
                // LightTextField's defaults for these settings.
                LightTextField(
                    label = "生平",
                    value = bio.value,
                    onValueChange = { bio.value = it },
                    placeholder = "生平经历、性格、家庭记忆与重要往事",
                    singleLine = false,
                    minLines = 5
                )
                LightTextField(
                    label = "职业",
                    value = occupation.value,
                    onValueChange = { occupation.value = it },
                    placeholder = "例如：教师"
                )
                LightTextField(
                    label = "教育",
                    value = education.value,
                    onValueChange = { education.value = it },
                    placeholder = "例如：私塾"
                )
                LightTextField(
                    label = "现居",
                    value = currentAddress.value,
                    onValueChange = { currentAddress.value = it },
                    placeholder = "现在或最后居住地"
                )
                // The placeholder tells users they may leave this blank. No field here is checked,
                // so empty or any other text goes straight into the caller's state.
                LightTextField(
                    label = "联系方式",
                    value = contact.value,
                    onValueChange = { contact.value = it },
                    placeholder = "没有可留空"
                )
                LightTextField(
                    label = "谱系链接",
                    value = pedigreeLink.value,
                    onValueChange = { pedigreeLink.value = it },
                    placeholder = "其他谱系资料链接"
                )
            }
        }
}
