/*
 * Tracks recorder cards shared to and from this phone and runs the actions on them: sharing,
 * taking back, receiving, switching and giving back. The server's answer is cached in private
 * preferences and in an in-memory Optimistic model, which also shows changes the user has started
 * before the server has answered. Each action follows the same order: a start call applies the
 * change and adds its key to running, the network call returns an Outcome, then the matching
 * settle call keeps or drops the change. sync refreshes first, then posts notifications,
 * remembering which ones were shown so each appears once.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.content.Intent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.Optimistic
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.Approvals
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.KeyPinning
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.DeviceNames
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recordings.LocalRecordings
import systems.belvivio.app.recordings.Place
import systems.belvivio.app.sync.DeviceState
import systems.belvivio.app.sync.Notifications
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.audio.AudioEnvelope

/** Sharing recorder cards between members: state, notifications and the server exchanges. */
object CardShareFlow {
    /** How an action ends: the line to show, or why it failed. */
    sealed interface Outcome {
        /**
         * Carries the text to show the user; Failed holds a server error or one of the
         * CardKeyDelivery messages.
         */
        data class Done(val message: String) : Outcome
        data class Failed(val message: String) : Outcome
    }

    /** Whether a share may go to a member, the key pinned for them, and why not. */
    data class Recipient(val step: Approvals.Step, val `public`: String?, val problem: String?)

    /**
     * Every key below lives in this one private preferences file, which prefs always opens through
     * the application context.
     */
    private const val PREFS = "card_shares"
    private const val KEY_STATE = "state"
    /**
     * Holds the encoded pending changes written by PersistedChanges; a null write removes the key.
     */
    private const val KEY_CHANGES = "changes"
    /** When the state was last fetched. */
    private const val KEY_REFRESHED = "refreshed_at"
    /**
     * Holds a set of notice strings (serial@sharedAt) already announced as shared with us.
     */
    private const val KEY_NOTIFIED = "notified"

    /** Notification ids for cards shared with us. */
    private const val NOTICE_ID_BASE = 0x1F000
    /**
     * Holds the set of in-use keys already announced to the owner, kept apart from KEY_NOTIFIED.
     */
    private const val KEY_IN_USE = "in_use_notified"
    /**
     * Prefix for RECEIVED plus the uppercased serial, whose value is the ISO time the card counts
     * as received here.
     */
    private const val RECEIVED = "received:"

    /**
     * Prefix for REKEYED plus the uppercased serial, whose value is epoch milliseconds.
     */
    private const val REKEYED = "rekeyed:"
    /** Refresh age after a signal. */
    const val SIGNAL_MS = 5 * 60 * 1000L
    /** One refresh per screen visit is enough. */
    private const val SCREEN_MS = 60 * 1000L
    /** Refresh age for background syncs. */
    private const val BACKGROUND_MS = 6 * 60 * 60 * 1000L
    /** Opens the app to receive the shared card with this serial. */
    const val EXTRA_RECEIVE = "systems.belvivio.app.extra.CARD_RECEIVE"
    /** Opens the sheet of the card with this serial. */
    const val EXTRA_SHEET = "systems.belvivio.app.extra.CARD_SHEET"

    /** Notification ids for our cards in use by their holder, apart from the shared-card ones. */
    private const val IN_USE_ID_BASE = 0x1E000

    /**
     * Keys of changes started and not yet settled, held in a thread-safe set; pending scans it for
     * the serial.
     */
    private val running = ConcurrentHashMap.newKeySet<String>()
    /**
     * Cached model together with the application context it was built for; both fields are read
     * and written only inside model, under the object lock.
     */
    private var optimistic: Optimistic<CardShares.State>? = null
    private var optimisticOf: Context? = null

    /**
     * Holds the object lock so the cache check and the rebuild happen as one step.
     */
    @Synchronized
    private fun model(ctx: Context): Optimistic<CardShares.State> {
        val app = ctx.applicationContext
        // Reuses the cache only for the same application context instance, checked by identity.
        optimistic?.takeIf { optimisticOf === app }?.let { return it }
        // Builds the model from the last stored state plus the pending changes kept in
        // preferences, so a restart still shows changes that were started but not yet confirmed.
        return Optimistic(stored(ctx), persisted(ctx))
            .also { optimistic = it; optimisticOf = app }
    }

