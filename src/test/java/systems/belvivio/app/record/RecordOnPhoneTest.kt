package systems.belvivio.app.record

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import java.io.File
import java.time.Duration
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSpeechRecognizer
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.ask.AskIndexing
import systems.belvivio.app.interactive.InteractiveSettings
import systems.belvivio.app.recorder.AudioImports
import systems.belvivio.app.recordings.ImportQueue
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/**
 * Recording on the phone through the record screen, the service and the voice commands. The
 * microphone, the AAC encoder and the on-device recognizer are the host's: Robolectric's shadows
 * stand in (a tone from the microphone, a pass-through encoder, recognition results fed by hand).
 */
@RunWith(RobolectricTestRunner::class)
class RecordOnPhoneTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @Before
    fun setUp() {
        // A session an earlier test left running would take this test's start as a second one.
        RecordService::class.java.getDeclaredField("session").apply { isAccessible = true }.set(null, RecordSession())
        KeystoreStandIn.install()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * Math.sin(t++ / 20.0)).toInt().toShort()
                return sizeInShorts
            }
        })
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(16384, 16384) { input, output -> output.put(input) })
    }

    @After
    fun tearDown() {
        // A save ends on the main thread (the service stops there): it is let run here, not in the next test.
        waitFor("the save's thread") { Thread.getAllStackTraces().keys.none { it.name == "record-save" } }
        shadowOf(Looper.getMainLooper()).idle()
        AskIndexing.end(app)
        server.stop()
        ShadowAudioRecord.clearSource()
        ShadowMediaCodec.clearCodecs()
    }

    /** Lets [ms] pass on the app's clock. */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for the microphone's sound to reach the meter: the recording thread reads. */
    private fun heard() = waitFor("levels") { idle(100); RecordService.levels.snapshot().any { it > 0f } }

    private var service: ServiceController<RecordService>? = null

    /** Hands the intent the app sent to the running service (created on the first), as the platform would. */
    private fun deliver() {
        val sent = shadowOf(app).nextStartedService ?: return
        val running = service ?: Robolectric.buildService(RecordService::class.java, sent).create().also { service = it }
        running.withIntent(sent).startCommand(0, 1)
    }

    private fun recognized(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    private fun button(screen: RecordActivity): RecordButton = screen.findViewById<android.view.View>(android.R.id.content).let { root ->
        fun find(v: android.view.View): RecordButton? = v as? RecordButton
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(root)!!
    }

    @Test
    fun recordPauseResumeAndSaveQueuesTheFileWithItsLiveText() {
        LiveSettings.setTriggers(app, listOf("Merci"))
        val screen = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        // The live section's heading offers the dictation's language: English is chosen.
        Screens.tap(screen.window.decorView, LiveTranscript.NAME)
        Fixtures.pick(LiveLanguage.ENGLISH.dictation)
        val button = button(screen)
        button.performClick(); deliver()
        assertEquals(RecordSession.State.RECORDING, RecordService.session.state)
        heard()

        // The on-device recognizer hears a sentence: it lands in the live transcript.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnResults(recognized("bonjour à tous merci d'être venus"))
        waitFor("the sentence") { RecordService.live.lines.any { it.text.contains("bonjour à tous") } }
        // The alert's word is bold in the shown line, behind its trigger as a tag.
        val shown = { Screens.views(screen.window.decorView).filterIsInstance<android.widget.TextView>().firstOrNull { "bonjour à tous" in it.text }?.text as? android.text.Spanned }
        waitFor("the line shown") { shown() != null }
        val text = shown()!!
        assertTrue(text.toString(), text.startsWith("Merci  "))
        val bold = text.getSpans(0, text.length, android.text.style.StyleSpan::class.java).single()
        assertEquals("merci", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString())

        button.performClick(); deliver()
        assertEquals(RecordSession.State.PAUSED, RecordService.session.state)
        button.performClick(); deliver()
        assertEquals(RecordSession.State.RECORDING, RecordService.session.state)
        idle(RecordSession.MIN_MS + 200)

        RecordService.save(screen); deliver()
        waitFor("handed over") { AudioImports.items(app).isNotEmpty() && RecordService.session.state == RecordSession.State.IDLE }
        val queued = AudioImports.items(app).single()
        assertEquals("phone", queued.source)
        // The texts keep their spaces: "Recording 16-12 17h51.m4a", "Phone 16/12 17:51".
        assertTrue(queued.name, queued.name.startsWith("Recording ") && queued.title!!.startsWith("Phone "))
        assertEquals(ImportQueue.State.QUEUED, queued.state)
        assertTrue(File(queued.path!!).length() > 0)
        assertTrue(RecordService.dir(app).listFiles().isNullOrEmpty())
    }

    /** Hands-free mode switched on, with Ask's index built from the stand-in's recordings: it
     *  listens (microphone and live text) while the phone records, and stops with the recording.
     *  Started by the voice command: the record screen probes Ask's model, which this host lacks,
     *  and hands-free mode then says why it cannot listen. */
    @Test
    fun handsFreeListensWhileRecording() {
        AskIndexing.on(app)
        InteractiveSettings.setEnabled(app, true)
        AppLog.clear()
        Robolectric.buildActivity(VoiceRecordActivity::class.java, Intent(VoiceCommand.ACTION_START)).setup()
        deliver()
        waitFor("hands-free on") { AppLog.snapshot().any { it.contains("Interactive: on") } }
        idle(RecordSession.MIN_MS + 200)
        Robolectric.buildActivity(VoiceRecordActivity::class.java, Intent(VoiceCommand.ACTION_STOP)).setup()
        deliver()
        waitFor("hands-free off") { AppLog.snapshot().any { it.contains("Interactive: off") } }
    }

    @Test
    fun voiceCommandsStartAndStopTheRecording() {
        Robolectric.buildActivity(VoiceRecordActivity::class.java, Intent(VoiceCommand.ACTION_START)).setup()
        assertEquals(RecordService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        deliver()
        assertTrue(RecordService.session.active)
        heard()
        idle(RecordSession.MIN_MS + 200)
        Robolectric.buildActivity(VoiceRecordActivity::class.java, Intent(VoiceCommand.ACTION_STOP)).setup()
        deliver()
        waitFor("saved") { AudioImports.items(app).isNotEmpty() && RecordService.session.state == RecordSession.State.IDLE }
        assertEquals(1, AudioImports.items(app).size)
    }

    @Test
    fun anInterruptedRecordingIsHandedOverAtTheNextStart() {
        // What a process killed while recording leaves: the file and its note.
        val cut = File(RecordService.dir(app), RecordSession.fileName(1_700_000_000_000)).apply { writeBytes(ByteArray(4096) { 1 }) }
        cut.setLastModified(1_700_000_000_000 + 60_000)
        app.getSharedPreferences("record_service", 0).edit()
            .putString("file", cut.absolutePath).putLong("started", 1_700_000_000_000).commit()
        Robolectric.buildActivity(RecordActivity::class.java).setup()
        assertFalse(cut.exists())
        assertEquals(60_000L, AudioImports.items(app).single().durationMs)
        assertFalse(RecordService.recover(app))
    }

    /** An audio file shared to the record screen is queued once, also when the screen turns. */
    @Test
    fun aSharedFileIsQueuedOnceWhenTheScreenTurns() {
        val talk = File(app.cacheDir, "talk.m4a").apply { writeBytes(ByteArray(6000) { 1 }) }
        val shared = Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(talk))
        val screen = Robolectric.buildActivity(RecordActivity::class.java, shared).setup()
        waitFor("the shared file queued") { AudioImports.items(app).isNotEmpty() }
        screen.recreate()
        waitFor("the turned screen settled") { Fixtures.answered(screen.get()) }
        assertEquals(1, AudioImports.items(app).size)
    }
}
