package systems.belvivio.app.devices

import android.graphics.Rect
import android.view.View
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.notices.NoticeOpen
import systems.belvivio.app.notices.NoticeTarget
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.ui.Focus

/** The devices page lists the account's devices; one is renamed, then unlinked, on the Conclave; a device notice opens the page on its row. */
@RunWith(RobolectricTestRunner::class)
class AccountDevicesTest {
    @get:Rule val signedIn = SignedIn()
    private val server = signedIn.server
    private val laptop = server.issueToken("Laptop", "macos")

    /** The launcher, then the account tab's Devices row once the account is read. */
    private fun devicesFromTheLauncher(): ActivityController<MainActivity> {
        val home = Fixtures.accountTab(signedIn.app)
        tap(home.get().findViewById(R.id.mainPages), home.get().getString(R.string.main_activity_appareils))
        return home
    }

    @Test
    fun listsRenamesAndUnlinksADevice() {
        val a = devicesFromTheLauncher().get()
        val page = a.findViewById<View>(android.R.id.content)
        waitFor("the laptop") { a.openDevices(); find(page, "Laptop") != null }

        tap(page, "Laptop")
        tap(dialog(), L.t(R.string.conclave_activity_renommer))
        first(dialog(), EditText::class.java).setText("Work laptop")
        positive()
        waitFor("the new name") { server.store.devices[laptop.id]?.nickname == "Work laptop" }
        waitFor("the renamed row") { a.openDevices(); find(page, "Work laptop") != null }

        tap(page, "Work laptop")
        tap(dialog(), L.t(R.string.devices_page_delier_cet_appareil))
        positive()
        waitFor("the unlink") { !server.store.devices.containsKey(laptop.id) }
        waitFor("the row to go") { a.openDevices(); find(page, "Work laptop") == null }
        assertEquals(1, server.store.devices.size)
    }

    @Test
    fun addedDeviceNoticeOpensTheDevicesPageOnItsRow() {
        val home = Fixtures.accountTab(signedIn.app)
        val a = home.get()
        // The Conclave answers the registry once the page is open (see the cold notice below).
        val answer = CountDownLatch(1)
        server.beforeAnswer = { if (it.startsWith("GET /api/conclave/devices")) answer.await(10, TimeUnit.SECONDS) }
        home.newIntent(NoticeOpen.intent(signedIn.app, NoticeTarget.Target.AddedDevice(laptop.id, false)))
        answer.countDown()
        assertTrue(a.devicesOpen)
        // Settled: the registry listing has come and redrawn the page with the device's row, marked (the listing is
        // read beside the screen's own work: its request is seen before the page shows its answer).
        val row = { generateSequence(find(a.findViewById(android.R.id.content), "Laptop") as View?) { it.parent as? View }.firstOrNull(Focus::marked) }
        waitFor("the page to settle on its row") { Fixtures.answered(a) && server.log.any { it.startsWith("GET /api/conclave/devices") } && row() != null }
        assertTrue(row()!!.getGlobalVisibleRect(Rect()))
        home.pause().stop().destroy()
    }

    @Test
    fun coldNoticeMarksARegistryRowOnceAndARenameKeepsTheScroll() {
        val studio = server.issueToken("Studio", "windows")
        // The Conclave answers the registry once the screen is up: an answer come before the page's first draw has ended
        // would be drawn inside it (the fetch then finishes without suspending), and that draw would take the notice's row.
        val answer = CountDownLatch(1)
        server.beforeAnswer = { if (it.startsWith("GET /api/conclave/devices")) answer.await(10, TimeUnit.SECONDS) }
        val home = Robolectric.buildActivity(MainActivity::class.java, NoticeOpen.intent(signedIn.app, NoticeTarget.Target.AddedDevice(studio.id, false))).setup()
        answer.countDown()
        val a = home.get()
        val page = a.findViewById<View>(android.R.id.content)
        val marked = { find(page, "Studio")?.let { generateSequence(it as View) { v -> v.parent as? View }.any(Focus::marked) } == true }
        waitFor("the registry's row, marked") { Fixtures.answered(a) && marked() }
        // The user scrolls down to the permissions, then renames a device.
        val scroll = first(page, NestedScrollView::class.java)
        val bottom = scroll.getChildAt(0).height - scroll.height
        scroll.scrollTo(0, bottom)
        tap(page, "Laptop")
        tap(dialog(), L.t(R.string.conclave_activity_renommer))
        first(dialog(), EditText::class.java).setText("Work laptop")
        positive()
        waitFor("the rename listed") { Fixtures.answered(a) && server.store.devices[laptop.id]?.nickname == "Work laptop" && find(page, "Work laptop") != null }
        // The page settled on the notice's row once: it is neither marked again nor scrolled back to.
        assertFalse(marked())
        assertTrue(bottom > 0)
        assertEquals(bottom, scroll.scrollY)
        home.pause().stop().destroy()
    }

    /** A device added at the Conclave after the account was read: its row, from the registry, says what it is. */
    @Test
    fun aDeviceAddedAtTheConclaveReadsItsKind() {
        val home = Fixtures.accountTab(signedIn.app)
        val a = home.get()
        server.issueToken("Studio", "windows")
        tap(a.findViewById(R.id.mainPages), a.getString(R.string.main_activity_appareils))
        val page = a.findViewById<View>(android.R.id.content)
        val row = { find(page, "Studio")?.let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> shown(v).size > 1 } } }
        waitFor("the registry's row") { a.openDevices(); Fixtures.answered(a) && row() != null }
        assertEquals(listOf("Studio", L.t(R.string.add_device_activity_ordinateur)), shown(row()!!))
        home.pause().stop().destroy()
    }

    @Test
    fun groupsMacsPhonesThenAssistants() {
        server.issueToken("Agent", "mcp"); server.issueToken("Android tablet", "android")
        val home = devicesFromTheLauncher()
        val a = home.get()
        val page = a.findViewById<View>(android.R.id.content)
        waitFor("the account's devices") { a.openDevices(); find(page, "Agent") != null && find(page, "Laptop") != null }
        val order = shown(page).let { t -> listOf("Laptop", "Android tablet", "Agent").map { n -> t.indexOfFirst { it == n } } }
        assertEquals(order.sorted(), order)
        home.pause().stop().destroy()
    }
}
