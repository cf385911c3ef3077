package systems.belvivio.app.recorder

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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
import systems.belvivio.app.Fixtures.alert
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.app.stub.SpacesRoutes
import systems.belvivio.app.stub.StandIn
import systems.belvivio.app.stub.VaultRoutes
import systems.belvivio.app.notes.CoffreFlow
import systems.belvivio.app.notes.CoffrePage
import systems.belvivio.app.voix.OwnVoiceOffer
import systems.belvivio.audio.AudioEnvelope

/** The transcript screen's steps, from the launcher and the "Budget review" card: corrections
 *  (re-listen, progress, before and after; a sealed text's consent and route), a hand edit's lexicon offer,
 *  voice edits ("It's me", a taken name, a merge's plan), a title renamed while the Conclave is unreachable,
 *  the tag sheet's filter and a theme's tag forgotten there, a passage kept in the vault. */
@RunWith(RobolectricTestRunner::class)
class TranscriptStepsTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val screens = mutableListOf<ActivityController<*>>()

    @After fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        ServerApi.sleeper = { Thread.sleep(it) }
    }

    /** Launcher -> the "Budget review" card (titled [card]) -> its transcript, once [line] is shown. */
    private fun open(line: String = "Let us go over the budget.", card: String = "Budget review"): TranscriptActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { screens += it }.get()
        waitFor("the card") { views(home.body).any { it is TextView && it.text.toString() == card } }
        tap(home.body, card)
        val t = Robolectric.buildActivity(TranscriptActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { screens += it }.get()
        waitFor("the text") { line in shown(t.window.decorView) }
        return t
    }

    private fun actions(a: TranscriptActivity, item: String) {
        tap(a.window.decorView, a.getString(R.string.transcript_activity_actions))
        pick(item)
    }

    /** Fills the correction sheet with [instruction] and sends it. */
    private fun correct(a: TranscriptActivity, instruction: String, relisten: Boolean = false) {
        actions(a, Correct.ACTION)
        views(dialog()).filterIsInstance<EditText>().single().setText(instruction)
        views(dialog()).filterIsInstance<MaterialCheckBox>().single().isChecked = relisten
        views(dialog()).filterIsInstance<MaterialButton>().single().performClick()
    }

    /** A deep version beside the fast one: corrections wait for it. */
    private fun deep(t: JsonObject = server.store.transcripts.getValue("r1").getValue("fast")) {
        server.store.transcripts.getValue("r1")["deep"] = t.deepCopy()
        server.store.recordings.getValue("r1").getAsJsonObject("transcripts").add("deep", JsonParser.parseString("""{"status":"done"}"""))
    }

    private fun proposal() = Correct.PROPOSED in shown(dialog())

    @Test fun aCorrectionWithRelistenShowsItsProgressThenBeforeAndAfter() {
        deep()
        val a = open()
        val said = mutableListOf<String>()
        a.status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, x: Int, y: Int, z: Int) = Unit
            override fun onTextChanged(s: CharSequence?, x: Int, y: Int, z: Int) = Unit
            override fun afterTextChanged(s: Editable?) { said += s.toString() }
        })
        correct(a, "budget -> plan", relisten = true)
        settle(FastLock.POLL_MS) { proposal() }
        assertEquals(true, RecordingRoutes.detail(server.store, "r1").correction?.get("relisten")?.asBoolean)
        assertTrue(said.toString(), L.t(R.string.correct_reecoute_laudio_cours) in said)
        assertTrue(shown(dialog()).toString(), shown(dialog()).any { it.endsWith("Let us go over the budget. → Let us go over the plan.") })
    }

    @Test fun aSealedRecordingsCorrectionAsksConsentOnceAndUsesTheSealedRoute() {
        val vault = AudioKeyVault(app).apply { create() }
        fun sealed(mode: String) = AccessKeys.seal("""{"segments":[{"start":0.0,"end":2.0,"speaker":"A","text":"Sealed words."}]}""".toByteArray(),
            listOf("moi" to AudioEnvelope.unb64u(vault.ownerPublic!!)), "rec:r1:$mode")
        val both = mutableMapOf("fast" to sealed("fast"), "deep" to sealed("deep"))
        server.store.transcripts["r1"] = both.mapValuesTo(mutableMapOf()) { (_, v) -> JsonObject().apply { add("sealed", v) } }
        server.store.recordings.getValue("r1").getAsJsonObject("transcripts").add("deep", JsonParser.parseString("""{"status":"done"}"""))
        AudioKeyRoutes.sealed(server.store)["r1"] = both
        val a = open("Sealed words.")
        correct(a, "Sealed -> Kept")
        assertTrue(Unseal.TITLE in shown(dialog()))
        positive()
        waitFor("the proposal") { proposal() }
        assertTrue(shown(dialog()).toString(), shown(dialog()).any { it.endsWith("Sealed words. → Kept words.") })
        // Seen once: the next request goes straight to the sealed route.
        correct(a, "words -> lines")
        waitFor("the second proposal") { proposal() && shown(dialog()).any { it.endsWith("Sealed words. → Sealed lines.") } }
        assertEquals(2, server.log.count { it == "POST /api/audio/recordings/r1/correct/sealed" })
        assertTrue(server.log.none { it == "POST /api/audio/recordings/r1/correct" })
    }

    @Test fun aHandEditRepeatedInTwoPlacesOffersTheLexiconSuggestionWhichFilesThePair() {
        VaultRoutes.reader(server, "moi", AudioKeyVault(app).apply { create() }.ownerPublic!!)
        val a = open()
        fun edit(line: String, to: String) {
            views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == line }.performLongClick()
            idle()
            pick(a.getString(R.string.transcript_activity_modifier_ligne))
            views(dialog()).filterIsInstance<EditText>().first().setText(to)
            positive()
            waitFor("the edit") { to in shown(a.window.decorView) }
        }
        edit("Let us go over the budget.", "Let us go over the plan.")
        waitFor("the first correction logged") { VaultRoutes.state(server).correctionVersion != null }
        edit("The budget for 2027 is approved.", "The plan for 2027 is approved.")
        waitFor("the lexicon offer") { L.t(R.string.context_pass_ajouter_lexique) in shown(dialog()) }
        assertTrue(shown(dialog()).toString(), "plan" in shown(dialog()) && shown(dialog()).any { "budget" in it })
        tap(dialog(), L.t(R.string.hors_bureau_activity_ajouter))
        waitFor("the pair filed") { SpacesRoutes.state(server).personal.getAsJsonArray("terms")?.any { it.asString == "plan" } == true }
    }

    @Test fun itsMeNamesTheVoiceATakenNameIsNumberedAndAMergeAsksFirst() {
        val a = open()
        fun speakers() = server.store.transcripts.getValue("r1").getValue("fast").getAsJsonArray("segments").map { it.asJsonObject["speaker"].asString }
        fun voice(name: String) {
            waitFor("the voice $name") { shown(a.window.decorView).any { it.startsWith("$name  ·") } }
            views(a.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("$name  ·") }.performClick()
            idle()
        }
        waitFor("my kept name") { OwnVoiceOffer.cachedName(app) == "Alice Martin" }
        voice("Bruno")
        pick(OwnVoiceOffer.ITS_ME)
        waitFor("the voice named") { speakers()[1] == "Alice Martin" }
        // Then the own-voice question, answered yes.
        waitFor("the own-voice question") { OwnVoiceOffer.TITLE in shown(dialog()) }
        positive()
        voice("Alice")
        pick(a.getString(R.string.transcript_activity_renommer_voix))
        views(dialog()).filterIsInstance<EditText>().first().setText("alice martin")
        positive()
        pick("alice martin (2)")
        waitFor("the numbered name, read again") { speakers()[0] == "alice martin (2)" && a.transcript!!.segments[0].speaker == "alice martin (2)" }
        voice("alice martin (2)")
        pick(a.getString(R.string.transcript_activity_fusionner_voix))
        pick("Alice Martin")
        assertTrue(shown(dialog()).toString(), "1 line moves to Alice Martin." in shown(dialog()))
        assertEquals("alice martin (2)", speakers()[0])
        positive()
        waitFor("the merge") { speakers()[0] == "Alice Martin" }
    }

    @Test fun aTitleRenamedWhileTheConclaveIsStoppedReachesItOnceItIsBack() {
        // The phone is online and its Conclave stops: offline, a resend that a late read starts drops the change.
        StandIn.online(app)
        val a = open()
        val port = server.port
        server.stop()
        ServerApi.sleeper = {} // its replays of the refused calls, without their pauses
        a.title.performClick()
        views(dialog()).filterIsInstance<EditText>().first().setText("Budget review, final")
        positive()
        waitFor("the title kept on the phone") { a.persisted.unsent(System.currentTimeMillis()).any { it.key == "title" } }
        server.start(port)
        // The list shows the title kept on the phone; its card opens the screen, which sends it.
        open(card = "Budget review, final")
        waitFor("the title on the server") { server.store.recordings.getValue("r1")["display_title"]?.asString == "Budget review, final" }
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)).setup().also { screens += it }.get()
        waitFor("the list's new title") { views(home.body).any { it is TextView && it.text.toString() == "Budget review, final" } }
    }

    @Test fun aPassageKeptIsListedInTheVaultWithItsRecording() {
        VaultRoutes.reader(server, "moi", AudioKeyVault(app).apply { create() }.ownerPublic!!)
        val a = open()
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "The budget for 2027 is approved." }.performLongClick()
        idle()
        pick(CoffrePage.ADD_LABEL)
        waitFor("the note in the vault") { VaultRoutes.state(server).notes.isNotEmpty() }
        val kept = CoffreFlow(app).list().notes.single()
        assertEquals(listOf("r1", 4.0, "The budget for 2027 is approved."), listOf(kept.source?.recording, kept.source?.start, kept.markdown))
        assertTrue(kept.title, kept.title.startsWith("Passage de") && kept.title.endsWith(", 0:04"))
    }

    @Test fun theTagFieldFiltersAndEachTagShowsOnce() {
        val a = open()
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Let us go over the budget." }.performLongClick()
        idle()
        pick(a.getString(R.string.transcript_activity_etiqueter))
        waitFor("the library read") { a.tagLibrary != null }
        fun chips() = views(dialog()).filterIsInstance<Chip>().map { it.text.toString() }.toList()
        assertEquals(chips().distinct(), chips())
        assertTrue(chips().toString(), "Silence" in chips() && "Important" in chips())
        views(dialog()).filterIsInstance<EditText>().single().setText("sil")
        assertEquals(listOf("Silence"), chips())
    }

    @Test fun aTagAThemeHoldsIsForgottenInTheTagSheet() {
        RecordingRoutes.themeTags(server.store)["t1"] = mutableListOf("Budget line")
        val a = open()
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Let us go over the budget." }.performLongClick()
        idle()
        pick(a.getString(R.string.transcript_activity_etiqueter))
        fun chip() = views(dialog()).filterIsInstance<Chip>().firstOrNull { it.text.toString() == "Budget line" }
        waitFor("the theme's tag") { chip() != null }
        chip()!!.performLongClick()
        waitFor("the tag gone from the sheet") { chip() == null }
        assertEquals(emptyList<String>(), RecordingRoutes.themeTags(server.store).getValue("t1"))
    }
}
