package systems.belvivio.app

import android.appwidget.AppWidgetManager
import android.widget.TextView
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.home.StatusWidget
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.StandIn
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.sync.DeviceState
import systems.belvivio.app.tunnel.ConnectionStatus
import systems.belvivio.app.widget.ConclaveStatusWidget
import systems.belvivio.app.widget.ConclaveStatusWidgetGrey

/** The home-screen widgets follow Reach's signals and the recorder passes. */
@RunWith(RobolectricTestRunner::class)
class StatusWidgetTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theStatusWidgetFollowsReachAndTheWaitingCount() {
        KeystoreStandIn.install()
        L.init(app)
        AppSettings(app).save("https://office.clients.vendor.example", "tok")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(ConclaveStatusWidgetGrey::class.java, R.layout.widget_state_grey)
        fun text(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId).text.toString()

        Reach.clear()
        ConclaveStatusWidget.note(app, pending = 3)
        assertEquals(app.getString(R.string.conclave_identity_ligne_scellee), text(R.id.state_reach))
        assertEquals("3 recordings waiting on the recorder", text(R.id.state_recorder))

        // A failed call while the phone is online: the widget says the Conclave cannot be reached, and keeps the count.
        StandIn.online(app)
        Reach.observe(IOException("timeout"))
        ConclaveStatusWidget.note(app)
        assertEquals(ConnectionStatus.Light.UNREACHABLE.spoken, text(R.id.state_reach))
        assertEquals("3 recordings waiting on the recorder", text(R.id.state_recorder))
    }

    @Test
    fun aBlipIsAskedAgainBeforeTheWidgetSaysUnreachable() {
        Fixtures.fresh() // calls earlier tests left would fail into Reach meanwhile
        val server = ConclaveServer().start()
        try {
            KeystoreStandIn.install()
            L.init(app)
            AppSettings(app).save(server.baseUrl, server.issueToken().token)
            StandIn.online(app)
            Screens.idle() // the app's answer to the network coming up (Reach reopened, the widget redrawn) runs before the blip
            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            val id = widgets.createWidget(ConclaveStatusWidgetGrey::class.java, R.layout.widget_state_grey)
            val reach = { widgets.getViewFor(id).findViewById<TextView>(R.id.state_reach).text.toString() }
            Reach.clear()
            ConclaveStatusWidget.note(app)
            val live = reach()

            // One call fails while the Conclave answers: asked again, it still reads live.
            Reach.observe(IOException("timeout"))
            waitFor("the check again") { server.log.any { it == "GET /api/conclave/account" } && Reach.current == null && !Fixtures.retesting() }
            assertEquals(live, reach())

            // Once it stops, the check again fails too: unreachable.
            server.stop()
            Reach.observe(IOException("timeout"))
            waitFor("unreachable") { reach() == ConnectionStatus.Light.UNREACHABLE.spoken }
        } finally {
            server.stop()
            Reach.clear()
        }
    }

    @Test
    fun theRecorderWidgetShowsTheLastBatteryReading() {
        DeviceState.saveBattery(app, "plaud", 64, charging = true)
        DeviceState.saveWaiting(app, "plaud", 1)
        // Placed after the readings: the host's first update draws them.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(StatusWidget::class.java, R.layout.widget_recorder)
        val view = widgets.getViewFor(id)
        assertEquals("Battery 64%, charging", view.findViewById<TextView>(R.id.widget_battery).text.toString())
        assertEquals("1 recording waiting on the recorder", view.findViewById<TextView>(R.id.widget_detail).text.toString())
    }
}
