// Stand-in for androidx.activity.compose (setContent, rememberLauncherForActivityResult,
// ManagedActivityResultLauncher), which Maven Central does not serve. setContent keeps the content
// on the activity and provides LocalContext and LocalLifecycleOwner; a launcher hands its input to
// ActivityResultDevice, the stand-in for the system's pickers, camera and permission dialog.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultDevice
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity) {
            content()
        }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val contract: ActivityResultContract<I, O>,
    private val currentOnResult: () -> (O) -> Unit,
) {
    fun launch(input: I) {
        ActivityResultDevice.launch(contract, input) { result -> currentOnResult()(result) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val latest = rememberUpdatedState(onResult)
    return remember(contract::class) { ManagedActivityResultLauncher(contract) { latest.value } }
}
