/*
 * Runs a share request that the server may refuse with 409 and needs_text, and answers that
 * refusal by having RedactionFlow hand the recording's text over, then resending with it. The
 * first send carries no text. Only a needs_text reply adds the recording to the process-wide asked
 * set and starts the hand-over loop. One shared pass counter allows a single extra attempt in all,
 * spent on either a transient hand-over failure or a resend the server did not take.
 */
package systems.belvivio.app.partage

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.RedactionFlow
import systems.belvivio.app.ui.ErrorText
import java.util.Collections

/**
 * Le redressement au partage : quand le serveur réclame le texte, on le confie au
 * Conclave, puis on repose la question.
 */
object SealedHandOver {

    /** La tâche transmise au redressement. */
    const val TASK = "share"

    val NOTE: String get() = L.t(R.string.sealed_hand_over_conclave_relit_ce_texte_temps)

    /** Les enregistrements pour lesquels le serveur a réclamé le texte. */
    private val asked = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * True once the server has asked for text for this recording in this process; nothing here
     * removes entries.
     */
    fun asked(recordingId: String): Boolean = recordingId in asked

    fun needsText(r: ServerApi.Raw): Boolean =
        r.code == 409 && runCatching {
            // errorBody is preferred over body. With neither, the inline return answers false, and
            // unparsable or non-object JSON also gives false.
            JsonParser.parseString(r.errorBody ?: r.body ?: return false)
                .asJsonObject.get("needs_text")?.asBoolean == true
        }.getOrDefault(false)

    /**
     * L'appel ([send] peut être joué plusieurs fois) et, si le serveur réclame le
     * texte, un redressement.
     */
    fun call(
        context: Context,
        recordingId: String,
        send: (text: JsonObject?) -> ServerApi.Raw,
    ): ServerApi.Raw = call(
        recordingId = recordingId,
        handOver = {
            RedactionFlow(context).handOverStep(
                id = recordingId, mode = "", shownSha = null, task = TASK,
            )
        },
        send = send,
    )

    /**
     * La mécanique, avec le redressement injecté.
     */
    fun call(
        recordingId: String,
        handOver: () -> HandOverPlan.Given,
        send: (text: JsonObject?) -> ServerApi.Raw,
    ): ServerApi.Raw {
        val first = send(null)
        if (!needsText(first)) return first
        // The recording is marked before the hand-over, so asked() is true even when the hand-over
        // later fails.
        asked += recordingId
        // Un essai, et un seul de plus.
        var pass = 0
        while (true) {
            // Any exception from the hand-over becomes a Failed with a localized reason instead of
            // escaping the call.
            when (val given = runCatching { handOver() }.getOrElse {
                HandOverPlan.Given.Failed(ErrorText.exception(it,
                    L.t(R.string.sealed_hand_over_ouvrir_ce_texte),
                    L.t(R.string.update_prompt_telephone)))
            }) {
                is HandOverPlan.Given.Failed -> {
                    // Un échec passager : un seul essai de plus.
                    if (pass == 0 && given.transient) {
                        // pass is shared with the Text branch, so after a transient failure a
                        // later resend is returned even when retry would want another.
                        pass = 1
                        continue
                    }
                    AppLog.append("Partage : texte chiffré non confié au Conclave, ${given.why}")
                    return failed(given.why)
                }
                is HandOverPlan.Given.Text -> {
                    val r = send(given.text)
                    // Trace: 409 needs_text, then the text is sent and code 0 comes back, so pass
                    // becomes 1; the hand-over runs again and that second answer is returned
                    // whatever it is. That makes at most three sends in all.
                    if (pass == 0 && retry(r)) {
                        // Le serveur n'a pas pris le texte : on le renvoie une fois.
                        AppLog.append("Partage : texte confié une seconde fois (${r.code})")
                        pass = 1
                        continue
                    }
                    return r
                }
            }
        }
    }

    /** Faut-il renvoyer le texte : pas de réponse, texte encore réclamé, ou texte périmé ? */
    internal fun retry(r: ServerApi.Raw): Boolean =
        r.code <= 0 || needsText(r) || (r.code == 409 && runCatching {
            // Same parsing as needsText; a code of 0 or below counts as no response at all.
            JsonParser.parseString(r.errorBody ?: r.body ?: return false)
                .asJsonObject.get("stale")?.asBoolean == true
        }.getOrDefault(false))

    /**
     * Faute de texte confié au Conclave : une réponse de refus construite localement.
     */
    fun failed(why: String): ServerApi.Raw = ServerApi.Raw(
        null,
        L.colon(ShareRefusal.NEEDS_TEXT_SHORT, why),
        409,
        ShareRefusal.local(why),
    )
}
