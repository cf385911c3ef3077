package systems.belvivio.app.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens.waitFor

/** A settings-style screen (ReglagesScreen): header with its back row, then its content. */
@RunWith(RobolectricTestRunner::class)
class LicensesActivityTest {

    private fun texts(root: View): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun settingsScreenOpensWithHeaderBackRowAndContent() {
        val screen = Robolectric.buildActivity(LicensesActivity::class.java).setup().get()
        waitFor("the licences") { texts(screen.content).any { it.text == "OkHttp" } }
        val shown = texts(screen.content)
        assertTrue(shown.any { it.text == L.t(R.string.licenses_title) })
        val row = shown.first { it.text == "OkHttp" }
        (row.parent.parent as View).performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(LicensesActivity::class.java.name, detail.component!!.className)
        assertEquals(1, detail.getIntExtra("section", -1))

        val back = shown.firstOrNull { it.text.startsWith("‹") }
        assertNotNull(back)
        back!!.performClick()
        assertTrue(screen.isFinishing)
    }
}
