/*
 * Keeps invitation drafts in a queue stored in shared preferences and sends them one at a time
 * through VoixApi once the settings are configured. add stores a draft and calls flush, which runs
 * a pass on Pending.scope, marks each key as in flight, makes the call on the IO dispatcher and
 * reports each outcome to the listener. One AtomicBoolean keeps flush and flushNow from running
 * together, and a Waiting result ends the pass with the remaining drafts still queued. Refusals
 * that no listener receives are added to a "told" text, which takeTold hands out once.
 */
package systems.belvivio.app.voix

import android.content.Context
import android.content.Intent

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.AppSettings
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.voix.InviteQueue.Draft

/**
 * Les invitations tapées sans réseau, jusqu'à ce qu'il revienne.
 */
object InviteOutbox {
    /** Le résultat d'un envoi, celui d'en ligne compris. */
    sealed class Report(val draft: Draft) {
        class Sent(d: Draft, val sent: VoixApi.Sent) : Report(d)
        class Refused(d: Draft, val error: String) : Report(d)
        class Waiting(d: Draft) : Report(d)
        /**
         * Only flush emits Started, before the call; sendOne never returns it.
         */
        class Started(d: Draft) : Report(d)
    }

    /**
     * Volatile because the flush coroutine reads it, and it may be set from another thread; when
     * it is null, refusals go to the told text.
     */
    @Volatile
    var listener: ((Report) -> Unit)? = null

