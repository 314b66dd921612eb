/*
 * Shows a PersonaNotice placeholder for a family member without a memorial profile, picking its
 * message from the death date and edit permission.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selbeza.memory.domain.GenealogyMemberRecord

@Composable
internal fun LazyItemScope.GenealogyPersonaNoticeItem(
    member: GenealogyMemberRecord,
    canEdit: Boolean,
) {
    // A blank deathDate wins even when canEdit is true; only a filled date lets canEdit choose
    // between the editor and viewer messages.
    PersonaNotice(
        title = "缅怀资料尚未建立",
        message = if (member.deathDate.isBlank()) {
            "缅怀资料通常为已故先人建立。请先在基本资料中核对生卒信息。"
        } else if (canEdit) {
            "建立后可以补充人物描述、照片、视频和原声素材，并在同一份人物档案中完成人格蒸馏、声音与数字形象。"
        } else {
            "这位家人还没有缅怀资料。请联系家谱创建者补充。"
        },
    )
}
