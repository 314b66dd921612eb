/*
 * Builds two LazyList item bodies for the login screen: a fixed notice card about where
 * credentials and model settings are kept, and a login form. The form keeps no state of its own;
 * it reads and writes the MutableState holders the caller passes in. Typing updates those holders,
 * and the button hands them to submitLogin together with the caller's callbacks. The loading and
 * error holders then decide whether the spinner row and the error box are shown.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.selbeza.memory.ui.components.LightStatusPill
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.paperSurface
import kotlinx.coroutines.CoroutineScope

/**
 * Stored as a composable lambda with a LazyItemScope receiver, so it can be passed straight to a
 * lazy list item. It reads no state, so it always draws the same card.
 */
internal val LoginSecurityNoticeItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(referenceBlueSoft).padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the lock icon as decorative, so accessibility
            // services read only the title text beside it.
            Icon(Icons.Default.Lock, null, Modifier.size(19.dp), tint = referenceBlue)
            Spacer(Modifier.width(8.dp))
            Text("账号与模型安全", style = MaterialTheme.typography.titleMedium, color = paperInk)
        }
        // The body says login tokens are stored encrypted on the device and that the built-in
        // model is configured by an administrator in the web back end, so the phone keeps no model
        // API key; the pill below repeats this in short form.
        Text("登录令牌加密保存在本机。APP 内置模型由家谱管理员在网页后台统一配置，手机端不会保存模型 API Key。", color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        LightStatusPill("内置模型 · 管理员后台配置")
    }
}

/**
 * The constructor takes the coroutine scope, both callbacks and five state holders. Because the
 * caller owns these holders, the typed text, loading flag and error message outlive this item's
 * composition.
 */
internal class LoginFormItem(
    private val scope: CoroutineScope,
    private val onLogin: suspend (String, String, String) -> Result<GenealogySession>,
    private val onLoggedIn: (GenealogySession) -> Unit,
    private val baseUrl: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    /**
     * This is a member extension on LazyItemScope, so it can only be called where both this form
     * and a lazy item scope are receivers.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(paperSurface)
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
                    Text(
                        "家谱账号登录",
                        style = MaterialTheme.typography.titleLarge,
                        color = paperInk,
                    )

                    LightTextField(
                        label = "家谱服务地址",
                        value = baseUrl.value,
                        onValueChange = { baseUrl.value = it.trim() },
                        placeholder = "https://genealogy.example/jiapu",
                    )

                    LightTextField(
                        label = "用户名",
                        value = username.value,
                        onValueChange = { username.value = it },
                        placeholder = "家谱账号",
                    )

                    LightTextField(
                        label = "密码",
                        value = password.value,
                        onValueChange = { password.value = it },
                        placeholder = "登录密码",
                        visualTransformation = PasswordVisualTransformation(),
                    )

                    // The holders themselves are passed rather than their current values, so
                    // submitLogin can read the latest text through them. For that reason the
                    // lambda is rebuilt only when the scope or a callback changes, not on every
                    // keystroke.
                    val onSubmit =
                        remember(scope, onLogin, onLoggedIn) {
                            {
                                submitLogin(
                                    scope,
                                    loading,
                                    username,
                                    password,
                                    error,
                                    onLogin,
                                    baseUrl,
                                    onLoggedIn,
                                )
                            }
                        }

                    // The button is enabled only when no login is running and both username and
                    // password contain non-blank text. For example, a username of "   " keeps it
                    // disabled. The service address is not checked here, so an empty address still
                    // allows submitting.
                    LightPrimaryButton(
                        text = if (loading.value) "正在登录…" else "登录家谱",
                        enabled = !loading.value && username.value.isNotBlank() && password.value.isNotBlank(),
                        onClick = onSubmit,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // This row is shown only while loading is true; the button label switches on
                    // the same flag, so both change together.
                    if (loading.value) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = referenceBlue)
                            Text("正在验证家谱账号…", style = MaterialTheme.typography.bodyMedium, color = paperMuted)
                        }
                    }

                    // Any non-null message is shown in an error-coloured box; a null value hides
                    // the box entirely.
                    error.value?.let { message ->
                        Text(
                            text = message,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.errorContainer)
                                    .padding(11.dp),
                        )
                    }
        }
    }
}
