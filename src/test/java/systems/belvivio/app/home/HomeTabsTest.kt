package systems.belvivio.app.home

import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.waitFor

/** The vault tab opens from the tab bar, and the rules tab shows again after another tab. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    @get:Rule val signedIn = SignedIn()
    /** Destroyed after the test: a later test's night-mode switch recreates every screen left alive. */
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    @Test
    fun vaultAndRulesTabsOpenAndReopen() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(signedIn.app, MainActivity::class.java)
        val a = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().also { home = it }.get()
        val pages = a.findViewById<View>(R.id.mainPages)
        // Each tab is read once the home has taken its answers (the list's reading also reads the themes the rules show).
        fun tab(id: Int) { a.findViewById<View>(id).performClick(); idle(); waitFor("the home's answers") { Fixtures.answered(a) } }

        tab(R.id.nav_vault)
        assertTrue(a.getString(R.string.main_tab_vault) in shown(pages))
        tab(R.id.nav_rules)
        val rules = shown(pages)
        tab(R.id.nav_recordings)
        tab(R.id.nav_rules)
        assertTrue(rules.isNotEmpty() && shown(pages).containsAll(rules))
    }
}
