package systems.belvivio.app.record

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import android.widget.CheckBox
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.recorder.AudioImports
import systems.belvivio.app.recordings.ImportQueue

/** The phone's own recordings: new ones are found by the MediaStore watch's workers, older ones imported on demand. */
@RunWith(RobolectricTestRunner::class)
class PhoneRecorderImportTest {
    @get:Rule val signedIn = SignedIn()
    private val app get() = signedIn.app
    private var home: ActivityController<MainActivity>? = null

    /** MediaStore audio rows as the platform serves them (the bytes come through the resolver's shadow). */
    class Media : ContentProvider() {
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, relative_path TEXT, owner_package_name TEXT, _size INTEGER," +
                " date_added INTEGER, date_modified INTEGER, is_pending INTEGER, _display_name TEXT, duration INTEGER)")
        }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val id = uri.lastPathSegment?.toLongOrNull()
            return if (id != null) db.query("audio", projection, "_id = ?", arrayOf("$id"), null, null, null)
            else db.query("audio", projection, selection, args, null, null, order)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, db.insert("audio", null, values).toString())
        override fun getType(uri: Uri) = "audio/mp4"
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    private val audio = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    private lateinit var media: Media

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(PhoneRecorderImport.permission)
        media = Robolectric.buildContentProvider(Media::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
    }

    @After fun close() { home?.pause()?.stop()?.destroy() }

    private fun record(id: Long, addedS: Long, owner: String? = null, path: String = "Recordings/") {
        shadowOf(app.contentResolver).registerInputStreamSupplier(ContentUris.withAppendedId(audio, id)) {
            ByteArrayInputStream(ByteArray(6000) { (it * id).toByte() })
        }
        media.insert(audio, ContentValues().apply {
            put("_id", id); put("relative_path", path); put("owner_package_name", owner); put("_size", 6000)
            put("date_added", addedS); put("date_modified", addedS); put("is_pending", 0); put("_display_name", "Rec $id.m4a")
        })
    }

    private fun unique(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    @Test
    fun newRecordingsAreImportedOnceSettledAndOlderOnesOnDemand() {
        val nowS = System.currentTimeMillis() / 1000
        record(1, nowS - 86_400)
        PhoneRecorderImport.setEnabled(app, true)
        assertTrue(PhoneRecorderImport.watching(app))
        assertTrue(unique("phone-recorder-trigger").any { it.state == WorkInfo.State.ENQUEUED })
        // The first scan, off the main thread, finds nothing after the cutoff and notes the sizes it saw.
        Screens.waitFor("the first scan") { app.getSharedPreferences("phone_recorder", 0).contains("sizes") }

        // A new recording (and another app's file): the trigger sees it still settling and looks again later.
        record(2, PhoneRecorderImport.cutoffS(app))
        record(3, PhoneRecorderImport.cutoffS(app), owner = "com.other.app", path = "Music/")
        TestListenableWorkerBuilder<PhoneRecorderImport.TriggerWorker>(app).build().doWork()
        assertTrue(AudioImports.items(app).isEmpty())
        assertTrue(unique("phone-recorder-recheck").any { it.state == WorkInfo.State.ENQUEUED })
        TestListenableWorkerBuilder<PhoneRecorderImport.RecheckWorker>(app).build().doWork()
        val taken = AudioImports.items(app).single()
        assertEquals(taken.error, ImportQueue.State.QUEUED, taken.state)
        assertEquals("phone", taken.source)
        // Seen once, never taken again.
        TestListenableWorkerBuilder<PhoneRecorderImport.TriggerWorker>(app).build().doWork()
        assertEquals(1, AudioImports.items(app).size)

        // The recording made before the import was switched on is offered, then imported by hand.
        val older = PhoneRecorderImport.older(app)
        assertEquals(listOf(1L), older.map { it.id })
        assertTrue(PhoneRecorderImport.importOlder(app, older).isEmpty())
        assertEquals(2, AudioImports.items(app).count { it.source == "phone" })
        assertTrue(PhoneRecorderImport.older(app).isEmpty())
    }

    @Test
    fun olderRecordingsPickedInTheSettingsAreAddedAndSaidSo() {
        record(1, System.currentTimeMillis() / 1000 - 86_400)
        val section = Fixtures.recordingSettings(Fixtures.launch(app).also { home = it }.get())
        Fixtures.preference(section, "phone_recorder_older").performClick()
        Screens.waitFor("the older recordings") { ShadowDialog.getLatestDialog()?.let { Screens.views(Screens.dialog()).any { it is CheckBox } } == true }
        Screens.first(Screens.dialog(), CheckBox::class.java).performClick()
        Screens.positive()
        Screens.waitFor("the notice") { Screens.find(section.findViewById(android.R.id.content), PhoneRecorderText.OLDER_ADDED) != null }
        assertEquals("phone", AudioImports.items(app).single().source)
    }
}
