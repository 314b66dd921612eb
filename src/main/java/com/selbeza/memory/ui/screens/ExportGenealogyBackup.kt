package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Busy is set and any earlier message cleared before work starts; busy is reset after either
 * outcome.
 */
internal suspend fun exportGenealogyBackup(
    backupBusy: MutableState<Boolean>,
    actionMessage: MutableState<String?>,
    onExportBackup: suspend () -> ByteArray,
    context: Context,
    uri: Uri,
) {
    backupBusy.value = true
    actionMessage.value = null
    runCatching {
        // Backup bytes are built before the file is opened, so a failed export never opens the
        // destination.
        val contents = onExportBackup()
        // A null stream means the chosen location cannot be written.
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(contents)
        } ?: error("无法写入备份文件")
    }.onSuccess {
        actionMessage.value = "家谱备份已保存到所选位置。"
    }.onFailure {
        actionMessage.value = it.message ?: "导出备份失败"
    }
    backupBusy.value = false
}
