package systems.belvivio.app.settings

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.Lang
import systems.belvivio.app.R
import systems.belvivio.app.SettingsActivity
import systems.belvivio.app.ask.Ask
import systems.belvivio.app.ask.AskIndexer
import systems.belvivio.app.ask.AskSettings
import systems.belvivio.app.ask.AskStore
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.interactive.InteractiveSettings
import systems.belvivio.app.recordings.OfflineStore
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.sync.ConclaveSync
import systems.belvivio.app.sync.SyncPolicy

/** The settings screen: sections open alone, sync now, language/appearance/upload choices apply, the offline cache clears. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val restart = Lang.restart
    private var restarts = 0

    @Before fun setUp() {
        // The appearance choice recreates every open screen: only this test's.
        Fixtures.forgetScreens()
        KeystoreStandIn.install()
        L.init(RuntimeEnvironment.getApplication())
        SyncSettings.prefs(app).edit().clear().commit()
        Lang.restart = { restarts++ }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
    @After fun tearDown() { Lang.restart = restart; AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) }

    private fun open(section: String? = null): SettingsFragment {
        val intent = Intent(app, SettingsActivity::class.java).apply { section?.let { putExtra(SettingsActivity.EXTRA_SECTION, it) } }
        val a = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a.supportFragmentManager.findFragmentByTag(SettingsActivity.FRAGMENT_TAG) as SettingsFragment
    }

    private fun SettingsFragment.tap(key: String) = findPreference<Preference>(key)!!.let { it.onPreferenceClickListener!!.onPreferenceClick(it) }

    /** As the list's dialog does: the listener may refuse, else the value is kept. */
    private fun SettingsFragment.choose(key: String, value: String) =
        findPreference<ListPreference>(key)!!.let { if (it.callChangeListener(value)) it.value = value }

    @Test fun sectionRowOpensTheSectionAloneWhereSyncNowQueuesARun() {
        val top = open()
        top.tap("open_section_sync")
        val next = shadowOf(top.requireActivity()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        assertEquals("section_sync", next.getStringExtra(SettingsActivity.EXTRA_SECTION))

        val sync = open("section_sync")
        assertTrue(sync.findPreference<Preference>("section_sync")!!.isVisible)
        assertFalse(sync.findPreference<Preference>("section_card")!!.isVisible)
        sync.tap("sync_now")
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(ConclaveSync.UNIQUE_NOW).get().isNotEmpty())
    }

    @Test fun languageAppearanceAndUploadChoicesApply() {
        open().choose("language", "en")
        assertEquals("en", Lang.choice(app))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals(1, restarts)

        open().choose("appearance", "dark")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        val sync = open("section_sync")
        sync.choose("upload_mode", "wifi")
        assertEquals(SyncPolicy.UploadMode.WIFI, SyncSettings.uploadMode(app))
    }

    @Test fun clearingTheOfflineCacheDropsTheCopies() {
        OfflineStore.putTranscript(app, "r1", "full", "a transcript kept offline")
        assertTrue(OfflineStore.size(app) > 0)
        val background = open("section_background")
        assertTrue(background.findPreference<Preference>("offline_cache_clear")!!.isEnabled)
        background.tap("offline_cache_clear")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, OfflineStore.size(app))
        assertFalse(background.findPreference<Preference>("offline_cache_clear")!!.isEnabled)
    }

    /** The Ask rows: the model's state (none on this host, so no download to offer, and hands-free
     *  mode, switched on, says it cannot listen), clearing the index with its counts, and the switch
     *  saved as the user's choice, which forgets the index when off. */
    @Test fun askRowsShowTheModelStateClearTheIndexAndSaveTheSwitch() {
        AskSettings.choose(app, true)
        val record = AskStore.Record("r1", Ask.Meta("t", null, emptyList(), emptyList()), "s", "fast",
            emptyList(), emptyList(), emptyList(), FloatArray(0))
        AskStore.put(app, record)
        AskIndexer.Progress.write(app, 1, 1)
        val ask = open("section_ask")
        val questions = ask.findPreference<Preference>("ask_questions")!!
        Screens.waitFor("the model's state") { questions.summary == L.t(R.string.ask_why_device) }
        assertFalse(questions.isEnabled)
        ask.findPreference<SwitchPreferenceCompat>("interactive_mode")!!.performClick()
        assertTrue(InteractiveSettings.enabled(app))
        Screens.waitFor("hands-free's reason") { ask.findPreference<Preference>("interactive_mode")!!.summary == L.t(R.string.ask_why_device) }

        ask.tap("ask_clear")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.waitFor("the index cleared") { !AskStore.exists(app) && AskIndexer.Progress.read(app).total == 0 }

        AskStore.put(app, record)
        assertTrue(ask.findPreference<SwitchPreferenceCompat>("ask_enabled")!!.callChangeListener(false))
        assertFalse(AskSettings.enabled(app))
        Screens.waitFor("the index forgotten") { !AskStore.exists(app) }
    }
}
