/*
 * The start (README): the stand-in Conclave server with its seed, then the app from its launcher
 * intent, pointed at the server through the app's own settings; it prints the texts on screen and
 * writes target/start/screen.png. Run with:
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (the name keeps it out of the plain test run). It adds no logic of its own.
 */
package systems.belvivio.app.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import systems.belvivio.app.AppSettings
import systems.belvivio.app.MainActivity
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.ConclaveServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        KeystoreStandIn.install()
        val server = ConclaveServer().start()
        val app = RuntimeEnvironment.getApplication() // ConclaveApp, started as the manifest's application
        // The manual server-address-and-token path: what its Save button stores.
        AppSettings(app).save(server.baseUrl, server.issueToken("Start phone").token)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val activity = controller.get()
        // Lets the first page arrive and the list draw.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && server.log.none { it.startsWith("GET /api/audio/recordings") }) idle()
        repeat(50) { idle() }

        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("---- screen texts ----")
        texts(root).forEach(::println)
        println("----------------------")
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start/screen.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${out.absolutePath}")
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.let { "[$it]" })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
