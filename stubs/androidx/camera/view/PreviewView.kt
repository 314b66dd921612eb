// Stand-in for androidx.camera.view.PreviewView (CameraX), which Maven Central does not serve: a
// plain view that hands out a surface provider; the camera is a device and sends it no frames.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }
    enum class ScaleType { FILL_CENTER, FIT_CENTER }

    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
