package systems.belvivio.app.recorder

import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.R
import systems.belvivio.app.stub.CardKeyMaker
import systems.belvivio.app.stub.CardKeySender

/** The card screen's manual actions: a list asked without a card key is told in the journal, which stays; pull queues a transfer. */
@RunWith(RobolectricTestRunner::class)
class CardScreenJournalTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun manualListIsJournalledAndPullIsQueued() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val screen = Robolectric.buildActivity(RecorderActivity::class.java).setup().get()
        val noKey = app.getString(R.string.recorder_puller_aucune_cle_carte)
        screen.findViewById<Button>(R.id.recorderList).performClick()
        val journal = screen.findViewById<TextView>(R.id.recorderJournal)
        settle { journal.text.contains(noKey) }
        assertTrue(journal.text.toString(), journal.text.contains(noKey))
        assertTrue(journal.text.contains(app.getString(R.string.recorder_sync_not_here)))

        // The journal is kept: the screen opened again shows it.
        val again = Robolectric.buildActivity(RecorderActivity::class.java).setup().get()
        assertTrue(again.findViewById<TextView>(R.id.recorderJournal).text.contains(noKey))

        again.findViewById<Button>(R.id.recorderPull).performClick()
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("plaud_transfer").get().isEmpty())
        // The transfer runs (no key: it ends at once) and clears its queued status.
        settle { RecorderPuller.current() == null }
        assertNull(RecorderPuller.current())
    }

    /** A pull looking for the card (Bluetooth on, nothing in range): Stop asks once, and the button says so until the pull ends. */
    @Test
    fun stopSaysStoppingOnce() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        systems.belvivio.app.stub.KeystoreStandIn.install()
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val screen = Robolectric.buildActivity(RecorderActivity::class.java).setup().get()
        systems.belvivio.app.Fixtures.cablePortFree()
        screen.findViewById<Button>(R.id.recorderUsbImport).performClick()
        val code = Regex("\\d{6}").find(screen.findViewById<TextView>(R.id.recorderUsbCode).text)!!.value
        val sent = CardKeySender.send(code, CardKeyMaker("8810A1B2C3D4E5F6", "bind-1").bundle())
        assertTrue(sent, sent.startsWith("OK"))
        settle { RecorderKeyVault(app).status() != null }
        screen.findViewById<Button>(R.id.recorderPull).performClick()
        settle { RecorderPuller.current()?.step == "scan" }
        val stop = screen.findViewById<Button>(R.id.recorderStop)
        stop.performClick()
        settle { !stop.isEnabled }
        assertEquals(app.getString(R.string.recorder_activity_stopping), stop.text.toString())
        settle { RecorderPuller.current() == null && stop.isEnabled }
        assertEquals(app.getString(R.string.recorder_activity_stop), stop.text.toString())
    }
}
