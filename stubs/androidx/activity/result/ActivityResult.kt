// Stand-in for androidx.activity.result (PickVisualMediaRequest) and for the device side of an
// activity result: the system's file pickers, camera apps and permission dialog. The launcher of
// the window installs a handler that asks the user (a file chooser, a yes/no dialog); tests
// install one that answers as the user would. With no handler a launch gets no result.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType)

fun interface ActivityResultHandler {
    /** Answers [input] for [contract] through [deliver], now or later; never delivering means cancelled. */
    fun handle(contract: ActivityResultContract<*, *>, input: Any?, deliver: (Any?) -> Unit)
}

object ActivityResultDevice {
    @Volatile
    var handler: ActivityResultHandler? = null

    @Suppress("UNCHECKED_CAST")
    fun <I, O> launch(contract: ActivityResultContract<I, O>, input: I, onResult: (O) -> Unit) {
        handler?.handle(contract, input) { result -> onResult(result as O) }
    }
}
