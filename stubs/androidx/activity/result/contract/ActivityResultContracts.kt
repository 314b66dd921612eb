// Stand-in for androidx.activity.result.contract, which Maven Central does not serve: the contracts
// the screens launch, each naming its input and result types; ActivityResultDevice answers them.
package androidx.activity.result.contract

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest

abstract class ActivityResultContract<I, O>

object ActivityResultContracts {
    class GetContent : ActivityResultContract<String, Uri?>()
    class OpenDocument : ActivityResultContract<Array<String>, Uri?>()
    open class CreateDocument(val mimeType: String) : ActivityResultContract<String, Uri?>()
    class TakePicturePreview : ActivityResultContract<Void?, Bitmap?>()
    class CaptureVideo : ActivityResultContract<Uri, Boolean>()
    class RequestPermission : ActivityResultContract<String, Boolean>()

    class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType
        data object ImageOnly : VisualMediaType
        data object VideoOnly : VisualMediaType
    }
}
