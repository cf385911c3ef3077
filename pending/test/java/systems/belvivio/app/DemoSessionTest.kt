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
            assertTrue(list.recordings.isNotEmpty())
            val refused = ServerApi(settings.baseUrl, settings.deviceToken).call("DELETE", "/api/audio/recordings/${list.recordings[0].id}")
            assertTrue(refused.code == 403)
        } finally {
            Demo.stop(activity)
        }
    }
}
