/*
 * Draws a two-pane memorial screen: a collapsible genealogy sidebar on the left and a chat area on
 * the right. The caller owns the data, the loading and error state and the selection, and receives
 * every user action through callbacks; only the search text is held here. On each change of its
 * inputs, buildSidebarRows flattens genealogies, loaded members and per-genealogy loading or error
 * states into one keyed list of SidebarRow values. Without a query it expands one genealogy; with
 * a query it filters every genealogy through memberMatchesSearch. The right pane shows chatPane
 * only when a person is selected, and otherwise a placeholder chosen from the selection and the
 * genealogy count.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

/**
 * Fully opaque ARGB colours shared by the sidebar and the chat placeholder; the two internal ones
 * can also be used by other files in the same module.
 */
private val SidebarBackground = Color(0xFFF7F7F7)
private val SidebarLine = Color(0xFFE3E3E3)
private val SidebarSelected = Color(0xFFE8EAF9)
private val ChatCanvas = Color(0xFFEDEDED)
internal val SidebarInk = Color(0xFF191919)
internal val SidebarMuted = Color(0xFF8A8A8A)
private val OnlineGreen = Color(0xFF07C160)

@Composable
fun MemorialSplitScreen(
    genealogies: List<GenealogySummary>,
    loading: Boolean,
    message: String?,
    membersByGenealogy: Map<String, List<GenealogyMemberRecord>>,
    loadingGenealogyId: String?,
    memberErrors: Map<String, String>,
    expandedGenealogyId: String?,
    selectedMember: GenealogyMemberRecord?,
    selectedPerson: MemoriamPerson?,
    chatMemberKeys: Set<String>,
    sidebarVisible: Boolean,
    onToggleSidebar: () -> Unit,
    onRefresh: () -> Unit,
    onToggleGenealogy: (String) -> Unit,
    onRetryMembers: (String) -> Unit,
    onSearchMembers: () -> Unit,
    onSelectMember: (GenealogyMemberRecord) -> Unit,
    onCreateGenealogy: () -> Unit,
    chatPane: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // Search text is local to this composable and is not saved, so it resets when the screen
    // leaves composition; every other piece of state comes from the caller.
    var searchQuery by remember { mutableStateOf("") }
    // Only failure messages are shown in the empty sidebar state
    val emptyError = message?.takeIf { value ->
        listOf("失败", "无法", "过期").any { keyword -> value.contains(keyword) }
    }
    // The effect restarts on every change of searchQuery, so onSearchMembers runs once per
    // keystroke while the text is non-blank. Clearing the field cancels the effect and calls
    // nothing.
    LaunchedEffect(searchQuery) {
        if (searchQuery.isNotBlank()) {
            onSearchMembers()
        }
    }
    // Rows are rebuilt only when one of these keys changes. selectedMember is left out on purpose,
    // because selection is compared while each row is drawn and does not change the row list.
    val displayedRows = remember(
        genealogies,
        membersByGenealogy,
        loadingGenealogyId,
        memberErrors,
        expandedGenealogyId,
        chatMemberKeys,
        searchQuery
    ) {
        buildSidebarRows(
            genealogies = genealogies,
            membersByGenealogy = membersByGenealogy,
            loadingGenealogyId = loadingGenealogyId,
            memberErrors = memberErrors,
            expandedGenealogyId = expandedGenealogyId,
            chatMemberKeys = chatMemberKeys,
            searchQuery = searchQuery
        )
    }
    // This counts member rows across all genealogies together. Outside search it is the size of
    // the expanded genealogy's member list, but it is only shown while a query is typed.
    val matchedMemberCount = displayedRows.count { row -> row is SidebarRow.MemberRow }

    // The status-bar inset is applied once to the whole row, so both panes start below the status
    // bar.
    Row(
        modifier = modifier.fillMaxSize().background(ChatCanvas).statusBarsPadding()
    ) {
        if (sidebarVisible) {
            // Sidebar and chat split the width 0.4 to 0.6 by weight. When the sidebar is hidden,
            // the chat box takes weight 1f instead.
            Column(
                modifier = Modifier.weight(0.4f).fillMaxHeight().background(SidebarBackground)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                        .padding(start = 14.dp, end = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "缅怀",
                            color = SidebarInk,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = if (genealogies.isEmpty()) "还没有家谱" else "${genealogies.size} 部家谱",
                            color = SidebarMuted,
                            fontSize = 10.sp,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // While loading, a spinner takes the refresh button's place, so a refresh
                    // cannot be started twice. The spacer keeps a gap before the collapse button.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = referenceBlue,
                            strokeWidth = 1.5.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    } else {
                        IconButton(onClick = onRefresh, modifier = Modifier.size(34.dp)) {
                            Icon(
                                Icons.Filled.Refresh,
                                contentDescription = "刷新",
                                modifier = Modifier.size(18.dp),
                                tint = SidebarMuted
                            )
                        }
                    }
                    IconButton(onClick = onToggleSidebar, modifier = Modifier.size(34.dp)) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "收起家谱栏",
                            modifier = Modifier.size(18.dp),
                            tint = SidebarMuted
                        )
                    }
                }
                HorizontalDivider(color = SidebarLine)

                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    LightTextField(
                        label = "搜索成员",
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        placeholder = "姓名、世代、生卒、职业或档案状态"
                    )
                    // The match summary appears only during search. Its total is every genealogy,
                    // including those skipped because none of their members matched.
                    if (searchQuery.isNotBlank()) {
                        Text(
                            text = "匹配 $matchedMemberCount 位，共 ${genealogies.size} 部家谱",
                            modifier = Modifier.padding(start = 2.dp, top = 5.dp),
                            color = SidebarMuted,
                            fontSize = 10.sp
                        )
                    }
                }

                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 8.dp)
                ) {
                    // The empty and loading placeholders appear only when there are no genealogies
                    // at all. With at least one genealogy, per-genealogy state comes from the
                    // status rows in displayedRows instead.
                    if (genealogies.isEmpty() && !loading) {
                        item(key = "sidebar-empty") { EmptyGenealogyItem(emptyError, onCreateGenealogy) }
                    }

                    if (genealogies.isEmpty() && loading) {
                        item(key = "sidebar-loading") { SidebarStatusRow(text = "正在加载家谱", loading = true) }
                    }

                    // LazyColumn requires unique item keys. Row keys are built from genealogy and
                    // member ids, so genealogy ids must be unique, and member ids must be unique
                    // within a genealogy.
                    items(
                        count = displayedRows.size,
                        key = { index -> displayedRows[index].key }
                    ) { index ->
                        when (val row = displayedRows[index]) {
                            is SidebarRow.GenealogyRow -> {
                                GenealogySidebarRow(
                                    genealogy = row.genealogy,
                                    expanded = searchQuery.isBlank() && row.genealogy.id == expandedGenealogyId,
                                    onClick = SidebarGenealogyToggle(onToggleGenealogy, row)
                                )
                            }
                            is SidebarRow.EmptyRow -> SidebarStatusRow(text = "暂无家人")
                            is SidebarRow.LoadingRow -> {
                                SidebarStatusRow(
                                    text = if (searchQuery.isBlank()) "正在加载家人" else "正在准备搜索",
                                    loading = true
                                )
                            }
                            is SidebarRow.ErrorRow -> {
                                SidebarStatusRow(
                                    text = row.message,
                                    action = "重试",
                                    onAction = SidebarRetry(onRetryMembers, row)
                                )
                            }
                            is SidebarRow.MemberRow -> {
                                MemberSidebarRow(
                                    member = row.member,
                                    chatEnabled = row.chatEnabled,
                                    selected = selectedMember?.id == row.member.id && selectedMember?.genealogyId == row.genealogyId,
                                    onClick = SidebarMemberSelect(onSelectMember, row)
                                )
                            }
                        }
                    }
                    // The no-match notice waits until no genealogy is still in a loading state.
                    // This keeps it from showing while members that might match are still missing.
                    // Error rows do not hold it back.
                    if (searchQuery.isNotBlank() && matchedMemberCount == 0 &&
                        displayedRows.none { row -> row is SidebarRow.LoadingRow }
                    ) {
                        item(key = "sidebar-search-empty") {
                            SidebarStatusRow(text = "没有匹配成员")
                        }
                    }
                }
                HorizontalDivider(color = SidebarLine)
                // This footer stays outside the LazyColumn, so the create action is always visible
                // however long the list grows, and it calls the same callback as the empty-state
                // item.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onCreateGenealogy)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = referenceBlue
                    )
                    Text(
                        "创建家谱",
                        color = referenceBlue,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // A 1dp vertical line separates the panes; it is drawn only together with the sidebar.
            Box(Modifier.width(1.dp).fillMaxHeight().background(SidebarLine))
        }

        Box(
            modifier = Modifier.weight(if (sidebarVisible) 0.6f else 1f).fillMaxHeight().background(ChatCanvas),
            contentAlignment = Alignment.TopStart
        ) {
            if (!sidebarVisible) {
                // zIndex lifts this button above the chat content. That content is declared later
                // in the same Box and would otherwise be drawn over the button.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 3.dp, top = 3.dp)
                        .size(36.dp)
                        .zIndex(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xE6FFFFFF))
                        .clickable(onClick = onToggleSidebar),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "显示家谱栏",
                        modifier = Modifier.size(22.dp),
                        tint = SidebarInk
                    )
                }
            }
            when {
                // selectedPerson wins over selectedMember. A selected member with no person gets
                // the "not enabled" placeholder, and with neither selected the text depends on
                // whether any genealogy exists.
                selectedPerson != null -> chatPane()
                selectedMember != null -> MissingMemorialChat(
                    title = "这位家人尚未开启缅怀档案",
                    detail = "在网页版人物档案中填写并启用缅怀资料后，就可以在这里对话。"
                )
                else -> MissingMemorialChat(
                    title = if (genealogies.isEmpty()) "先创建一部家谱" else "选择一位家人开始对话",
                    detail = if (genealogies.isEmpty()) {
                        "点击左侧“创建家谱”，录入家谱和成员后即可开始缅怀对话。"
                    } else {
                        "展开左侧家谱，再点击成员；成员前的“世”标注是 TA 在家谱中的代数。"
                    }
                )
            }
        }
    }
}