    /** Une clé des préférences partagées des invitations hors ligne. */
    private fun store(context: Context, key: String): PersistedChanges.Store {
        // Uses applicationContext so the store never holds an Activity; every read goes to the
        // live preferences.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return object : PersistedChanges.Store {
            override fun read() = prefs.getString(key, null)
            override fun write(text: String?) {
                prefs.edit().apply {
                    // A null text removes the key, so a cleared told text leaves nothing behind.
                    if (text == null) remove(key) else putString(key, text)
                }.apply()
            }
        }
    }

    /**
     * queue and links share one preferences file under separate keys; each call builds a new
     * wrapper, and all state lives in the preferences.
     */
    fun queue(context: Context) = InviteQueue(store(context, "queue"))
    fun links(context: Context) = InviteLinks(store(context, "links"))

    /**
     * Holds the keys of drafts whose request is in progress, so sending(key) can answer from any
     * thread.
     */
    private val sending: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    fun sending(key: String) = key in sending

    fun add(context: Context, d: Draft) {
        queue(context).add(d)
        flush(context)
    }

    private val flushing = AtomicBoolean(false)

    fun flush(context: Context) {
        val app = context.applicationContext
        // An empty queue returns before the flag is taken; if a pass already holds the flag, this
        // call does nothing.
        if (queue(app).all().isEmpty() || !flushing.compareAndSet(false, true)) return
        Pending.scope.launch {
            var waiting = false
            try {
                for (d in queue(app).all()) {
                    sending.add(d.key)
                    listener?.invoke(Report.Started(d))
                    // sendOne may block on the network, so it runs on the IO dispatcher.
                    val r = withContext(Dispatchers.IO) { sendOne(app, d) }
                    sending.remove(d.key)
                    tell(app, r)
                    // Waiting means "not yet", so later drafts are left queued for a later flush.
                    if (r is Report.Waiting) {
                        waiting = true
                        break
                    }
                }
            } finally {
                // Resetting the flag in finally lets later flushes run even after a failure or
                // cancellation.
                flushing.set(false)
            }
            // Drafts added while this pass was running get their own pass.
            if (!waiting) flush(app)
        }
    }

    /**
     * Runs the pass on the calling thread and blocks until it ends, without calling the listener,
     * so a refusal is always kept as told text.
     */
    fun flushNow(context: Context) {
        val app = context.applicationContext
        if (!flushing.compareAndSet(false, true)) return
        try {
            for (d in queue(app).all()) {
                sending.add(d.key)
                val r = sendOne(app, d)
                sending.remove(d.key)
                if (r is Report.Refused) {
                    keepTold(app, InviteTexts.refused(d.name, r.error))
                }
                if (r is Report.Waiting) break
            }
        } finally {
            flushing.set(false)
        }
    }

    /**
     * Reads and then clears the text, so each message is returned once; it returns null when none
     * is kept.
     */
    fun takeTold(context: Context): String? =
        store(context, "told").read()?.also { store(context, "told").write(null) }

    private fun tell(app: Context, r: Report) {
        // A listener returns Unit, which is non-null, so let returns early; with no listener the
        // code falls through.
        listener?.invoke(r)?.let { return }
        // Aucun écran ouvert : on garde la phrase plutôt que de perdre le refus en silence.
        if (r is Report.Refused) keepTold(app, InviteTexts.refused(r.draft.name, r.error))
    }

    private fun keepTold(app: Context, text: String) {
        val t = store(app, "told")
        // With "A" already kept and "B" added, this stores "A\n\nB"; with nothing kept,
        // listOfNotNull drops the null and stores "B".
        t.write(listOfNotNull(t.read(), text).joinToString("\n\n"))
    }

    /**
     * Envoie un brouillon et dit ce qu'il en est advenu ; envoyé ou refusé, il quitte la file.
     */
    internal fun sendOne(app: Context, d: Draft): Report {
        val settings = AppSettings(app)
        // Unconfigured settings leave the draft queued.
        if (!settings.isConfigured) return Report.Waiting(d)
        val result = runCatching {
            VoixApi(settings).invite(d.name, d.email, d.contact, d.sources.map { it.recording to it.voice })
        }.getOrElse { VoixApi.Result(error = it.message.orEmpty(), code = 0) }
        return when (InviteQueue.outcome(result.error, result.code)) {
            InviteQueue.Outcome.SENT -> {
                // The draft is dropped before the value is checked, so a SENT outcome with no
                // value still leaves the queue, reported as Refused.
                queue(app).drop(d.key)
                result.value?.let { sent ->
                    // Une relance remplace le lien de l'invitation précédente.
                    d.reinviteOf?.let { links(app).forget(it) }
                    // On garde le lien de consentement pour pouvoir le repartager.
                    val link = sent.consentLink
                    val expires = Recordings.parseDate(sent.invite.expiresAt)
                    // A link is kept only with a parseable expiry and a non-blank invite id.
                    if (link != null && expires != null && sent.invite.id.isNotBlank()) {
                        links(app).keep(
                            InviteLinks.Kept(
                                id = sent.invite.id,
                                name = d.name,
                                email = d.email,
                                link = link,
                                createdAt = System.currentTimeMillis(),
                                expiresAt = expires,
                            ),
                            System.currentTimeMillis(),
                        )
                    }
                    Report.Sent(d, sent)
                } ?: Report.Refused(d, result.error.orEmpty())
            }
            // The draft stays in the queue.
            InviteQueue.Outcome.WAIT -> Report.Waiting(d)
            InviteQueue.Outcome.REFUSED -> {
                queue(app).drop(d.key)
                Report.Refused(d, result.error.orEmpty())
            }
        }
    }

    /** Partage à nouveau le lien de consentement gardé. */
    fun shareIntent(k: InviteLinks.Kept): Intent {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, InviteTexts.shareText(k.name, k.link))
            .putExtra(Intent.EXTRA_SUBJECT, InviteTexts.SHARE_SUBJECT)
        // Adressé au mail de l'invité s'il en a un.
        k.email?.takeIf { it.isNotBlank() }?.let { send.putExtra(Intent.EXTRA_EMAIL, arrayOf(it)) }
        // The chooser is titled with InviteTexts.RESEND.
        return Intent.createChooser(send, InviteTexts.RESEND)
    }

    /**
     * One preferences file holds the "queue", "links" and "told" keys.
     */
    private const val PREFS = "voice_invites_offline"
}
