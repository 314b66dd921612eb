package com.selbeza.memory.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selbeza.memory.DeepLinkRequest

/** The app's root: it holds the app's state and shows the screen of the current route. */
@Composable
internal fun SelbeZaApp(deepLink: DeepLinkRequest? = null) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("念想")
            }
        }
    }
}
