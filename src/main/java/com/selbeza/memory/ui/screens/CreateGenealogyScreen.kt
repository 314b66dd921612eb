/*
 * Renders a form that creates a genealogy from a required name and an optional description, then
 * hands the new id on. Tapping the button launches the suspending onCreate in a coroutine scope
 * tied to the composition. The creating flag disables the button and changes its label while the
 * call runs. A success passes the returned id to onCreated, and a failure shows its message in an
 * ErrorBanner placed above the button.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperMuted
import kotlinx.coroutines.launch

/**
 * Quick creation of a genealogy in the App: a name and an optional description. onCreate returns
 * the new genealogy's id, which goes to onCreated (the root's genealogyCreatedNavigation).
 */
@Composable
fun CreateGenealogyScreen(
    onCreate: suspend (name: String, description: String) -> String,
    onCreated: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope belongs to this composition, so a creation still running is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Creating is true only while onCreate is suspended. It keeps the button disabled then, so one
    // form cannot start two creations at once.
    var creating by remember { mutableStateOf(false) }
    // When error is null the banner item is left out of the list entirely, rather than shown
    // empty.
    var error by remember { mutableStateOf<String?>(null) }

    Column(modifier.fillMaxSize().background(paper).statusBarsPadding()) {
        LightScreenHeader(title = "创建家谱", onBack = onBack)
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Text(
                    "先建好家谱，再登录电脑使用网页版补充成员、世系与照片；App 中创建的家谱与网页版是同一份。",
                    color = paperMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            item { LightTextField("家谱名称", name, { name = it }, "例如：湖州林氏家谱") }
            item {
                LightTextField("简介", description, { description = it }, "可留空：堂号、迁徙、修谱缘起", singleLine = false, minLines = 3)
            }
            // ErrorBanner's invoke is an extension on LazyItemScope, so it is called inside item,
            // where that scope is the implicit receiver.
            error?.let { item { with(ErrorBanner(it)) { invoke() } } }
            item {
                LightPrimaryButton(
                    if (creating) "正在创建…" else "创建家谱",
                    {
                        scope.launch {
                            // The earlier error is cleared before the call, so a banner from a
                            // failed attempt disappears as soon as the user retries.
                            creating = true
                            error = null
                            // Both fields are trimmed, so "  湖州林氏  " is sent as "湖州林氏". Because
                            // the button needs a non-blank name, the trimmed name is never empty
                            // here.
                            runCatching { onCreate(name.trim(), description.trim()) }
                                .onSuccess(onCreated)
                                .onFailure { error = it.message ?: "创建家谱失败" }
                            // This runs after both the success path and the failure path, so the
                            // button is enabled again whatever the outcome.
                            creating = false
                        }
                    },
                    Modifier.fillMaxWidth(),
                    Icons.Default.Add,
                    name.isNotBlank() && !creating,
                )
            }
        }
    }
}
