/*
 * Turns incoming genealogy links into Compose state for the app's UI. Both onCreate and
 * onNewIntent pass the intent to handleIntent, which stores the parsed member id with a fresh
 * nanoTime stamp in deepLink. SelbeZaApp reads that state. A link that does not parse leaves the
 * previous request in place.
 */
package com.selbeza.memory

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selbeza.memory.domain.GenealogyDeepLink
import com.selbeza.memory.ui.SelbeZaApp

class MainActivity : ComponentActivity() {
    private var deepLink by mutableStateOf<DeepLinkRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        setContent { SelbeZaApp(deepLink = deepLink) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest link instead of the launching
        // one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val memberId = GenealogyDeepLink.parse(intent?.dataString) ?: return
        // A new event id lets the same link fire again.
        deepLink = DeepLinkRequest(memberId, System.nanoTime())
    }
}