    /**
     * Returns a new PersistedChanges on each call, all backed by KEY_CHANGES; it uses CardShares
     * to encode, decode, decide what is shown and apply a change.
     */
    private fun persisted(ctx: Context): PersistedChanges<CardShares.State, CardShares.Change> =
        PersistedChanges(
            object : PersistedChanges.Store {
                override fun read(): String? = prefs(ctx).getString(KEY_CHANGES, null)
                override fun write(text: String?) {
                    prefs(ctx).edit().apply {
                        // Removes the key when given null, so an empty queue leaves nothing
                        // behind.
                        if (text == null) remove(KEY_CHANGES) else putString(KEY_CHANGES, text)
                    }.apply()
                }
            },
            object : PersistedChanges.Codec<CardShares.Change> {
                override fun encode(c: CardShares.Change) = CardShares.encode(c)
                override fun decode(text: String) = CardShares.decode(text)
            },
            CardShares::shown,
            CardShares::apply,
        )

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads the state text as last fetched, or null before any fetch; CardShares.parse turns it
     * into a State.
     */
    private fun stored(ctx: Context) = CardShares.parse(prefs(ctx).getString(KEY_STATE, null))

    /**
     * Reads the model's value under the same lock that keep and settle use.
     */
    fun state(ctx: Context): CardShares.State = synchronized(this) { model(ctx).value }

    /** True while a change to this card is started and not yet settled. */
    fun pending(serial: String) = running.any { it.contains(":${serial.uppercase()}") }

    /** When this card was received here, or null when it is not. */
    fun received(ctx: Context, serial: String): String? =
        prefs(ctx).getString(RECEIVED + serial.uppercase(), null)

    /** When this card was last marked rekeyed, 0 when never. */
    fun rekeyedAt(ctx: Context, serial: String): Long =
        prefs(ctx).getLong(REKEYED + serial.uppercase(), 0L)

    /**
     * Records when the card was marked rekeyed, in epoch milliseconds; rekeyedAt reads it back.
     */
    fun markRekeyed(ctx: Context, serial: String, now: Long = System.currentTimeMillis()) {
        prefs(ctx).edit().putLong(REKEYED + serial.uppercase(), now).apply()
    }

    /** How many recordings in the card's last listing, neither verified nor
     *  deleted, fall before its share. */
    fun beforeShare(ctx: Context, serial: String): Int {
        // Counts only when the last listing belongs to this same card; if there is no listing or
        // it is another card's, the result is 0.
        val listing = RecorderPuller.lastListing(ctx) ?: return 0
        if (!listing.serial.equals(serial, ignoreCase = true)) return 0
        val store = RecorderPuller(ctx).store
        val ids = listing.items
            .filter {
                // Keeps items that have data, are not being recorded now, and are neither verified
                // nor deleted in the puller's store.
                it.size > 0 && !it.recordingNow && !store.hasVerified(listing.serial, it.sessionId) &&
                    !store.isDeleted(listing.serial, it.sessionId)
            }
            .map { it.sessionId }
        // CardShares.beforeShare picks which ids fall before the share period; only their number
        // is returned.
        return CardShares.beforeShare(period(ctx, serial), ids).size
    }

    /** The share period for a serial, or an empty one when there is none. */
    fun period(ctx: Context, serial: String?): CardShares.Period {
        // A null serial, or any exception while building the period, gives an empty Period, so
        // callers never have to handle a failure here.
        serial ?: return CardShares.Period()
        return runCatching { CardShares.period(state(ctx).card(serial), received(ctx, serial)) }
            .getOrDefault(CardShares.Period())
    }

    /**
     * Null when the settings are not configured; every caller treats that as unreachable.
     */
    private fun api(ctx: Context): ServerApi? =
        AppSettings(ctx).takeIf { it.isConfigured }?.let { ServerApi(it.baseUrl, it.deviceToken) }

    /** Our card keys as the server holds them, or null when it can't be asked. */
    private fun getMe(ctx: Context): CardKeyDelivery.Reply? {
        val server = api(ctx) ?: return null
        // Any exception from the call becomes null, the same as having no server.
        return runCatching { server.call("GET", "/api/conclave/card-keys/me") }.getOrNull()
            ?.let { CardKeyDelivery.Reply(it.body, it.error, it.code) }
    }

