package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.vault.Vault
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.sync.ConclaveSync
import systems.belvivio.app.MainActivity
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.ui.RunningLine
import com.google.android.material.bottomsheet.BottomSheetDialog
import systems.belvivio.app.SettingsActivity
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.settings.SettingsFragment
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.audio.AudioEnvelope

/** Key-release requests: released by the auto policy right after the member's own action, else parked, then allowed or declined by hand. */
@RunWith(RobolectricTestRunner::class)
class KeyReleaseSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val job = AudioEnvelope.newPrivateKey()
    private val dek = AudioEnvelope.newDataKey()
    private lateinit var vault: AudioKeyVault

    @Before fun member() {
        KeystoreStandIn.install()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        vault = AudioKeyVault(app).apply { create() }
    }

    @After fun stop() = server.stop()

    /** A request for the transcript key of [recording], as the Conclave lists it. */
    private fun request(id: String, recording: String, origin: String) = JsonObject().apply {
        addProperty("id", id); addProperty("recording", recording); addProperty("purpose", "transcribe"); addProperty("origin", origin)
        add("objects", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("object", "audio"); addProperty("ref", "rec:$recording")
                add("envelope", JsonObject().apply {
                    addProperty("ref", "rec:$recording")
                    add("recipients", WrapEntries.array(listOf(AudioEnvelope.wrap(dek, AudioEnvelope.unb64u(vault.ownerPublic!!), "rec:$recording", "moi"))))
                })
            })
        })
        add("key", JsonObject().apply { addProperty("public", AudioEnvelope.b64u(AudioEnvelope.publicOf(job))) })
        addProperty("expires_at", Instant.now().plusSeconds(600).toString())
    }.also { AudioKeyRoutes.keyRequests(server.store) += it }

    private fun released(id: String): ByteArray {
        val r = AudioKeyRoutes.keyRequests(server.store).single { it["id"].asString == id }
        assertEquals("released", r["status"].asString)
        val parsed = KeyRelease.parse(r)!!
        val entry = WrapEntries.of(r["wraps"].asJsonObject["audio"].asJsonObject)
        return AudioEnvelope.unwrap(listOf(entry), KeyRelease.releaseRef(parsed, "audio"), job)
    }

    @Test fun autoPolicyThenManualAllowAndDecline() {
        // The member just asked for this transcript: released on its own.
        KeyReleaseSync.noteIntent(app, "r1", "transcribe")
        request("kr-00000000000000a1", "r1", "member")
        KeyReleaseSync.run(app)
        assertArrayEquals(dek, released("kr-00000000000000a1"))

        // Asked by the Conclave alone: parked for the member.
        request("kr-00000000000000b2", "r2", "conclave")
        request("kr-00000000000000c3", "r3", "conclave")
        KeyReleaseSync.run(app)
        val waiting = KeyReleaseSync.waiting(app)
        assertEquals(listOf("kr-00000000000000b2", "kr-00000000000000c3"), waiting.map { it.id })
        assertNull(KeyReleaseSync.allow(app, waiting[0]))
        assertArrayEquals(dek, released("kr-00000000000000b2"))
        assertNull(KeyReleaseSync.decline(app, waiting[1]))
        assertEquals("declined", AudioKeyRoutes.keyRequests(server.store).single { it["id"].asString == "kr-00000000000000c3" }["status"].asString)
        assertEquals(emptyList<String>(), KeyReleaseSync.waiting(app).map { it.id })
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun status(id: String) = AudioKeyRoutes.keyRequests(server.store).single { it["id"].asString == id }["status"]?.asString

    @Test fun theRequestsScreenDeclinesAndAllowsBehindTheVaultCode() {
        request("kr-00000000000000d4", "r2", "conclave")
        request("kr-00000000000000e5", "r3", "conclave")
        Vault.setPin(app, "4821")
        Vault.setBiometric(app, false)
        // Parked, they show in the audio keys dialog of the settings, whose waiting line opens the requests screen.
        KeyReleaseSync.run(app)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_SECTION, "section_about")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (settings.supportFragmentManager.findFragmentByTag(SettingsActivity.FRAGMENT_TAG) as SettingsFragment).findPreference<Preference>("audio_keys")!!
            .let { it.onPreferenceClickListener!!.onPreferenceClick(it) }
        tap(dialog(), "${KeyRelease.SETTING} · ${KeyRelease.waitingLine(2)}")
        val screen = Robolectric.buildActivity(KeyRequestsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        fun pressed(label: String) = views(screen.window.decorView).filterIsInstance<Button>().filter { it.text.toString() == label }
        waitFor("both requests") { pressed(KeyRelease.REFUSE).size == 2 }
        pressed(KeyRelease.REFUSE).last().performClick()
        waitFor("the refusal") { status("kr-00000000000000e5") == "declined" }
        // Allowing explains the setting the first time, then asks for the vault code.
        waitFor("the explanation") { pressed(KeyRelease.ALLOW).first().performClick(); ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { views(it.window!!.decorView) }.filterIsInstance<EditText>().first().setText("4821")
        waitFor("the release") { status("kr-00000000000000d4") == "released" }
        assertArrayEquals(dek, released("kr-00000000000000d4"))
    }

    @Test fun aCardWaitingForItsKeyOpensItsRequestsFromTheHomeList() {
        request("kr-00000000000000f6", "r2", "conclave")
        KeyReleaseSync.run(app)
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)).setup()
        val waiting = KeyRelease.waitingLabel(true)
        try {
            waitFor("the card's waiting status") { find(home.get().body, waiting) != null }
            tap(home.get().body, waiting)
            // The sheet has read the requests again (its sweep is gone) before the refusal.
            waitFor("the sheet") { ShadowDialog.getLatestDialog() is BottomSheetDialog && views(dialog()).filterIsInstance<RunningLine>().none { it.visibility == View.VISIBLE } }
            tap(dialog(), KeyRelease.REFUSE)
            waitFor("the refusal") { status("kr-00000000000000f6") == "declined" }
            waitFor("the list read again") { find(home.get().body, waiting) == null }
        } finally { home.pause().stop().destroy() }
    }

    /** Its last request refused from the screen the notice opens, the notice goes at the next sync pass. */
    @Test fun theNoticeGoesOnceItsLastRequestIsAnswered() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        request("kr-00000000000000a8", "r2", "conclave")
        val notice = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull { shadowOf(it).contentTitle == KeyRelease.bellTitle(1) } }
        ConclaveSync.runNow(app)
        waitFor("the notice") { notice() != null }
        val screen = Robolectric.buildActivity(KeyRequestsActivity::class.java, shadowOf(notice()!!.contentIntent).savedIntent).setup()
        try {
            waitFor("the request") { views(screen.get().window.decorView).any { it is Button && it.text.toString() == KeyRelease.REFUSE } }
            tap(screen.get().window.decorView, KeyRelease.REFUSE)
            waitFor("the refusal") { status("kr-00000000000000a8") == "declined" }
            // A pass still running keeps the next runNow from being queued (KEEP): wait for its end.
            waitFor("the end of the pass") { WorkManager.getInstance(app).getWorkInfosForUniqueWork(ConclaveSync.UNIQUE_NOW).get().all { it.state.isFinished } }
            ConclaveSync.runNow(app)
            waitFor("the notice gone") { notice() == null }
        } finally { screen.pause().stop().destroy(); Fixtures.endWork(app) }
    }

    @Test fun aParkedRequestPostsTheNoticeThatOpensTheRequests() {
        request("kr-00000000000000a7", "r2", "conclave")
        KeyReleaseSync.run(app)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { shadowOf(it).contentTitle == KeyRelease.bellTitle(1) }
        val screen = Robolectric.buildActivity(KeyRequestsActivity::class.java, shadowOf(notice.contentIntent).savedIntent).setup()
        try {
            waitFor("the request") { views(screen.get().window.decorView).any { it is Button && it.text.toString() == KeyRelease.ALLOW } }
        } finally { screen.pause().stop().destroy() }
    }
}
