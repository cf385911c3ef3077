package systems.belvivio.app.notes

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.stub.VaultRoutes

/** Sealed notes: added and edited sealed on this phone, listed opened, searched with handed-over keys. */
@RunWith(RobolectricTestRunner::class)
class CoffreNotesTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context = signedIn.app
    private val server = signedIn.server

    @Before fun setUp() {
        VaultRoutes.reader(server, "moi", AudioKeyVault(app).apply { create() }.ownerPublic!!)
    }

    @Test fun addEditListAndSearch() {
        val flow = CoffreFlow(app)
        val note = Coffre.Note(Coffre.newId(), "Dossier Durand", "Le rendez-vous est jeudi.", "2026-01-01T00:00:00Z")
        assertNull(flow.save(note).error)
        val listed = flow.list().notes.single()
        assertEquals("Le rendez-vous est jeudi.", listed.markdown)
        // The stored body is sealed: the conclave never sees the text.
        assertTrue("jeudi" !in VaultRoutes.state(server).notes.values.single().toString())

        assertNull(flow.save(listed.copy(markdown = "Le rendez-vous est vendredi.")).error)
        // Saving from the old version again is refused: a newer version is on the conclave.
        assertTrue(flow.save(listed.copy(markdown = "autre")).error != null)

        val (hits, error) = flow.unsealSearch("vendredi")
        assertNull(error)
        assertEquals("Dossier Durand", hits.single().first.title)
        assertTrue(flow.unsealSearch("jeudi").first.isEmpty())
    }
}
