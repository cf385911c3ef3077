package systems.belvivio.app.voix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer

/** My voice profile from an audio file: after consent, a file too short is refused on the phone, one of the right length makes the profile. */
@RunWith(RobolectricTestRunner::class)
class VoiceUploadTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    private fun pick(page: Activity, name: String, ms: Long) {
        val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(32_000)) }
        val uri = Uri.fromFile(file)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
        val root = page.window.decorView
        Screens.tap(root, "Import an audio file")
        Screens.tap(Screens.dialog(), "I accept")
        val asked = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun tooShortThenRightLength() {
        Fixtures.freeSends()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val page = Robolectric.buildActivity(VoixActivity::class.java).setup().resume().get()
        Screens.waitFor("the profile") { Screens.find(page.window.decorView, "Import an audio file") != null }
        val api = VoixApi(AppSettings(app))

        pick(page, "short.m4a", 5_000)
        Screens.waitFor("the length refused") { Screens.texts(page.window.decorView).any { it.endsWith("this file lasts 5.") } }
        assertEquals("aucun", api.get(fresh = true).value!!.profile.status)

        pick(page, "long.m4a", 30_000)
        Screens.waitFor("the profile made") { api.get(fresh = true).value?.profile?.status == "pret" }
        assertEquals(30, api.get(fresh = true).value!!.profile.seconds)
    }
}
