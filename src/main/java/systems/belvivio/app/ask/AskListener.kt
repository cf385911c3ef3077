/*
 * Wraps an on-device SpeechRecognizer for one dictation at a time. It forwards the input level and
 * partial text, then delivers either one final text or an error code. start tears down any earlier
 * recognizer and creates a new one whose Listener holds that instance, so identity checks drop
 * late callbacks from old ones. The over flag marks the session as ended; done sets it once, stops
 * everything and passes the trimmed text to onDone. Each new partial restarts a silence check on
 * the main looper, which calls finish once AskEntry.silenceDue agrees.
 */
package systems.belvivio.app.ask

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import systems.belvivio.app.AppLog

/**
 * On-device dictation into the ask box.
 *
 * [onLevel] receives the recognizer's input level scaled to a float between 0 and 1.
 */
class AskListener(
  private val context: Context,
  private val language: String,
  private val onLevel: (Float) -> Unit,
  private val onPartial: (String) -> Unit,
  private val onDone: (String) -> Unit,
  private val onError: (Int) -> Unit,
) {
  // The recognizer currently in use; callbacks from any other instance are ignored.
  private var recognizer: SpeechRecognizer? = null
  /**
   * Main-looper handler for the silence check and the finish fallback; stop clears every callback
   * pending on it.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Latest non-blank partial text, kept so that a session ending on error, timeout or an empty
   * final result can still deliver it.
   */
  private var said = ""
  /**
   * elapsedRealtime of the last partial that changed said, which is the basis for the silence
   * timing.
   */
  private var lastChange = 0L
  private var over = false

  private val silence =
    object : Runnable {
      override fun run() {
        if (over) return
        val elapsed = SystemClock.elapsedRealtime()
        // If the check is not due, it posts itself again for the rest of the window: with 600 ms
        // since the last change, it waits 1,500 − 600 = 900 ms. The clamp keeps that delay between
        // 0 and 1,500 ms.
        if (AskEntry.silenceDue(said.isNotBlank(), lastChange, elapsed)) {
          finish()
        } else {
          // Not due yet: check again once the remaining silence has passed.
          main.postDelayed(this, 1_500L - (elapsed - lastChange).coerceIn(0, 1_500L))
        }
      }
    }

  val listening: Boolean
    get() = recognizer != null && !over
  val heard: Boolean
    get() = said.isNotBlank()

  fun start() {
    // On-device recognizers need API 31, so older devices get ERROR_CLIENT at once and nothing is
    // created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      onError(SpeechRecognizer.ERROR_CLIENT)
      return
    }
    // Tears down the earlier recognizer and pending callbacks before resetting state, so an old
    // session cannot deliver into this one.
    stop()
    over = false
    said = ""
    try {
      val mine = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
      recognizer = mine
      // Binding the listener to this instance is how its callbacks tell that they are still
      // current.
      mine.setRecognitionListener(Listener(mine))
      val intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
          putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
          putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
          putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
          // Let the speaker pause for 1.5 seconds before the input counts as complete.
          putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1_500L)
          putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1_500L)
        }
      mine.startListening(intent)
    } catch (e: Exception) {
      AppLog.append("Ask: dictation refused to start: ${e.javaClass.simpleName}")
      // Clears the half-created recognizer so listening reads false before the error is reported.
      stop()
      onError(SpeechRecognizer.ERROR_CLIENT)
    }
  }

  /** Stops listening and delivers what was heard, at the latest 1.5 seconds later. */
  fun finish() {
    val mine = recognizer ?: return
    if (over) return
    runCatching { mine.stopListening() }
    // Normally the results callback arrives first; this covers a recognizer that never reports back.
    main.postDelayed(
      {
        // The identity check skips this fallback if start replaced the recognizer in the meantime.
        if (!over && recognizer === mine) {
          done(said)
        }
      },
      1_500L,
    )
  }

  fun stop() {
    main.removeCallbacksAndMessages(null)
    // Detaches the field first, then cancels and destroys the old instance, each call guarded so
    // one that throws cannot block the other.
    recognizer.also { recognizer = null }?.let { mine ->
      runCatching { mine.cancel() }
      runCatching { mine.destroy() }
    }
  }

  private fun done(text: String) {
    // This guard makes delivery happen at most once per session, even when both the results
    // callback and the fallback arrive.
    if (over) return
    over = true
    stop()
    onDone(text.trim())
  }

  private inner class Listener(private val mine: SpeechRecognizer) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
      AppLog.append("Ask: dictation ready ($language)")
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) {
      // Maps rmsdB from −2..10 onto 0..1. For example, 4 dB gives (4 + 2) / 12 = 0.5, and values
      // outside that range are clamped.
      if (recognizer === mine && !over) onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
    }

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() = Unit

    override fun onError(error: Int) {
      if (recognizer !== mine || over) return
      AppLog.append("Ask: dictation error $error (heard ${said.length} chars, $language)")
      // A question heard up to the error is not one to discard.
      if (said.isNotBlank()) {
        done(said)
        return
      }
      // The on-device model for this language is not available yet: ask for it to be downloaded.
      if (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE && Build.VERSION.SDK_INT >= 33) {
        runCatching {
          mine.triggerModelDownload(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
          )
        }
      }
      // Sets over before stop so nothing more from this session is delivered, then reports the raw
      // error code.
      over = true
      stop()
      this@AskListener.onError(error)
    }

    override fun onResults(results: Bundle?) {
      if (recognizer !== mine) return
      // over is not checked here because done returns on its own once the session has ended. An
      // empty final result falls back to the last partial.
      done(text(results).ifBlank { said })
    }

    override fun onPartialResults(partialResults: Bundle?) {
      if (recognizer !== mine || over) return
      val now = text(partialResults)
      // Only changed, non-blank text counts as progress, so repeated identical partials do not
      // push the silence check back.
      if (now.isNotBlank() && now != said) {
        said = now
        lastChange = SystemClock.elapsedRealtime()
        // Shown as it arrives.
        onPartial(now)
        // Held open on the words coming in.
        main.removeCallbacks(silence)
        main.postDelayed(silence, 1_500L)
      }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    /**
     * Takes the first entry of RESULTS_RECOGNITION, or empty text when the bundle or the list is
     * missing or empty.
     */
    private fun text(signal: Bundle?): String =
      signal
        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull()
        .orEmpty()
  }
}
