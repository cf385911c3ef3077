package systems.belvivio.app.membres

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.Fixtures.alert as dialog
import systems.belvivio.app.Fixtures.next
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.SignedIn
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.pairing.Screens.find as text
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views as all
import systems.belvivio.app.stub.MembersRoutes

/** The members screen: list and billing; invite with QR, invite again, edit, send links, revoke; leave. */
@RunWith(RobolectricTestRunner::class)
class MembresPageTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private fun member(name: String) = server.store.members.first { it["name"].asString == name }

    private val screens = mutableListOf<ActivityController<*>>()

    @After fun close() = screens.asReversed().forEach { it.pause().stop().destroy() }

    private fun space() = Robolectric.buildActivity(ConclaveActivity::class.java).setup().get()

    /** The space screen as a user reaches it: the launcher's home, the Account tab, the space's row. */
    private fun spaceFromLauncher(): ConclaveActivity {
        val home = Fixtures.launch(app).also { screens += it }.get()
        home.findViewById<View>(R.id.nav_settings).performClick()
        val pages = home.findViewById<View>(R.id.mainPages)
        // The space's row, not the account header's line of the same name.
        val row = { all(pages).firstOrNull { it is TextView && it.text.toString() == "Office" && it.hasOnClickListeners() } }
        settle { row() != null }
        row()!!.performClick()
        return next(home, ConclaveActivity::class.java, screens)
    }

    /** The members screen, from the space screen's row. */
    private fun open(space: ConclaveActivity = space()): MembresActivity {
        tap(space.window.decorView, "Members")
        val page = next(space, MembresActivity::class.java, screens)
        settle { text(page.window.decorView, "Bruno Keller") != null }
        return page
    }

    /** Taps [name]'s row, then the action [label] in its menu. */
    private fun action(page: MembresActivity, name: String, label: String) {
        settle { text(page.window.decorView, name) != null } // a row being saved shows "Saving…" in place of its name
        tap(page.window.decorView, name)
        pick(label)
    }

    @Test fun listsMembersWithBilling() {
        val page = open()
        val billing = L.t(systems.belvivio.app.R.string.membres_facturation_format, 2, "%.2f".format(2 * MembersRoutes.SEAT_PRICE))
        settle { text(page.window.decorView, billing) != null }
        assertNotNull(text(page.window.decorView, billing))
        assertNotNull(text(page.window.decorView, "Alice Martin"))
    }

    @Test fun invitesWithQrThenAgain() {
        val page = open()
        text(page.window.decorView, "Invite a member")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fields = all(dialog().window!!.decorView).filterIsInstance<EditText>().toList()
        fields[0].setText("Chloé Roy"); fields[1].setText("chloe@conclave.test")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { ShadowDialog.getLatestDialog().isShowing && all(dialog().window!!.decorView).any { it is ImageView && it.drawable != null } }
        assertTrue(all(dialog().window!!.decorView).any { it is ImageView && it.drawable != null })
        assertEquals("invité", member("Chloé Roy")["status"].asString)
        dialog().dismiss()

        settle { text(page.window.decorView, "Chloé Roy") != null }
        action(page, "Chloé Roy", "Invite again")
        settle { MembersRoutes.state(server).events.size == 2 }
        assertTrue(MembersRoutes.state(server).events.last()["again"].asBoolean)
    }

    /** Each row's state line; an invitation kept on this phone is shown again without a new mail. */
    @Test fun statesAndInvitationShownAgain() {
        val page = open(spaceFromLauncher())
        assertNotNull(text(page.window.decorView, "alice@conclave.test · 1 linked device · Admin"))
        assertNotNull(text(page.window.decorView, "bruno@conclave.test · No device connected yet"))
        text(page.window.decorView, "Invite a member")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        all(dialog().window!!.decorView).filterIsInstance<EditText>().toList().let { it[0].setText("Chloé Roy"); it[1].setText("chloe@conclave.test") }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { ShadowDialog.getLatestDialog().isShowing && all(dialog().window!!.decorView).any { it is ImageView && it.drawable != null } }
        val link = Fixtures.shown(dialog().window!!.decorView).first { it.contains("/join/") }
        dialog().dismiss()

        action(page, "Chloé Roy", "Show the invitation again")
        assertTrue(all(dialog().window!!.decorView).any { it is ImageView && it.drawable != null })
        assertTrue(link in Fixtures.shown(dialog().window!!.decorView))
        assertEquals(1, MembersRoutes.state(server).events.size)
    }

    @Test fun editsSendsLinksAndRevokes() {
        val page = open()
        action(page, "Bruno Keller", "Edit")
        all(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("Bruno K.")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { text(page.window.decorView, "Bruno K.") != null }
        assertEquals("Bruno K.", server.store.members[1]["name"].asString)

        action(page, "Bruno K.", "Send download links")
        settle { server.log.any { it.endsWith("/m2/download-links") } }
        assertTrue(server.log.any { it == "POST /api/conclave/members/m2/download-links" })

        action(page, "Bruno K.", "Revoke")
        settle { member("Bruno K.")["status"]?.asString == "révoqué" }
        assertEquals("révoqué", member("Bruno K.")["status"].asString)
    }

    @Test fun leavesTheSpace() {
        val page = open()
        text(page.window.decorView, "Leave this space")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { page.isFinishing }
        assertTrue(page.isFinishing)
        assertTrue(server.store.members.none { it["id"].asString == "m1" })
    }

    @Test fun spaceInviteCardSendsNothingWithoutANameAndAnEmail() {
        val root = space().window.decorView
        val invite = { all(root).filterIsInstance<Button>().first { it.text.toString() == "Invite someone" }.performClick() }
        invite()
        all(root).filterIsInstance<EditText>().toList().let { it[0].setText("Chloé Roy"); it[1].setText("chloe@conclave.test") }
        invite()
        settle { server.store.members.any { it["name"].asString == "Chloé Roy" } }
        assertEquals(1, server.log.count { it == "POST /api/conclave/members" })
    }

    @Test fun adminIsNotifiedOfInvitationEvents() {
        // The admin opens the app and its account tab, which reads the account.
        screens += Fixtures.accountTab(app)
        InvitationNotices.run(app) // the first pass only takes the mark
        MembresApi(AppSettings(app)).invite("Chloé Roy", "chloe@conclave.test")
        InvitationNotices.run(app)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val title = posted.single().extras.getString(Notification.EXTRA_TITLE)!!
        assertTrue(title.startsWith("Invitation sent") && title.endsWith("Chloé Roy"))
    }

    /** An invitation its invitee accepted reads accepted, in English too. */
    @Test fun acceptedInvitationReadsAccepted() {
        server.store.members += com.google.gson.JsonObject().apply {
            addProperty("id", "m3"); addProperty("name", "Chloé Roy"); addProperty("email", "chloe@conclave.test"); addProperty("status", "invité")
            add("invitation", com.google.gson.JsonObject().apply { addProperty("state", "accepted") })
        }
        val page = open(spaceFromLauncher())
        systems.belvivio.app.pairing.Screens.waitFor("the accepted invitation") { text(page.window.decorView, "chloe@conclave.test · Invitation accepted · No device connected yet") != null }
    }

    /** Back on the space screen from a setup step, the checklist is read again. */
    @Test fun spaceReadsItsChecklistAgainOnReturn() {
        spaceFromLauncher()
        val reads = { server.log.count { it == "GET /api/conclave/setup" } }
        systems.belvivio.app.pairing.Screens.waitFor("the checklist") { reads() > 0 && Fixtures.answered(screens.last().get() as ConclaveActivity) }
        val before = reads()
        screens.last().pause().stop().restart().resume()
        systems.belvivio.app.pairing.Screens.waitFor("the checklist read again") { reads() > before }
    }
}
