/*
 * Renders a row of two equal-width buttons that test or save voice-model settings through the API
 * client. Both buttons read their inputs from MutableState holders shared with the caller. Each
 * button passes its work to runModelAction, together with scope, busy and message, and the block
 * ends with a status string. Saving writes the settings returned by the server back into the same holders
 * through applyVoice, then clears the key field. Both buttons are disabled whenever busy holds
 * true.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.VoiceModelSettings
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightPrimaryButton

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own: every field is a service or a state holder shared with the
 * caller, so writes made here are seen by the rest of the screen.
 */
internal class VoiceModelButtons(
    private val scope: CoroutineScope,
    private val api: GenealogyApiClient,
    private val session: GenealogySession,
    private val voiceVendor: MutableState<String>,
    private val voiceBaseUrl: MutableState<String>,
    private val voiceModel: MutableState<String>,
    private val voiceCloneModel: MutableState<String>,
    private val voiceKey: MutableState<String>,
    private val voiceMode: MutableState<String>,
    private val voiceSettings: MutableState<VoiceModelSettings>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope) {
        // Top alignment keeps the two buttons level at their upper edge, since only the first one
        // carries an icon.
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LightOutlinedButton(
                "测试声音模型",
                onClick = {
                    runModelAction(scope, busy, message) {
                        // The test call sends vendor, base URL, both models and key but not
                        // voiceMode, so the mode only decides which message is reported below.
                        val result = api.testVoiceModelSettings(
                            session,
                            voiceVendor.value,
                            voiceBaseUrl.value,
                            voiceModel.value,
                            voiceCloneModel.value,
                            voiceKey.value,
                        )
                        // The built-in mode reports the platform voice when it is configured
                        if (voiceMode.value == "builtin" && voiceSettings.value.platformConfigured) {
                            "平台百炼声音可用"
                        } else {
                            // For example, with voiceMode "builtin" but platformConfigured false,
                            // the API's own result string is reported.
                            result
                        }
                    }
                },
                icon = Icons.Default.CheckCircle,
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
            )
            LightPrimaryButton(
                "保存声音",
                onClick = {
                    runModelAction(scope, busy, message) {
                        // Unlike the test call, the save call does pass voiceMode, as its second
                        // argument.
                        val updated = api.saveVoiceModelSettings(
                            session,
                            voiceMode.value,
                            voiceVendor.value,
                            voiceBaseUrl.value,
                            voiceModel.value,
                            voiceCloneModel.value,
                            voiceKey.value,
                        )
                        // applyVoice refreshes the settings holder and the mode, vendor, URL and
                        // model fields from updated, the value returned by the save call.
                        applyVoice(
                            voiceSettings, voiceMode, voiceVendor, voiceBaseUrl, voiceModel, voiceCloneModel, updated,
                        )
                        // This line runs only after the save and refresh succeed; if
                        // saveVoiceModelSettings throws, this line is not reached and the typed
                        // key stays in place.
                        voiceKey.value = ""
                        "声音模型设置已保存"
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
            )
        }
    }
}
