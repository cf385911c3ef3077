package systems.belvivio.app.notes

import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.R
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.NotesRoutes

/** A base's lexicon: shown, saved, proposed to, its versions restored; a learned name withdrawn from contributions. */
@RunWith(RobolectricTestRunner::class)
class LexiqueTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val api get() = NotesApi(AppSettings(app))
    private val lexicon get() = NotesRoutes.bases(server).getValue("conclave").lexicon

    @Before fun setUp() = AppSettings(app).save(server.baseUrl, server.issueToken().token)
    @After fun stop() = server.stop()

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
}
