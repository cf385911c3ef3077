/*
 * Wraps the ML Kit GenAI prompt client for Ask. It builds one shared client lazily, works out
 * whether the model can run, saves that state in shared preferences, and exposes download and
 * streaming-answer flows. Only status writes the saved state, so last returns null until status
 * has run once.
 */
package systems.belvivio.app.ask

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.generateContentRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/** On-device model plumbing for Ask, over the ML Kit GenAI prompt API. */
object AskModel {

    /**
     * The state is stored by enum name under this preferences file and key, so renaming an enum
     * entry makes the saved value unreadable.
     */
    private const val PREFS = "ask_model"
    private const val KEY_LAST = "last"

    /** True on API 26 and above, the floor this file checks against. */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= 26

    /**
     * Only read or written inside the synchronized client(), so concurrent callers all get one
     * instance.
     */
    private var client: GenerativeModel? = null

    @Synchronized
    private fun client(): GenerativeModel {
        var c = client
        if (c == null) {
            c = Generation.client
            client = c
        }
        return c
    }

    /** The model's availability, classified for this device right now. Check
     *  failures other than cancellation feed the classification instead of
     *  throwing. Remembers the answer for [last]. */
    suspend fun status(context: Context): AskModelState {
        val app = context.applicationContext
        var code: Int? = null
        var errCode: Int? = null
        // Below API 26 no check runs, so both code and errCode stay null.
        if (supported) {
            try {
                code = client().checkStatus()
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of becoming a
                // classified state.
                throw e
            } catch (e: GenAiException) {
                // Only a GenAiException supplies an error code. Any other throwable leaves both
                // code and errCode null.
                errCode = e.errorCode
            } catch (_: Throwable) {
            }
        }
        // getPackageInfo throws when the package is absent, so any throw here counts as not
        // installed.
        val packageInstalled = try {
            app.packageManager.getPackageInfo("com.google.android.aicore", 0)
            true
        } catch (_: Throwable) {
            false
        }
        val state = AskAvailability.state(Build.VERSION.SDK_INT, code, errCode, packageInstalled)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST, state.name).apply()
        return state
    }

    /** The last answer [status] saved, or null when none is saved or the saved
     *  name matches no current state. */
    fun last(context: Context): AskModelState? {
        val app = context.applicationContext
        val name = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST, null)
        // Matched by name rather than valueOf, so an unknown saved name gives null instead of
        // throwing.
        return name?.let { saved -> AskModelState.entries.firstOrNull { it.name == saved } }
    }

    /** Open the package's Play listing. A failure to start the activity is
     *  ignored. */
    fun openPlay(context: Context) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.google.android.aicore"),
        )
        try {
            // If no installed app handles the market scheme, the activity start throws and that is
            // ignored.
            context.startActivity(intent)
        } catch (_: Throwable) {
        }
    }

    /** The model download, as the client's status flow. */
    fun download(): Flow<DownloadStatus> = client().download()

    /** Stream one answer: the first candidate's text of each chunk, with
     *  missing or empty text dropped. */
    fun answer(prompt: String): Flow<String> {
        val request = generateContentRequest(TextPart(prompt)) {
            // Sampling settings: low randomness, choice from the top 16 tokens, and output capped
            // at 320 tokens.
            temperature = 0.2f
            topK = 16
            maxOutputTokens = 320
        }
        return client().generateContentStream(request)
            .mapNotNull { response ->
                response.candidates.firstOrNull()?.text?.takeIf { it.isNotEmpty() }
            }
    }
}
