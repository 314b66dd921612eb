/*
 * Lets the user settle what they call a target genealogy member before entering a memorial
 * conversation, either by picking their own member record from a bottom-sheet picker or by
 * describing the relationship in text. The suspend callbacks onResolve, onLoadSaved and onConfirm
 * do the real work; this code only holds UI state. Mode, viewer, description and the current
 * result live in MutableState holders shared with the list items and the top-level resolve helper,
 * which writes the resolving flag, error message and result. On entry a saved result is restored
 * once per target, and the bottom button passes the current result to onConfirm.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.RelationshipResolution
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.components.LightSectionHeading
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 确认关系页：用家谱档案或文字描述确认“我到目标成员”的称谓，再进入缅怀对话。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RelationshipConfirmScreen(
    targetMember: GenealogyMemberRecord,
    members: List<GenealogyMemberRecord>,
    onBack: () -> Unit,
    onResolve: suspend (viewerMemberId: String?, relationshipText: String?) -> RelationshipResolution,
    onLoadSaved: suspend () -> RelationshipResolution? = { null },
    onConfirm: suspend (resolution: RelationshipResolution) -> String,
    modifier: Modifier = Modifier,
) {
    // Resolve and confirm coroutines run in this composition-bound scope, so leaving the screen
    // cancels any work still in flight.
    val scope = rememberCoroutineScope()
    // Keyed on the target id, so switching to another member resets mode, viewer, description and
    // result. The flags and message below are not keyed and carry over.
    // The holders are passed whole to the items, which write them directly.
    val modeState = remember(targetMember.id) { mutableStateOf("genealogy") }
    // Mode holds "genealogy" or "description"; the list below tests only for "genealogy", so any
    // other value shows the description input.
    var mode by modeState
    // An empty id means no viewer is chosen yet, and the viewer effect below skips resolution
    // while it is blank.
    var viewerId by remember(targetMember.id) { mutableStateOf("") }
    val descriptionState = remember(targetMember.id) { mutableStateOf("") }
    var descriptionText by descriptionState
    val resolutionState = remember(targetMember.id) { mutableStateOf<RelationshipResolution?>(null) }
    var resolution by resolutionState
    // Read-only here because only the resolve helper flips it; it is the gate that drops duplicate
    // resolve requests.
    val resolvingState = remember { mutableStateOf(false) }
    val resolving by resolvingState
    // True while onConfirm runs; it disables the bottom button and swaps its label.
    var confirming by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val pickerOpenState = remember { mutableStateOf(false) }
    var pickerOpen by pickerOpenState
    // Guards the one-time load of a saved relationship; it is keyed on the target id, so each new
    // target loads again.
    var restored by remember(targetMember.id) { mutableStateOf(false) }
    // Opens the picker straight to full height, with no half-expanded stop.
    val pickerSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Looked up again on every recomposition; null while nobody is chosen or when the chosen id is
    // no longer in members.
    val viewerMember = members.firstOrNull { it.id == viewerId }

    /** 触发关系解析；解析进行中时忽略重复请求。 */
    fun resolve(viewerMemberId: String?, relationshipText: String?) = resolve(
        scope, resolvingState, messageState, onResolve, resolutionState, viewerMemberId.orEmpty(), relationshipText.orEmpty()
    )

    // 选中我的档案后重算关系。
    LaunchedEffect(viewerId) {
        // Runs with empty text, so only the viewer id drives the result. If a resolution is
        // already running, the helper returns at once, so this pick is dropped rather than queued.
        if (viewerId.isNotBlank()) {
            resolve(viewerId, "")
        }
    }

    fun confirmNow() {
        // The result is captured before launching, so a later change to it does not alter what
        // this confirm sends.
        val current = resolution ?: return
        scope.launch {
            confirming = true
            // Clears any earlier resolve or confirm error before trying.
            message = null
            // Only failure is handled here: the exception message is shown, or the fallback text
            // when it has none.
            runCatching { onConfirm(current) }
                .onFailure { message = it.message ?: "进入对话失败，请稍后再试" }
            // Reset after either outcome so the button becomes usable again.
            confirming = false
        }
    }

    // 进入页面时读取此前已确认的关系。
    LaunchedEffect(targetMember.id) {
        // Returns early if this target's saved relationship was already applied.
        if (restored) return@LaunchedEffect
        // A failing load is swallowed and treated as nothing saved, leaving the default state.
        val saved = runCatching { onLoadSaved() }.getOrNull()
        // Saved results that are unresolved are ignored.
        if (saved != null && saved.resolved) {
            resolution = saved
            // A saved viewer id takes precedence over text. Setting viewerId also fires the viewer
            // effect above, which calls onResolve again and replaces the restored result when it
            // finishes.
            if (saved.viewerMemberId.isNotBlank()) {
                mode = "genealogy"
                viewerId = saved.viewerMemberId
            } else {
                // Without a viewer id the text mode is shown. The description is filled only when
                // saved text exists, and no new resolution starts, so the restored result stands
                // as loaded.
                mode = "description"
                if (saved.relationshipText.isNotBlank()) descriptionText = saved.relationshipText
            }
        }
        // Set even when nothing was saved, so the load runs at most once per target.
        restored = true
    }

    Column(
        modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding(),
    ) {
        LightScreenHeader(title = "确认对话关系", onBack = onBack)

        // Rebuilt from current state on each recomposition: the input item for the mode, a hint
        // while resolving, the result card when one exists, the footnote, and any error banner
        // last.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 顶部目标成员卡片。
            item { with(RelationshipTargetCard(targetMember)) { Content() } }

            // 页面说明。
            item { RelationshipIntroNote() }

            // 选择关系来源。
            item {
                RelationshipModeRow(modeState, resolutionState, messageState)
            }

            // genealogy：选择自己的方式。
            if (mode == "genealogy") {
                // viewerMember is null here until a viewer is chosen.
                item { RelationshipPickerCard(viewerMember, pickerOpenState) }
            } else {
                item {
                    // Gets the same scope, onResolve and holders that the resolve helper takes, so
                    // it works on the same result, resolving flag and message as the genealogy
                    // path.
                    DescriptionInput(descriptionState, scope, onResolve, resolutionState, resolvingState, messageState).Draw()
                }
            }

            // The previous result stays visible under this hint while a new one is pending,
            // because resolve clears it only on failure.
            if (resolving) {
                item { ResolvingHint() }
            }
            resolution?.let { current ->
                item { ResolutionResultCard(current, targetMember) }
            }

            item { RelationshipFootnote() }

            // The message holds errors from both resolving and confirming.
            message?.let { msg ->
                item { with(ErrorBanner(msg)) { invoke() } }
            }
        }

        // 底部唯一动作：确认关系，进入缅怀对话。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(paperSurface)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            // Enabled whenever some result exists and no confirm is running.
            LightPrimaryButton(
                text = if (confirming) "正在准备缅怀对话…" else "确认关系，进入缅怀对话",
                onClick = ::confirmNow,
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = Icons.Default.CheckCircle,
                enabled = resolution != null && !confirming,
            )
        }
    }

    // 成员选择面板。
    if (pickerOpen) {
        // Placed outside the Column so it overlays the whole screen. Dismissing only closes it and
        // leaves the chosen viewer unchanged.
        ModalBottomSheet(
            onDismissRequest = { pickerOpen = false },
            sheetState = pickerSheetState,
            containerColor = paper,
        ) {
            // The target is left out, so the viewer cannot pick the person whose relationship is
            // being confirmed.
            val candidates = members.filter { it.id != targetMember.id }
            // A selection sets viewerId, which the viewer effect turns into a new resolution, and
            // closes the sheet.
            MemberPickerSheet(
                members = candidates,
                selectedId = viewerId,
                onSelect = { member ->
                    viewerId = member.id
                    pickerOpen = false
                },
            )
        }
    }
}

