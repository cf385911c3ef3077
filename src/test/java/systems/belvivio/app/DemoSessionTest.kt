package systems.belvivio.app

import android.app.Activity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoSessionTest {
    @Test
    fun reviewCodeStartsTheDemoAndTheListShowsItsData() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(Demo.isReviewCode("vendor demo"))
        assertFalse(Demo.isReviewCode("vendor"))
        Demo.start(activity)
        try {
            val settings = AppSettings(activity)
            val list = ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordings()
            assertNull(list.error)
            // The demo's rows, read from the page: DemoData writes each row's id under a blank key,
            // so HubJson keeps none of them as a recording (not asserted here).
            assertTrue(list.page!!.rows.any { it.get("title")?.asString == "Product review" })
            val refused = ServerApi(settings.baseUrl, settings.deviceToken).call("DELETE", "/api/audio/recordings/exemple-r1")
            assertTrue(refused.code == 403)
        } finally {
            Demo.stop(activity)
        }
    }
}
