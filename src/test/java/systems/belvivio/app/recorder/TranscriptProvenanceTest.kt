package systems.belvivio.app.recorder

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.RecordingRoutes

/** A colleague's recording, from the launcher's card: where it comes from, and its details' checks. */
@RunWith(RobolectricTestRunner::class)
class TranscriptProvenanceTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val screens = mutableListOf<ActivityController<*>>()

    @After fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    private fun open(title: String) = Fixtures.transcript(app, title, screens)

    @Test fun aColleaguesRecordingNamesItsOwnerAndSharing() {
        val t = open("Site visit")
        Screens.tap(t.window.decorView, t.getString(R.string.transcript_activity_actions))
        pick(L.t(R.string.transcript_provenance))
        val sharedBy = L.t(R.string.share_sheet_partage_par, "Bruno Keller")
        waitFor("the provenance") { Fixtures.alert().isShowing && (0 until Fixtures.alert().listView.adapter.count).any { sharedBy in Fixtures.alert().listView.adapter.getItem(it).toString() } }
        val rows = (0 until Fixtures.alert().listView.adapter.count).map { Fixtures.alert().listView.adapter.getItem(it).toString() }
        assertTrue(rows.toString(), rows.all { "Bruno Keller" in it } && rows.none { it.endsWith(L.t(R.string.profile_activity_vous)) })
    }

    @Test fun theDetailsListEachIntegrityCheckAndHowItWasTranscribed() {
        RecordingRoutes.record(server.store, "r1", "recap", "open", "Recap opened", "Alice Martin")
        val t = open("Budget review")
        Screens.tap(t.window.decorView, t.getString(R.string.transcript_activity_actions))
        pick(L.t(R.string.transcript_activity_details))
        val d = Fixtures.next(t, RecordingDetailActivity::class.java, screens)
        waitFor("the checks") { Screens.views(d.window.decorView).count { it.contentDescription == "integrity-check" } == 2 }
        val texts = shown(d.window.decorView)
        assertTrue(texts.toString(), texts.any { it.startsWith(L.t(R.string.access_events_chaine_verifiee)) } && texts.any { it.startsWith(L.t(R.string.access_events_ancree_hors_conclave)) })
        waitFor("how it was transcribed") { shown(d.window.decorView).any { it.startsWith("• fast : ") && "seed" in it } }
        assertTrue(L.t(R.string.recording_detail_transcribed) in shown(d.window.decorView))
    }
}
