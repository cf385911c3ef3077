package systems.belvivio.app.notes

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.stub.VaultRoutes

/** Vault templates: an instruction is read, kept sealed as a template, applied, renamed and deleted. */
@RunWith(RobolectricTestRunner::class)
class CoffreTemplatesTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context = signedIn.app
    private val server = signedIn.server

    @Before fun setUp() {
        VaultRoutes.reader(server, "moi", AudioKeyVault(app).apply { create() }.ownerPublic!!)
    }

    @Test fun saveApplyRenameDelete() {
        val flow = CoffreFileFlow(app)
        val (reading, error) = flow.interpret("Pseudonymiser la colonne Nom", CoffreFiles.Kind.PSEUDONYMISED, listOf("Nom", "Ville"))
        assertEquals(null, error)
        val (saved, failure) = flow.saveTemplate("Mes fiches", "Pseudonymiser la colonne Nom", reading!!.rules, reading.kind)
        assertEquals(null, failure)

        val listed = flow.templates()
        assertEquals(0, listed.unreadable)
        val t = listed.list!!.single()
        assertEquals(saved.id, t.id)
        assertEquals("Mes fiches", t.name)

        val (made, _) = flow.apply("Nom;Ville\nAlice Martin;Lyon", t.rules, t.kind, t.id, "fiches.csv")
        assertTrue(made!!.columns.flatten().any { it.column == "Nom" })

        val (code, renamed, _) = flow.renameTemplate(t, "Fiches clients")
        assertEquals(200, code)
        assertEquals("Fiches clients", flow.templates().list!!.single().name)
        assertEquals(409, flow.renameTemplate(t, "Stale").first)
        assertEquals(200, flow.deleteTemplate(renamed!!).first)
        assertTrue(flow.templates().list!!.isEmpty())
    }
}
