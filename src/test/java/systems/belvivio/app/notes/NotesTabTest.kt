package systems.belvivio.app.notes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** Knowledge bases: a base lists its notes, a note opens, is edited and saved (or held in conflict), reverted. */
@RunWith(RobolectricTestRunner::class)
class NotesTabTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val api get() = NotesApi(AppSettings(app))

    @Before fun setUp() {
        KeystoreStandIn.install()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
    }
    @After fun stop() = server.stop()


    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T : Activity> open(cls: Class<T>, path: String? = null): T = Robolectric.buildActivity(cls,
        Intent(app, cls).putExtra(NotesScreen.EXTRA_BASE, "notes").apply { path?.let { putExtra(NotesScreen.EXTRA_PATH, it) } },
    ).setup().get()

    @Test fun listOpenEditSaveConflictRevert() {
        val first = api.send(NoteDrafts.Draft("notes", "Réunion.md", "> Ordre du jour", null, true)).version!!

        val base = open(BaseActivity::class.java)
        waitFor("the base lists the note") { "Réunion" in texts(base.window.decorView) }

        val note = open(NoteActivity::class.java, "Réunion.md")
        waitFor("the note shows its body") { "Ordre du jour" in texts(note.window.decorView) }

        // Edited here and sent through the outbox.
        val edit = open(NoteEditActivity::class.java, "Réunion.md")
        waitFor("the editor holds the text") { "> Ordre du jour" in texts(edit.window.decorView) }
        NotesStore.drafts(app).save(NoteDrafts.Draft("notes", "Réunion.md", "> Ordre du jour modifié", first, false))
        NoteOutbox.flush(app)
        waitFor("the draft is sent") { NotesStore.drafts(app).get("notes", "Réunion.md") == null }
        val second = api.note("notes", "Réunion.md").value!!
        assertEquals("> Ordre du jour modifié", second.markdown)

        // A draft written against the first version meets the second one: held as a conflict.
        NotesStore.drafts(app).save(NoteDrafts.Draft("notes", "Réunion.md", "> autre", first, false))
        NoteOutbox.flush(app)
        waitFor("the conflict is held") { NotesStore.drafts(app).get("notes", "Réunion.md")?.state == NoteDrafts.State.CONFLICT }
        assertEquals(second.version, NotesStore.drafts(app).get("notes", "Réunion.md")!!.current)

        assertEquals(2, api.history("notes", "Réunion.md").value!!.size)
        assertEquals(null, api.revert("notes", "Réunion.md", first).error)
        assertEquals("> Ordre du jour", api.note("notes", "Réunion.md").value!!.markdown)
        assertEquals(null, api.delete("notes", "Réunion.md", null).error)
        assertTrue(api.tree("notes").value!!.entries.isEmpty())
    }

    /** Text typed while the editor reads the note is kept when the Conclave answers with a newer version. */
    @Test fun typedTextStaysWhenTheNoteIsNewerOnTheConclave() {
        val first = api.send(NoteDrafts.Draft("notes", "Plan.md", "First plan", null, true)).version!!
        val idle = systems.belvivio.app.ui.Pending.inFlight // calls that earlier screens left unanswered
        open(NoteActivity::class.java, "Plan.md")
        waitFor("the viewer keeps the note") { NotesStore.note(app, "notes", "Plan.md") != null && systems.belvivio.app.ui.Pending.inFlight <= idle }
        api.send(NoteDrafts.Draft("notes", "Plan.md", "Second plan", first, false))
        val answer = java.util.concurrent.CountDownLatch(1)
        server.beforeAnswer = { if (it.startsWith("GET ") && it.endsWith("/notes/Plan.md")) answer.await(60, java.util.concurrent.TimeUnit.SECONDS) }
        val edit = open(NoteEditActivity::class.java, "Plan.md")
        val body = systems.belvivio.app.pairing.Screens.views(edit.window.decorView).filterIsInstance<android.widget.EditText>().single()
        assertEquals("First plan", body.text.toString())
        body.setText("First plan, with my changes")
        answer.countDown()
        waitFor("the editor's read answered") { systems.belvivio.app.ui.Pending.inFlight <= idle }
        assertEquals("First plan, with my changes", body.text.toString())
    }
}
