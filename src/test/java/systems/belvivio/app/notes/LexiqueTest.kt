package systems.belvivio.app.notes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.NotesRoutes

/** A base's lexicon: shown, saved, proposed to, its versions restored; a learned name withdrawn from contributions; a space's lexicon from the Rules tab. */
@RunWith(RobolectricTestRunner::class)
class LexiqueTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context = signedIn.app
    private val server = signedIn.server
    private val api get() = NotesApi(AppSettings(app))
    private val lexicon get() = NotesRoutes.bases(server).getValue("conclave").lexicon

    @Test fun editProposeRestoreWithdraw() {
        val saved = api.putLexicon("conclave", "Kubernetes", null).value!!
        assertEquals(1, saved.scope.version)
        assertEquals(409, api.putLexicon("conclave", "stale", 0).code)
        api.putLexicon("conclave", "Kubernetes\nGrafana", 1)
        assertEquals(null, api.proposeLexicon("conclave", "Prometheus").error)
        assertEquals("Prometheus", lexicon.proposals.single()["line"].asString)
        assertEquals("Kubernetes", api.revertLexicon("conclave", 1).value!!.text)

        val page = Robolectric.buildActivity(LexiqueActivity::class.java,
            Intent(app, LexiqueActivity::class.java).putExtra(NotesScreen.EXTRA_BASE, "conclave")).setup().get()
        Fixtures.loaded(page.window.decorView, R.string.lexique_activity_recuperation_lexique)
        assertTrue(page.window.decorView.isShown)

        NotesRoutes.learn(server, "conclave", "Grafana", "Test phone")
        val entry = api.contributions().value!!.entries.single()
        assertEquals("Grafana", entry.name)
        assertEquals(null, api.withdrawLexicon("conclave", "Grafana").error)
        assertTrue(api.contributions().value!!.entries.isEmpty())
    }

    @Test fun aSpaceLexiconFromTheRulesTabRestoresAVersion() {
        api.putLexicon("theme:budget", "Kubernetes", null)
        api.putLexicon("theme:budget", "Kubernetes\nGrafana", 1)
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)).setup().get()
        home.findViewById<View>(R.id.nav_rules).performClick()
        // Taps the last row named [label] shown on [from] (the list's theme chips under the rules tab are not); the screen it
        // starts is built from the intent the app sent.
        fun tap(from: Activity, label: String): Activity {
            val shown = { Screens.views(from.window.decorView).filterIsInstance<TextView>().filter { it.text.toString() == label && it.isShown } }
            Screens.waitFor(label) { shown().any() }
            var v: View = shown().last()
            while (!v.isClickable) v = v.parent as View
            v.performClick()
            Screens.idle()
            val sent = shadowOf(from).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            return Robolectric.buildActivity(Class.forName(sent.component!!.className) as Class<Activity>, sent).setup().get()
        }
        val page = tap(tap(home, "budget"), "Lexicon").window.decorView
        Screens.waitFor("the versions") { Screens.find(page, "v1") != null }
        assertTrue(Fixtures.shown(page).any { "1 line added" in it })
        Screens.tap(page, "v1")
        Screens.positive()
        Screens.waitFor("the space's version restored") {
            server.log.any { it == "POST /api/conclave/spaces/budget/lexicon/revert" } && api.lexicon("theme:budget").value?.text == "Kubernetes"
        }
        // The restored version counts the line it took out.
        Screens.waitFor("the restored version's lines") { Fixtures.shown(page).any { "1 line removed" in it } }
    }
}
