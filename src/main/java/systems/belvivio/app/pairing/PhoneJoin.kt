/*
 * Drives phone-side pairing from an already-linked computer as one coroutine job. start makes a
 * throwaway key pair and drops a request into the link's box. It then polls its own box until a
 * reply arrives or the deadline passes, and hands the opened bundle to link. link installs the
 * pins, optionally joins the tunnel, then applies the settings and the audio key. Every transition
 * goes through set, which writes the volatile state and calls listener. Only a tunnel refusal
 * leaves the bundle in kept for retry.
 */
package systems.belvivio.app.pairing

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.enrol.EnrolStore
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.TunnelController
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.audio.AudioEnvelope

/**
 * Lier ce téléphone depuis un ordinateur déjà relié.
 *
 * Le téléphone dépose une demande chiffrée dans la boîte du lien, affiche le
 * code, puis attend la réponse dans sa propre boîte. Une fois le bundle ouvert :
 * le tunnel (si une clé de mise en place est fournie), les épingles, les
 * réglages, puis la clé audio.
 */
object PhoneJoin {

    /**
     * Normal order is Idle, Sending, Waiting, Linking, Done. Failed can follow Sending, Waiting or
     * Linking.
     */
    sealed class State {
        object Idle : State()
        object Sending : State()
        /** Demande déposée ; until est en elapsedRealtime. */
        data class Waiting(val code: String, val machine: String, val until: Long) : State()
        object Linking : State()
        data class Done(val deviceName: String) : State()
        /** retry vrai : le bundle reçu est gardé et [retry] peut relancer la liaison. */
        data class Failed(val message: String, val retry: Boolean = false) : State()
    }

    /**
     * Volatile so that writes made from the job are visible to readers on other threads.
     */
    @Volatile
    var state: State = State.Idle

    /**
     * Called synchronously inside set, on the job's thread. Whether it is null also decides if
     * fail posts a notification.
     */
    var listener: ((State) -> Unit)? = null
    private var job: Job? = null

    private fun set(s: State) {
        state = s
        listener?.invoke(s)
    }

    val running get() = job?.isActive == true

    /** Oublie le bundle gardé et revient à Idle ; sans effet tant qu'un job tourne. */
    fun reset() {
        if (running) return
        kept = null
        set(State.Idle)
    }

    /** Annule le job en cours et oublie le bundle gardé. */
    fun cancel() {
        // Cancellation interrupts the polling loop at delay or at the IO call. The finally block
        // still zeroes the scalar.
        job?.cancel()
        job = null
        kept = null
        set(State.Idle)
    }

    fun start(context: Context, link: PhoneHandover.Link, another: Boolean): Boolean {
        // A second start is refused while this job or the "pairing:liaison" task runs. The caller
        // gets false and state is untouched.
        if (running || Pending.running("pairing:liaison")) return false
        val app = context.applicationContext
        // Starting a new request forgets any retryable bundle from an earlier attempt.
        kept = null
        set(State.Sending)
        job = Pending.scope.launch {
            // La clé privée ne sert qu'à ouvrir la réponse : elle est effacée à la sortie.
            val scalar = AudioEnvelope.newPrivateKey()
            try {
                val pub = AudioEnvelope.publicOf(scalar)
                val cell = PhoneHandover.newBox()

                // The code mixes the link key with the base64url public key, and Waiting shows it
                // to the user.
                val code = PhoneHandover.code(link.key, AudioEnvelope.b64u(pub))
                val name = DeviceClaimClient.deviceName(Build.MODEL)

                val refusal = withContext(Dispatchers.IO) {
                    PhoneHandover.drop(link.box, PhoneHandover.request(link, pub, cell, name))
                }
                // Pas de Waiting après un refus du dépôt.
                val words = PhoneHandover.dropWords(refusal)
                // dropWords returns null when the drop was accepted, otherwise the message to
                // show.
                if (words != null) {
                    fail(app, words)
                    return@launch
                }
                // 600_000 ms is ten minutes. elapsedRealtime keeps counting during sleep and
                // ignores clock changes.
                val until = SystemClock.elapsedRealtime() + 600_000L
                set(State.Waiting(code, link.machine, until))
                AppLog.append("Demande déposée pour ${link.machine}, en attente du Mac")

                var parcel: JsonObject? = null
                // One pick every 2000 ms plus pick time gives at most about 300 tries before the
                // deadline.
                while (isActive && SystemClock.elapsedRealtime() < until) {
                    parcel = withContext(Dispatchers.IO) { PhoneHandover.pick(cell) }
                    if (parcel != null) break
                    delay(2000L)
                }
                val raw = parcel
                // parcel is still null only when the deadline passed without a reply.
                if (raw == null) { fail(app, L.t(R.string.phone_handover_expire)); return@launch }

                // Opening needs the private scalar. Refused and Malformed fail without retry, so
                // kept is cleared.
                val done = when (val opened = PhoneHandover.open(raw, scalar)) {
                    is PhoneHandover.Opened.Refused -> { fail(app, opened.words); return@launch }
                    PhoneHandover.Opened.Malformed -> {
                        fail(app, L.t(R.string.phone_handover_illisible))
                        return@launch
                    }
                    is PhoneHandover.Opened.Linked -> opened.bundle
                }
                // Kept before link, so a tunnel refusal inside link leaves it available to retry.
                kept = done
                keptAnother = another
                link(app, done, another, name)
            } finally {
                // Runs on success, failure and cancellation alike.
                scalar.fill(0)
            }
        }
        return true
    }

