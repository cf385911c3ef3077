package systems.belvivio.app.recorder

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.chip.Chip
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import systems.belvivio.app.Fixtures.alert
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.Fixtures
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.AudioSeal
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.audio.AudioEnvelope

/** A sealed recording from the launcher's card: its audio, sealed by another device, plays here; its encryption check lists its objects;
 *  names given on its fast version carry to the deep one when it opens; a retouch due from this phone is asked then. */
@RunWith(RobolectricTestRunner::class)
class SealedRecordingTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val vault by lazy { AudioKeyVault(app).apply { create() } }
    private val screens = mutableListOf<ActivityController<*>>()

    @After fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    private fun open(title: String) = Fixtures.transcript(app, title, screens)

    private fun transcribed(id: String, mode: JsonObject) {
        server.store.transcripts[id] = mutableMapOf("fast" to mode)
        server.store.recordings.getValue(id).add("transcripts", JsonParser.parseString("""{"fast":{"status":"done"}}"""))
    }

    /** Budget review's [mode] sealed to the readers [to]. */
    private fun sealed(plain: String, mode: String, vararg to: Pair<String, ByteArray>) = JsonObject().apply { add("sealed", AccessKeys.seal(plain.toByteArray(), to.toList(), "rec:r1:$mode")) }

    @Test fun aRecordingUploadedSealedByAnotherDevicePlaysAfterItsProgressLine() {
        val me = AudioSeal.Recipient("moi", AudioEnvelope.unb64u(vault.ownerPublic!!))
        val wav = RecordingRoutes.wav()
        val sent = IntranetUploader(server.baseUrl, server.issueToken().token, "other", encryption = Encryption(listOf(me), File(app.cacheDir, "other")))
            .uploadFile(JsonObject().apply { addProperty("title", "Roof visit") }, File(app.cacheDir, "roof.wav").apply { writeBytes(wav) }, "audio/wav", "roof.wav")
        transcribed(sent.recordingId, JsonParser.parseString("""{"segments":[{"start":0.0,"end":2.0,"speaker":"A","text":"The roof."}]}""").asJsonObject)
        // Robolectric's player stands in for the decoder: it reads a WAV buffer and nothing else.
        val buffer = File(app.cacheDir, "play/${sent.recordingId}.audio")
        ShadowMediaPlayer.setMediaInfoProvider { if (buffer.readBytes().take(4) == "RIFF".toByteArray().toList()) ShadowMediaPlayer.MediaInfo(10_000, 0) else null }

        val t = open("Roof visit")
        waitFor("the text") { "The roof." in shown(t.window.decorView) }
        val lines = mutableListOf<String>()
        t.playerLine.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) { lines += s.toString() }
        })
        tap(t.window.decorView, t.getString(R.string.transcript_activity_ecouter))
        waitFor("the playback") { t.audio.playing }
        assertTrue(lines.toString(), lines.any { it.startsWith(L.t(R.string.player_status_reception_audio_chiffre)) })
        assertTrue(lines.toString(), L.t(R.string.player_status_dechiffrement_audio) in lines)
        assertArrayEquals(wav, buffer.readBytes())
    }

    /** r1's fast text sealed for [readers], opened, and its encryption checked from the actions menu. */
    private fun verifyTheEncryption(readers: List<Pair<String, ByteArray>>) {
        val sealed = AccessKeys.seal("""{"segments":[{"start":0.0,"end":2.0,"speaker":"A","text":"Sealed words."}]}""".toByteArray(),
            readers, "rec:r1:fast")
        transcribed("r1", JsonObject().apply { add("sealed", sealed) })
        AudioKeyRoutes.sealed(server.store)["r1"] = mutableMapOf("fast" to sealed)

        val t = open("Budget review")
        waitFor("the opened text") { "Sealed words." in shown(t.window.decorView) }
        tap(t.window.decorView, t.getString(R.string.transcript_activity_actions))
        pick(t.getString(R.string.transcript_verify_encryption))
    }

    @Test fun verifyTheEncryptionListsTheSealedObjects() {
        verifyTheEncryption(listOf("moi" to AudioEnvelope.unb64u(vault.ownerPublic!!)))
        val listed = L.t(R.string.sealed_text_emballee_pour, SealedText.label("fast"), "moi")
        waitFor("the objects") { shown(alert().window!!.decorView).any { listed in it } }
    }

    @Test fun aTextAlsoSealedForTheConclaveKeyThisPhoneHoldsOpensForNobodyElse() {
        val conclave = AudioEnvelope.newPrivateKey()
        val conclavePublic = AudioEnvelope.publicOf(conclave)
        vault.storeConclaveKey(AudioEnvelope.kid(conclavePublic), conclave)
        verifyTheEncryption(listOf("moi" to AudioEnvelope.unb64u(vault.ownerPublic!!), "conclave" to conclavePublic))
        waitFor("the report") { shown(alert().window!!.decorView).any { "✓ " + L.t(R.string.sealed_text_personne_dautre_ne_louvre) in it } }
    }

    @Test fun namesOfTheFastVersionAreCarriedOnceIntoTheDeepOneAndShowUnderCorrectedAtOnce() {
        val me = "moi" to AudioEnvelope.unb64u(vault.ownerPublic!!)
        fun line(voice: String, text: String) = """{"segments":[{"start":0.0,"end":4.0,"speaker_id":"A","speaker":"$voice","text":"$text"}]}"""
        server.store.transcripts["r1"] = mutableMapOf("fast" to sealed(line("Alice", "Sealed words."), "fast", me),
            "deep" to sealed(line("SPEAKER_0", "Sealed words, deeper."), "deep", me))
        server.store.recordings.getValue("r1").add("transcripts", JsonParser.parseString("""{"fast":{"status":"done"},"deep":{"status":"done"}}"""))
        val t = open("Budget review")
        val chip = { label: String -> views(t.window.decorView).filterIsInstance<Chip>().firstOrNull { it.text.startsWith(label) } }
        val puts = { server.log.count { it == "PUT /api/audio/recordings/r1/sealed-passes" } }
        // The deep version opened twice (the fast one between): the names go once, and "Corrected" is done at once.
        for (turn in 1..2) {
            // Settled first: the Deep chip drawn before the screen has read the versions does not load.
            waitFor("the fast text") { "Sealed words." in shown(t.window.decorView) && Fixtures.answered(t) }
            chip(RecorderTimeline.label("deep"))!!.performClick()
            waitFor("the deep text, its catch-up done") { "Sealed words, deeper." in shown(t.window.decorView) && puts() >= 1 && Fixtures.answered(t) }
            waitFor("the corrected version done") { chip(PassSteps.CORRECTED_LABEL)?.text?.contains(PassSteps.NOT_DONE) == false }
            chip(RecorderTimeline.label("fast"))!!.performClick()
        }
        assertEquals(1, puts())
    }

    @Test fun aSealedRetouchDueFromThisPhoneIsAskedWhenItsTranscriptOpens() {
        vault.confirmBox(AudioKeyRoutes.keys(server.store).single { it["name"].asString == "boite" }["public"].asString)
        val me = "moi" to AudioEnvelope.unb64u(vault.ownerPublic!!)
        server.store.transcripts["r1"] = mutableMapOf(
            "fast" to sealed("""{"segments":[{"start":0.0,"end":2.0,"speaker":"A","text":"Sealed words."}]}""", "fast", me),
            "deep" to sealed("""{"segments":[{"start":0.0,"end":2.0,"speaker":"A","text":"Sealed words, deeper."}]}""", "deep", me))
        // The row is not marked texte_chiffre, so the list's catch-up leaves it: the retouch's own state asks the phone.
        server.store.recordings.getValue("r1").add("transcripts", JsonParser.parseString(
            """{"fast":{"status":"done"},"deep":{"status":"done"},"retouched":{"status":"none","sealed":true,"handover":true,"auto":true}}"""))

        open("Budget review")
        val retouched = server.store.recordings.getValue("r1").getAsJsonObject("transcripts").getAsJsonObject("retouched")
        waitFor("the retouch handed over") { retouched["status"].asString == "queued" }
        assertEquals(1, server.log.count { it == "POST /api/audio/recordings/r1/retouch/sealed" })
    }
}