    /** Store a usable answer as the state, stamped; ignore anything else. */
    private fun keep(ctx: Context, reply: CardKeyDelivery.Reply) {
        // Only a 2xx without an error, or a plain 404, changes the state; anything else returns
        // early and leaves the stored state and its stamp as they were.
        val fresh = when {
            reply.code in 200..299 && reply.error == null -> CardShares.parse(reply.body)
            // A plain 404 means nothing is shared: an empty state.
            reply.code == 404 &&
                reply.error != CardKeyDelivery.NOT_BUILT_MARK &&
                reply.error != ServerApi.UPDATE_NEEDED ->
                CardShares.State()
            else -> return
        }
        // Stores the state together with the time it was fetched, which refresh compares against
        // maxAgeMs.
        prefs(ctx).edit()
            .putString(KEY_STATE, CardShares.store(fresh))
            .putLong(KEY_REFRESHED, System.currentTimeMillis())
            .apply()
        // Confirms the fresh state into the model with a new stamp, under the lock, so the UI sees
        // it along with changes still pending.
        synchronized(this) { model(ctx).let { it.confirm(fresh, it.stamp()) } }
    }

    /** Fetch the state unless it was fetched less than `maxAgeMs` ago.
     *  `false` = nothing reached the store: unsupported, too soon, or unreachable. */
    fun refresh(ctx: Context, maxAgeMs: Long = SCREEN_MS): Boolean {
        // Unsupported devices never fetch.
        if (!RecorderEntry.supported()) return false
        // With no stored stamp the age equals the current epoch time, so the first refresh always
        // runs. Example: fetched 30 s ago with SCREEN_MS of 60 000 gives an age of 30 000, and the
        // call returns false.
        val age = System.currentTimeMillis() - prefs(ctx).getLong(KEY_REFRESHED, 0L)
        if (age < maxAgeMs) return false
        // Returns true even when keep ignored the reply; false only means nothing was asked.
        val reply = getMe(ctx) ?: return false
        keep(ctx, reply)
        return true
    }

    /** One sync round: fetch the state, tell us about cards newly shared with
     *  us, then warn the owners whose card is in use. */
    fun sync(ctx: Context, manual: Boolean, scheduledSync: Boolean = false) {
        // Picks the allowed age of the cache: 1 minute for a manual sync, 5 minutes after a
        // signal, 6 hours in the background.
        refresh(ctx, if (manual) SCREEN_MS else if (scheduledSync) SIGNAL_MS else BACKGROUND_MS)
        // Vault failures give a null serial instead of stopping the sync.
        val vault = runCatching { RecorderKeyVault(ctx) }.getOrNull()
        val current = runCatching { vault?.status()?.serial }.getOrNull()
        val told = prefs(ctx).getStringSet(KEY_NOTIFIED, emptySet()) ?: emptySet()
        // Notice keys include sharedAt, so the same card shared again at a new time is announced
        // again.
        val cards = toReceive(ctx, current).filter { notice(it) !in told }
        for (card in cards) {
            val who = card.ownerName ?: card.sharedByName ?: L.t(R.string.card_share_un_membre)
            // The notification id is NOTICE_ID_BASE plus the low 12 bits of the serial's hash,
            // from 0x1F000 to 0x1FFFF; two serials with the same low bits share an id, and the
            // later post replaces the earlier one.
            Notifications.post(
                ctx,
                "notify_shared",
                "shared_with_you",
                NOTICE_ID_BASE + (card.serial.hashCode() and 0xfff),
                L.t(R.string.card_share_vous_confie_sa_carte, who),
                L.t(R.string.card_share_touchez_pour_recevoir),
                Intent(ctx, MainActivity::class.java)
                    .putExtra(EXTRA_RECEIVE, card.serial)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                icon = R.drawable.ic_notif_card,
            )
        }
        // Only writes when something was posted, and caps the remembered set at 50 entries.
        if (cards.isNotEmpty()) {
            prefs(ctx).edit()
                .putStringSet(KEY_NOTIFIED, (told + cards.map(::notice)).toList().takeLast(50).toSet())
                .apply()
        }
        // Runs after the refresh above, so it uses the state just fetched.
        notifyInUse(ctx)
    }

    /** One push per card of ours newly in use by its holder, each only once. */
    private fun notifyInUse(ctx: Context) {
        // Previously announced keys are passed to CardShares.inUse, which returns only the cards
        // not yet told.
        val told = prefs(ctx).getStringSet(KEY_IN_USE, emptySet()) ?: emptySet()
        val cards = CardShares.inUse(state(ctx), System.currentTimeMillis(), told)
        for (card in cards) {
            // Ids run from IN_USE_ID_BASE to 0x1EFFF, which stays below NOTICE_ID_BASE, so the two
            // kinds never collide.
            Notifications.post(
                ctx,
                "notify_shared",
                "shared_with_you",
                IN_USE_ID_BASE + (card.key.hashCode() and 0xfff),
                label(ctx, card.serial),
                L.t(R.string.card_share_utilise_votre_carte, card.holder.name),
                Intent(ctx, MainActivity::class.java)
                    .putExtra(EXTRA_SHEET, card.serial)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                icon = R.drawable.ic_notif_card,
            )
        }
        if (cards.isNotEmpty()) {
            // Same cap of 50 remembered keys as for the shared-card notices.
            prefs(ctx).edit().putStringSet(KEY_IN_USE, (told + cards.map { it.key }).toList().takeLast(50).toSet()).apply()
        }
    }

