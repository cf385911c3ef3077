package systems.belvivio.app.reglages

import android.content.Context
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer

/** Themes catalogue: general rules written on the screen; create a theme and a sub-theme, Conclave switch, my switch, rename, delete; the screens open. */
@RunWith(RobolectricTestRunner::class)
class ThemesCatalogueTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val api get() = ReglagesApi(AppSettings(app))

    @Before fun setUp() = AppSettings(app).save(server.baseUrl, server.issueToken().token)
    @After fun stop() = server.stop()

    @Test fun generalRulesAreWrittenOnTheScreenBeforeAnyIsSet() {
        val root = Robolectric.buildActivity(ThemesActivity::class.java).setup().get().window.decorView
        val none = L.t(R.string.themes_activity_chaque_theme_suit_sa_seule)
        Screens.waitFor("the general rules row") { Screens.find(root, none) != null }
        Screens.tap(root, none)
        Screens.first(Screens.dialog(), TextInputEditText::class.java).setText("Be brief.")
        Screens.tap(Screens.dialog(), L.t(R.string.admin_activity_enregistrer))
        Screens.waitFor("the rules kept") { api.catalogue().value?.general == "Be brief." }
    }

    @Test fun createRuleSwitchRenameDelete() {
        val created = api.createTag("Clients", null)
        val id = ThemeTree.created(created.raw)!!
        assertEquals("Clients", created.value!!.tag(id)!!.label)
        val sub = api.createTag("Clients/Acme", null).value!!.tags.single { it.label == "Acme" }
        assertEquals(id, sub.parent)
        assertNotNull(api.createTag("Clients", null).error)

        val imposed = api.setConclaveTheme(id, on = true, imposed = true).value!!.tag(id)!!.conclaveTheme!!
        assertFalse(imposed.canDisable)
        assertNotNull(api.setMyTheme(id, false).error)
        api.setConclaveTheme(id, on = true, imposed = false)
        assertEquals(null, api.setMyTheme(id, false).error)
        assertFalse(api.catalogue().value!!.tag(id)!!.conclaveTheme!!.enabledForMe)

        assertEquals("Customers", api.renameTag(id, "Customers").value!!.tag(id)!!.label)
        val page = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        Fixtures.loaded(page.window.decorView, R.string.themes_activity_recuperation_themes)
        assertTrue(page.window.decorView.isShown)
        val theme = Robolectric.buildActivity(ThemeActivity::class.java, ThemeActivity.intent(app, id)).setup().get()
        Screens.waitFor("the theme") { (theme.content.getChildAt(2) as? android.widget.TextView)?.text?.toString() == "Customers" }
        assertTrue(api.deleteTag(id).value!!.tag(id) == null)
    }
}
