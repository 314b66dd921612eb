/*
 * Builds the login screen as one lazy column: an optional notice, the login form and a security
 * notice. LoginScreen creates the five form state holders and a coroutine scope, then hands them
 * all to LoginFormItem. The form's button calls submitLogin, which reads those same holders when
 * clicked. submitLogin sets loading, runs onLogin in the scope, and then either passes the session
 * to onLoggedIn or writes the failure text into error for the form to show.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shown while no genealogy session exists. onLogin receives (baseUrl, username, password); notice
 * is the app's message from an earlier session (for example an expired login) and sits above the
 * form.
 */
@Composable
fun LoginScreen(
    onLogin: suspend (String, String, String) -> Result<GenealogySession>,
    onLoggedIn: (GenealogySession) -> Unit,
    notice: String? = null,
) {
    // The scope is tied to this composition, so a login coroutine still running is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps these values across recompositions only, so each field starts empty again
    // whenever LoginScreen re-enters composition.
    val baseUrl = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 18.dp, top = 24.dp, end = 18.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        notice?.let {
            item {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = referenceBlue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(referenceBlueSoft)
                        .padding(12.dp),
                )
            }
        }
        item {
            // A LoginFormItem is built each time this item composes. with() brings it into scope
            // so its member extension invoke can run with this item's LazyItemScope as receiver.
            with(LoginFormItem(scope, onLogin, onLoggedIn, baseUrl, username, password, loading, error)) {
                invoke()
            }
        }
        // LoginSecurityNoticeItem already has the LazyItemScope lambda type, so it is passed
        // directly as the item's content.
        item(content = LoginSecurityNoticeItem)
    }
}

/**
 * Runs one login: a click while a login is in flight is ignored, the previous error is cleared,
 * and the failure's message (the server's error text) fills the red box. loading is reset on both
 * paths.
 */
internal fun submitLogin(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    onLogin: suspend (String, String, String) -> Result<GenealogySession>,
    baseUrl: MutableState<String>,
    onLoggedIn: (GenealogySession) -> Unit,
) {
    // loading is set before the coroutine launches, so a second click in the same frame already
    // sees true and returns here.
    if (loading.value) return
    loading.value = true
    error.value = null
    scope.launch {
        // The three fields are read when the coroutine runs, so they hold whatever was typed at
        // the moment of submission.
        onLogin(baseUrl.value, username.value, password.value)
            .onSuccess(onLoggedIn)
            .onFailure { error.value = it.message ?: "登录失败" }
        // This runs after either branch, including after onLoggedIn returns, and re-enables the
        // button.
        loading.value = false
    }
}