    /**
     * A null sharedAt gives "serial@", which is still a stable key.
     */
    private fun notice(c: CardShares.Card) = c.serial + "@" + c.sharedAt.orEmpty()

    /** The serial of the card whose key is in use here, or null. */
    private fun activeSerial(ctx: Context): String? =
        runCatching { RecorderKeyVault(ctx).status()?.serial }.getOrNull()

    /** Cards shared with us that are still to receive here. */
    fun toReceive(ctx: Context, vaultSerial: String? = activeSerial(ctx)) =
        CardShares.toReceive(state(ctx), vaultSerial) { received(ctx, it) != null }

    /** Cards whose keys are kept here but not in use. */
    fun paused(
        ctx: Context,
        vaultSerial: String? = activeSerial(ctx),
    ) = CardShares.paused(state(ctx), vaultSerial, kept(ctx)) { received(ctx, it) != null }

    /**
     * Serials of keys kept in the vault but not active; a failure counts as none kept.
     */
    fun kept(ctx: Context): List<String> = runCatching { RecorderKeyVault.paused(ctx) }.getOrDefault(emptyList())

    /** A card's shown name, from what it is called on this phone and its
     *  owner's first name. */
    fun label(ctx: Context, serial: String?): String = CardNames.shown(
        serial?.let { DeviceNames.get(ctx, DeviceNames.recorderKey(it.takeLast(4))) },
        CardNames.firstName(ownerName(ctx, serial)),
        L.locale().language == "en",
    )

    /** The card's owner: who lent it to us, else the signed-in member. */
    fun ownerName(ctx: Context, serial: String?): String? {
        // Lookup failures count as no card, which falls through to the signed-in member.
        val owner = runCatching { state(ctx).card(serial) }.getOrNull()
        // For a card lent to us, the owner's name is preferred over the name of whoever shared it.
        if (owner?.role == CardShares.Role.SHARED) return owner.ownerName ?: owner.sharedByName
        // Not lent to us: the signed-in member is its owner.
        return runCatching { AccountStore.cached(ctx).account?.user?.name }.getOrNull()
    }

    /** True when this card was lent to us by someone else. */
    fun lentToMe(ctx: Context, serial: String?): Boolean =
        runCatching { state(ctx).card(serial)?.role == CardShares.Role.SHARED }.getOrDefault(false)

    /** Show a share at once, before asking the server. */
    fun startShare(ctx: Context, serial: String, to: String, name: String): Boolean {
        // Uppercases the serial so the change key matches the one settleShare builds.
        val change = CardShares.Change.Share(serial.uppercase(), to, name, isoNow())
        // model.start applies the change at once under the lock; only when it returns true is the
        // key added to running, which makes pending true for this serial.
        val slot = synchronized(this) { model(ctx).start(change.key, { CardShares.apply(it, change) }) }
        if (slot) running += change.key
        return slot
    }

    /** Share this card with a member, trying once more when the server
     *  answers that the card's key changed. */
    fun share(ctx: Context, serial: String, to: String, name: String): Outcome {
        // With no configured server the share fails at once, without any attempt.
        val server = api(ctx) ?: return Outcome.Failed(CardKeyDelivery.UNREACHABLE)
        // A first Stale answer leads to exactly one retry; a second Stale becomes a failure with
        // the server's message.
        val outcome = when (val first = shareOnce(ctx, server, serial, to, name)) {
            is Attempt.Stale -> {
                AppLog.append("Carte ${serial.takeLast(4)} : clé changée au Conclave, nouvel essai")
                when (val retry = shareOnce(ctx, server, serial, to, name)) {
                    is Attempt.Stale -> Outcome.Failed(retry.message)
                    is Attempt.Done -> retry.outcome
                }
            }
            is Attempt.Done -> first.outcome
        }
        return outcome
    }

    /** `Stale` = the server answered 409: worth one more try. */
    private sealed interface Attempt {
        /**
         * Stale carries the 409 error text, used when the retry is also refused.
         */
        data class Stale(val message: String) : Attempt
        data class Done(val outcome: Outcome) : Attempt
    }

