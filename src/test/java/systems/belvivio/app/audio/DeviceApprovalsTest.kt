package systems.belvivio.app.audio

import android.app.NotificationManager
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.notices.NoticeOpen
import systems.belvivio.app.notices.NoticeTarget
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.vault.Vault
import systems.belvivio.audio.AudioEnvelope

/** The owner phone approves another device's key request (certificate) and refuses one, each from its notice; approves an unlock from its notice, behind the vault code; and refuses a member's request for the Conclave key from its notice. */
@RunWith(RobolectricTestRunner::class)
class DeviceApprovalsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val member = AudioKeyRoutes.MEMBER
    private lateinit var uploader: IntranetUploader
    private lateinit var vault: AudioKeyVault

    @Before fun owner() {
        KeystoreStandIn.install()
        val device = server.issueToken()
        AppSettings(app).save(server.baseUrl, device.token)
        vault = AudioKeyVault(app).apply { create() }
        assertEquals(MemberKey.OnConclave.Held, TextKeys(app).publishIfNeeded())
        uploader = IntranetUploader(server.baseUrl, device.token, "0.1.480")
    }

    @After fun stop() = server.stop()

    /** Another device asks for its key to be approved, as PeerKey.ask sends it. */
    private fun ask(name: String): String {
        val seed = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        val public = AudioEnvelope.b64u(AudioEnvelope.publicOf(AudioEnvelope.newPrivateKey()))
        val signPublic = Approvals.signingPublic(seed)
        val id = "ap-$name"
        AudioKeyRoutes.approvals(server.store) += JsonObject().apply {
            addProperty("id", id); addProperty("kind", "device_key"); addProperty("role", "device"); addProperty("status", "attente")
            addProperty("name", name); addProperty("public", public); addProperty("sign_public", signPublic)
            addProperty("binding", Approvals.sign(seed, Approvals.bindingMessage(member, public, signPublic)))
        }
        return id
    }

    /** Taps the notification DeviceApprovalNotices posted under [notice]: the home screen opens its approval page. */
    private fun openNotice(notice: Int) {
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notices.getNotification(notice).contentIntent).savedIntent).setup()
        // A new page: the previous notice's dialog may still be closing.
        waitFor("the approval page") { ShadowDialog.getLatestDialog().let { it != before && it?.isShowing == true } && find(dialog(), L.t(R.string.support_refuser)) != null }
    }

    private fun status(id: String) = AudioKeyRoutes.approvals(server.store).single { it["id"].asString == id }["status"].asString

    @Test fun approveAndRefuseDeviceKeysFromTheirNotices() {
        val pixel = ask("pixel"); val tablet = ask("tablet")
        DeviceApprovalNotices.run(app)
        openNotice(DeviceApprovalNotices.idOf(pixel))
        tap(dialog(), L.t(R.string.conclave_key_approval_approuver))
        waitFor("the approval") { status(pixel) == "approuvée" }
        openNotice(DeviceApprovalNotices.idOf(tablet))
        tap(dialog(), L.t(R.string.support_refuser))
        waitFor("the refusal") { status(tablet) == "refusée" }
        val roster = DeviceApprovals.keysOf(uploader.keysBody().getAsJsonArray("keys"))
        val trusted = Approvals.trusted(member, roster, vault.ownerPublic!!)
        assertTrue("pixel" in trusted)
        assertTrue(roster.none { it.name == "tablet" })
    }

    @Test fun approveAnUnlockFromItsNotice() {
        AudioKeyRoutes.approvals(server.store) += JsonObject().apply {
            addProperty("id", "un-1"); addProperty("kind", "unlock"); addProperty("status", "attente")
            addProperty("name", "laptop"); addProperty("sign_public", Approvals.signingPublic(ByteArray(32) { 7 })); addProperty("nonce", "n0nce")
        }
        Vault.setPin(app, "4821")
        Vault.setBiometric(app, false)
        DeviceApprovalNotices.run(app)
        openNotice(DeviceApprovalNotices.unlockIdOf("un-1"))
        var allow: View = Screens.views(dialog()).filterIsInstance<TextView>().last { it.text.toString() == UnlockPage.Texts.ALLOW }
        while (!allow.hasOnClickListeners()) allow = allow.parent as View
        allow.performClick()
        // Allowing asks for the vault code.
        waitFor("the vault code") { ShadowDialog.getShownDialogs().any { it.isShowing && Screens.views(it.window!!.decorView).any { v -> v is EditText } } }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { Screens.views(it.window!!.decorView).toList() }.filterIsInstance<EditText>().first().setText("4821")
        waitFor("the signed unlock") { AudioKeyRoutes.approvals(server.store).single()["unlock"] != null }
        val sent = AudioKeyRoutes.approvals(server.store).single()["unlock"].asJsonObject
        val signPublic = Approvals.signingPublic(ByteArray(32) { 7 })
        assertTrue(Approvals.verify(sent["by"].asString, Approvals.unlockMessage(member, "laptop", signPublic, "n0nce", sent["at"].asString), sent["sig"].asString))
    }

    @Test fun refuseAMembersConclaveKeyRequestFromItsNotice() {
        val public = AudioEnvelope.publicOf(AudioEnvelope.newPrivateKey())
        AudioKeyRoutes.approvals(server.store) += JsonObject().apply {
            addProperty("id", "ck-1"); addProperty("kind", ConclaveTextKey.KIND); addProperty("status", "attente")
            addProperty("member", "m-2"); addProperty("name", "Marie"); addProperty("public", AudioEnvelope.b64u(public)); addProperty("kid", AudioEnvelope.kid(public))
        }
        Robolectric.buildActivity(MainActivity::class.java, NoticeOpen.intent(app, NoticeTarget.Target.MemberRequest("ck-1"))).setup()
        waitFor("the member's request") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the refusal") { status("ck-1") == "refusée" }
    }
}
