/*
 * Provides a Compose form for editing a MemoriamPerson and hands the edited copy back through
 * onSave; the form itself stores nothing. Each field is copied into local state, edited through
 * LightTextField rows inside a scrolling list, and rebuilt into a new record with copy when the
 * pinned save button is pressed. On save, every text is trimmed, catchphrases are split into a
 * deduplicated list, and a blank form of address falls back to a default. The button stays enabled
 * only while both name and relationship are non-blank.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.components.LightSectionHeading
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

@Composable
fun PersonEditScreen(
    person: MemoriamPerson,
    onBack: () -> Unit,
    onSave: (MemoriamPerson) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each state is keyed on person.id, so it survives recomposition but resets to the stored
    // values when a person with a different id is passed in. A new object with the same id keeps
    // the edits in progress.
    var name by remember(person.id) { mutableStateOf(person.name) }
    var relationship by remember(person.id) { mutableStateOf(person.relationship) }
    var years by remember(person.id) { mutableStateOf(person.years) }
    var hometown by remember(person.id) { mutableStateOf(person.hometown) }
    var addressAs by remember(person.id) { mutableStateOf(person.addressAs) }
    var summary by remember(person.id) { mutableStateOf(person.summary) }
    var tone by remember(person.id) { mutableStateOf(person.tone) }
    // The catchphrase list is edited as one string joined with 、, so ["好", "慢慢来"] shows as
    // "好、慢慢来". It is split back into a list only on save.
    var catchphrases by remember(person.id) { mutableStateOf(person.catchphrases.joinToString("、")) }
    var favoriteFoods by remember(person.id) { mutableStateOf(person.favoriteFoods) }
    var hobbies by remember(person.id) { mutableStateOf(person.hobbies) }
    var biography by remember(person.id) { mutableStateOf(person.biography) }

    // The header stays fixed, the list scrolls, and the save row sits below both.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding(),
    ) {
        LightScreenHeader("编辑人物档案", onBack)
        // weight(1f) gives the list all the height left after the header and the save row, which
        // keeps the button visible however long the form grows.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // One RitualCallout opens the list and another closes it, bracketing the three field
            // groups.
            item { RitualCallout("完善人物档案，让对话更贴近记忆中的样子。") }
            item { LightSectionHeading("基本印象", "这些内容会强化称呼与人设边界。") }
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().background(paperSurface).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each lambda writes raw input straight into its state. Whitespace is kept
                    // while typing and removed only when the record is built on save.
                    LightTextField("姓名", name, { name = it }, "例如：林远山")
                    LightTextField("与你的关系", relationship, { relationship = it }, "例如：外公")
                    // Years is free text. The placeholder shows a range, but nothing here parses
                    // or checks it.
                    LightTextField("生卒年份", years, { years = it }, "1942 - 2018")
                    LightTextField("籍贯", hometown, { hometown = it }, "浙江 · 湖州")
                    LightTextField("如何称呼你", addressAs, { addressAs = it }, "例如：小舟")
                }
            }
            item { LightSectionHeading("人物资料", "可补充生平、家庭习惯、重要经历、常说的话。") }
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().background(paperSurface).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Long-form fields turn off singleLine and set minLines so they open with room
                    // for several lines of text.
                    LightTextField(
                        "人物简介",
                        summary,
                        { summary = it },
                        "概括性格、生活习惯与家人记忆中的样子",
                        singleLine = false,
                        minLines = 3,
                    )
                    LightTextField(
                        "喜爱的美食",
                        favoriteFoods,
                        { favoriteFoods = it },
                        "例如：红烧肉、酒酿圆子",
                    )
                    LightTextField(
                        "爱好",
                        hobbies,
                        { hobbies = it },
                        "例如：养兰花、听评弹、下棋",
                    )
                    LightTextField(
                        "详细资料",
                        biography,
                        { biography = it },
                        "可补充生平、家庭习惯、重要经历、常说的话",
                        singleLine = false,
                        minLines = 5,
                    )
                }
            }
            // This group feeds the tone and catchphrase fields, the two that set how the person
            // speaks.
            item { LightSectionHeading("语气边界", "列出语气、口头语和不应该表现的误区。") }
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().background(paperSurface).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    LightTextField(
                        "语气与说话方式",
                        tone,
                        { tone = it },
                        "例如：缓慢、朴素，偶尔说湖州话",
                        singleLine = false,
                        minLines = 2,
                    )
                    // Any of 、 , ， ; ； works as a separator on save, although the hint names only
                    // the first kinds.
                    LightTextField(
                        "常用口头语",
                        catchphrases,
                        { catchphrases = it },
                        "多个口头语用顿号或逗号分隔",
                    )
                }
            }
            item { RitualCallout("保存后，AI 主导的互动会使用这份更完整的人物设定。") }
        }
        // navigationBarsPadding keeps the button above the system navigation bar, mirroring the
        // statusBarsPadding at the top.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(paperSurface)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // copy keeps id and every field not listed here from the original person. For
            // catchphrases, "慢慢来，好、 好;" splits into ["慢慢来", "好", " 好", ""]. Trimming and dropping
            // blanks leaves ["慢慢来", "好", "好"], and distinct reduces that to ["慢慢来", "好"]. A blank
            // addressAs is saved as "你" rather than empty. The enabled check reads the untrimmed
            // state, so all-space input keeps the button disabled.
            LightPrimaryButton(
                text = "保存人物档案",
                onClick = {
                    onSave(
                        person.copy(
                            name = name.trim(),
                            relationship = relationship.trim(),
                            years = years.trim(),
                            hometown = hometown.trim(),
                            summary = summary.trim(),
                            tone = tone.trim(),
                            catchphrases = catchphrases
                                .split('、', ',', '，', ';', '；')
                                .map { it.trim() }
                                .filter { it.isNotBlank() }
                                .distinct(),
                            addressAs = addressAs.trim().ifBlank { "你" },
                            biography = biography.trim(),
                            favoriteFoods = favoriteFoods.trim(),
                            hobbies = hobbies.trim(),
                        ),
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = name.isNotBlank() && relationship.isNotBlank(),
            )
        }
    }
}

/**
 * Draws a full-width hint strip with rounded 8dp corners on a soft blue background. The row pairs
 * a small decorative icon tinted referenceBlue with the given text, both centred vertically.
 */
@Composable
private fun RitualCallout(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(referenceBlueSoft, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative: the text beside it carries the message.
        Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = referenceBlue, modifier = Modifier.size(16.dp))
        // The text is set in the paper ink colour in bodyMedium, so the hints read like the page's
        // body text rather than like headings.
        Text(text, color = paperInk, style = MaterialTheme.typography.bodyMedium)
    }
}