    /**
     * Opens our card key from the server's copy, reads its key id, gets the recipient's pinned
     * public key, seals the key to it and posts the share; every exit goes through the finally
     * blocks that clear the secrets.
     */
    private fun shareOnce(ctx: Context, server: ServerApi, serial: String, to: String, name: String): Attempt {
        val vault = AudioKeyVault(ctx)
        // May be null; openBundle receives it as it is and reports the problem in its second
        // value.
        val privateKey = vault.privateKey()
        try {
            // Returns a pair: the decrypted key bytes or null, with a message explaining the null.
            val opened = CardKeyDelivery.openBundle(getMe(ctx), privateKey, serial)
            val key = opened.first
                ?: return Attempt.Done(Outcome.Failed(opened.second ?: CardKeyDelivery.UNREADABLE))
            try {
                // The key id comes from the key bytes read as UTF-8 bundle text; a parse failure
                // ends with UNREADABLE.
                val keyId = runCatching { RecorderKeyBundle.parse(String(key, Charsets.UTF_8)).keyId }.getOrNull()
                    ?: return Attempt.Done(Outcome.Failed(CardKeyDelivery.UNREADABLE))
                // Only a GO recipient yields key bytes; otherwise problem explains why not.
                val (publicKey, problem) = recipientKey(vault, server, to)
                publicKey ?: return Attempt.Done(Outcome.Failed(problem ?: CardKeyDelivery.UNREACHABLE))
                val wrapped = CardShares.seal(key, serial, name, publicKey)
                val reply = runCatching {
                    server.call("POST", CardShares.sharePath(serial), CardShares.shareBody(to, keyId, wrapped))
                }.getOrNull() ?: return Attempt.Done(Outcome.Failed(CardKeyDelivery.UNREACHABLE))
                // A 409 is reported as Stale so share can retry with a freshly fetched bundle.
                if (reply.code == 409) return Attempt.Stale(reply.error ?: CardKeyDelivery.UNREACHABLE)
                if (reply.code !in 200..299 || reply.error != null) {
                    return Attempt.Done(Outcome.Failed(reply.error ?: CardKeyDelivery.UNREACHABLE))
                }
                val share = CardShares.parseShared(reply.body)
                AppLog.append("Carte ${serial.takeLast(4)} confiée à ${share?.to ?: to}")
                // Prefers the name the server echoes back and falls back to the one the caller
                // passed.
                return Attempt.Done(Outcome.Done(L.t(R.string.card_share_confiee_a, share?.toName ?: name)))
            } finally {
                // Zeroes the plain card key whatever the outcome, including early returns.
                key.fill(0)
            }
        } finally {
            // Zeroes our private key after the inner block has cleared the card key.
            privateKey?.fill(0)
        }
    }

    /** Whether a share may go to this member: ready, to confirm first, or
     *  refused with the reason. */
    fun recipient(ctx: Context, to: String): Recipient =
        recipient(AudioKeyVault(ctx), api(ctx), to)

    /**
     * Decides GO, ASK or REFUSED for a member by comparing the key the server lists with the one
     * pinned here.
     */
    private fun recipient(vault: AudioKeyVault, server: ServerApi?, to: String): Recipient {
        if (server == null) return Recipient(Approvals.Step.REFUSED, null, CardKeyDelivery.UNREACHABLE)
        // Pins are stored under "membre-" plus the member id, the same label markVerified writes.
        val member = "membre-$to"
        // A failed key listing refuses with a try-later message rather than a missing-key one.
        val keys = MembresApi(server).keys().value
            ?: return Recipient(Approvals.Step.REFUSED, null, KeyWords.TRY_LATER)
        // Takes the first key listed for this member that has the texte flag; if there is none,
        // the share is refused.
        val key = keys.firstOrNull { it.member == to && it.texte }
            ?: return Recipient(Approvals.Step.REFUSED, null, L.t(R.string.card_share_membre_sans_cle))
        // The observed decision, the pinned key and the verified flag together decide the step;
        // the pinned key, not the listed one, is returned for sealing.
        val decision = vault.observe(member, key.public)
        val pinned = vault.pinned(member)
        val step = Approvals.memberKeyStep(decision, pinned, vault.verified(member))
        // A problem is given only when refused: a changed key gets its own message, and any other
        // refusal says the member has no key.
        return Recipient(step, pinned, if (step == Approvals.Step.REFUSED) {
            if (decision == KeyPinning.Decision.CHANGED) KeyWords.PERSON_CHANGED
            else L.t(R.string.card_share_membre_sans_cle)
        } else null)
    }

    /** Mark this member's key as verified here. */
    fun markVerified(ctx: Context, to: String, `public`: String) =
        AudioKeyVault(ctx).markVerified("membre-$to", `public`)

