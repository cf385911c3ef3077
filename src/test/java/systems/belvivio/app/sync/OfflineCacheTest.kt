package systems.belvivio.app.sync

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.vault.Vault

/** The background sync keeps the offline copies (transcripts and documents) within the cache's caps. */
@RunWith(RobolectricTestRunner::class)
class OfflineCacheTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** The phone holds copies of 202 recordings, last used ten days ago and before; the oldest is pinned. */
    @Test fun theBackgroundSyncKeepsTheCacheWithinItsCaps() {
        val now = System.currentTimeMillis()
        val texts = File(app.filesDir, "offline/t")
        val docs = File(app.cacheDir, "documents")
        for (i in 0 until 202) {
            val at = now - 10 * 86_400_000L - i * 60_000L
            File(texts, "r$i/fast").apply { parentFile!!.mkdirs(); writeText("{}"); setLastModified(at) }
            File(docs, "r$i.doc.d1.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF"); setLastModified(at) }
        }
        Vault.setFavorite(app, "r201", true)
        ConclaveSync.runNow(app)
        waitFor("the cache within its caps") { texts.list()!!.size == 200 }
        // The least recently used recordings leave whole, document and text; the pinned one, the oldest, stays.
        assertEquals(setOf("r199", "r200"), (0 until 202).map { "r$it" }.toSet() - texts.list()!!.toSet())
        assertFalse(File(docs, "r200.doc.d1.pdf").exists())
        assertTrue(File(docs, "r201.doc.d1.pdf").exists() && File(texts, "r201/fast").exists())
    }
}