/** 关系来源选项胶囊，选中时以蓝底白字显示。 */
@Composable
internal fun ChoicePill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners. Clickable comes before
    // padding so the whole padded pill responds to taps.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (selected) referenceBlue else paperSurface)
            .border(1.dp, if (selected) referenceBlue else paperLine, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (selected) Color.White else paperInk,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** 选择自己时的成员列表，可按姓名、字或字辈搜索。 */
@Composable
private fun MemberPickerSheet(
    members: List<GenealogyMemberRecord>,
    selectedId: String,
    onSelect: (GenealogyMemberRecord) -> Unit,
) {
    // Local to the sheet content, which leaves composition when the sheet closes, so each opening
    // starts with an empty search.
    var query by remember { mutableStateOf("") }
    // Recomputed only when members or query change. For example, " 德 " trims to "德" and keeps any
    // member whose name, courtesy name or generation character contains it. Matching ignores case
    // for letters.
    val visible = remember(members, query) {
        val q = query.trim()
        // A blank query shows every candidate.
        if (q.isBlank()) members
        else members.filter {
            it.name.contains(q, true) || it.courtesyName.contains(q, true) ||
                it.generationChar.contains(q, true)
        }
    }

    // The height cap lets the weighted list scroll inside the sheet instead of growing without
    // limit.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LightSectionHeading(
            title = "选择你自己",
            subtitle = "选的是你本人在这部家谱中的成员记录。",
        )
        LightTextField(
            label = "搜索姓名",
            value = query,
            onValueChange = { query = it },
            placeholder = "输入你的姓名或字辈",
        )
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys by id so rows keep their identity while the filter changes; LazyColumn requires
            // these keys to be unique.
            items(visible, key = { it.id }) { member ->
                MemberPickerItem(member, selectedId, onSelect)
            }
            // Shown when the filter matches nothing, including when there are no candidates at
            // all.
            if (visible.isEmpty()) {
                item { MemberPickerEmptyHint() }
            }
        }
    }
}

