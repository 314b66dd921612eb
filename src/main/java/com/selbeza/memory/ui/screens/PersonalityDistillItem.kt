/*
 * Shows the personality-distillation action row inside a lazy list; its status text depends only
 * on whether the person already has a personalityModelId, and tapping it calls onDistill.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.runtime.Composable
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.ui.components.LightActionRow

@Composable
internal fun LazyItemScope.PersonalityDistillItem(person: MemoriamPerson, onDistill: () -> Unit) {
    LightActionRow(Icons.Default.Psychology, "人格蒸馏", "补充生平、关系、口头语和访谈材料，提炼可追溯的交流方式", if (person.personalityModelId != null) "人格摘要已建立" else "继续完善人物资料", onDistill)
}
