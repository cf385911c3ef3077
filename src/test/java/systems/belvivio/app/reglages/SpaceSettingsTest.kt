package systems.belvivio.app.reglages

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer

/** One space's settings: people, timing, confidential default and editors of my theme; the corrections block of mine; a shared theme's access opens the theme. */
@RunWith(RobolectricTestRunner::class)
class SpaceSettingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val api get() = ReglagesApi(AppSettings(app))

    @Before fun setUp() {
        TagsStore.forget(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
    }

    @After fun stop() = server.stop()

    private fun open(id: String) = Robolectric.buildActivity(SpaceActivity::class.java,
        Intent(app, SpaceActivity::class.java).putExtra(SpaceActivity.EXTRA_SPACE, id)).setup().get()

    @Test fun myThemeThenCorrectionsThenASharedTheme() {
        val created = api.createTag("Diary", null, personal = true)
        TagsStore.keep(app, created.value!!, created.raw)
        val id = ThemeTree.created(created.raw)!!
        val page = open(id)
        val root = page.window.decorView
        Screens.waitFor("my theme's sharing") { Screens.find(root, "Add people") != null }

        Screens.tap(root, "Add people")
        Screens.waitFor("the members") { Screens.find(Screens.dialog(), "Bruno Keller") != null }
        Screens.tap(Screens.dialog(), "Bruno Keller")
        Screens.tap(Screens.dialog(), "Add people")
        Screens.waitFor("Bruno added") { api.catalogue().value?.tag(id)?.members == listOf(ThemeMember("m2", "Bruno Keller")) }
        Screens.waitFor("Bruno listed") { Screens.find(root, "Bruno Keller") != null }

        Screens.waitFor("timing offered") { root.findViewWithTag<View>(SpaceActivity.WHEN_PREFIX + "delay")?.isEnabled == true }
        root.findViewWithTag<View>(SpaceActivity.WHEN_PREFIX + "delay").performClick()
        Screens.waitFor("shared after a delay") { api.space(id).value?.space?.sharing?.timing == "delay" }

        Screens.waitFor("confidential switch") { root.findViewWithTag<View>(SpaceActivity.CONFIDENTIAL_DEFAULT) != null }
        Screens.first(root.findViewWithTag(SpaceActivity.CONFIDENTIAL_DEFAULT), CompoundButton::class.java).performClick()
        Screens.waitFor("confidential by default") { api.catalogue().value?.tag(id)?.confidentialDefault == true }

        Screens.waitFor("editors") { Screens.find(root, "The creator") != null }
        Screens.tap(root, "The creator")
        Screens.waitFor("the creator corrects") { api.lexiconRight(id).value == "creator" }

        val mine = open("me")
        Screens.waitFor("my corrections row") { Screens.find(mine.window.decorView, "Your corrections") != null }
        Screens.tap(mine.window.decorView, "Your corrections")
        val corrections = shadowOf(mine).nextStartedActivity
        assertEquals(CorrectionsActivity::class.java.name, corrections.component!!.className)
        assertEquals("mine", corrections.getStringExtra(CorrectionsActivity.EXTRA_SCOPE))

        val shared = open("budget")
        Screens.waitFor("manage access") { Screens.find(shared.window.decorView, "Manage access") != null }
        Screens.tap(shared.window.decorView, "Manage access")
        val theme = shadowOf(shared).nextStartedActivity
        assertEquals("budget", theme.getStringExtra(ThemeActivity.EXTRA_TAG_ID))
        val themePage = Robolectric.buildActivity(ThemeActivity::class.java, theme).setup().get().window.decorView
        Screens.waitFor("the theme") { Screens.find(themePage, "budget") != null }
    }
}
