package systems.belvivio.app.tunnel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.R
import systems.belvivio.app.tunnel.PathChooser.Path

/** The dial order of the transport, under Robolectric with the app's own resources. */
@RunWith(RobolectricTestRunner::class)
class PathChooserTest {

    @Test
    fun appResourcesResolveThroughTheCheckedInIds() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Conclave", context.getString(R.string.app_name))
    }

    @Test
    fun directLeadsUnlessUnreachableWithATunnel() {
        val chooser = PathChooser()
        assertEquals(listOf(Path.Direct, Path.Tunnel, Path.Address("10.0.0.1")),
            chooser.order(true, listOf("10.0.0.1", "10.0.0.1")))
        assertEquals(listOf(Path.Tunnel, Path.Direct), PathChooser().order(true, directUnreachable = true))
    }

    @Test
    fun aFailedPathHandsThePreferenceOnAndAWinIsKept() {
        val chooser = PathChooser()
        chooser.order(true, listOf("10.0.0.1"))
        chooser.failed(Path.Direct)
        assertEquals(Path.Tunnel, chooser.current)
        chooser.answered(Path.Address("10.0.0.1"))
        assertEquals(Path.Address("10.0.0.1"), chooser.order(true, listOf("10.0.0.1")).first())
    }
}
