/*
 * Shows the members of one genealogy with search, invite creation, and backup export and restore.
 * The member list, its loading flag and its message belong to the caller. This screen holds the
 * search text, the invite result, a busy flag for backups and one shared action message, and
 * passes these as MutableState holders to helper functions that write to them. The two document
 * launchers hand the chosen file to suspend helpers on the screen's scope. onRefresh runs once
 * when the screen enters composition, and again from the refresh button.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyInvite
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogyRestoreResult
import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft
import kotlinx.coroutines.launch

/**
 * The members of one genealogy. The root holds the list (members, loading, message) and loads it
 * through onRefresh, called once on entry and from the refresh button; search, invite and backup
 * state live here.
 */
@Composable
fun GenealogyMembersScreen(
    genealogy: GenealogySummary?,
    members: List<GenealogyMemberRecord>,
    loading: Boolean,
    message: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenMember: (String) -> Unit,
    onCreateInvite: suspend () -> GenealogyInvite,
    onExportBackup: suspend () -> ByteArray,
    onRestoreBackup: suspend (ByteArray) -> GenealogyRestoreResult,
    onRestored: (GenealogyRestoreResult) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Launcher callbacks and the invite item start their work on this scope, so that work is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These holders are remembered without keys, so they reset only when the screen leaves
    // composition, not when genealogy or members change.
    val search = remember { mutableStateOf("") }
    val creatingInvite = remember { mutableStateOf(false) }
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val invite = remember { mutableStateOf<GenealogyInvite?>(null) }
    val backupBusy = remember { mutableStateOf(false) }
    // A null genealogy gives "", which makes the header fall back to "家谱成员" and gives the backup
    // item an empty name.
    val genealogyName = genealogy?.name.orEmpty()
    // The picker returns a null uri when the user cancels, and in that case nothing is launched.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { exportGenealogyBackup(backupBusy, actionMessage, onExportBackup, context, uri) }
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { restoreGenealogyBackup(backupBusy, actionMessage, onRestoreBackup, onRestored, context, uri) }
    }
    // The Unit key runs this once per entry into composition. Recomposition does not trigger it
    // again.
    LaunchedEffect(Unit) { onRefresh() }
    // The filter runs again on every recomposition, so typing in the search field narrows the list
    // right away.
    val visible = members.filter { memberMatches(it, search.value) }

    Column(modifier.fillMaxSize().background(paper).statusBarsPadding()) {
        LightScreenHeader(title = genealogyName.ifBlank { "家谱成员" }, onBack = onBack)
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no genealogy, the summary gets isDemo false and zero generations and deceased.
            item { GenealogySummaryItem(genealogy?.isDemo == true, members, genealogy?.generations ?: 0, genealogy?.deceasedCount ?: 0) }
            item {
                LightOutlinedButton(if (loading) "正在加载成员…" else "刷新成员", onRefresh, Modifier.fillMaxWidth(), Icons.Default.Refresh, !loading)
            }
            message?.let { item { MemberTextItem(it) } }
            item { GenealogyMemberSearchItem(search) }
            // Rows are keyed by id, which must be unique, because a lazy list rejects duplicate
            // keys.
            items(visible, key = { it.id }) { member -> MemberRow(member, MemberOpenAction(onOpenMember, member)) }
            // This item shows only after loading ends, and it covers both an empty genealogy and a
            // search with no matches.
            if (!loading && visible.isEmpty()) item { EmptyMemberMessage(search) }
            item { GenealogyMemberInviteItem(scope, onCreateInvite, creatingInvite, actionMessage, invite) }
            // The invite card appears once the invite holder is set, and it follows the invite
            // item.
            invite.value?.let { item { InviteCodeCard(it) } }
            item { with(BackupRestoreItem(exportLauncher, genealogyName, restoreLauncher, backupBusy)) { invoke() } }
            // This message is shared by invites and backups, so the last action to write it
            // decides the text, and it stays at the end of the list.
            actionMessage.value?.let { item { MemberTextItem(it) } }
        }
    }
}

/** Case-insensitive match of the trimmed query on name, hometown, occupation and biography. */
private fun memberMatches(member: GenealogyMemberRecord, query: String): Boolean {
    // The query is trimmed first, e.g. " 陈 " becomes "陈", so a whitespace-only query shows every
    // member.
    val q = query.trim()
    // A member matches when any of these eight fields contains the query, ignoring case. Blank
    // fields never match a non-empty query.
    return q.isEmpty() || listOf(
        member.name, member.formerName, member.courtesyName, member.generationChar, member.ancestralHometown,
        member.birthPlace, member.occupation, member.bio,
    ).any { it.contains(q, ignoreCase = true) }
}

/** Restores the picked backup as a new genealogy; busy and message work as in exportGenealogyBackup. */
private suspend fun restoreGenealogyBackup(
    backupBusy: MutableState<Boolean>,
    actionMessage: MutableState<String?>,
    onRestoreBackup: suspend (ByteArray) -> GenealogyRestoreResult,
    onRestored: (GenealogyRestoreResult) -> Unit,
    context: Context,
    uri: Uri,
) {
    // Busy stays true through both the file read and the restore call, and is cleared at the end
    // whatever the outcome.
    backupBusy.value = true
    // The previous message is cleared, so only this restore's result is shown.
    actionMessage.value = null
    runCatching {
        // use closes the stream after the whole file is read into memory. If openInputStream
        // returns null, error() throws, and runCatching turns that into the message.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取备份文件")
        onRestoreBackup(bytes)
    }.onSuccess { result ->
        actionMessage.value = result.message.ifBlank { "已恢复为新家谱「${result.name}」，共 ${result.memberCount} 位成员。" }
        // The caller is told only after the message is set, and only when both the read and the
        // restore succeeded.
        onRestored(result)
    }.onFailure {
        // An exception with no message falls back to the generic restore-failed text.
        actionMessage.value = it.message ?: "恢复备份失败"
    }
    backupBusy.value = false
}

@Composable
private fun MemberRow(member: GenealogyMemberRecord, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Same fallback as the other avatars: an empty name, or one whose first character is
        // whitespace, shows "?".
        Box(Modifier.size(40.dp).clip(CircleShape).background(referenceBlueSoft), contentAlignment = Alignment.Center) {
            Text(member.name.take(1).ifBlank { "?" }, color = referenceBlue, style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(member.name, color = paperInk, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The parts are joined as they are, e.g. "女", "1931-2009" and generation 7 give "女 ·
            // 1931-2009 · 第 7 世".
            Text(
                listOf(member.genderLabel, member.years, "第 ${member.generation} 世").joinToString(" · "),
                color = paperMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = paperMuted)
    }
}

@Composable
private fun InviteCodeCard(invite: GenealogyInvite) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(referenceBlueSoft).padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("邀请码", color = paperMuted, style = MaterialTheme.typography.labelLarge)
        Text(invite.code, color = referenceBlue, style = MaterialTheme.typography.headlineMedium)
        // Blank name and expiry parts are dropped, and any role other than "viewer" reads "可编辑".
        // For example, a blank name and expiry with role "viewer" give just "只读".
        Text(
            listOfNotNull(
                invite.genealogyName.takeIf { it.isNotBlank() }?.let { "加入「$it」" },
                if (invite.role == "viewer") "只读" else "可编辑",
                invite.expiresAt.takeIf { it.isNotBlank() }?.let { "有效至 $it" },
            ).joinToString(" · "),
            color = paperMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
