package systems.belvivio.app

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.stub.StandIn

@RunWith(RobolectricTestRunner::class)
class ClientVersionGateTest {
    @Test
    fun clientOutdatedReplyRaisesTheBlockingGate() {
        val app = RuntimeEnvironment.getApplication()
        val server = StandIn.link(app)
        try {
            ClientVersion.install(app)
            server.minimumVersion = 100_000
            val settings = AppSettings(app)
            assertEquals(426, ServerApi(settings.baseUrl, settings.deviceToken).call("GET", ServerApi.ACCOUNT_PATH).code)
            shadowOf(Looper.getMainLooper()).idle()
            Robolectric.buildActivity(Activity::class.java).setup()
            assertEquals(OutdatedActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        } finally {
            server.stop()
        }
    }
}