    /**
     * Turns the recipient check into key bytes or a message. For GO the pinned base64url key is
     * decoded; if decoding fails, the bytes are null and the message says the member has no key.
     */
    private fun recipientKey(vault: AudioKeyVault, server: ServerApi?, to: String): Pair<ByteArray?, String?> {
        val recipient = recipient(vault, server, to)
        return when (recipient.step) {
            Approvals.Step.GO -> runCatching { AudioEnvelope.unb64u(recipient.public!!) }
                .getOrDefault(null) to L.t(R.string.card_share_membre_sans_cle)
            // ASK means the key must be confirmed first, so nothing is sealed yet.
            Approvals.Step.ASK -> null to L.t(R.string.card_share_cle_non_verifiee)
            Approvals.Step.REFUSED -> null to recipient.problem
        }
    }

    /** End a share started with [startShare], as the server answered. */
    fun settleShare(ctx: Context, serial: String, to: String, name: String, outcome: Outcome) {
        // Rebuilds the same change from its fields with a new timestamp; settle works on its key.
        settle(ctx, CardShares.Change.Share(serial.uppercase(), to, name, isoNow()), outcome)
    }

    /**
     * Works like startShare: the take-back shows at once, and its key stays in running until
     * settleTakeBack.
     */
    fun startTakeBack(ctx: Context, serial: String, member: String): Boolean {
        val change = CardShares.Change.TakeBack(serial.uppercase(), member, isoNow())
        val slot = synchronized(this) { model(ctx).start(change.key, { CardShares.apply(it, change) }) }
        if (slot) running += change.key
        return slot
    }

    /** Take a card back from a member. */
    fun takeBack(ctx: Context, serial: String, member: String, name: String): Outcome {
        // A take-back is one POST with no retry; success needs a 2xx with no error.
        val server = api(ctx) ?: return Outcome.Failed(CardKeyDelivery.UNREACHABLE)
        val reply = runCatching {
            server.call("POST", CardShares.returnPath(serial), CardShares.returnBody(member))
        }.getOrNull()
        if (reply == null) return Outcome.Failed(CardKeyDelivery.UNREACHABLE)
        if (reply.error != null || reply.code !in 200..299) {
            return Outcome.Failed(reply.error ?: CardKeyDelivery.UNREACHABLE)
        }
        AppLog.append("Carte ${serial.takeLast(4)} reprise à $member")
        return Outcome.Done(L.t(R.string.card_share_reprise_a, name))
    }

    fun settleTakeBack(ctx: Context, serial: String, member: String, outcome: Outcome) {
        settle(ctx, CardShares.Change.TakeBack(serial.uppercase(), member, isoNow()), outcome)
    }

    /** The card that receiving this one would set aside, or null. */
    fun pausedByReceive(ctx: Context, serial: String): String? =
        CardShares.pausedByReceive(activeSerial(ctx), serial)

    /**
     * Asks the server for our card keys only when a private key exists, and treats an exception as
     * no reply; CardKeyDelivery.receive then reports the failure.
     */
    private fun install(ctx: Context, serial: String): CardKeyDelivery.Result {
        val privateKey = AudioKeyVault(ctx).privateKey()
        val reply = if (privateKey == null) null else try {
            getMe(ctx)
        } catch (e: Exception) {
            null
        }
        val result = try {
            // A decrypted key is handed to RecorderKeyVault.store; the private key is zeroed
            // whether this succeeds or throws.
            CardKeyDelivery.receive(reply, privateKey, serial) { RecorderKeyVault.store(ctx, it) }
        } finally {
            privateKey?.fill(0)
        }
        // Whatever the import result, a reply also refreshes the cached state.
        if (reply != null) keep(ctx, reply)
        return result
    }

    /** Install the shared card's key and record it as received. */
    fun receive(ctx: Context, serial: String): Outcome {
        // Only an Imported result is recorded as received.
        val result = install(ctx, serial)
        return when (result) {
            is CardKeyDelivery.Result.Failed -> Outcome.Failed(result.message)
            is CardKeyDelivery.Result.Imported -> {
                val card = state(ctx).card(serial)
                // Uses the share time as the received stamp when there is one, so the share period
                // starts where the share did.
                prefs(ctx).edit()
                    .putString(RECEIVED + serial.uppercase(), card?.sharedAt ?: isoNow())
                    .apply()
                AppLog.append("Carte ${serial.takeLast(4)} reçue (clé ${result.keyId})")
                // Tell the server; its answer does not change the outcome.
                runCatching { api(ctx)?.call("POST", CardShares.receivedPath(serial), "{}") }
                // Names the owner when known, else a generic member.
                Outcome.Done(
                    L.t(R.string.card_share_carte_de_recue, card?.ownerName ?: L.t(R.string.card_share_un_membre)),
                )
            }
        }
    }

