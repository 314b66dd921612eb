// Device launcher: stands in for an Android phone. It starts Robolectric (the Android host), builds
// MainActivity, optionally with a selbeza://member/{id} link from the arguments, and shows the
// activity's Compose content in a phone-sized desktop window until the window is closed, idling the
// main looper meanwhile. The system's pickers, camera apps and permission dialog are a file chooser
// and a yes/no dialog (WindowDevice); the browser is a message that shows the address it would open.
// Like a phone, it keeps the app's private data (shared_prefs, files) between starts, in PHONE_DATA.
package com.selbeza.memory.launcher

import android.app.QueuedWork
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.activity.result.ActivityResultDevice
import androidx.activity.result.ActivityResultHandler
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.selbeza.memory.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun main(args: Array<String>) {
    // RobolectricTestRunner loads DeviceLauncher again in its own class loader; a property crosses it.
    args.firstOrNull { it.isNotBlank() }?.let { System.setProperty(LINK_PROPERTY, it) }
    val result = JUnitCore.runClasses(DeviceLauncher::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class DeviceLauncher {
    @Test
    fun run() {
        // RobolectricTestRunner turns AWT headless; a window needs it back.
        System.setProperty("java.awt.headless", "false")
        val app = RuntimeEnvironment.getApplication()
        copyAppData(PHONE_DATA, app.dataDir)
        val link = System.getProperty(LINK_PROPERTY)
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val content = checkNotNull(controller.get().composeContent) { "MainActivity set no content" }
        ActivityResultDevice.handler = WindowDevice
        val closed = AtomicBoolean(false)
        thread(name = "window") {
            application(exitProcessOnExit = false) {
                Window(
                    onCloseRequest = { closed.set(true); exitApplication() },
                    title = "念想",
                    state = rememberWindowState(size = DpSize(420.dp, 880.dp)),
                ) { content() }
            }
            closed.set(true)
        }
        // The Android clock follows the real one, so timed work (playback, recording) keeps pace.
        var last = System.nanoTime()
        while (!closed.get()) {
            Thread.sleep(15)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.let {
                JOptionPane.showMessageDialog(null, "在浏览器中打开：\n${it.dataString}", "浏览器", JOptionPane.INFORMATION_MESSAGE)
            }
        }
        controller.pause().stop().destroy()
        QueuedWork.waitToFinish()
        copyAppData(app.dataDir, PHONE_DATA)
    }
}

private const val LINK_PROPERTY = "selbeza.launcher.link"

/** The phone's storage for the app's private data; delete it to start from empty. */
private val PHONE_DATA = File(System.getProperty("user.home"), ".selbeza-phone")

/** Replaces the app's kept folders in [to] with those in [from]. */
private fun copyAppData(from: File, to: File) {
    for (name in listOf("shared_prefs", "files")) {
        File(to, name).deleteRecursively()
        File(from, name).takeIf { it.isDirectory }?.copyRecursively(File(to, name))
    }
}

/** The phone's pickers and dialogs, asked of the user at the window. */
private object WindowDevice : ActivityResultHandler {
    override fun handle(contract: ActivityResultContract<*, *>, input: Any?, deliver: (Any?) -> Unit) {
        when (contract) {
            is ActivityResultContracts.RequestPermission -> {
                val allowed = JOptionPane.showConfirmDialog(
                    null, "允许念想使用 ${input.toString().substringAfterLast('.')}？", "权限请求", JOptionPane.YES_NO_OPTION,
                ) == JOptionPane.YES_OPTION
                if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(input as String)
                deliver(allowed)
            }
            is ActivityResultContracts.CreateDocument -> {
                val chooser = JFileChooser().apply { selectedFile = File(input as String) }
                if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) deliver(Uri.fromFile(chooser.selectedFile))
            }
            is ActivityResultContracts.TakePicturePreview ->
                chooseFile()?.let { deliver(BitmapFactory.decodeFile(it.absolutePath)) }
            is ActivityResultContracts.CaptureVideo -> {
                // The camera app is a chosen video file, copied to where the app asked for it.
                val file = chooseFile()
                if (file != null) File(requireNotNull((input as Uri).path)).also { it.parentFile?.mkdirs() }.writeBytes(file.readBytes())
                deliver(file != null)
            }
            else -> chooseFile()?.let { deliver(Uri.fromFile(it)) }
        }
    }

    private fun chooseFile(): File? {
        val chooser = JFileChooser()
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }
}