/**
 * The flat row model behind the sidebar list. Each key has a type prefix, so a genealogy header
 * and its loading, error or empty row never share a key even though they use the same genealogy
 * id.
 */
internal sealed interface SidebarRow {
    val key: String

    data class GenealogyRow(val genealogy: GenealogySummary) : SidebarRow {
        override val key = "genealogy-${genealogy.id}"
    }

    data class MemberRow(
        val genealogyId: String,
        val member: GenealogyMemberRecord,
        val chatEnabled: Boolean
    ) : SidebarRow {
        override val key = "member-$genealogyId-${member.id}"
    }

    data class LoadingRow(val genealogyId: String) : SidebarRow {
        override val key = "loading-$genealogyId"
    }

    data class ErrorRow(val genealogyId: String, val message: String) : SidebarRow {
        override val key = "error-$genealogyId"
    }

    data class EmptyRow(val genealogyId: String) : SidebarRow {
        override val key = "empty-$genealogyId"
    }
}

/**
 * Builds the rows in genealogy order, with each header followed by its child rows. Without a
 * query, only the genealogy equal to expandedGenealogyId gets children. With a query, every
 * genealogy is considered and children are the matching members; a genealogy whose name contains
 * all tokens keeps every member.
 */
private fun buildSidebarRows(
    genealogies: List<GenealogySummary>,
    membersByGenealogy: Map<String, List<GenealogyMemberRecord>>,
    loadingGenealogyId: String?,
    memberErrors: Map<String, String>,
    expandedGenealogyId: String?,
    chatMemberKeys: Set<String>,
    searchQuery: String
): List<SidebarRow> = buildList {
    // Example: "  Li  3世 " trims to "li  3世" and splits on runs of whitespace into ["li", "3世"]. A
    // blank query gives an empty list, which selects the browse branch below.
    val query = searchQuery.trim().lowercase()
    val tokens = query.split(Regex("\\s+")).filter { token -> token.isNotBlank() }
    genealogies.forEach { genealogy ->
        val error = memberErrors[genealogy.id]
        val members = membersByGenealogy[genealogy.id]

        // A name match needs every token, not just one. With tokens ["li","3世"], a genealogy named
        // "Li" does not match, so its members are filtered instead.
        val genealogyNameMatched = tokens.isNotEmpty() &&
            tokens.all { token -> genealogy.name.lowercase().contains(token) }
        val filteredMembers = when {
            // null means this genealogy's members have not been loaded. Null survives into the
            // checks below so they can choose a loading or error row rather than an empty one.
            members == null -> null
            genealogyNameMatched -> members
            else -> members.filter { member ->
                memberMatchesSearch(
                    member = member,
                    tokens = tokens,
                    chatEnabled = genealogy.id + ":" + member.id in chatMemberKeys
                )
            }
        }
        // While searching, skip genealogies whose loaded members all fail to match
        if (tokens.isNotEmpty() && !genealogyNameMatched && filteredMembers?.isEmpty() == true) {
            return@forEach
        }

        add(SidebarRow.GenealogyRow(genealogy))

        if (tokens.isNotEmpty()) {
            when {
                // Order matters here: an active load beats a stored error, and an error is shown
                // only while no members exist. Unloaded members with neither a load nor an error
                // still show as loading.
                loadingGenealogyId == genealogy.id && members == null ->
                    add(SidebarRow.LoadingRow(genealogy.id))
                error != null && members == null -> add(SidebarRow.ErrorRow(genealogy.id, error))
                members == null -> add(SidebarRow.LoadingRow(genealogy.id))
                // EmptyRow is reachable here only when the genealogy name matched but its member
                // list is empty. A loaded, non-matching genealogy has already been skipped above.
                filteredMembers.isNullOrEmpty() -> add(SidebarRow.EmptyRow(genealogy.id))
                else -> filteredMembers
                    .sortedWith(compareBy<GenealogyMemberRecord> { it.generation }.thenBy { it.name })
                    .forEach { member ->
                        add(
                            SidebarRow.MemberRow(
                                genealogyId = genealogy.id,
                                member = member,
                                chatEnabled = genealogy.id + ":" + member.id in chatMemberKeys
                            )
                        )
                    }
            }
        } else if (genealogy.id == expandedGenealogyId) {
            when {
                loadingGenealogyId == genealogy.id && members == null ->
                    add(SidebarRow.LoadingRow(genealogy.id))
                error != null && members == null -> add(SidebarRow.ErrorRow(genealogy.id, error))
                members == null -> add(SidebarRow.LoadingRow(genealogy.id))
                members.isEmpty() -> add(SidebarRow.EmptyRow(genealogy.id))
                else -> members
                    .sortedWith(compareBy<GenealogyMemberRecord> { it.generation }.thenBy { it.name })
                    .forEach { member ->
                        add(
                            SidebarRow.MemberRow(
                                genealogyId = genealogy.id,
                                member = member,
                                chatEnabled = genealogy.id + ":" + member.id in chatMemberKeys
                            )
                        )
                    }
            }
        }
    }
}

