// Stand-in for androidx.compose.ui.platform.LocalContext (Android-only Compose): the Context that
// setContent provides.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
