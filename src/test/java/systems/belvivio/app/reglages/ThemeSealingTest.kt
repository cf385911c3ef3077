package systems.belvivio.app.reglages

import android.content.Context
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.pairing.Screens
import systems.belvivio.audio.AudioEnvelope

/** A sensitive theme: created with its name sealed on this phone, then wrapped for a member with a key, who opens it; the Conclave never holds the name. */
@RunWith(RobolectricTestRunner::class)
class ThemeSealingTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context get() = signedIn.app
    private val server get() = signedIn.server
    private var home: ActivityController<MainActivity>? = null

    @Before fun setUp() {
        TagsStore.forget(app)
        AudioKeyVault(app).create()
    }

    @After fun close() { home?.pause()?.stop()?.destroy() }

    @Test fun createdSealedThenWrappedForAReader() {
        val bruno = AudioEnvelope.newPrivateKey()
        server.store.members.single { it["id"].asString == "m2" }.addProperty("public", AudioEnvelope.b64u(AudioEnvelope.publicOf(bruno)))
        val root = Robolectric.buildActivity(ThemesActivity::class.java).setup().get().window.decorView
        Screens.waitFor("the catalogue") { Screens.texts(root).any { it.endsWith("budget") } }

        Screens.tap(root, "New theme")
        Screens.first(Screens.dialog(), TextInputEditText::class.java).setText("Health")
        Screens.positive()
        val kid = AudioEnvelope.kid(AudioEnvelope.publicOf(bruno))
        Screens.waitFor("wrapped for Bruno") { server.store.tags.any { it.getAsJsonObject("sealed_label")?.getAsJsonObject("wraps")?.has(kid) == true } }

        val tag = server.store.tags.single { it.has("sealed_label") }
        assertFalse("Health" in tag.toString())
        val forBruno = tag.getAsJsonObject("sealed_label").deepCopy().apply {
            getAsJsonObject("envelope").add("recipients", JsonArray().apply { add(getAsJsonObject("wraps")[kid]) })
        }
        assertEquals("Health", SensitiveThemes.open(forBruno, bruno)["label"].asString)
        val mine = ReglagesApi(AppSettings(app)).catalogue().value!!.tag(tag["id"].asString)!!
        assertEquals("Health", mine.label)
        assertEquals(emptyList<String>(), mine.sensitive!!.missing)

        // A clear theme beside it: the stand-in checks its name against the others, the sealed one too.
        Screens.waitFor("the screen free again") { Screens.find(root, "New theme") != null }
        Screens.tap(root, "New theme")
        Screens.first(Screens.dialog(), TextInputEditText::class.java).setText("Clients")
        Screens.first(Screens.dialog(), android.widget.CheckBox::class.java).isChecked = false // its name in clear
        Screens.positive()
        Screens.waitFor("the clear theme") { server.store.tags.any { it["path"]?.asString == "Clients" } }
    }

    @Test fun aThemeWhoseRuleIsSealedForTheConclaveSaysSo() {
        // Another member's sensitive theme: its name sealed to them, its rule sealed for the Conclave's box.
        server.store.tags += JsonObject().apply {
            addProperty("id", "s-0a0b0c0d0e0f"); addProperty("scope", "conclave")
            add("sealed_label", JsonObject().apply { add("envelope", JsonObject().apply { add("recipients", JsonArray()) }) })
            add("sealed_recognition", JsonObject().apply { add("envelope", JsonObject().apply { add("recipients", JsonArray()) }) })
        }
        val root = Fixtures.themes(Fixtures.launch(app).also { home = it }.get()).window.decorView
        Screens.waitFor("the sealed rule's chip") { Screens.find(root, "Rule v1, sealed for the Conclave") != null }
    }
}
