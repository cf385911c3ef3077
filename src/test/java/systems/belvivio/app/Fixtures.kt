package systems.belvivio.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.compte.Profile
import systems.belvivio.app.compte.ProfileActivity
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.recorder.RecorderProtocol
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.recorder.RecorderKeyReceiver
import systems.belvivio.app.recorder.RecorderStore
import systems.belvivio.app.recorder.RsaDecryptor
import systems.belvivio.app.reglages.ThemesActivity
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.tunnel.TunnelRoute
import systems.belvivio.app.ui.LineHatchDrawable
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.widget.ConclaveStatusWidget
import systems.belvivio.audio.AudioEnvelope

/** Test helper (a rule): a stand-in server for each test, the app signed in to it with a new device
 *  token, texts and the keystore stand-in ready; the server stops after the test. */
class SignedIn : ExternalResource() {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = ConclaveServer().start()
    val device = server.issueToken()

    override fun before() {
        Fixtures.fresh()
        L.init(app)
        KeystoreStandIn.install()
        AppSettings(app).save(server.baseUrl, device.token)
    }

    /** This test's background work and calls end while its stand-in still answers, then the stand-in stops. */
    override fun after() { Fixtures.endWork(app); server.stop() }
}

/** Test helpers that [Screens] lacks: waits, resets of what earlier tests leave, dialog lists, shown texts, a pulled recording. */
object Fixtures {
    /** Idles the main looper, or moves its clock [step] ms, until [done]; after a minute the caller's check speaks. */
    fun settle(step: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            if (step == 0L) Screens.idle() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** Whether [screen] has taken every answer it asked for (its own coroutines ended): a later edit waits for it,
     *  or a late answer redraws over that edit. */
    fun answered(screen: LifecycleOwner) = screen.lifecycleScope.coroutineContext[Job]!!.children.none { it.isActive }

    /** The app's process-wide state as a fresh process holds it: what earlier tests left running is ended
     *  (tunnel syncs, calls in flight), then the connection's state (with the last call's trace, the same stand-in
     *  host for every test) and the held sends are cleared. */
    fun fresh() {
        Thread.interrupted() // a fresh process's main thread is not interrupted
        forgetWorkManager(keep = RuntimeEnvironment.getApplication())
        freeTunnel()
        endCalls()
        forgetListeners()
        Reach.clear()
        TunnelRoute::class.java.getDeclaredField("lastTrace").apply { isAccessible = true }.set(null, null)
        freeSends()
        Vault.lock()
        AccountStore::class.java.getDeclaredField("memory").apply { isAccessible = true }.set(AccountStore, null) // an earlier app's account
        // The cards' hatch states, by recording: the seed recordings' keys are the same in every test.
        listOf("STATES", "BORN").forEach { (LineHatchDrawable::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear() }
        // FileProvider keeps each authority's paths from the first app that asked: an earlier test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The notice an earlier test left showing: its time-out went with that test's main looper, and this test's
        // first notice would wait behind it until its way out had been drawn.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").let { c ->
            val manager = c.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
            listOf("currentSnackbar", "nextSnackbar").forEach { c.getDeclaredField(it).apply { isAccessible = true }.set(manager, null) }
        }
    }

    /** Drops the [Reach] listeners that earlier tests' apps and screens registered (each app its own): a fresh process
     *  holds this app's alone, and an earlier app's widget would otherwise re-check against its stopped stand-in. */
    private fun forgetListeners() {
        val app = RuntimeEnvironment.getApplication()
        @Suppress("UNCHECKED_CAST")
        (Reach::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<Any>).removeAll { l ->
            l.javaClass.declaredFields.any { f -> Context::class.java.isAssignableFrom(f.type) && f.apply { isAccessible = true }.get(l) !== app }
        }
    }

    /** The threads inside a call to a Conclave, a background sync run (a worker's steps, each a call) or the status widget's
     *  check again (its call, then its redraw; a fresh process holds none, and [ConclaveStatusWidget]'s retesting flag unset),
     *  this one left out. */
    private fun calling() = Thread.getAllStackTraces().filter { (thread, stack) ->
        thread != Thread.currentThread() && stack.any {
            it.className == ServerApi::class.java.name && it.methodName == "request" || it.className.startsWith("systems.belvivio.app.") && "\$doWork" in it.className
        } || retests(stack)
    }

    /** Whether the status widget still asks the Conclave again before it says "unreachable", or draws that answer. */
    fun retesting() = Thread.getAllStackTraces().values.any(::retests)

    private fun retests(stack: Array<StackTraceElement>) =
        stack.any { it.className.startsWith(ConclaveStatusWidget::class.java.name) && it.methodName.startsWith("note\$lambda") }

    /** The threads whose calls [endCalls] ends: their pauses between replays are cut short. */
    @Volatile private var ending: Set<Thread> = emptySet()
    private val wake = Object()

    /** The pause between a call's replays as the app takes it, a sleep of [ms], which [endCalls] can cut short without
     *  an interrupt: one left on a pool thread fails that thread's next call at once, in a later test. */
    private val pause: (Long) -> Unit = { ms ->
        val end = System.currentTimeMillis() + ms
        synchronized(wake) {
            while (Thread.currentThread() !in ending && end > System.currentTimeMillis()) wake.wait(end - System.currentTimeMillis())
        }
    }

    /** Ends the calls earlier tests left (a sync run, a bell's notices read on resume): against their stopped stand-ins each
     *  would replay for seconds, then write its failure into [Reach]. Their pauses between replays are cut short, so each
     *  gives up at once, and a sync run goes through its steps; one sleeping in a pause a test set is interrupted, and
     *  waited for until its thread has dropped the interrupt (a pool thread does when it idles): kept, it fails that
     *  thread's next call at once, in this test. */
    fun endCalls() = try {
        val interrupted = HashSet<Thread>()
        Screens.waitFor("the calls earlier tests left") {
            ending = calling().keys
            synchronized(wake) { wake.notifyAll() }
            calling().filter { (_, stack) -> stack.any { it.className == ServerApi::class.java.name && it.methodName == "pause" } &&
                stack.none { it.className.startsWith(Fixtures::class.java.name) } }.keys.forEach { it.interrupt(); interrupted += it }
            calling().isEmpty() && interrupted.none { it.isAlive && it.isInterrupted }
        }
    } finally {
        ending = emptySet()
        ServerApi.sleeper = pause
    }

    /** Stops the background work [app] started and lets its calls in flight end while their stand-in still answers,
     *  for a while: what is left then is ended by the next test's [endCalls]. */
    fun endWork(app: Context) {
        runCatching { WorkManager.getInstance(app).cancelAllWork() }
        val end = System.currentTimeMillis() + 10_000
        while (calling().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.interrupted() // a run cancelled on this thread (a synchronous executor) leaves it interrupted
        forgetWorkManager()
    }

    /** Forgets the WorkManager a test installed ([keep]'s own left): kept, a synchronous one runs later tests' work on
     *  the thread that enqueues it, with an earlier app's context, and cancelling such a run leaves that thread
     *  interrupted (each later call there fails at once). The one the app makes on first use is the app's own. */
    private fun forgetWorkManager(keep: Context? = null) {
        val held = WorkManagerImpl::class.java.getDeclaredField("sDelegatedInstance").apply { isAccessible = true }
        if ((held.get(null) as WorkManagerImpl?)?.applicationContext.let { context -> context == null || context !== keep }) held.set(null, null)
    }

    /** Ends the tunnel syncs that earlier tests' apps left queued on TunnelController's lock: their servers are gone,
     *  so each would hold the lock through its replays, for minutes in all. Interrupted, each gives up at its first wait;
     *  one still held in a blocking read after a minute is left to end on its own (a test that needs the tunnel says so). */
    fun freeTunnel() {
        val left = Thread.getAllStackTraces().keys.filter { it.name.startsWith("tunnel-") }.onEach { it.interrupt() }
        settle { left.none { it.isAlive } }
    }

    /** Frees the keys of sends an earlier test left answered but not taken (its main looper was reset first):
     *  a held key keeps a screen on "sending" and refuses the same send. */
    fun freeSends() = (Pending::class.java.getDeclaredField("keys").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()

    /** Forgets the screens earlier tests left open (AppCompat keeps them until destroyed): a night mode change
     *  would recreate them all here, and their windows' layout barriers are numbered on a main looper reset
     *  since, so tearing them down takes this test's barrier and its next layout finds it gone. */
    fun forgetScreens() =
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    /** Waits until nothing listens on the cable's fixed port (another test run on this machine): the card screen's
     *  listener takes it next, and a sender reaching another's listener is refused for its code. */
    fun cablePortFree() = Screens.waitFor("the cable's port") {
        runCatching { ServerSocket(RecorderKeyReceiver.PORT, 1, InetAddress.getByName("127.0.0.1")).close() }.isSuccess
    }

    /** Waits until [root] no longer shows [waiting], the line its screen shows while it fetches. */
    fun loaded(root: View, waiting: Int) = Screens.waitFor(L.t(waiting)) { Screens.find(root, L.t(waiting)) == null }

    fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The screen [from] started last, built and shown as the system would; its controller joins [kept], to be destroyed. */
    fun <T : Activity> next(from: Activity, type: Class<T>, kept: MutableList<ActivityController<*>>? = null): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().also { kept?.add(it) }.get()

    /** The home screen as the launcher starts it. */
    fun launch(app: Context): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)).setup()

    /** The launcher, then its account tab once the tab has read the account itself (the name [user] shows). */
    fun accountTab(app: Context, user: String = "Alice Martin"): ActivityController<MainActivity> = launch(app).also { home ->
        val a = home.get()
        a.findViewById<View>(R.id.nav_settings).performClick()
        Screens.waitFor("the account") { answered(a) && user in shown(a.findViewById(R.id.mainPages)) }
    }

    /** The profile, from the launcher's account tab ([accountTab]); both screens join [kept], to be destroyed. */
    fun profile(app: Context, user: String, kept: MutableList<ActivityController<*>>): ProfileActivity {
        val home = accountTab(app, user).also { kept += it }.get()
        Screens.tap(home.findViewById(R.id.mainPages), Profile.Texts.TITLE)
        return next(home, ProfileActivity::class.java, kept)
    }

    /** The launcher, then the card titled [title]: the transcript screen it opens; both join [kept], to be destroyed. */
    fun transcript(app: Context, title: String, kept: MutableList<ActivityController<*>>): TranscriptActivity {
        val home = launch(app).also { kept += it }.get()
        Screens.waitFor("the card $title") { Screens.find(home.body, title) != null }
        (Screens.find(home.body, title)!!.parent as View).performClick()
        return next(home, TranscriptActivity::class.java, kept)
    }

    /** The themes screen, from [home]'s rules tab. */
    fun themes(home: MainActivity): ThemesActivity {
        home.findViewById<View>(R.id.nav_rules).performClick()
        Screens.tap(home.findViewById(R.id.mainPages), L.t(R.string.spaces_manage_themes))
        return next(home, ThemesActivity::class.java)
    }

    /** The settings' recording section, from [home]'s account tab. */
    fun recordingSettings(home: MainActivity): SettingsActivity {
        home.findViewById<View>(R.id.nav_settings).performClick()
        Screens.tap(home.findViewById(R.id.mainPages), L.t(R.string.account_page_parametres))
        val top = next(home, SettingsActivity::class.java)
        Screens.idle()
        preference(top, "open_section_recording").performClick()
        return next(top, SettingsActivity::class.java).also { Screens.idle() }
    }

    fun preference(settings: SettingsActivity, key: String): Preference =
        (settings.supportFragmentManager.findFragmentByTag(SettingsActivity.FRAGMENT_TAG) as PreferenceFragmentCompat).findPreference(key)!!

    /** Picks [label] in the list of the dialog shown last. */
    fun pick(label: String) {
        val list = alert().listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        Screens.idle()
    }

    /** The texts shown under [v], typed fields left out. */
    fun shown(v: View) = Screens.views(v).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }.toList()