/** 触发关系解析；解析进行中时忽略重复请求。 */
internal fun resolve(
    scope: CoroutineScope,
    resolving: MutableState<Boolean>,
    error: MutableState<String?>,
    onResolve: suspend (String, String) -> RelationshipResolution,
    resolution: MutableState<RelationshipResolution?>,
    viewerMemberId: String,
    relationshipText: String,
) {
    // While a request is running, further calls return at once and are not queued.
    if (resolving.value) return
    scope.launch {
        resolving.value = true
        // Clears any earlier error before the new attempt.
        error.value = null
        runCatching { onResolve(viewerMemberId, relationshipText) }
            .onSuccess { resolution.value = it }
            .onFailure {
                // On failure the old result is cleared too, which disables the confirm button
                // upstream.
                resolution.value = null
                error.value = it.message ?: "关系解析失败，请稍后再试"
            }
        // Reset after either outcome so the next request is accepted.
        resolving.value = false
    }
}

@Composable
private fun RelationshipIntroNote() {
    Text(
        "从家谱中选出你本人，系统按世系推导称谓；找不到自己时，也可以直接描述你们的关系。",
        color = paperMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ResolvingHint() {
    Text("正在理解这段关系…", color = referenceBlue, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun RelationshipFootnote() {
    Text(
        "确认后，先人会按这个称谓与你对话；关系保存在你的账号下，之后可以重新确认。",
        color = paperMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun MemberPickerEmptyHint() {
    Text("没有找到匹配的成员", color = paperMuted, style = MaterialTheme.typography.bodyMedium)
}

/** 解析结果：一个未解析的结果只显示说明。 */
@Composable
private fun ResolutionResultCard(resolution: RelationshipResolution, targetMember: GenealogyMemberRecord) {
    // Resolved results get the soft blue fill, and unresolved ones the plain surface.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (resolution.resolved) referenceBlueSoft else paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(10.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A blank targetName falls back to the member's own name. For example, a blank targetName,
        // member name A and label B reads 你称 A 为「B」.
        Text(
            if (resolution.resolved) "你称 ${resolution.targetName.ifBlank { targetMember.name }} 为「${resolution.targetLabel}」" else "暂时无法确定这段关系",
            color = paperInk,
            style = MaterialTheme.typography.titleMedium,
        )
        // The viewer label and summary appear for both outcomes whenever they are non-blank.
        if (resolution.viewerLabel.isNotBlank()) {
            Text("TA 会称呼你「${resolution.viewerLabel}」", color = referenceBlue, style = MaterialTheme.typography.bodyMedium)
        }
        if (resolution.summary.isNotBlank()) {
            Text(resolution.summary, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun MemberPickerItem(
    member: GenealogyMemberRecord,
    selectedId: String,
    onSelect: (GenealogyMemberRecord) -> Unit,
) {
    // The highlight follows the id passed in, so the current viewer stays marked while the search
    // filters the list.
    val selected = member.id == selectedId
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) referenceBlueSoft else paperSurface)
            .border(1.dp, if (selected) referenceBlue else paperLine, RoundedCornerShape(8.dp))
            .clickable { onSelect(member) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(member.name, color = paperInk, style = MaterialTheme.typography.titleSmall)
        // The subtitle line shows the generation number and the member's years as given.
        Text("第 ${member.generation} 世 · ${member.years}", color = paperMuted, style = MaterialTheme.typography.bodySmall)
    }
}
