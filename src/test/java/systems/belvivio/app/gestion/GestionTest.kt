package systems.belvivio.app.gestion

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.ManagementRoutes

/** Organisation settings: name, audio retention, mail language, logo upload and removal, the voice-sharing default. */
@RunWith(RobolectricTestRunner::class)
class GestionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val state get() = ManagementRoutes.state(server)

    @Before fun setUp() {
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
    }

    @After fun stop() = server.stop()

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun text(root: View, t: String) = all(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == t }
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun tap(root: View, t: String) {
        var v: View = text(root, t)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun pick(label: String) {
        val list = alert().listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun organisationSettings() {
        val intent = Intent(app, GestionActivity::class.java).putExtra(GestionActivity.EXTRA_ORGANISATION, true)
        val page = Robolectric.buildActivity(GestionActivity::class.java, intent).setup().get()
        val root = page.window.decorView
        settle { text(root, "Office") != null && text(root, "Voices shared by default") != null }
        assertNotNull(text(root, "On · Conclave panel"))

        tap(root, "Conclave name")
        all(alert().window!!.decorView).filterIsInstance<EditText>().single().setText("Cabinet Durand")
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.name == "Cabinet Durand" }
        assertEquals("Cabinet Durand", state.name)

        tap(root, "Audio retention")
        pick("90 days")
        settle { state.audioDays == 90 }
        assertEquals(90, state.audioDays)

        tap(root, "Mail language")
        pick("Français")
        settle { state.lang == "fr" }
        assertEquals("fr", state.lang)

        val png = File(app.cacheDir, "logo.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        settle { text(root, "Logo") != null }
        tap(root, "Logo")
        val picker = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(it.window!!.decorView, "New logo") != null } == true }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.logo != null }
        assertEquals("image/jpeg", state.logo!!.second.second)

        settle { text(root, "Visible to all members") != null }
        tap(root, "Logo")
        pick("Retirer")
        settle { state.logo == null }
        assertNull(state.logo)
    }
}
