package systems.belvivio.app.reglages

import android.content.Context
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer

/** The themes page: the Conclave's tree and mine apart, a branch folded and unfolded, a theme opened from its row. */
@RunWith(RobolectricTestRunner::class)
class ThemesTreeTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    @Test fun twoTreesFoldUnfoldOpen() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val api = ReglagesApi(AppSettings(app))
        val clients = ThemeTree.created(api.createTag("Clients", null).raw)!!
        api.createTag("Clients/Acme", null)
        api.createTag("Diary", null, personal = true)
        app.getSharedPreferences("themes", Context.MODE_PRIVATE).edit().clear().commit()

        val page = Robolectric.buildActivity(ThemesActivity::class.java).setup().resume().get()
        val root = page.window.decorView
        fun shown() = Screens.texts(root)
        Screens.waitFor("the tree") { shown().any { it.endsWith("Acme") } }
        val titles = shown()
        assertTrue(titles.indexOfFirst { it.endsWith("Acme") } < titles.indexOf("Your themes"))
        assertTrue(titles.indexOf("Your themes") < titles.indexOfFirst { it.endsWith("Diary") })

        Screens.tap(root, "▾")
        assertFalse(shown().any { it.endsWith("Acme") })
        assertTrue("1 sub-theme" in shown())
        Screens.tap(root, "▸")
        assertTrue(shown().any { it.endsWith("Acme") })

        Screens.tap(root, shown().first { it.endsWith("Clients") })
        val next = shadowOf(page).nextStartedActivity
        assertEquals(clients, next.getStringExtra(ThemeActivity.EXTRA_TAG_ID))
    }

    @Test fun aThemeTwoLevelsDownIsListedOnTheRulesTab() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val api = ReglagesApi(AppSettings(app))
        api.createTag("Clients", null)
        api.createTag("Clients/Acme", null)
        api.createTag("Clients/Acme/Contracts", null)

        val home = Fixtures.launch(app).get()
        home.findViewById<View>(R.id.nav_rules).performClick()
        val pages = home.findViewById<View>(R.id.mainPages)
        Screens.waitFor("the sub-theme") { Screens.texts(pages).any { it.endsWith("Acme") } }
        assertTrue(Screens.texts(pages).any { it.endsWith("Contracts") })
    }
}
