package systems.belvivio.app.reglages

import android.content.Context
import android.view.View
import android.widget.EditText
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens

/** One theme's screen, from the launcher's rules tab: a personal theme offered to the Conclave, a name typed as a path
 *  moves the theme, and a description past its limit is refused with its reason. */
@RunWith(RobolectricTestRunner::class)
class ThemeScreenTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context get() = signedIn.app
    private val server get() = signedIn.server
    private val screens = mutableListOf<ActivityController<*>>()

    @Before fun setUp() = TagsStore.forget(app)
    @After fun close() = screens.asReversed().forEach { it.pause().stop().destroy() }

    private fun tag(id: String) = server.store.tags.single { (it["id"] ?: it["name"]).asString == id }

    /** The theme named [label], opened from the launcher -> Rules -> Manage themes. */
    private fun open(label: String): View {
        val themes = Fixtures.themes(Fixtures.launch(app).also { screens += it }.get())
        val root = themes.window.decorView
        Screens.waitFor(label) { Screens.texts(root).any { it.endsWith(label) } }
        Screens.tap(root, Screens.texts(root).first { it.endsWith(label) })
        return Fixtures.next(themes, ThemeActivity::class.java, screens).window.decorView
    }

    @Test fun aPersonalThemeIsOfferedToTheConclave() {
        server.store.tags += JsonObject().apply { addProperty("id", "garden"); addProperty("label", "Garden"); addProperty("scope", "personal"); addProperty("mine", true) }
        val page = open("Garden")
        Screens.waitFor("the offer") { Screens.find(page, L.t(R.string.theme_screen_offer)) != null }
        Screens.tap(page, L.t(R.string.theme_screen_offer))
        Screens.waitFor("offered") { tag("garden")["scope"].asString == "conclave" }
        assertFalse(tag("garden").has("mine"))
    }

    @Test fun aNameTypedAsAPathMovesTheTheme() {
        server.store.tags += JsonObject().apply { addProperty("id", "work"); addProperty("label", "Work") }
        val page = open("budget")
        Screens.waitFor("rename") { Screens.find(page, L.t(R.string.theme_screen_rename)) != null }
        Screens.tap(page, L.t(R.string.theme_screen_rename))
        Screens.first(Screens.dialog(), EditText::class.java).setText("Work/Budget")
        Screens.positive()
        Screens.waitFor("moved under Work") { tag("budget")["parent"]?.asString == "work" && tag("budget")["path"]?.asString == "Work/Budget" }
    }

    @Test fun aDescriptionPastItsLimitIsRefused() {
        val page = open("budget")
        Screens.waitFor("the recognition") { Screens.find(page, L.t(R.string.theme_screen_no_prompt)) != null }
        Screens.tap(page, L.t(R.string.theme_screen_no_prompt))
        Screens.first(Screens.dialog(), EditText::class.java).setText("word ".repeat(70))
        Screens.positive()
        Screens.waitFor("the refusal") { Screens.find(page, ThemeLimits.DESCRIPTION_REFUSED) != null }
        assertFalse(server.log.any { it.startsWith("PATCH /api/conclave/tags/budget") })
    }
}
