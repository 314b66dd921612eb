/*
 * Shows an edit form for one genealogy member and saves the edited record through caller-supplied
 * callbacks. Twenty text holders are created from the member in a fixed order, and that index
 * order ties together three places: their creation, the item rows that bind them, and save(),
 * which reads them back by position. save() checks the name, copies the member with the new values
 * and runs onSave in a coroutine, then calls onSaved only if onSave did not throw. Any failure
 * turns into an error banner at the end of the list.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperSurface
import kotlinx.coroutines.launch

/**
 * Edits a member's genealogy record. The fields start from [member]; saving hands the edited
 * record to onSave (the root sends its toUpdatePayload() and refreshes the list), then onSaved.
 */
@Composable
fun GenealogyMemberEditScreen(
    member: GenealogyMemberRecord,
    genealogyName: String,
    onBack: () -> Unit,
    onSave: suspend (GenealogyMemberRecord) -> Unit,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the screen's composition, so a save still running is cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // One holder per field, reset when another member is edited.
    val fields = remember(member.id) {
        // Index order matters: 0 is the name, 1 is the generation (as text), 2 to 4 are the dates
        // and gender, 5 to 10 are the name fields, 11 to 13 are the places and 14 to 19 are the
        // rest. Adding a field means updating this list, save() and the items below together.
        listOf(
            member.name, member.generation.toString(), member.birthDate, member.deathDate, member.gender,
            member.formerName, member.courtesyName, member.generationChar, member.ethnicity, member.maritalStatus, member.adoptedBy,
            member.ancestralHometown, member.birthPlace, member.burialPlace,
            member.bio, member.occupation, member.education, member.currentAddress, member.contact, member.pedigreeLink,
        ).map { mutableStateOf(it) }
    }
    // These two are not keyed on member.id, so unlike the fields they keep their values if a
    // different member is passed in.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reads a snapshot of every holder at tap time. Edits made after that point are not part of
    // this save.
    fun save() {
        val v = fields.map { it.value }
        // The name is the one required field ("必填").
        if (v[0].isBlank()) {
            // Validation stops here, and nothing is launched. Every other field may be blank and
            // is stored as typed.
            error = "请填写姓名"
            return
        }
        // copy keeps every property the form does not edit, such as the id. A generation that does
        // not parse keeps the old value: "12" gives 12, while "" or "12a" leaves member.generation
        // unchanged.
        val edited = member.copy(
            name = v[0], generation = v[1].toIntOrNull() ?: member.generation, birthDate = v[2], deathDate = v[3], gender = v[4],
            formerName = v[5], courtesyName = v[6], generationChar = v[7], ethnicity = v[8], maritalStatus = v[9], adoptedBy = v[10],
            ancestralHometown = v[11], birthPlace = v[12], burialPlace = v[13],
            bio = v[14], occupation = v[15], education = v[16], currentAddress = v[17], contact = v[18], pedigreeLink = v[19],
        )
        scope.launch {
            // The save button is enabled only when saving is false, so a second save cannot start
            // from it while this one runs.
            saving = true
            error = null
            // runCatching turns any exception from onSave into the banner text. onSaved runs only
            // when onSave returns normally.
            runCatching { onSave(edited) }
                .onSuccess { onSaved() }
                .onFailure { error = it.message ?: "保存失败，请稍后再试" }
            // This line is reached after both success and failure, so the button is re-enabled
            // either way.
            saving = false
        }
    }

    Column(modifier.fillMaxSize().background(paper).statusBarsPadding()) {
        LightScreenHeader(title = "编辑家谱资料", onBack = onBack)
        // weight(1f) gives the list all height left over after the header and the save bar,
        // keeping the bar pinned at the bottom while the form scrolls.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { GenealogyNameHeader(genealogyName)(this) }
            // The same holder objects are shared with the rows, so typing in a row updates the
            // values that save() later reads.
            item { GenealogyMemberDetailItem(fields[0], fields[1], fields[2], fields[3], fields[4])(this) }
            item { MemberNameFieldsItem(fields[5], fields[6], fields[7], fields[8], fields[9], fields[10]) }
            item { MemberPlaceFieldsItem(fields[11], fields[12], fields[13]) }
            item { with(GenealogyMemberEditFieldsItem(fields[14], fields[15], fields[16], fields[17], fields[18], fields[19])) { invoke() } }
            // The banner is added as the last item, so on a long form it may sit below the visible
            // area.
            error?.let { item { with(ErrorBanner(it)) { invoke() } } }
        }
        // navigationBarsPadding lifts the bar above the system navigation area before the 12dp
        // inner padding is applied.
        Row(Modifier.fillMaxWidth().background(paperSurface).navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp)) {
            LightPrimaryButton(if (saving) "正在保存…" else "保存并同步", ::save, Modifier.fillMaxWidth(), Icons.Default.CheckCircle, !saving)
        }
    }
}

/** Card that groups the fields of the member edit form. */
@Composable
internal fun DetailCard(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the fill is rounded, and the border uses the same 10dp
    // shape. The content lambda runs in this ColumnScope with 10dp between children. The profile
    // screen uses this card too.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(10.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}
