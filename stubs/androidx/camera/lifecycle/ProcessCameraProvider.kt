// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX), which Maven Central does
// not serve. The camera is a device: binding records the use cases on the chosen lens and opens no
// camera; a plain placeholder shows where the preview would be.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        bound += useCases
        return Camera(CameraInfo(selector.lensFacing))
    }

    fun unbind(vararg useCases: UseCase) {
        bound -= useCases.toSet()
    }

    /** The provider, ready at once: the listener runs on its executor. */
    class Future internal constructor(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get(): ProcessCameraProvider = provider
    }

    companion object {
        private val instance = ProcessCameraProvider()
        fun getInstance(context: Context): Future = Future(instance)
    }
}
