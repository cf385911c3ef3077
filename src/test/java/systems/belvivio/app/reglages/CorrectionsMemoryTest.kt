package systems.belvivio.app.reglages

import android.content.Context
import android.content.Intent
import android.widget.CompoundButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.ReglagesRoutes

/** Corrections memory: my replacements with their counts, my sharing switch, and the Conclave's shared list. */
@RunWith(RobolectricTestRunner::class)
class CorrectionsMemoryTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    private fun open(scope: String) = Robolectric.buildActivity(CorrectionsActivity::class.java,
        Intent(app, CorrectionsActivity::class.java).putExtra(CorrectionsActivity.EXTRA_SCOPE, scope)).setup().get()

    @Test fun mineThenShareOffThenConclave() {
        val me = server.issueToken()
        AppSettings(app).save(server.baseUrl, me.token)
        ReglagesRoutes.correct(server, "Bruno", "Bruneau", "r1", me.name)
        ReglagesRoutes.correct(server, "Bruno", "Bruneau", "r2", me.name)
        ReglagesRoutes.correct(server, "Alise", "Alice", "r3", "Another phone")

        val mine = open(CorrectionsActivity.MINE).window.decorView
        Screens.waitFor("my corrections") { "Bruno → Bruneau" in Screens.texts(mine) }
        assertTrue("2 times" in Screens.texts(mine))
        assertFalse("Alise → Alice" in Screens.texts(mine))

        var row: android.view.View = Screens.find(mine, "Share with the Conclave")!!
        while (Screens.views(row).none { it is CompoundButton }) row = row.parent as android.view.View
        Screens.first(row, CompoundButton::class.java).performClick()
        Screens.waitFor("sharing off") { ReglagesApi(AppSettings(app)).corrections().value?.shared == false }

        val shared = open(CorrectionsActivity.CONCLAVE).window.decorView
        Screens.waitFor("the Conclave's corrections") { "Alise → Alice" in Screens.texts(shared) }
        assertFalse("Bruno → Bruneau" in Screens.texts(shared))
        assertEquals(1, ReglagesApi(AppSettings(app)).corrections().value!!.members)
    }
}
