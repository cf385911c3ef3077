package systems.belvivio.app

import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.AppRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.tunnel.TunnelController

/** Self-update: the server's version is offered, downloaded with resume, verified and installed. */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    private lateinit var server: ConclaveServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    // The name keeps the relay out: only the Conclave serves it.
    private val name = "0.1.490-test"
    private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private var offered: AlertDialog? = null

    @Before
    fun setUp() {
        KeystoreStandIn.install()
        L.init(app)
        server = ConclaveServer().start()
        // FileProvider keeps the roots it resolved first in a static cache: an earlier test's
        // cache dir is not this one's.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // A tunnel an earlier test left running would carry this server's calls to its own.
        TunnelController.stop()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        // Dismissing the dialog ends its flow, which would otherwise take the next test's finished download:
        // the dialog tells its dismiss listener by a message on the main looper, run before the looper is reset.
        offered?.dismiss()
        Screens.idle()
        server.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) = Screens.waitFor(what) {
        // The download waits for a network: the test driver meets it.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateDownload.UNIQUE).get().forEach {
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id)
        }
        condition()
    }

    private fun offer(published: ByteArray): Pair<MainActivity, AlertDialog> {
        AppRoutes.publish(server, 490, name, published, notes = "Faster lists")
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("systems.belvivio.app.extra.CHECK_UPDATE", true)).setup().get()
        waitFor("the offer") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        offered = ShadowDialog.getLatestDialog() as AlertDialog
        return activity to offered!!
    }

    @Test
    fun checkOffersTheReleaseThenResumesTheDownloadVerifiesAndInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Half of the package is already on the phone from an earlier try.
        val target = File(File(app.cacheDir, "updates").apply { mkdirs() }, "conclave-$name.apk")
        File(target.parentFile, ".part-${target.name}").writeBytes(apk.copyOf(100_000))
        val (activity, dialog) = offer(apk)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Other screens the main screen starts may come first: the installer is looked for among them.
        var found: Intent? = null
        waitFor("the installer") {
            found = found ?: generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_INSTALL_PACKAGE }
            found != null
        }
        val install = found!!
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("bytes=100000-", server.store.extra[AppRoutes.RANGE])
        assertTrue(target.readBytes().contentEquals(apk))
    }

    @Test
    fun aRefusedInstallSaysWhy() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val (activity, dialog) = offer(apk)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var found: Intent? = null
        waitFor("the installer") {
            found = found ?: generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_INSTALL_PACKAGE }
            found != null
        }
        // The installer refuses the package: it is signed by another key.
        shadowOf(activity).receiveResult(found, 1, Intent().putExtra(Intent.EXTRA_INSTALL_RESULT, -7))
        val said = L.t(R.string.update_install_failed_signer, name)
        waitFor("the refusal") { Screens.find(dialog.window!!.decorView, said) != null }
    }

    @Test
    fun aPackageThatDoesNotMatchThePublishedSha256IsRefused() {
        val (_, dialog) = offer(apk)
        // The server now serves other bytes than the ones it published the hash of.
        server.store.extra["app.apk"] = apk.copyOf().also { it[0] = 1 }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the refusal") { UpdateDownload.state.value is UpdateDownload.Phase.Failed || dialog.getButton(AlertDialog.BUTTON_POSITIVE).text == app.getString(R.string.main_activity_retry) }
        assertTrue(File(app.cacheDir, "updates").listFiles().orEmpty().none { it.name == "conclave-$name.apk" })
    }
}
