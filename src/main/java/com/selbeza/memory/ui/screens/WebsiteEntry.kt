/*
 * Adds a settings row that shows websiteHost as its status and, when tapped, asks Android to view
 * session.baseUrl, usually in a browser.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.runtime.Composable

import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.components.LightActionRow

@Composable
internal fun WebsiteEntry(
    websiteHost: String,
    context: Context,
    session: GenealogySession,
) {
    LightActionRow(
        icon = Icons.Default.Language,
        title = "家谱网站",
        detail = "在浏览器中打开家谱网站，维护成员、人物档案和模型设置。",
        status = websiteHost,
        onClick = {
            // Failures to open the link (e.g. no browser available) are ignored.
            runCatching {
                // No explicit component is set on the intent, so the system picks whichever app
                // handles the parsed URI.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(session.baseUrl)))
            }
        },
    )
}