    /** Why a switch cannot happen now (a transfer is running), or null when it can. */
    fun cannotSwitch(): String? = if (RecorderPuller.current() != null) {
        // Any running pull blocks a switch, because the active key would change mid-transfer.
        L.t(R.string.card_switch_transfert_cours)
    } else {
        null
    }

    /** Put a held card back in use. A shared card not received yet is
     *  received first. */
    fun switchTo(ctx: Context, serial: String): Outcome {
        // The transfer check comes first, so a busy puller fails before anything changes.
        cannotSwitch()?.let { return Outcome.Failed(it) }
        val card = state(ctx).card(serial)
        // A shared card not yet received cannot be activated from the vault, so it goes through
        // receive instead.
        if (card?.role == CardShares.Role.SHARED && received(ctx, serial) == null) {
            return receive(ctx, serial)
        }
        val current = activeSerial(ctx)
        // The outgoing card is named only when it differs from the target; switching to the card
        // already in use gives the plain message.
        val outgoing = current?.takeIf { !it.equals(serial, true) }
        // The label is taken before the swap, while the outgoing card is still active.
        val outgoingName = outgoing?.let { label(ctx, it) }
        // Reactivates a kept key first and only falls back to a server install when the vault
        // cannot; an exception counts as not swapped.
        val swapped = runCatching { RecorderKeyVault.activate(ctx, serial) }.getOrDefault(false)
        val result = if (swapped) {
            val status = RecorderKeyVault(ctx).status()
            CardKeyDelivery.Result.Imported(status?.serial ?: serial, status?.keyId.orEmpty())
        } else {
            install(ctx, serial)
        }
        return when (result) {
            is CardKeyDelivery.Result.Failed -> Outcome.Failed(result.message)
            is CardKeyDelivery.Result.Imported -> {
                // Called once the active card has changed, with the same argument giveBack uses.
                DeviceState.forgetBattery(ctx, "plaud")
                AppLog.append(
                    "Carte ${serial.takeLast(4)} active" +
                        (current?.let { ", Carte ${it.takeLast(4)} en pause" } ?: ""),
                )
                val name = label(ctx, serial)
                Outcome.Done(
                    if (outgoingName != null) L.t(R.string.card_switch_fait_pause, name, outgoingName)
                    else L.t(R.string.card_switch_fait, name),
                )
            }
        }
    }

    /**
     * Session ids of recordings still on the recorder or the phone; a load failure gives an empty
     * list.
     */
    private fun unsentIds(ctx: Context) = runCatching { LocalRecordings.load(ctx).second }
        .getOrDefault(emptyList())
        .filter { it.place == Place.RECORDER || it.place == Place.PHONE }
        .map { it.sessionId }

    /** Recordings still on the card or the phone that fall in this card's
     *  share period. */
    fun unsentSinceShare(ctx: Context, serial: String): Int =
        CardShares.unsentSince(period(ctx, serial), unsentIds(ctx))

