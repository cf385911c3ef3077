package systems.belvivio.app.reglages

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.SignedIn
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.recorder.SensitivePassagesFlow

/** Sensitive-passages policy, from the space screen's card: a kind unticked, then the whole watch switched off, both kept by the server; and from the settings. */
@RunWith(RobolectricTestRunner::class)
class SensitivePassagesTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context get() = signedIn.app
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    private fun control(root: View, title: String): CompoundButton {
        var row: View = Screens.find(root, title) ?: error("no \"$title\" in ${Screens.texts(root)}")
        while (Screens.views(row).none { it is CompoundButton }) row = row.parent as View
        return Screens.first(row, CompoundButton::class.java)
    }

    @Test fun untickAKindThenSwitchOff() {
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

    @Test fun theSettingsRecordingSectionOpensThePolicy() {
        val section = Fixtures.recordingSettings(Fixtures.launch(app).also { home = it }.get())
        Fixtures.preference(section, "sensitive_passages").performClick()
        val root = Fixtures.next(section, SensitivePassagesActivity::class.java).window.decorView
        Screens.waitFor("the setting") { Screens.find(root, "Aside") != null }
        Screens.tap(root, "Aside")
        Screens.waitFor("aside unticked") { SensitivePassagesFlow(app).setting()?.kinds == listOf("health", "money", "private", "conflict") }
    }
}
