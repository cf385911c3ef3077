package systems.belvivio.app.reglages

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.recorder.SensitivePassagesFlow
import systems.belvivio.app.stub.ConclaveServer

/** Sensitive-passages policy, from the space screen's card: a kind unticked, then the whole watch switched off, both kept by the server. */
@RunWith(RobolectricTestRunner::class)
class SensitivePassagesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    private fun control(root: View, title: String): CompoundButton {
        var row: View = Screens.find(root, title) ?: error("no \"$title\" in ${Screens.texts(root)}")
        while (Screens.views(row).none { it is CompoundButton }) row = row.parent as View
        return Screens.first(row, CompoundButton::class.java)
    }

    @Test fun untickAKindThenSwitchOff() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        // The space screen's one-time card leads to the policy.
        val space = Robolectric.buildActivity(ConclaveActivity::class.java).setup().get()
        Screens.tap(space.window.decorView, "Adjust")
        val page = Fixtures.next(space, SensitivePassagesActivity::class.java)
        val root = page.window.decorView
        Screens.waitFor("the setting") { Screens.find(root, "Money") != null }

        Screens.tap(root, "Money")
        Screens.waitFor("money unticked") { SensitivePassagesFlow(app).setting()?.kinds == listOf("health", "private", "conflict", "aside") }

        Screens.waitFor("money answered") { Fixtures.answered(page) && !control(root, "Money").isChecked }
        control(root, "Spot sensitive passages").performClick()
        Screens.waitFor("watch off") { SensitivePassagesFlow(app).setting()?.on == false && Fixtures.answered(page) }
        Screens.waitFor("kinds disabled") { !control(root, "Health").isEnabled }
        assertEquals(listOf("health", "private", "conflict", "aside"), SensitivePassagesFlow(app).setting()!!.kinds)
        assertFalse(control(root, "Aside").isEnabled)
    }
}
