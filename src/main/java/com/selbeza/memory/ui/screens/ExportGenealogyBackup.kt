package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/**
 * Busy is set and any earlier message cleared before work starts; busy is reset after a success
 * or a failure, while a cancellation stops the export and leaves both as they are.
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
        // A cancelled export (the screen left) stops here instead of reporting a failure.
        if (it is CancellationException) throw it
        actionMessage.value = it.message ?: "导出备份失败"
    }
    backupBusy.value = false
}
