package systems.belvivio.app.membres

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.devices.AddDeviceActivity
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.alert
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.pairing.Screens.dialog as dialogRoot
import systems.belvivio.app.pairing.Screens.views as all
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.stub.MembersRoutes
import systems.belvivio.app.stub.NoticesRoutes
import systems.belvivio.app.sync.ConclaveSync
import systems.belvivio.audio.AudioEnvelope

/** AI assistants: connect by pairing link and approve with a sealed scope; refuse by deep link; the assistant's sheet. */
@RunWith(RobolectricTestRunner::class)
class AssistantsTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val state get() = MembersRoutes.state(server)

    private val screens = mutableListOf<ActivityController<*>>()

    @Before fun setUp() {
        AudioKeyVault(app).create()
    }

    @After fun close() = screens.asReversed().forEach { it.pause().stop().destroy() }

    /** The assistants screen as a user connects one: the launcher's home, Account, Devices, "Add a device", Assistant. */
    private fun connectFromLauncher(): AssistantsActivity {
        val home = Fixtures.launch(app).also { screens += it }.get()
        home.findViewById<View>(R.id.nav_settings).performClick()
        val pages = home.findViewById<View>(R.id.mainPages)
        tap(pages, L.t(R.string.main_activity_appareils))
        all(pages).first { it.contentDescription == L.t(R.string.recovery_kit_ajouter_appareil) }.performClick()
        val add = Fixtures.next(home, AddDeviceActivity::class.java, screens)
        tap(add.window.decorView, L.t(R.string.add_device_activity_assistant))
        return Fixtures.next(add, AssistantsActivity::class.java, screens)
    }

    private fun settle(done: () -> Boolean) = Fixtures.settle(100, done)
    private fun text(root: View, t: String) = all(root).filterIsInstance<TextView>().lastOrNull { it.text.toString() == t }
    private fun tap(root: View, t: String) {
        var v: View = text(root, t)!!
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        settle { true }
    }

    private fun computerKey(): String {
        val seed = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
        return AudioEnvelope.b64u(ByteArray(32).also { X25519.generatePublicKey(seed, 0, it, 0) })
    }

    private fun chip(label: String) = all(dialogRoot()).filterIsInstance<Chip>().last { it.text == label }

    @Test fun pairingLinkThenApproveWithSealedScope() {
        val page = connectFromLauncher()
        settle { state.pairings.isNotEmpty() }
        MembersRoutes.computerOpens(server, state.pairings.single()["id"].asString, "Desk assistant", computerKey())
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(dialogRoot(), "Allow") != null } == true }
        // The scope is chosen in the approval: the rest anonymised.
        chip(MembresApi.versionLabel("anonymise")).performClick()
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.assistants.isNotEmpty() }
        val a = state.assistants.single()
        assertEquals("Desk assistant", a["original_name"].asString)
        assertTrue(state.logins.isEmpty())
        // The scope travels sealed, and this phone opens it again.
        assertEquals("anonymise", TextKeys(app).scopeOfSealed(a.getAsJsonObject("portee_scellee"))!!.autres)
        // Its row says what it reads, opened on this phone.
        systems.belvivio.app.pairing.Screens.waitFor("what it reads on its row") { all(page.window.decorView).any { it is TextView && it.text.endsWith("\nfull for Private life · anonymised for the rest") } }
    }

    /** A pairing link no computer opens is withdrawn from the Conclave once the screen stops waiting. */
    @Test fun unansweredPairingLinkIsWithdrawn() {
        connectFromLauncher()
        settle { state.pairings.isNotEmpty() }
        val id = state.pairings.single()["id"].asString
        Fixtures.settle(3_000) { state.pairings.isEmpty() }
        assertTrue(server.log.any { it == "DELETE /api/conclave/members/me/assistants/pairings/$id" })
    }

    @Test fun deepLinkThenRefuse() {
        val code = MembersRoutes.computerOpens(server, "pair-x", "Laptop assistant", computerKey())
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("conclave://assistant?c=$code")).setClass(app, AssistantsActivity::class.java)
        Robolectric.buildActivity(AssistantsActivity::class.java, link).setup()
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(dialogRoot(), "Refuse") != null } == true }
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle { state.logins.isEmpty() }
        assertTrue(state.logins.isEmpty())
        assertTrue(state.assistants.isEmpty())
    }

    /** A connection waiting for an answer opens when the screen reads its assistants, once. */
    @Test fun waitingConnectionOpensOnTheScreen() {
        MembersRoutes.computerOpens(server, "pair-y", "Laptop assistant", computerKey())
        Robolectric.buildActivity(AssistantsActivity::class.java).setup().also { screens += it }
        systems.belvivio.app.pairing.Screens.waitFor("the waiting connection") { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(dialogRoot(), "Refuse") != null } == true }
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        systems.belvivio.app.pairing.Screens.waitFor("the refusal") { state.logins.isEmpty() }
    }

    /** The assistants screen on an active assistant, "Desk assistant", that read [read] (sealed [scope] for this phone); its sheet open. */
    private fun sheetOf(vararg read: String, scope: AccessKeys.Portee? = null): AssistantsActivity {
        val public = AudioEnvelope.unb64u(computerKey())
        state.assistants += JsonObject().apply {
            addProperty("id", "cak_1"); addProperty("nom", "Desk assistant"); addProperty("original_name", "Desk assistant")
            addProperty("public", AudioEnvelope.b64u(public)); addProperty("etat", "active")
            scope?.let { add("portee_scellee", AccessKeys.sealScope(it, public, public, "moi", AudioEnvelope.unb64u(AudioKeyVault(app).ownerPublic!!))) }
            add("reads", JsonArray().apply { add(JsonObject().apply {
                addProperty("to", "2026-01-02T10:00:00Z"); add("recordings", JsonArray().apply { read.forEach { add(it) } })
            }) })
            add("ouvre", JsonObject().apply { addProperty("complete", 2) })
        }
        val page = Robolectric.buildActivity(AssistantsActivity::class.java).setup().get()
        settle { text(page.window.decorView, "Desk assistant") != null }
        tap(page.window.decorView, "Desk assistant")
        return page
    }

    @Test fun sheetJournalRenameAskDurationsDisconnect() {
        val page = sheetOf("r1", "r2")
        val root = page.window.decorView
        // The journal of reads, and the open counts by version.
        val read = L.t(systems.belvivio.app.R.string.assistant_activity_enregistrements, 2).replaceFirstChar { it.titlecase() }
        settle { text(dialogRoot(), read) != null }
        assertNotNull(text(dialogRoot(), read))
        assertTrue(all(dialogRoot()).filterIsInstance<TextView>().any { it.text.endsWith("2 " + L.t(systems.belvivio.app.R.string.access_keys_complete)) })

        // When it wants to read: ask for the budget theme only.
        tap(dialogRoot(), ReadRequests.Texts.MODE)
        pick(L.t(R.string.assistants_activity_par_theme))
        val budget = { alert().listView?.adapter?.let { l -> (0 until l.count).firstOrNull { l.getItem(it) == "budget" } } }
        settle { budget() != null }
        val themes = alert().listView
        themes.performItemClick(themes, budget()!!, 0)
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        systems.belvivio.app.pairing.Screens.waitFor("budget only") { state.assistants.single()["ask_themes"]?.toString() == "[\"budget\"]" && Fixtures.answered(page) }

        tap(root, "Desk assistant")
        tap(dialogRoot(), "Rename the assistant")
        all(dialogRoot()).filterIsInstance<EditText>().single().setText("Office helper")
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.assistants.single()["nom"].asString == "Office helper" && text(root, "Office helper") != null }
        assertEquals("Office helper", state.assistants.single()["nom"].asString)

        tap(root, "Access duration")
        pick(Assistants.dureeLabel(7))
        settle { state.reglages["duree_jours"].asInt == 7 }
        assertEquals(7, state.reglages["duree_jours"].asInt)
        tap(root, "Longest access for members")
        pick(Assistants.dureeLabel(30))
        settle { state.reglages["max_jours"].asInt == 30 }
        assertEquals(30, state.reglages["max_jours"].asInt)

        tap(root, "Office helper")
        tap(dialogRoot(), "Disconnect")
        settle { state.assistants.single()["etat"].asString == "révoquée" }
        assertEquals("révoquée", state.assistants.single()["etat"].asString)
    }

    /** A disconnected assistant's row says so once the Conclave has taken the disconnection. */
    @Test fun disconnectedAssistantRowSaysDisconnected() {
        val page = sheetOf()
        tap(dialogRoot(), "Disconnect")
        systems.belvivio.app.pairing.Screens.waitFor("the disconnection taken") { state.assistants.single()["etat"].asString == "révoquée" && Fixtures.answered(page) }
        assertNotNull(all(page.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.endsWith(L.t(R.string.assistants_deconnecte)) })
    }

    /** A rule for when it reads that the Conclave does not take (it no longer knows the assistant): the rule kept, and the reason. */
    @Test fun refusedAskRuleSaysTheRuleKeptAndWhy() {
        val page = sheetOf()
        state.assistants.clear()
        tap(dialogRoot(), ReadRequests.Texts.MODE)
        pick(ReadRequests.Texts.ASK)
        systems.belvivio.app.pairing.Screens.waitFor("the refusal") { text(page.window.decorView, "Desk assistant keeps its rule “Allow all”: Available after a conclave update") != null }
    }

    /** An instruction on a theme of what it reads is worded as one in the scope's editor. */
    @Test fun themeInstructionReadsAsOne() {
        sheetOf(scope = AccessKeys.Portee(themes = mapOf("budget" to AccessKeys.CONSIGNE), consignes = mapOf("budget" to "Only the totals")))
        settle { text(dialogRoot(), "What it reads")?.let { t -> generateSequence<View>(t) { it.parent as? View }.any { it.hasOnClickListeners() } } == true }
        tap(dialogRoot(), "What it reads")
        assertNotNull(text(dialogRoot(), "Instruction: Only the totals"))
    }

    /** A read's own notification, posted by a sync pass, opens that read's sheet. */
    @Test fun readNotificationOpensItsSheet() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        NoticesRoutes.add(server, JsonObject().apply {
            addProperty("id", "n3"); addProperty("kind", "assistant_read"); addProperty("access", "cak_1"); addProperty("assistant", "Claude on the Laptop")
            addProperty("active", true); add("recordings", JsonArray().apply { add("r1"); add("r2") })
        })
        ConclaveSync.runNow(app)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        systems.belvivio.app.pairing.Screens.waitFor("the read's notification") { notices.getNotification(AssistantReadsSheet.idOf("n3")) != null }
        Robolectric.buildActivity(AssistantsActivity::class.java, shadowOf(notices.getNotification(AssistantReadsSheet.idOf("n3")).contentIntent).savedIntent).setup().also { screens += it }
        systems.belvivio.app.pairing.Screens.waitFor("the read's sheet") { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(dialogRoot(), "Claude on the Laptop read 2 recordings") != null } == true }
    }

    /** The journal names a recording read by the title this phone opened from the launcher's list. */
    @Test fun journalNamesTheRecordingsItRead() {
        Fixtures.sealedRecording(server, "r4", AudioKeyVault(app).ownerPublic!!, "Roof", "Roof repair plan")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val home = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        settle { SealedTitles.load(app)["r4"] != null }
        sheetOf("r4")
        settle { text(dialogRoot(), L.quote("Roof repair plan")) != null }
        assertNotNull(text(dialogRoot(), L.quote("Roof repair plan")))
        home.pause().stop().destroy()
    }

    /** My assistant is listed with the computer it runs on; another member's, under the Conclave's, with that member. */
    @Test fun assistantsOfTheConclaveAndTheirComputer() {
        state.assistants += JsonObject().apply {
            addProperty("id", "cak_b"); addProperty("nom", "Bruno's helper"); addProperty("public", computerKey()); addProperty("etat", "active"); addProperty("member", "m2")
        }
        val code = MembersRoutes.computerOpens(server, "pair-z", "Desk assistant", computerKey(), machine = "Studio PC")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("conclave://assistant?c=$code")).setClass(app, AssistantsActivity::class.java)
        val page = Robolectric.buildActivity(AssistantsActivity::class.java, link).setup().also { screens += it }.get()
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(dialogRoot(), "Allow") != null } == true }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        systems.belvivio.app.pairing.Screens.waitFor("both assistants") {
            val root = page.window.decorView
            text(root, "Desk assistant · Studio PC") != null && text(root, L.t(R.string.assistants_du_conclave)) != null && text(root, "Bruno Keller") != null
        }
    }

    /** An access key's scope changed from the assistant's sheet: sealed again for the assistant, and readable here. */
    @Test fun changeWhatItReads() {
        server.store.tags += com.google.gson.JsonObject().apply { addProperty("name", "serveur de la maison") }
        val public = computerKey()
        val page = connectFromLauncher()
        settle { state.pairings.isNotEmpty() }
        MembersRoutes.computerOpens(server, state.pairings.single()["id"].asString, "Desk assistant", public)
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(dialogRoot(), "Allow") != null } == true }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.assistants.isNotEmpty() && text(page.window.decorView, "Desk assistant") != null }
        val sealed = { state.assistants.single().getAsJsonObject("portee_scellee") }
        val before = TextKeys(app).scopeOfSealed(sealed())!!
        val wanted = AccessKeys.VERSIONS.first { it != before.autres }

        tap(page.window.decorView, "Desk assistant")
        // The row takes its click once the scope is read: on the row, above the label's own line.
        settle { text(dialogRoot(), "What it reads")?.let { t -> generateSequence<View>(t) { it.parent as? View }.any { it.hasOnClickListeners() } } == true }
        tap(dialogRoot(), "What it reads")
        // The editor: the rest's version, then a theme found by its name, with its own version.
        val editor = alert()
        chip(MembresApi.versionLabel(wanted)).performClick()
        tap(dialogRoot(), "Add a theme")
        settle { ShadowDialog.getLatestDialog() is BottomSheetDialog && text(dialogRoot(), "budget") != null }
        // Folded words, in any order, as the options filter reads them.
        all(dialogRoot()).filterIsInstance<EditText>().single().setText("serv ma")
        assertTrue(text(dialogRoot(), "serveur de la maison") != null)
        all(dialogRoot()).filterIsInstance<EditText>().single().setText("hir")
        assertEquals(null, text(dialogRoot(), "budget"))
        tap(dialogRoot(), "hiring")
        pick(MembresApi.versionLabel("anonymise"))
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val old = sealed()
        settle { sealed() !== old }
        // The new scope is sealed for the assistant's key and still opens on this phone.
        val opened = TextKeys(app).scopeOfSealed(sealed())!!
        assertEquals(wanted, opened.autres)
        assertEquals("anonymise", opened.themes["hiring"])
    }

    /** A former access (an MCP token still in force) is disconnected once confirmed. */
    @Test fun formerAccessDisconnected() {
        AccessRoutes.state(server).mcpTokens += JsonObject().apply { addProperty("id", "mcp-1"); addProperty("name", "Old laptop"); addProperty("created_at", "2026-01-02T10:00:00Z") }
        val page = Robolectric.buildActivity(AssistantsActivity::class.java).setup().also { screens += it }.get()
        settle { text(page.window.decorView, "Old laptop") != null }
        assertNotNull(text(page.window.decorView, L.t(R.string.assistants_anciens_acces)))
        tap(page.window.decorView, "Old laptop")
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        systems.belvivio.app.pairing.Screens.waitFor("the former access disconnected") { AccessRoutes.state(server).mcpTokens.single().has("revoked_at") && text(page.window.decorView, "Old laptop") == null }
    }
}
