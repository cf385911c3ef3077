package systems.belvivio.app.recorder

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.fichiers.Fichiers
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.audio.AudioEnvelope

/** A recording's attached files, from the launcher's card: a copy saved on the phone, a deposited file's names given back. */
@RunWith(RobolectricTestRunner::class)
class TranscriptFileCopiesTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val screens = mutableListOf<ActivityController<*>>()

    @After fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    /** An assistant's file on r1, sealed for this phone, then the transcript opened from the launcher's card and the file picked. */
    private fun openFile(text: String): TranscriptActivity {
        val me = AudioKeyVault(app).apply { create() }.ownerPublic!!
        val d = RecordingRoutes.detail(server.store, "r1")
        d.files.add(JsonObject().apply { addProperty("id", "f1"); addProperty("name", "minutes.md"); addProperty("kind", Fichiers.KIND_DEPOSITED)
            addProperty("bytes", text.length); addProperty("via", "mcp"); addProperty("by", "clé A") })
        d.fileBodies["f1"] = AccessKeys.seal(text.toByteArray(), listOf("moi" to AudioEnvelope.unb64u(me)), "file:r1", "text/markdown")
        val home = Fixtures.launch(app).also { screens += it }.get()
        waitFor("the card") { Screens.find(home.body, "Budget review") != null }
        (Screens.find(home.body, "Budget review")!!.parent as android.view.View).performClick()
        val t = Robolectric.buildActivity(TranscriptActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { screens += it }.get()
        waitFor("the files") { "Attached files: 1" in shown(t.window.decorView) }
        Screens.tap(t.window.decorView, "Attached files: 1")
        waitFor("the list") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it.listView?.adapter?.count == 1 } == true }
        Fixtures.pick(Fixtures.alert().listView.adapter.getItem(0).toString())
        return t
    }

    @Test fun aFileIsSavedAsACopyAndTheExportReachesTheConclave() {
        val t = openFile("The roof is approved.")
        Fixtures.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Screens.idle()
        val asked = shadowOf(t).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        // The document picked: this host's resolver can't open a file for writing, so the picked place is a stream.
        val picked = Uri.parse("content://documents.test/copy.md")
        val target = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(picked, target)
        shadowOf(t).receiveResult(asked, Activity.RESULT_OK, Intent().setData(picked))
        waitFor("the export") { RecordingRoutes.detail(server.store, "r1").events.any { it["action"].asString == "export" } }
        assertEquals("The roof is approved.", target.toString(Charsets.UTF_8))
    }

    @Test fun aDepositedFileGetsTheNamesTheTableKnowsBackAndTheRestoredCopyIsListed() {
        server.store.extra["sas_table"] = listOf(JsonObject().apply { addProperty("token", "⟦A-1234⟧"); addProperty("name", "Ana Lopez") })
        val t = openFile("Call ⟦A-1234⟧ and ⟦B-5678⟧.")
        Screens.positive()
        waitFor("the opened text") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && "Call ⟦A-1234⟧ and ⟦B-5678⟧." in shown(Screens.dialog()) }
        Fixtures.alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor("the restored copy") { shown(Screens.dialog()).any { "Call Ana Lopez and ⟦B-5678⟧." in it } }
        assertTrue(shown(Screens.dialog()).any { L.t(R.string.transcript_files_names_restored, 1, 1) in it })
        val kept = RecordingRoutes.detail(server.store, "r1").files.map { it.asJsonObject }.single { it["kind"].asString == Fichiers.KIND_RESTORED }
        assertEquals(Fichiers.restoredName("minutes.md"), kept["name"].asString)
        assertEquals(1, kept["restored"].asInt); assertEquals(1, kept["unknown"].asInt); assertEquals("f1", kept["source"].asString)
        waitFor("the restored copy listed") { "Attached files: 2" in shown(t.window.decorView) }
        Screens.tap(t.window.decorView, "Attached files: 2")
        waitFor("the list") { Fixtures.alert().let { it.isShowing && it.listView?.adapter?.count == 2 } }
        val list = Fixtures.alert().listView.adapter
        assertTrue((0 until list.count).any { list.getItem(it).toString().startsWith("minutes (noms remis).md\n") })
    }
}
