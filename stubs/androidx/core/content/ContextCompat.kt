// Stand-in for androidx.core.content (ContextCompat, FileProvider), which Maven Central does not
// serve. ContextCompat asks the Context as the real one does on current Android versions.
// FileProvider hands back the file's own file:// Uri, which ContentResolver opens here, in place of
// a content:// Uri served by a provider.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}

open class FileProvider {
    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            require(authority == "${context.packageName}.fileprovider") { "Unknown authority $authority" }
            return Uri.fromFile(file)
        }
    }
}
