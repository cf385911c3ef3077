package systems.belvivio.app.maintenance

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.DirectMode
import systems.belvivio.app.Fixtures
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** The hourly link maintenance sweeps every linked space: member key, key pass, text keys, push. */
@RunWith(RobolectricTestRunner::class)
class LinkMaintenanceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @Before fun setUp() {
        Fixtures.fresh() // the test opens the app: what earlier tests left running ends first
        KeystoreStandIn.install()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AudioKeyVault(app).create()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun stop() { Fixtures.endWork(app); server.stop() }

    @Test fun hourlySweepPublishesTheMemberKeyAndRunsTheKeyPass() {
        // The user opens the app and its account tab, which reads the account: the space is remembered as linked.
        Fixtures.accountTab(app).pause().stop().destroy()
        val host = DirectMode.hostOf(server.baseUrl)
        LinkMaintenance.schedule(app)
        val sweep = WorkManager.getInstance(app).getWorkInfosForUniqueWork(LinkMaintenance.WORK).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setAllConstraintsMet(sweep.id)
        driver.setPeriodDelayMet(sweep.id)
        // The sweep records lastRun before the worker logs its reports: wait for both.
        waitFor("the sweep") { LinkMaintenance.lastRun(app, host) != 0L && AppLog.snapshot().any { "Link maintenance:" in it } }
        val line = AppLog.snapshot().last { "Link maintenance:" in it }
        assertTrue(line, "$host member key Held" in line && "keys ok" in line)
    }
}
