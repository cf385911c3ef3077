package systems.belvivio.app.devices

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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

    @Test
    fun listsRenamesAndUnlinksADevice() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.refreshAccount()
        a.openDevices()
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
        val a = Robolectric.buildActivity(MainActivity::class.java, NoticeOpen.intent(signedIn.app, NoticeTarget.Target.AddedDevice(laptop.id, false))).setup().get()
        assertTrue(a.devicesOpen)
        a.refreshAccount()
        val page = a.findViewById<View>(android.R.id.content)
        waitFor("the laptop's row, focused") {
            generateSequence(find(page, "Laptop") as View?) { it.parent as? View }.any { it.getTag(R.id.focus_mark) == Focus.MARK }
        }
    }
}
