package systems.belvivio.app.audio

import android.content.Context
import android.widget.EditText
import com.google.android.material.chip.Chip
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.audio.PqWrap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.recorder.CardShareFlow
import systems.belvivio.app.recorder.RecordingDetailActivity
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.vault.ConfidentialMark
import systems.belvivio.app.vault.Vault
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.settings.RecoveryKitActivity
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.audio.AudioEnvelope
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import systems.belvivio.app.Fixtures.pulled
import systems.belvivio.app.recorder.RecorderKeyBundle
import systems.belvivio.app.recorder.RecorderKeyVault
import systems.belvivio.app.recorder.RecorderTransferWorker
import systems.belvivio.app.stub.CardKeyMaker
import systems.belvivio.app.stub.RecorderRoutes
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.app.stub.StandIn

/** The checks of the key pieces that the key flows run: kits, served keys, recipients, uploads, exits. */
@RunWith(RobolectricTestRunner::class)
class KeyChecksTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val screens = mutableListOf<ActivityController<*>>()

    @After fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    /** The phone loses its keys. */
    private fun wipe() = app.getSharedPreferences("audio_keys", Context.MODE_PRIVATE).edit().clear().commit()

    private fun owner(public: String, fill: JsonObject.() -> Unit) = JsonObject().apply {
        addProperty("name", "owner"); addProperty("role", "owner"); addProperty("public", public); addProperty("decrypts", true); fill()
    }.also { AudioKeyRoutes.keys(server.store) += it }

    /** Types [code] in the kit screen (through its peer button when [peer]) and returns the texts of the dialog it ends on. */
    private fun restore(code: String, peer: Boolean): List<String> {
        val screen = Robolectric.buildActivity(RecoveryKitActivity::class.java).setup().also { screens += it }.get()
        if (peer) Screens.tap(screen.window.decorView, L.t(R.string.peer_kit_restore))
        Screens.first(screen.window.decorView, EditText::class.java).setText(code)
        Screens.tap(screen.window.decorView, L.t(R.string.recovery_kit_activity_restaurer))
        Screens.waitFor("the outcome") { ShadowDialog.getLatestDialog() != null }
        return Screens.texts(Screens.dialog())
    }

    @Test fun aPeerRestoreRefusesAKitThatDoesNotSignWithThePinnedRoot() {
        // The root's signing key vouches for another kit's key, and this phone pins that root on asking for its device key.
        val seed = AudioKeyVault(app).apply { create() }.signingSeed()!!
        val sign = Approvals.signingPublic(seed)
        wipe()
        val kit = AudioKeyVault(app).apply { create() }
        val code = kit.recoveryCode()!!
        val public = kit.ownerPublic!!
        owner(public) {
            addProperty("sign_public", sign)
            addProperty("binding", Approvals.sign(seed, Approvals.bindingMessage(AudioKeyRoutes.MEMBER, public, sign)))
        }
        wipe()
        assertTrue(PeerKey.ask(app) is PeerKey.Step.Waiting)
        val said = restore(code, peer = true)
        assertTrue(said.toString(), L.t(R.string.peer_kit_other_account) in said)
        assertTrue(AudioKeyVault(app).ownerPublic != public)
    }

    @Test fun aPeerRestoreKeepsThePeersOwnPqSeedAsTheFormerOne() {
        // The member root's kit, and a peer phone with keys of its own that pins that root on asking for its device key.
        val root = AudioKeyVault(app).apply { create() }
        val code = root.recoveryCode()!!
        val seed = root.signingSeed()!!
        val sign = Approvals.signingPublic(seed)
        val public = root.ownerPublic!!
        val rootPq = root.pqKid()
        owner(public) {
            addProperty("sign_public", sign)
            addProperty("binding", Approvals.sign(seed, Approvals.bindingMessage(AudioKeyRoutes.MEMBER, public, sign)))
        }
        wipe()
        val own = AudioKeyVault(app).apply { create() }.pqKid()
        assertTrue(PeerKey.ask(app) is PeerKey.Step.Waiting)
        val said = restore(code, peer = true)
        assertTrue(said.toString(), L.t(R.string.recovery_kit_activity_cle_restauree) in said)
        assertEquals(rootPq, AudioKeyVault(app).pqKid())
        assertEquals(own, AudioKeyVault(app).formerPqKid())
    }

    @Test fun aKitRestoreSkipsARevokedServedKey() {
        val stale = AudioEnvelope.b64u(AudioKeyVault(app).apply { create() }.pqPublic()!!)
        wipe()
        val vault = AudioKeyVault(app).apply { create() }
        val code = vault.recoveryCode()!!
        val pq = vault.pqKid()
        owner(vault.ownerPublic!!) { addProperty("status", "révoquée"); addProperty("pq_kem", "mlkem1024-p384"); addProperty("pq", stale) }
        wipe()
        val said = restore(code, peer = false)
        assertTrue(said.toString(), L.t(R.string.recovery_kit_activity_cle_restauree) in said)
        assertEquals(pq, AudioKeyVault(app).pqKid())
    }

    @Test fun aRecordingForMoreReadersThanTheCapIsSealedForTheCap() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        RecorderKeyVault.store(app, RecorderKeyBundle.parse(CardKeyMaker("8810A1B2C3D4E5F7", "bind-1").bundle()))
        AudioKeyVault(app).apply { create() }
            .confirmBox(AudioKeyRoutes.keys(server.store).single { it["name"].asString == "boite" }["public"].asString)
        // Nine assistants read this member's recordings, two of them under one name.
        (1..9).forEach { i ->
            AudioKeyRoutes.keys(server.store) += JsonObject().apply {
                addProperty("name", "agent-${minOf(i, 8)}"); addProperty("role", "agent")
                addProperty("public", AudioEnvelope.b64u(AudioEnvelope.publicOf(AudioEnvelope.newPrivateKey())))
            }
        }
        pulled(app, "8810A1B2C3D4E5F7", 1_765_000_000L, 250, 3)
        StandIn.online(app)
        assertEquals(ListenableWorker.Result.success(), runBlocking {
            TestListenableWorkerBuilder<RecorderTransferWorker>(app)
                .setInputData(workDataOf("action" to RecorderTransferWorker.ACTION_SEND, "retry" to true)).build().doWork()
        })
        val readers = RecorderRoutes.uploads(server.store).values.single().metadata["envelope"].asJsonObject["recipients"].asJsonArray
            .map { it.asJsonObject["name"].asString }.distinct()
        assertEquals(readers.toString(), AudioCatchUp.MAX_RECIPIENTS, readers.size)
        assertEquals(listOf("rivoli", "moi"), readers.take(2))
    }

    @Test fun aRefusedPqKeyUploadRecordsTheKeyTheConclaveHolds() {
        val held = AudioEnvelope.b64u(AudioKeyVault(app).apply { create() }.pqPublic()!!)
        wipe()
        val vault = AudioKeyVault(app).apply { create() }
        val uploader = IntranetUploader(server.baseUrl, signedIn.device.token, "0.1.480")
        KeyPass(app).run(uploader, vault)
        // The Conclave now reads PQ keys, lists the root without its PQ part and holds another PQ key for it.
        AudioKeyRoutes.keys(server.store).single { it["role"].asString == "owner" }.apply { remove("pq"); remove("pq_kem") }
        server.store.extra["pq_pins"] = mapOf(vault.ownerPublic!! to held)
        server.store.extra["kems"] = JsonArray().apply { add("mlkem1024-p384") }
        KeyPass(app).run(uploader, vault)
        assertEquals(PqWrap.kid(AudioEnvelope.unb64u(held)), PqPinned.served(app))
        assertTrue(PqPinned.blocked(app, vault))
    }

    @Test fun anExitWhoseContentDoesNotMatchItsPrintIsRefused() {
        val vault = AudioKeyVault(app).apply { create() }
        Fixtures.sealedRecording(server, "r9", vault.ownerPublic!!, "Kickoff", "Card")
        val fast = JsonObject().apply { addProperty("title", "Kickoff"); add("segments", JsonArray()) }
        fun exit(what: String, print: String) = JsonObject().apply {
            addProperty("sortie", true); addProperty("what", what); addProperty("empreinte", print)
            add("ref", JsonObject().apply { addProperty("recording", "r9"); addProperty("objet", "fast") })
        }.also { RecordingRoutes.detail(server.store, "r9").exits += it }
        exit("Sent as it was", Rescope.jsonSha(fast))
        exit("Sent, then changed", Rescope.jsonSha(JsonObject().apply { addProperty("title", "Other") }))
        val detail = Robolectric.buildActivity(RecordingDetailActivity::class.java, RecordingDetailActivity.intent(app, "r9")).setup().also { screens += it }.get()
        fun unfolded(what: String): List<String> {
            Screens.waitFor("the exit") { Screens.find(detail.window.decorView, what) != null }
            Screens.tap(detail.window.decorView, what)
            Screens.waitFor("its text") { ShadowDialog.getLatestDialog()?.isShowing == true && Screens.find(Screens.dialog(), what) != null }
            return Screens.texts(Screens.dialog()).also { ShadowDialog.getLatestDialog().dismiss() }
        }
        assertTrue(unfolded("Sent as it was").any { "Kickoff" in it })
        assertTrue(unfolded("Sent, then changed").none { "Kickoff" in it })
    }

    @Test fun theHomePublishesThePhonesTextKeyThatACardShareThenPicks() {
        AudioKeyVault(app).apply { create() }
        val me = server.store.members.first()
        screens += Fixtures.launch(app)
        Screens.waitFor("the text key on my member entry") { me["texte"]?.asBoolean == true }
        assertEquals(AudioKeyVault(app).ownerPublic, me["public"].asString)
        assertTrue(CardShareFlow.recipient(app, me["id"].asString).step != Approvals.Step.REFUSED)
    }

    @Test fun theTranscriptsShareRefusedAsConfidentialOffersToTakeTheMarkOff() {
        Vault.lock()
        val home = Fixtures.launch(app).also { screens += it }.get()
        Screens.waitFor("the card") { Screens.find(home.body, "Budget review") != null }
        Screens.tap(home.body, "Budget review")
        val t = Robolectric.buildActivity(TranscriptActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { screens += it }.get()
        Screens.waitFor("the actions") { Screens.find(t.window.decorView, t.getString(R.string.transcript_activity_actions)) != null }
        Screens.tap(t.window.decorView, t.getString(R.string.transcript_activity_actions))
        Fixtures.pick(L.t(R.string.group_sheets_partager_avec))
        val bruno = { Screens.views(Screens.dialog()).firstOrNull { it is Chip && it.text.startsWith("Bruno Keller") } }
        Screens.waitFor("the members") { bruno() != null }
        // Marked confidential from another device meanwhile.
        server.store.recordings["r1"]!!.addProperty("confidential", true)
        bruno()!!.performClick()
        Screens.tap(Screens.dialog(), t.getString(R.string.main_activity_partager))
        repeat(2) { Screens.first(Screens.dialog(), EditText::class.java).setText("2580"); Fixtures.settle(100) { true } }
        Screens.waitFor("the refusal's choices") { Screens.find(Screens.dialog(), ConfidentialMark.UNMARK_ACTION) != null }
    }
}
