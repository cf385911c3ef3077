/*
 * Asks the user, in a dialog, whether their own voice may be used and in which of two scopes, then
 * posts the answer to the server. askAfterItsMe and refreshName fetch the offer on Dispatchers.IO
 * and store its name; askAfterItsMe then opens the dialog through show if the offer asks for it.
 * Each of the three dialog buttons calls send with its own answer. send posts that answer with the
 * scope, shows a notice and reports back through the optional done callback. Network calls run on
 * Dispatchers.IO, and the follow-up runs back in the activity's lifecycleScope.
 */
package systems.belvivio.app.voix

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.AppSettings
import systems.belvivio.app.R
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/**
 * The own-voice question, asked in a dialog after hearing oneself. The
 * answer goes to the server with the chosen scope; a "yes" with a recording
 * and a voice also sends the voice prints.
 */
object OwnVoiceSheet {

    /**
     * Fire-and-forget, after hearing oneself. Fetches the offer, keeps its
     * name and, if the server says to show it, asks. Silent when the offer
     * cannot be fetched.
     */
    fun askAfterItsMe(activity: AppCompatActivity, settings: AppSettings, recording: String, voice: String) {
        activity.lifecycleScope.launch {
            val offer = withContext(Dispatchers.IO) {
                // Any exception from offer() becomes null here, so a failed fetch or a null value
                // ends the coroutine with no notice.
                runCatching { VoixApi(settings).offer() }.getOrNull()
            }?.value ?: return@launch
            // The name is stored before the show check, so it is kept even when no dialog follows.
            OwnVoiceOffer.keepName(activity, offer.name)
            // No dialog on an activity that is going away.
            if (offer.show && !activity.isFinishing && !activity.isDestroyed) {
                // No done callback is given, so nothing learns the answer from this path.
                show(activity, settings, offer.defaultScope, recording, voice, null)
            }
        }
    }

    /** Refresh the kept name; harmless offline. */
    fun refreshName(activity: AppCompatActivity, settings: AppSettings) {
        activity.lifecycleScope.launch {
            val offer = withContext(Dispatchers.IO) {
                // Unlike askAfterItsMe, the value is unwrapped inside runCatching, so a null value
                // and an exception both end in the same silent return.
                runCatching { VoixApi(settings).offer().value }.getOrNull()
            } ?: return@launch
            OwnVoiceOffer.keepName(activity, offer.name)
        }
    }

    /**
     * The dialog and its send. [done] gets the answer once it is delivered,
     * or null when it could not be sent.
     */
    fun show(
        activity: AppCompatActivity,
        settings: AppSettings,
        defaultScope: OwnVoiceOffer.Scope,
        recording: String?,
        voice: String?,
        done: ((OwnVoiceOffer.Answer?) -> Unit)?,
    ) {
        val ui = Ui(activity)

        // A real two-choice group, not a checklist.
        val conclave = RadioButton(activity).apply {
            id = View.generateViewId()
            text = OwnVoiceOffer.SCOPE_CONCLAVE
            textSize = 15f
            setTextColor(ui.color(R.color.text_primary))
            buttonTintList = ColorStateList.valueOf(ui.color(R.color.cardinal))
        }
        val mine = RadioButton(activity).apply {
            id = View.generateViewId()
            text = OwnVoiceOffer.SCOPE_MINE
            textSize = 15f
            setTextColor(ui.color(R.color.text_primary))
            buttonTintList = ColorStateList.valueOf(ui.color(R.color.cardinal))
        }
        val choice = RadioGroup(activity).apply {
            addView(conclave)
            addView(mine)
            // Any default other than CONCLAVE preselects mine, so one button is always checked
            // when the dialog opens.
            check(
                if (defaultScope == OwnVoiceOffer.Scope.CONCLAVE) conclave.id else mine.id,
            )
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.eyebrow(OwnVoiceOffer.SCOPE).apply {
                setPadding(0, ui.dp(8), 0, 0)
            })
            addView(choice)
        }

        // All three buttons send; they differ only in the Answer value they pass.
        ui.dialog(
            title = OwnVoiceOffer.TITLE,
            sections = listOf(
                OwnVoiceOffer.KEPT to OwnVoiceOffer.KEPT_ITEMS,
                OwnVoiceOffer.USE to OwnVoiceOffer.USE_ITEMS,
            ),
            footer = OwnVoiceOffer.UNDO,
            content = body,
        )
            .setPositiveButton(OwnVoiceOffer.YES) { _, _ ->
                send(choice, mine, activity, done, recording, voice, settings, OwnVoiceOffer.Answer.YES)
            }
            .setNegativeButton(OwnVoiceOffer.LATER) { _, _ ->
                send(choice, mine, activity, done, recording, voice, settings, OwnVoiceOffer.Answer.LATER)
            }
            .setNeutralButton(OwnVoiceOffer.NEVER) { _, _ ->
                send(choice, mine, activity, done, recording, voice, settings, OwnVoiceOffer.Answer.NEVER)
            }
            .show()
    }

    /**
     * Reads the scope on the click itself, before the coroutine starts, so the value reflects the
     * group as it was when the button was pressed.
     */
    private fun send(
        choice: RadioGroup,
        mine: RadioButton,
        activity: AppCompatActivity,
        done: ((OwnVoiceOffer.Answer?) -> Unit)?,
        recording: String?,
        voice: String?,
        settings: AppSettings,
        answer: OwnVoiceOffer.Answer,
    ) {
        // Only an explicit MINE check yields MINE; any other id, including no selection, falls
        // back to CONCLAVE.
        val scope = if (choice.checkedRadioButtonId == mine.id) {
            OwnVoiceOffer.Scope.MINE
        } else {
            OwnVoiceOffer.Scope.CONCLAVE
        }
        // Application context for the notices.
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                VoixApi(settings).answerOffer(answer, scope, recording, voice)
            }
            // On error the caller gets null, and no prints are sent, even for a yes.
            if (result.error != null) {
                Notice.failed(app, OwnVoiceOffer.notSent(result.error))
                done?.invoke(null)
                return@launch
            }
            // answered may return null for some answers, and then no success notice is shown.
            OwnVoiceOffer.answered(answer)?.let { Notice.done(app, it) }
            // Prints go only for a yes that came with both a recording and a voice, and only after
            // the answer itself was accepted.
            if (answer == OwnVoiceOffer.Answer.YES && recording != null && voice != null) {
                withContext(Dispatchers.IO) {
                    // runCatching discards the outcome, so a failed print upload still lets done
                    // receive the answer.
                    runCatching { VoixApi(settings).sendPrints(app, recording, "me", listOf(voice)) }
                }
            }
            done?.invoke(answer)
        }
    }
}