/**
 * A member matches only if every token is found in one lowercased text built from its fields.
 * Tokens contain no whitespace and fields are joined by spaces, so one token never spans two
 * fields, but different tokens may match different fields.
 */
private fun memberMatchesSearch(
    member: GenealogyMemberRecord,
    tokens: List<String>,
    chatEnabled: Boolean
): Boolean {
    // An empty token list matches everyone; buildSidebarRows relies on this when no query is
    // typed.
    if (tokens.isEmpty()) return true
    val searchableText = buildList {
        add(member.name)
        add(member.formerName)
        add(member.courtesyName)
        add(member.generationChar)
        add(member.id)
        // Generation is added in two written forms and raised to at least 1, so a record with
        // generation 0 is found by the same text the sidebar badge shows. Example: generation 3
        // adds "第3代" and "第3世", so token "3世" matches.
        add("第${member.generation.coerceAtLeast(1)}代")
        add("第${member.generation.coerceAtLeast(1)}世")
        add(member.birthDate)
        add(member.deathDate)
        add(member.fatherName)
        add(member.motherName)
        add(member.spouseNames.joinToString(" "))
        add(member.occupation)
        add(member.education)
        add(member.contact)
        add(member.currentAddress)
        add(member.ancestralHometown)
        add(member.birthPlace)
        add(member.burialPlace)
        add(member.bio)
        // The chat status is searchable through fixed words, so typing a status word can filter
        // members by whether chat is enabled.
        add(if (chatEnabled) "已开启 已启用 可对话" else "未开启 未启用")
    }
        .filter { value -> value.isNotBlank() }
        .joinToString(" ")
        .lowercase()
    return tokens.all { token -> token in searchableText }
}

