package systems.belvivio.app.compte

import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** Your data: the inventory from the Conclave, then the export ZIP handed to the share sheet. */
@RunWith(RobolectricTestRunner::class)
class DataExportTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun exportsTheDataAsAZip() {
        Fixtures.fresh() // from the process state a fresh app holds (FileProvider's paths among it)
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)

        val a = Robolectric.buildActivity(DonneesActivity::class.java).setup().get()
        waitFor("the inventory") { find(a.content, L.t(R.string.donnees_activity_enregistrements)) != null }
        tap(a.content, L.t(R.string.donnees_activity_exporter_mes_donnees))
        var share: Intent? = null
        waitFor("the share sheet") { shadowOf(a).nextStartedActivity?.also { share = it } != null }
        val zip = share!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", zip.type)
        val file = File(File(app.cacheDir, "exports"), "conclave-mes-donnees.zip")
        assertTrue(zip.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith(file.name))
        ZipFile(file).use { z -> assertTrue(z.getEntry("manifest.json") != null) }
    }
}
