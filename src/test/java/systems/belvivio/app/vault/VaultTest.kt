package systems.belvivio.app.vault

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.membres.Assistants
import systems.belvivio.app.notes.Coffre
import systems.belvivio.app.notes.CoffreFiles
import systems.belvivio.app.notes.CoffreFlow
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.MembersRoutes
import systems.belvivio.app.stub.VaultRoutes

/** The vault: the Conclave code with its back-off, a recording marked confidential, undone, and listed on the confidential screen, and the vault tab's search. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()


    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun codeIsCheckedWithBackOff() {
        Vault.setPin(app, "4821")
        repeat(4) { assertEquals(Vault.Check.Wrong(0), Vault.checkPin(app, "0000", now = 1_000L)) }
        assertEquals(Vault.Check.Wrong(30_000), Vault.checkPin(app, "0000", now = 1_000L))
        // Even the right code waits out the delay.
        assertEquals(Vault.Check.Wait(20_000), Vault.checkPin(app, "4821", now = 11_000L))
        assertEquals(Vault.Check.Ok, Vault.checkPin(app, "4821", now = 31_001L))
    }

    /** Signs in to the stand-in, this phone's own key the vault's reader. */
    private fun signIn() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        L.init(app)
        KeystoreStandIn.install()
        VaultRoutes.reader(server, "moi", AudioKeyVault(app).apply { create() }.ownerPublic!!)
    }

    /** The home from the launcher on its vault tab, the vault open. */
    private fun vaultTab(): ActivityController<MainActivity> {
        Vault.setPin(app, "4821")
        Vault.unlock()
        // The tab is picked before the screen starts: CoffrePage registers its result launcher when built.
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)).create()
        screen.get().findViewById<View>(R.id.nav_vault).performClick()
        return screen.start().postCreate(null).resume().visible()
    }

    @Test fun vaultTabSearchAsksTheServerWithTheNotesKeys() {
        signIn()
        assertEquals(null, CoffreFlow(app).save(Coffre.Note(Coffre.newId(), "Dossier Durand", "Le rendez-vous est vendredi.", "2026-01-01T00:00:00Z")).error)
        val home = vaultTab().get()
        val hint = L.t(R.string.coffre_page_rechercher_dans_coffre_fort_avance)
        val search = { Screens.views(home.window.decorView).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint } }
        settle { "Dossier Durand" in texts(home.window.decorView) && search() != null }
        search()!!.setText("vendredi")
        settle { server.log.any { it == "POST /api/conclave/vault/unseal" } }
        settle { "Dossier Durand" in texts(home.window.decorView) }
        assertTrue(server.log.any { it == "POST /api/conclave/vault/unseal" })
        assertTrue("Dossier Durand" in texts(home.window.decorView))
    }

    /** A reviewed version of a vault file given to an assistant for one of the offered durations, from the vault tab. */
    @Test fun givesAReviewedVersionToAnAssistant() {
        signIn()
        MembersRoutes.state(server).assistants += JsonObject().apply {
            addProperty("id", "cak_1"); addProperty("nom", "Desk assistant"); addProperty("public", "k"); addProperty("etat", "active")
        }
        val file = JsonObject().apply {
            addProperty("id", "f1"); addProperty("mime", "text/plain"); addProperty("ext", "txt"); addProperty("version", "f1")
            addProperty("updated_at", "2026-01-01T00:00:00Z"); addProperty("grants", 0)
            add("versions", JsonObject().apply { add("pseudonymised", JsonObject().apply { addProperty("version", "v1"); addProperty("verified", true) }) })
        }
        VaultRoutes.state(server).files["f1"] = file
        val screen = vaultTab()
        val home = screen.get()
        val unnamed = L.t(R.string.coffre_files_section_nom_illisible_sur_ce_telephone)
        settle { unnamed in texts(home.window.decorView) }
        Screens.tap(home.window.decorView, unnamed)
        Screens.tap(Screens.dialog(), "Give to an assistant · " + CoffreFiles.Kind.PSEUDONYMISED.label)
        settle { Screens.find(Screens.dialog(), "Desk assistant") != null }
        Screens.tap(Screens.dialog(), "Desk assistant")
        Fixtures.pick(Assistants.dureeLabel(7))
        // The stand-in counts the grant before it lists it: the test waits for the list.
        settle { file.getAsJsonArray("given")?.size() == 1 }
        assertEquals(1, file["grants"].asInt)
        val given = file.getAsJsonArray("given").single().asJsonObject
        assertEquals("cak_1", given["assistant"].asString)
        assertEquals("pseudonymised", given["kind"].asString)
        val days = Duration.between(Instant.now(), Instant.parse(given["until"].asString)).toHours() / 24.0
        assertEquals(7.0, days, 0.1)
        screen.pause().stop().destroy()
    }

    /** A pseudonymised version of a vault file, opened on this phone, shows the names its sealed map puts back. */
    @Test fun aPseudonymisedFileOpensWithItsNames() {
        signIn()
        val me = listOf("moi" to systems.belvivio.audio.AudioEnvelope.unb64u(AudioKeyVault(app).ownerPublic!!))
        VaultRoutes.state(server).files["f1"] = JsonObject().apply {
            addProperty("id", "f1"); addProperty("mime", "text/plain"); addProperty("ext", "txt"); addProperty("version", "f1")
            addProperty("updated_at", "2026-01-01T00:00:00Z"); addProperty("grants", 0)
            add("versions", JsonObject().apply { add("pseudonymised", JsonObject().apply { addProperty("version", "v1"); addProperty("verified", true) }) })
        }
        VaultRoutes.state(server).versions["f1/pseudonymised"] = JsonObject().apply {
            add("sealed", AccessKeys.seal("{\"text\":\"⟦A-1⟧ signs, ⟦B-2⟧ too\"}".toByteArray(), me, CoffreFiles.versionRef("f1", CoffreFiles.Kind.PSEUDONYMISED)))
            add("map_sealed", AccessKeys.seal("{\"⟦A-1⟧\":{\"name\":\"Durand\"}}".toByteArray(), me, CoffreFiles.mapRef("f1")))
        }
        val screen = vaultTab()
        val home = screen.get()
        val unnamed = L.t(R.string.coffre_files_section_nom_illisible_sur_ce_telephone)
        settle { unnamed in texts(home.window.decorView) }
        Screens.tap(home.window.decorView, unnamed)
        Screens.tap(Screens.dialog(), L.t(R.string.coffre_files_section_ouvrir) + " · " + CoffreFiles.Kind.PSEUDONYMISED.label)
        Screens.waitFor("the names put back") { app.cacheDir.walk().any { it.isFile && "Durand signs, ⟦B-2⟧ too" == it.readText() } }
        screen.pause().stop().destroy()
    }

    @Test fun markConfidentialUndoAndList() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        Vault.setPin(app, "4821")
        Vault.unlock()
        val screen = Robolectric.buildActivity(ConfidentialActivity::class.java).setup().get()
        var answer: String? = "pending"
        ConfidentialMark.send(screen, ConfidentialMark.key("r1"), "r1", true) { answer = it }
        settle { answer != "pending" }
        assertEquals(null, answer)
        assertTrue(server.store.recordings["r1"]!!["confidential"].asBoolean)
        assertTrue(ConfidentialMark.key("r1") in Vault.marked(app))

        // The confidential screen lists it.
        val listed = Robolectric.buildActivity(ConfidentialActivity::class.java).setup().get()
        settle { texts(listed.window.decorView).contains("Budget review") }
        assertTrue(texts(listed.window.decorView).contains("Budget review"))

        answer = "pending"
        ConfidentialMark.send(screen, ConfidentialMark.key("r1"), "r1", false) { answer = it }
        settle { answer != "pending" }
        assertFalse(server.store.recordings["r1"]!!["confidential"].asBoolean)
        assertFalse(ConfidentialMark.key("r1") in Vault.marked(app))
    }

    /** The vault tab's add button never covers the page's last row: scrolled to the end, the row shows above it or the button steps aside. */
    @Test fun theAddButtonLeavesTheLastRowClear() {
        signIn()
        (1..9).forEach { assertEquals(null, CoffreFlow(app).save(Coffre.Note(Coffre.newId(), "Dossier $it", "Rendez-vous.", "2026-01-0${it}T00:00:00Z")).error) }
        val home = vaultTab().get()
        val add = L.t(R.string.coffre_page_ajouter_coffre_fort_avance)
        settle { (1..9).all { "Dossier $it" in texts(home.window.decorView) } && Screens.find(home.window.decorView, add) != null }
        var page: View = Screens.find(home.window.decorView, "Dossier 1")!!
        while (page !is androidx.core.widget.NestedScrollView) page = page.parent as View
        page.scrollTo(0, 100_000)
        val rows = Screens.views(page).filter { it is TextView && it.isShown && it.height > 0 }.toList()
        val fab = Screens.find(home.window.decorView, add)!!.let { var v: View = it; while (!v.isClickable) v = v.parent as View; v }
        val y = { v: View -> IntArray(2).also(v::getLocationInWindow)[1] }
        val clear = { !fab.isShown || rows.all { y(it) + it.height <= y(fab) || y(it) >= y(fab) + fab.height } }
        settle(done = clear)
        assertTrue(clear())
    }
}