@Composable
private fun SidebarStatusRow(
    text: String,
    loading: Boolean = false,
    action: String? = null,
    onAction: (() -> Unit)? = null
) {
    // The row is clickable only when both an action label and a handler are given, so a plain
    // status line does not react to taps. The 24dp start padding indents it under its genealogy
    // header.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(
                if (action != null && onAction != null) {
                    Modifier.clickable(onClick = onAction)
                } else {
                    Modifier
                }
            )
            .padding(start = 24.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                color = referenceBlue,
                strokeWidth = 1.5.dp
            )
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = if (action != null) referenceBlue else SidebarMuted,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium
        )
        if (action != null) {
            Text(action, color = referenceBlue, fontSize = 10.sp)
        }
    }
}

@Composable
private fun GenealogySidebarRow(
    genealogy: GenealogySummary,
    expanded: Boolean,
    onClick: () -> Unit
) {
    // The whole header row is clickable. The grey background appears only when the row is
    // expanded, which never happens during search.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (expanded) Color(0xFFEFEFEF) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 10.dp, top = 9.dp, end = 6.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier.size(34.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(referenceBlueSoft),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = genealogy.name.take(1).ifBlank { "谱" },
                color = referenceBlue,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = genealogy.name,
                color = SidebarInk,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = buildString {
                    append("${genealogy.memberCount} 位成员")
                    if (genealogy.isDemo) append(" · 演示")
                    // Any role other than exactly "owner", including a blank one, is tagged as
                    // collaborative.
                    if (genealogy.role != "owner") append(" · 协作")
                },
                color = SidebarMuted,
                fontSize = 10.sp,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Icon(
            if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = if (expanded) "收起成员" else "展开成员",
            modifier = Modifier.size(18.dp),
            tint = SidebarMuted
        )
    }
}

