package systems.belvivio.app.home

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.pm.ShortcutManagerCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.PairingActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.ask.AskActivity
import systems.belvivio.app.ask.AskSettings
import systems.belvivio.app.ask.SpokenAsk
import systems.belvivio.app.record.RecordActivity
import systems.belvivio.app.record.VoiceCommand
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor

/** The entries to recording and Ask: the launcher's shortcuts (the record screen, voice start and
 *  stop, a spoken question) and the Ask row a search offers on the home screen; and the
 *  conclave://pair link, handed to the home screen's pairing. */
@RunWith(RobolectricTestRunner::class)
class LauncherEntriesTest {
    @get:Rule val signedIn = SignedIn()
    /** Destroyed after the test: a later test's night-mode switch recreates every screen left alive. */
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    @Test
    fun shortcutsAndTheAskRowOpenTheirScreens() {
        val app = signedIn.app
        AskSettings.choose(app, true)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val a = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().also { home = it }.get()

        val record = ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == "record" }
        assertEquals(RecordActivity::class.java.name, record.intents.last().component?.className)

        val main = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(main.metaData.getInt("android.app.shortcuts"))
        val ns = "http://schemas.android.com/apk/res/android"
        val intents = ArrayList<Intent>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")
                intents += Intent(xml.getAttributeValue(ns, "action")).setClassName(app, xml.getAttributeValue(ns, "targetClass"))
        }
        assertEquals(listOf(VoiceCommand.ACTION_START, VoiceCommand.ACTION_STOP, SpokenAsk.ACTION_ASK), intents.map { it.action })
        intents.forEach { assertNotNull(it.action, app.packageManager.resolveActivity(it, 0)) }

        val list = a.findViewById<ViewGroup>(R.id.mainList)
        systems.belvivio.app.pairing.Screens.first(list, EditText::class.java).setText("budget")
        waitFor("the Ask row") { systems.belvivio.app.pairing.Screens.find(list, L.t(R.string.ask_title)) != null }
        tap(list, L.t(R.string.ask_title))
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(AskActivity::class.java.name, ask.component?.className)
        assertEquals("budget", ask.getStringExtra(AskActivity.EXTRA_QUESTION))
    }

    @Test
    fun conclavePairLinkReachesTheHomeScreen() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("conclave://pair?code=x")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(PairingActivity::class.java.name, signedIn.app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val pairing = Robolectric.buildActivity(PairingActivity::class.java, link).setup().get()
        val home = shadowOf(pairing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertEquals(link.dataString, home.getStringExtra("systems.belvivio.app.extra.PAIRING_LINK"))
    }
}
