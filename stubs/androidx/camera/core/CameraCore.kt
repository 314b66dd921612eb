// Stand-in for androidx.camera.core (CameraX), which Maven Central does not serve. The camera is a
// device: these types carry the lens choice and the preview's surface, and no frames.
package androidx.camera.core

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

interface UseCase

class Preview private constructor() : UseCase {
    /** Receives the frames of a preview; the stand-in camera sends none. */
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

class CameraInfo(val lensFacing: Int)

class Camera(val cameraInfo: CameraInfo)