@Composable
private fun MemberSidebarRow(
    member: GenealogyMemberRecord,
    chatEnabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Selected rows get a tinted background and a semibold name. The 18dp start padding indents
    // members under their genealogy header.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) SidebarSelected else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 18.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Box(
            modifier = Modifier.size(26.dp)
                .clip(CircleShape)
                .background(Color(0xFFE6E6E6)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = member.name.take(1).ifBlank { "人" },
                color = Color(0xFF666666),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The generation badge uses the same at-least-1 rule as the search text, and it is blue
        // only when chat is enabled for this genealogy and member pair.
        Text(
            text = "${member.generation.coerceAtLeast(1)}世",
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(if (chatEnabled) referenceBlueSoft else Color(0xFFEDEDED))
                .padding(horizontal = 4.dp, vertical = 1.dp),
            color = if (chatEnabled) referenceBlue else SidebarMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
        Text(
            text = member.name,
            modifier = Modifier.weight(1f),
            color = SidebarInk,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
        // A green dot marks a chat-enabled member; otherwise a short "not enabled" label fills the
        // same trailing slot.
        if (chatEnabled) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(OnlineGreen))
        } else {
            Text(text = "未开启", color = SidebarMuted, fontSize = 9.sp, maxLines = 1)
        }
    }
}

@Composable
private fun MissingMemorialChat(title: String, detail: String) {
    // A centred icon, title and detail text that fill the chat pane whenever there is no selected
    // person to chat with.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Filled.ChatBubbleOutline,
            contentDescription = null,
            modifier = Modifier.size(42.dp),
            tint = Color(0xFFB4B4B4)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = title,
            color = Color(0xFF555555),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = detail,
            color = SidebarMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
