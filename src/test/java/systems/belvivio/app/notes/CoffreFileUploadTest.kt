package systems.belvivio.app.notes

import android.content.Context
import android.net.Uri
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.stub.VaultRoutes

/** Vault files: a picked file is sealed here, sent in parts by the worker, listed, opened and given versions. */
@RunWith(RobolectricTestRunner::class)
class CoffreFileUploadTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context = signedIn.app
    private val server = signedIn.server

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val vault = AudioKeyVault(app).apply { create() }
        VaultRoutes.reader(server, "moi", vault.ownerPublic!!)
        VaultRoutes.state(server).partBytes = 1000
    }

    private fun pick(text: String): Uri = Uri.fromFile(File(app.cacheDir, "picked.txt").apply { writeText(text) })

    @Test fun sealUploadInPartsThenOpen() {
        val text = "Compte rendu : Marie Durand rencontre Paul Martin.\n".repeat(60)
        val flow = CoffreFileFlow(app)
        assertEquals(CoffreFiles.Sent.Queued, flow.seal(pick(text), CoffreFiles.Type("txt", "text/plain"), "rencontre.txt") {})
        val worker = TestListenableWorkerBuilder<CoffreUploadWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })

        val files = flow.list()
        val row = files.listing!!.files.single()
        assertTrue(row.parts > 1)
        assertEquals("rencontre.txt", files.names[row.id])
        assertTrue(flow.outbox.all().isEmpty())
        assertArrayEquals(text.toByteArray(), flow.plain(row, CoffreFiles.Kind.RAW).first)

        // A pseudonymised version: asked, reviewed, sealed, then opened again.
        val (made, error) = flow.ask(row, CoffreFiles.Kind.PSEUDONYMISED, text, "rencontre.txt")
        assertEquals(null, error)
        assertEquals(null, flow.saveVersion(row, made!!, verified = true, keys = files.listing!!.keys))
        val again = flow.list().listing!!.files.single()
        assertEquals(listOf(CoffreFiles.State.READY, CoffreFiles.State.READY), CoffreFiles.tags(again).take(2).map { it.state })
        val version = String(flow.plain(again, CoffreFiles.Kind.PSEUDONYMISED).first!!)
        assertTrue("Marie" !in version && "⟦P1⟧" in version)
    }
}
