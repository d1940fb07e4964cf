/*
 * Renders the first screen once in a JVM test with native graphics, on a 390×844 dp xxhdpi screen,
 * and saves it as a PNG. The order of steps is fixed: backend, singleton reset and dispatcher
 * repair come before the activity is built, and the looper is drained before drawing.
 */
package top.gartenor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

/**
 * The start: does the host's part as Android would. It brings up the backend stand-in, launches
 * MainActivity under Robolectric and writes what shows to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        TestBackend.default.use()
        resetAppSingletons()
        repairComposeDispatcher()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs pending main-looper work so the decor view has its size and first frame before it
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates target/screenshots if it is missing, so the write does not fail when the
        // directory is absent.
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