    /** Hand a lent card back to its owner once nothing recorded on it is left
     *  unsent, forget its key here and bring one of our own cards back. */
    fun giveBack(
        ctx: Context,
        serial: String,
        ownerName: String,
    ): Outcome {
        // Try to send what is left first; when the pull can't tell, count at least one.
        val period = period(ctx, serial)
        // Counts unsent recordings in the share period before the network is touched. Example: 2
        // unsent triggers a pull; if it finishes cleanly with waiting 0 and pendingUploads 1,
        // unsent becomes 1 and the give-back fails.
        var unsent = CardShares.unsentSince(period, unsentIds(ctx))
        if (unsent > 0) {
            val pull = RecorderPuller(ctx).run(RecorderPuller.Mode.PULL_NEW, true)
            // The pull's numbers are trusted only when the card was in range, with no error, no
            // stop and not busy.
            val settled = pull.inRange && pull.error == null && !pull.stopped && !pull.busy
            // A null waiting counts as 0; an unclear pull recounts locally and never reports less
            // than 1, so the give-back is blocked.
            unsent = if (settled) (pull.waiting ?: 0) + pull.pendingUploads
            else CardShares.unsentSince(period, unsentIds(ctx)).coerceAtLeast(1)
        }
        if (unsent > 0) {
            return Outcome.Failed(L.t(R.string.card_share_pas_encore_envoyes, unsent))
        }

        // Nothing leaves the phone until the count above is zero.
        val server = api(ctx) ?: return Outcome.Failed(CardKeyDelivery.UNREACHABLE)
        val reply = runCatching {
            server.call("POST", CardShares.returnPath(serial), CardShares.returnBody())
        }.getOrNull() ?: return Outcome.Failed(CardKeyDelivery.UNREACHABLE)
        // A 404 counts as given back: the server no longer has the share.
        if (reply.code != 404 && (reply.error != null || reply.code !in 200..299)) {
            // Any other non-2xx, or an error with any code except 404, stops the give-back before
            // the key is forgotten.
            return Outcome.Failed(reply.error ?: CardKeyDelivery.UNREACHABLE)
        }

        // Forget this card's key on this phone.
        runCatching { RecorderKeyVault.holding(ctx, serial)?.forget() }
        // Clearing the received stamp makes the card count as not received here, for period and
        // toReceive.
        prefs(ctx).edit().remove(RECEIVED + serial.uppercase()).apply()
        AppLog.append("Carte ${serial.takeLast(4)} rendue, clé oubliée sur ce téléphone")
        // A kept card of our own comes back first; else a key is asked of the server.
        val fallback = ownKept(ctx)?.takeIf { runCatching { RecorderKeyVault.activate(ctx, it) }.getOrDefault(false) }
        // If a kept card of ours was reactivated, the result is built from the vault's status
        // without a network call.
        val installed = if (fallback != null) {
            val status = RecorderKeyVault(ctx).status()
            CardKeyDelivery.Result.Imported(status?.serial ?: fallback, status?.keyId.orEmpty())
        } else {
            // Otherwise, with no private key there is no reply, and receive reports the failure.
            val keys = AudioKeyVault(ctx)
            val privateKey = keys.privateKey()
            try {
                val reply = if (privateKey == null) null else getMe(ctx)
                // A reply also refreshes the cached state before the key is installed.
                reply?.let { keep(ctx, it) }
                CardKeyDelivery.receive(reply, privateKey) {
                    RecorderKeyVault.store(ctx, it)
                }
            } finally {
                privateKey?.fill(0)
            }
        }
        // The message only mentions our card coming back when a key was installed or reactivated.
        val autonomous = installed is CardKeyDelivery.Result.Imported
        // Another card is in use now.
        if (autonomous) DeviceState.forgetBattery(ctx, "plaud")
        // The give-back itself has already succeeded, so the outcome is Done even when no card
        // came back.
        val message = L.t(R.string.card_share_rendue_a, ownerName)
        return Outcome.Done(if (autonomous) "$message · ${L.t(R.string.card_share_votre_carte_revenue)}" else message)
    }

    /** Our own kept card to fall back on after a hand-back. */
    private fun ownKept(ctx: Context): String? {
        // Prefers a kept serial that the state lists with the OWNER role; only then does it try a
        // kept serial that is neither listed as SHARED nor stamped as received.
        val cards = state(ctx).cards
        val kept = kept(ctx)
        return kept.firstOrNull { s -> cards.any { it.serial.equals(s, true) && it.role == CardShares.Role.OWNER } }
            ?: kept.firstOrNull { s ->
                // a kept card not lent to us and never received here is ours
                cards.none { it.serial.equals(s, true) && it.role == CardShares.Role.SHARED } &&
                    received(ctx, s) == null
            }
    }

    /**
     * A give-back change carries only the serial, so its key is the same no matter when it is
     * built.
     */
    fun settleGiveBack(ctx: Context, serial: String, outcome: Outcome) {
        settle(ctx, CardShares.Change.GiveBack(serial.uppercase()), outcome)
    }

    /** End a started change: kept when the server took it, dropped when not. */
    private fun settle(ctx: Context, change: CardShares.Change, outcome: Outcome) {
        // Removes the key from running before the model is updated, so pending turns false even if
        // the update throws.
        running -= change.key
        synchronized(this) {
            val optimistic = model(ctx)
            // A Done outcome adds the change to the persisted queue and marks it succeeded, so it
            // stays shown until a fetched state confirms it; a failure drops it from both.
            if (outcome is Outcome.Done) {
                persisted(ctx).add(change.key, change, System.currentTimeMillis())
                optimistic.succeeded(change.key)
            } else {
                persisted(ctx).refused(change.key)
                optimistic.failed(change.key)
            }
        }
    }

    /**
     * Builds a new formatter each call and formats in UTC, so the offset always reads +0000.
     */
    private fun isoNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())
}