    /** Bundle reçu, gardé pour [retry] tant que la liaison n'a pas abouti. */
    private var kept: PhoneHandover.Bundle? = null
    /**
     * Holds the another flag so that retry repeats the same tunnel choice.
     */
    private var keptAnother = false

    fun retry(context: Context): Boolean {
        // Needs a kept bundle and no running job. The device name is taken again from Build.MODEL.
        val held = kept ?: return false
        if (running) return false
        val app = context.applicationContext
        job = Pending.scope.launch {
            link(app, held, keptAnother, DeviceClaimClient.deviceName(Build.MODEL))
        }
        return true
    }

    private suspend fun link(
        context: Context, bundle: PhoneHandover.Bundle, another: Boolean, deviceName: String,
    ) {
        set(State.Linking)
        val settings = AppSettings(context)
        // Read before any settings are applied here, so it reflects the state before this pairing.
        val freshInstall = !settings.isConfigured
        // Pins are loaded first. They are committed after a successful or skipped tunnel join and
        // dropped on refusal.
        ConclavePins.fromPairing(bundle.host, bundle.pins, bundle.signKey, bundle.pqFp)

        // Without a setupKey no tunnel join happens and refusal stays null.
        val refusal = bundle.setupKey?.let { setup ->
            withContext(Dispatchers.IO) { TunnelController.joinTunnel(context, bundle.host, setup, settings, another).error }
        }
        // On refusal the pins are dropped and kept survives, giving Failed with retry true.
        if (refusal != null) {
            ConclavePins.Store.drop(bundle.host)
            fail(context, refusal, retry = true)
            return
        }
        ConclavePins.Store.commit(bundle.host)

        // Settings are only written once the pins are committed.
        settings.applyPairing(bundle.pairingLink(), bundle.token, bundle.deviceId, deviceName, bundle.scopes)

        bundle.audioKey?.let { AudioKeyVault(context).confirmBox(it) }

        // Enrolment is marked pending only when settings were not configured before.
        if (freshInstall) EnrolStore.markPending(context)

        // Clearing kept after success makes retry return false.
        kept = null
        AppLog.append("Téléphone lié depuis l'ordinateur à ${bundle.host}")
        Notice.done(context, context.getString(R.string.pair_done, deviceName))
        SyncSettings.actions.runNow(context)
        set(State.Done(deviceName))
    }

    // Sans retry, le bundle gardé est oublié. Sans écouteur, l'échec passe par une notification.
    private fun fail(context: Context, message: String, retry: Boolean = false) {
        if (!retry) {
            kept = null
        }
        // Checked once. With no listener, the failure reaches the user as a notification.
        val showed = listener != null
        set(State.Failed(message, retry = retry))
        if (!showed) Notice.failed(context, message)
    }
}