    /** A recording at [server] whose fast transcript ([fast]) and card ([fiche]) are titled and sealed to this phone's own key [me]. */
    fun sealedRecording(server: ConclaveServer, id: String, me: String, fast: String, fiche: String) {
        val readers = listOf("moi" to AudioEnvelope.unb64u(me))
        fun sealed(plain: JsonObject, ref: String) = JsonObject().apply { add("sealed", AccessKeys.seal(plain.toString().toByteArray(), readers, ref)) }
        server.store.recordings[id] = JsonObject().apply {
            addProperty("id", id); addProperty("title", ""); addProperty("status", "done"); addProperty("texte_chiffre", true)
            addProperty("start_at", "2026-12-04T10:00:00Z")
            add("transcripts", JsonObject().apply { add("fast", JsonObject().apply { addProperty("status", "done"); addProperty("sealed", true) }) })
        }
        server.store.transcripts[id] = mutableMapOf(
            "fast" to sealed(JsonObject().apply { addProperty("title", fast); add("segments", JsonArray()) }, "rec:$id:fast"),
            "fiche" to sealed(JsonObject().apply { addProperty("title", fiche) }, "rec:$id:fiche"),
        )
    }

    /** A recording pulled from the card [serial] and kept on the phone, as the puller writes it. */
    fun pulled(app: Context, serial: String, sid: Long, packets: Int, fill: Byte) = RecorderStore(File(app.filesDir, "plaud/store")).apply {
        val rsa = RsaDecryptor(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private)
        writeRecording(serial, sid, RecorderProtocol.writeOggOpus(List(packets) { ByteArray(80) { fill } }), rsa, "k1", 1, true, null, 20,
            RecorderStore.Transfer("wifi", RecorderStore.utcNow(), RecorderStore.utcNow(), 0, 1.0))
    }
}
