package systems.belvivio.app.recordings

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.alert
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.pulled
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.membres.AccessButton
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.vault.ConfidentialMove
import systems.belvivio.app.ui.Notice

/** The home list's card actions against the stand-in: long press, selection, group actions, sealed titles. */
@RunWith(RobolectricTestRunner::class)
class HomeCardActionsTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val rows: MutableMap<String, JsonObject> get() = server.store.recordings
    private var controller: ActivityController<MainActivity>? = null

    @Before fun openVault() {
        Vault.setPin(app, "2580")
        Vault.unlock()
    }

    @After fun tearDown() {
        Vault.lock()
        controller?.pause()?.stop()?.destroy()
    }

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get().also { a ->
            waitFor("the list") { card(a, "Hiring call") != null }
        }
    }

    private fun card(a: MainActivity, title: String): View? =
        views(a.body).filterIsInstance<TextView>().firstOrNull { it.text.toString() == title }?.parent as? View

    /** Holds [title]'s card and picks the choice that starts with [choice]. */
    private fun hold(a: MainActivity, title: String, choice: String) {
        val before = ShadowDialog.getLatestDialog()
        card(a, title)!!.performLongClick()
        waitFor(choice) { ShadowDialog.getLatestDialog().let { it != before && views(dialog()).any { v -> v is TextView && v.text.startsWith(choice) } } }
        views(dialog()).first { it is TextView && it.text.startsWith(choice) }.performClick()
        settle { true }
    }

    /** Chooses the two cards, then taps [action] in the selection bar. */
    private fun both(a: MainActivity, action: String) {
        hold(a, "Budget review", a.getString(R.string.main_activity_choisir))
        card(a, "Hiring call")!!.performClick()
        settle { ListSelection.label(2) in views(a.body).filterIsInstance<TextView>().map { it.text.toString() } }
        tap(a.body, action)
    }

    private fun undo(a: MainActivity, label: String = Notice.UNDO_LABEL) {
        val content = a.findViewById<View>(android.R.id.content)
        waitFor("the notice") { views(content).any { it is TextView && it.text.toString() == label } }
        tap(content, label)
    }

    @Test fun marksAndUnmarksConfidentialWithUndo() {
        val a = launch()
        val content = a.findViewById<View>(android.R.id.content)
        hold(a, "Budget review", a.getString(R.string.main_activity_marquer_comme_confidentiel))
        positive()
        // The hold: cancelled within it, nothing is sent.
        waitFor("the hold") { views(content).any { it is TextView && it.text.toString() == "${ConfidentialMove.STOWED}\nLeaves the list in 5\u202Fs" } }
        tap(content, ConfidentialMove.CANCEL)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        assertTrue(rows["r1"]!!["confidential"]?.asBoolean != true && card(a, "Budget review") != null)
        hold(a, "Budget review", a.getString(R.string.main_activity_marquer_comme_confidentiel))
        positive()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        waitFor("the mark, and the card gone from the list") { rows["r1"]!!["confidential"]?.asBoolean == true && card(a, "Budget review") == null }
        undo(a)
        waitFor("the mark taken back") { rows["r1"]!!["confidential"]?.asBoolean == false }
    }

    @Test fun sharesAndTagsTwoChosenRecordings() {
        // A fresh start: no catalogue kept from an earlier run; the home reads it.
        TagsStore.forget(app)
        server.store.tags += com.google.gson.JsonObject().apply { addProperty("name", "apples"); addProperty("scope", "personal"); addProperty("mine", true) }
        val a = launch()
        both(a, a.getString(R.string.main_activity_partager))
        waitFor("the members") { views(dialog()).any { it is TextView && it.text.toString() == "Bruno Keller" } }
        tap(dialog(), "Bruno Keller")
        val grants = { id: String -> AccessRoutes.state(server).shares[id]?.getAsJsonArray("members")?.map { it.asJsonObject["id"].asString } }
        waitFor("both shared") { grants("r1") == listOf("m2") && grants("r2") == listOf("m2") }

        // The sheet ends the selection once it is done: only then a new one starts.
        waitFor("the selection ended") { ListSelection.label(2) !in views(a.body).filterIsInstance<TextView>().map { it.text.toString() } }
        both(a, a.getString(R.string.main_activity_etiqueter))
        waitFor("the themes") { views(dialog()).any { it is TextView && it.text.startsWith("hiring") } }
        // The Conclave's themes first, then my own.
        val order = views(dialog()).filterIsInstance<TextView>().map { it.text.toString() }.toList()
        assertTrue(order.indexOfFirst { it.startsWith("hiring") } < order.indexOfFirst { it.startsWith("apples") })
        views(dialog()).first { it is TextView && it.text.startsWith("hiring") }.performClick()
        waitFor("the tag on r1") { rows["r1"]!!.getAsJsonArray("projects").any { it.asString == "hiring" } }
    }

    @Test fun opensACardWithoutADateForAudioAndSharesItWithAMember() {
        // A third member listed before Bruno: on r2, where neither spoke, Bruno comes first once shared with.
        server.store.members.add(1, JsonObject().apply { addProperty("id", "m3"); addProperty("name", "Chloé Roux"); addProperty("status", "active") })
        val a = launch()
        card(a, "Budget review")!!.performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(null, opened.getStringExtra(TranscriptActivity.EXTRA_AUDIO))
        val tc = Robolectric.buildActivity(TranscriptActivity::class.java, opened).setup()
        val t = tc.get()
        val offered = { views(dialog()).filterIsInstance<Chip>().map { it.text.toString() }.toList() }
        tap(t.window.decorView, t.getString(R.string.transcript_activity_actions))
        pick(t.getString(R.string.group_sheets_partager_avec))
        waitFor("the people offered") { offered().size == 2 }
        views(dialog()).first { it is Chip && it.text.startsWith("Bruno Keller") }.performClick()
        views(dialog()).first { it.tag == "pseudonymise" }.performClick()
        waitFor("what the pseudonymised version shows") { views(dialog()).any { it is TextView && "Person 1: " in it.text } }
        tap(dialog(), t.getString(R.string.main_activity_partager))
        val grant = { AccessRoutes.state(server).shares["r1"]?.getAsJsonArray("members")?.singleOrNull()?.asJsonObject }
        waitFor("r1 shared pseudonymised with Bruno") { grant()?.get("id")?.asString == "m2" && grant()?.get("version")?.asString == "pseudonymise" }
        val access = { v: View -> views(v).filterIsInstance<AccessButton.Control>().single() }
        waitFor("the bar shows Bruno") { "Bruno Keller" in access(t.window.decorView).look.said }
        // Another recording's sheet, from its access button, offers Bruno first.
        val oc = Robolectric.buildActivity(TranscriptActivity::class.java, Intent(app, TranscriptActivity::class.java).putExtra(TranscriptActivity.EXTRA_ID, "r2")).setup()
        val before = ShadowDialog.getLatestDialog()
        access(oc.get().window.decorView).performClick()
        waitFor("the people offered on r2") { ShadowDialog.getLatestDialog() != before && offered().size == 2 }
        assertTrue(offered()[0].startsWith("Bruno Keller"))
        listOf(oc, tc).forEach { it.pause().stop().destroy() }
    }

    @Test fun mergesTwoAndUndoes() {
        val a = launch()
        both(a, a.getString(R.string.main_activity_fusionner))
        waitFor("the merge") { "r1" !in rows && "r2" !in rows && rows.values.any { it.has("merged_from") } }
        undo(a, MergeUndo.ACTION)
        waitFor("the originals back") { "r1" in rows && "r2" in rows && rows.values.none { it.has("merged_from") } }
        waitFor("both cards back") { card(a, "Budget review") != null && card(a, "Hiring call") != null }
    }

    @Test fun trashesThenRestoresFromTheNoticeAndFromTheTrash() {
        val a = launch()
        // A swipe to the left deletes, as Gestures has it by default.
        waitFor("the list read") { Fixtures.answered(a) }
        val row = card(a, "Hiring call")!!.parent as View
        listOf(MotionEvent.ACTION_DOWN to 270f, MotionEvent.ACTION_MOVE to 230f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 30f).forEachIndexed { i, (action, x) ->
            row.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, x, 10f, 0))
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        waitFor("r2 in the trash") { "r2" !in rows && card(a, "Hiring call") == null }
        undo(a)
        waitFor("r2 restored") { "r2" in rows }

        waitFor("r2 listed again") { card(a, "Hiring call") != null }
        hold(a, "Hiring call", a.getString(R.string.main_activity_supprimer))
        waitFor("r2 in the trash again") { "r2" !in rows }
        hold(a, "Budget review", Trash.NAME)
        controller!!.pause().stop()
        val trash = Robolectric.buildActivity(TrashActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        waitFor("the trash") { views(trash.window.decorView).any { it is TextView && it.text.toString() == "Hiring call" } }
        tap(trash.window.decorView, "Hiring call")
        positive()
        waitFor("r2 restored from the trash") { "r2" in rows && Fixtures.answered(trash) }
        // Back on the home, the restored card is listed again.
        controller!!.restart().resume()
        waitFor("r2 listed again on return") { card(a, "Hiring call") != null }
    }

    @Test fun aDoubleTapOnDeleteSendsOneDeleteAndItsOfflineCopiesGoAtOnce() {
        // The phone holds r2's offline transcript and document, as the background sync leaves them.
        val copies = listOf(File(app.filesDir, "offline/t/r2/fast"), File(app.cacheDir, "documents/r2.doc.d1.pdf"))
        copies.forEach { it.parentFile!!.mkdirs(); it.writeText("{}") }
        val a = launch()
        val label = a.getString(R.string.main_activity_supprimer) + "\n"
        card(a, "Hiring call")!!.performLongClick()
        waitFor("the card's actions") { ShadowDialog.getLatestDialog() != null && views(dialog()).any { it is TextView && it.text.startsWith(label) } }
        val delete = views(dialog()).first { it is TextView && it.text.startsWith(label) }
        // The Conclave answers once both taps are in: the second comes while the delete is on its way.
        val answer = CountDownLatch(1)
        server.beforeAnswer = { if (it.startsWith("DELETE")) answer.await(10, TimeUnit.SECONDS) }
        delete.performClick()
        delete.performClick()
        answer.countDown()
        waitFor("r2 in the trash, the delete answered") { "r2" !in rows && Fixtures.answered(a) }
        assertEquals(1, server.log.count { it == "DELETE /api/audio/recordings/r2" })
        assertTrue(copies.none { it.exists() })
    }

    @Test fun picksParticipantsOfACardRecording() {
        val serial = "8810A1B2C3D4E5F6"
        val sid = 1_765_000_000L
        pulled(app, serial, sid, 20, 1).markUploaded(serial, sid, "r2", "uploaded")
        val a = launch()
        // The card offers participants once the list has read the phone's store (off the main thread).
        val summaries = MainActivity::class.java.getDeclaredField("summaries").apply { isAccessible = true }
        waitFor("the phone's recordings") { (summaries.get(a) as List<*>).isNotEmpty() }
        hold(a, "Hiring call", a.getString(R.string.recorder_participants_action))
        views(dialog()).filterIsInstance<EditText>().single().setText("Ana, Chloé,")
        positive()
        waitFor("the participants sent") { rows["r2"]!!["participants"]?.toString() == "[\"Ana\",\"Chloé\"]" }
        waitFor("the participants line") { views(card(a, "Hiring call")!!).any { it is TextView && it.text.contains("Ana, Chloé") } }
    }

    @Test fun showsATitleSealedToThisPhone() {
        Fixtures.sealedRecording(server, "r4", AudioKeyVault(app).apply { create() }.ownerPublic!!, "Roof", "Roof repair plan")
        val a = launch()
        waitFor("the sealed title") { card(a, "Roof repair plan") != null }
        assertEquals("Roof repair plan", SealedTitles.load(app)["r4"]?.title)
        assertTrue(server.log.any { it.contains("/recordings/r4/transcript") })
    }
}
