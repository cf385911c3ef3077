/*
 * Keeps this phone's share of per-theme access to sealed recordings in step with the conclave
 * server. A sweep in run fetches the theme list, then opens, creates and hands out epoch seeds. It
 * derives tag keys from the seeds it holds, pages through the server's case index for matches,
 * moves old-epoch cases to the current epoch, attaches themes to matched recordings, and finally
 * files this member's own recordings. Seeds, recording seeds and the match cache live in
 * AudioKeyVault, while cursors, counters and queues live in a private SharedPreferences file.
 * setThemes and keepSealedThemes reuse the filing path outside a sweep and rely on the member id
 * that run stores.
 */
package systems.belvivio.app.audio

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.RecorderStore
import systems.belvivio.app.reglages.AutoShare
import systems.belvivio.app.reglages.PersonalThemes
import systems.belvivio.app.reglages.ReglagesApi
import systems.belvivio.app.reglages.Tag
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.vault.ConfidentialMark
import systems.belvivio.audio.AudioEnvelope

/**
 * L'accès par thème, côté téléphone.
 *
 * Un balayage `run` :
 *  1. déballe les graines des époques de thèmes qui manquent, avec la clé de ce
 *     téléphone, après avoir vérifié la signature de l'époque ;
 *  2. crée l'époque suivante des thèmes que je peux créer ;
 *  3. emballe la graine courante pour les agents qui l'attendent ;
 *  4. cherche mes cases dans le catalogue, réemballe celles des époques
 *     anciennes et pose les thèmes sur les enregistrements trouvés ;
 *  5. range mes enregistrements (propositions, anciens dossiers, file d'attente).
 *
 * Une étape qui échoue attend le prochain balayage.
 */
class ThemeAccessSync(private val context: Context) {

    /**
     * Holds theme seeds under "theme:<id>:<epoch>", recording seeds under "rec:<id>" and the match
     * cache. It also holds this phone's private and signing keys and the member key pins that are
     * checked before anyone's key is trusted.
     */
    private val vault = AudioKeyVault(context)
    private val settings = AppSettings(context)
    /**
     * Holds the non-secret sweep state: the held-epoch fingerprint, the case cursor, the
     * per-recording attestation counters, the last reported due time, the member id and the two
     * vault-by-theme queues.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Builds a new client on each call, so a changed base URL or device token applies to the very
     * next request.
     */
    private fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    /**
     * Gives the parsed object only when there is a body, no error is set and the body parses as a
     * JSON object. Every other case gives null, which callers treat as a reason to stop and wait
     * for the next sweep.
     */
    private fun json(raw: ServerApi.Raw): JsonObject? {
        val body = raw.body ?: return null
        if (raw.error != null) return null
        return runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
    }

    /**
     * Encodes ids, theme ids and cursors before they are placed in request paths and query
     * strings.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Le bilan d'un balayage. */
    data class Outcome(
        val opened: Int = 0,
        val created: Int = 0,
        val wrapped: Int = 0,
        val matched: Int = 0,
        val rewrapped: Int = 0,
        val filed: Int = 0,
    )

    /** @param member l'identifiant de ce compte sur le conclave. */
    fun run(member: String?, keys: JsonArray?): Outcome {
        // Nothing runs without configured settings, a device key in the vault and a known member
        // id. In that case an all-zero Outcome is returned.
        if (!settings.isConfigured || !vault.hasKey || member == null) return Outcome()
        // The active conclave id is bound into every tag, signature and case made below, so a
        // missing account stops the sweep before any work.
        val conclave = api().fetchAccount().account?.active?.id ?: return Outcome()
        // Stored so that setThemes and keepSealedThemes, which are called without a member id, can
        // read it later. Until a sweep has reached this line, they answer "not yet".
        prefs.edit().putString(KEY_MEMBER, member).apply()

        // These are the pinned device keys from the caller's approvals array. Without that array,
        // only the phone's own key and the keys known through PeerKey take part.
        val pinned = keys?.let { DeviceApprovals.keysOf(it) } ?: emptyList()

        // Pas de clés de thème sur ce serveur : rien à faire.
        val list = api().call("GET", "/api/conclave/theme-keys")
        // Any other failure of this request reaches the null check below and also ends the sweep
        // with zeros.
        if (list.code == 404) return Outcome()

        val themes = json(list)?.let { ThemeAccess.themes(it) } ?: return Outcome()
        // Seeds are opened and created before held is built, so an epoch opened or created in this
        // same sweep already counts in the case scan.
        val (opened, created, wrapped) = themeKeys(conclave, member, pinned, themes)
        val held = held(themes)
        // Both rewrap and reach work from this match list. rewrap runs before reach, and a
        // successful rewrap clears the fingerprint so that the next sweep rescans from the start.
        val matched = scan(conclave, held)
        val rewrapped = rewrap(conclave, themes, matched)

        reach(conclave, matched)

        // Filing runs last, after reach has passed the fetched rows and themes to CaseTags.
        val fl = file(conclave, member, themes)

        // The tag keys copied in held are zeroed here because they are not used after reach.
        held.forEach { it.tagKey.fill(0) }
        val outcome = Outcome(opened, created, wrapped, matched.size, rewrapped, fl)
        // Equality with the default Outcome means every count is zero, so a quiet sweep leaves no
        // log line.
        if (outcome != Outcome()) AppLog.append("Accès par thème : $outcome")
        return outcome
    }

    /**
     * Pose ou retire les thèmes d'un enregistrement scellé, sans rejouer `run` :
     * une case pour chaque thème ajouté, les cases des thèmes retirés effacées.
     * `null` si posé, sinon le message à afficher.
     */
    fun setThemes(
        id: String,
        adding: List<String>,
        removing: List<String>,
        vault: Collection<String> = emptyList(),
    ): String? {
        // Each missing prerequisite gives the same "not yet" message: no member stored by run, no
        // account, no theme list, or a row that cannot be read.
        val member = prefs.getString(KEY_MEMBER, null) ?: return L.t(R.string.theme_access_pas_encore)
        val conclave = api().fetchAccount().account?.active?.id ?: return L.t(R.string.theme_access_pas_encore)
        val baseList = api().call("GET", "/api/conclave/theme-keys")
        val themes = json(baseList)?.let { ThemeAccess.themes(it) } ?: return L.t(R.string.theme_access_pas_encore)
        // Only the cached catalogue is read here, with no network call. When there is no cache,
        // toId passes the names through unchanged.
        val catalogue = TagsStore.cached(context)
        val tags: List<Tag> = catalogue?.tags ?: emptyList()
        // Accepts either a tag id or its label. With a catalogue entry of id "t7" and label
        // "Budget", both "t7" and "Budget" become "t7". An unknown string is kept as it is.
        fun toId(t: String) = tags.firstOrNull { it.id == t || it.label == t }?.id ?: t
        var row = row(id) ?: return L.t(R.string.theme_access_pas_encore)
        // Removal runs before adding. The list is deduplicated so that each theme's cases are
        // cleared once, and names that are not in the server's theme list are skipped.
        for (theme in removing.map(::toId).distinct()) {
            val tk = themes.firstOrNull { it.id == theme } ?: continue
            // Chaque époque dont j'ai la graine : sa case, si elle est là, est effacée.
            for (epoch in tk.epochs) {
                // Only epochs whose seed this phone holds can be checked. Cases from other epochs
                // stay on the row.
                val keys = themeKeysOf(tk.id, epoch.epoch) ?: continue
                val tag = try {
                    // The tag for this recording under this epoch is what locates the case. The
                    // derived keys are wiped right after, even when the tag derivation throws.
                    ThemeKeys.tag(keys.tagKey!!, conclave, id)
                } finally {
                    keys.wipe()
                }
                // A PATCH with a null case under the tag clears that case. The first failed PATCH
                // returns the server's error text, and themes later in the list are then left
                // untouched.
                if (ThemeKeys.matching(ThemeAccess.casesOf(row), tag) != null) {
                    val body = JsonObject().apply {
                        addProperty("tag", tag)
                        add("case", null)
                    }
                    api().call("PATCH", "/api/conclave/recordings/${enc(id)}/cases", body.toString())
                        .error?.let { return it }
                }
            }
            // This runs for every removed theme found in the server's list, whether or not a case
            // was found for it.
            ThemeFiling.dontShare(context, id, tk.id)
        }
        // Les cases ont changé : la fiche est relue.
        if (removing.isNotEmpty()) {
            // The local theme list for the recording drops the removed ids before the row is read
            // again.
            CaseTags.putThemes(id, CaseTags.themesOf(id) - removing.map(::toId).toSet())
            row = this.row(id) ?: return if (adding.isEmpty()) null else L.t(R.string.theme_access_pas_encore)
        }
        val wanted = adding.map(::toId).distinct()
        // Only themes with a current epoch can get a new case. For example, adding ["a","b"] where
        // only "a" has a current epoch files "a" and drops "b". If neither has one, the "not yet"
        // message is returned.
        val add = wanted.filter { theme -> themes.any { it.id == theme && it.current != null } }
        if (adding.isNotEmpty() && add.isEmpty()) return L.t(R.string.theme_access_pas_encore)
        // A call that only removes themes ends here with the success value.
        if (add.isEmpty()) return null
        // Les anciens dossiers de la fiche sont rangés avec les thèmes ajoutés.
        val legacy = ThemeAccess.legacyOf(row, "legacy_projects")
        // Legacy folders on the row are filed together with the new themes. migrated is passed as
        // true only when there were legacy folders.
        return if (fileThemes(conclave, member, id, row, (add + legacy).distinct(), themes, legacy.isNotEmpty())) {
            // Here vault is the parameter, a collection of theme ids, not the key vault field.
            // When it is non-empty, the recording is queued for the vault by theme and the queue
            // is sent at once.
            if (!vault.isEmpty()) {
                vaultByTheme(id, row, add, vault)
                flushVault()
            }
            null
        } else L.t(R.string.theme_access_refuse)
    }

    /** Le résultat de `keepSealedThemes` : fait, ou à reprendre plus tard. */
    enum class Keep { DONE, LATER }

    /** Range un enregistrement sur ses thèmes avant qu'ils quittent sa fiche scellée. */
    fun keepSealedThemes(id: String, names: List<String>): Keep {
        // No names means there is nothing to keep before the themes leave the row.
        if (names.isEmpty()) return Keep.DONE
        // A missing member, account or theme list returns LATER, so the caller retries instead of
        // dropping the themes.
        val member = prefs.getString(KEY_MEMBER, null) ?: return Keep.LATER
        val conclave = api().fetchAccount().account?.active?.id ?: return Keep.LATER
        val themes = json(api().call("GET", "/api/conclave/theme-keys"))
            ?.let { ThemeAccess.themes(it) } ?: return Keep.LATER
        val catalogue = TagsStore.cached(context)
        val tags: List<Tag> = catalogue?.tags ?: emptyList()
        val tagList = tags.map { it.id to it.label }
        // Resolves the names against the catalogue's (id, label) pairs and the server's themes. An
        // empty result means none of them can be filed here.
        val keepable = ThemeAccess.keepable(names, tagList, themes)
        if (keepable.isEmpty()) return Keep.DONE
        val byId = themes.associateBy { it.id }
        // Sans la graine courante de chacun de ces thèmes, rien ne peut être rangé.
        for (theme in keepable) {
            // Keys are built only to prove that the current seed is held, and they are wiped
            // straight away. One missing seed defers the whole call.
            val keys = themeKeysOf(theme, byId.getValue(theme).current!!) ?: return Keep.LATER
            keys.wipe()
        }
        val row = row(id) ?: return Keep.LATER
        val mine = ThemeAccess.authorCases(ThemeAccess.casesOf(row))
        // A theme counts as done when one of my authored cases on the row verifies under one of
        // its held epochs. Only the remaining themes are filed.
        val done = mine.mapNotNull { themeOfCase(it, conclave, id, byId) }.toSet()
        val missing = keepable.filter { it !in done }
        if (missing.isEmpty()) return Keep.DONE
        val legacy = ThemeAccess.legacyOf(row, "legacy_projects")
        // Uses the same call shape as setThemes: the missing themes plus any legacy folders, with
        // migrated set only if legacy folders exist.
        val ok = fileThemes(conclave, member, id, row, (missing + legacy).distinct(), themes, legacy.isNotEmpty())
        AppLog.append("Accès par thème : ${missing.size} thème(s) de la fiche scellée de $id rangé(s) avant de les retirer : ${if (ok) "fait" else "plus tard"}")
        return if (ok) Keep.DONE else Keep.LATER
    }

    private fun row(id: String): JsonObject? {
        val raw = api().fetchRecordingRaw(id)
        val obj = json(raw) ?: return null
        // Accepts a response that wraps the record under "recording" as well as a bare record.
        return obj.get("recording")?.takeIf { it.isJsonObject }?.asJsonObject ?: obj
    }

    // MARK: -- Les graines de thèmes : récupérer, déballer, distribuer.

    private fun secretName(theme: String, epoch: Int) = "theme:$theme:$epoch"

    /**
     * La racine à laquelle se vérifie la signature d'une époque : la mienne pour
     * mes propres époques, sinon la clé épinglée du créateur, jamais une clé qui
     * a changé depuis l'épinglage.
     */
    private fun rootOf(
        creator: String?,
        member: String,
        pinned: List<Approvals.Key>,
        epoch: ThemeAccess.Epoch,
    ): String? {
        // An epoch with no creator gets no root, so its signature check receives null.
        if (creator == null) return null
        if (creator == member) {
            // For my own epochs, the root is my pinned root key from PeerKey when one resolves.
            // Otherwise it falls back to this phone's owner public key.
            return PeerKey.rootOf(member, pinned, vault.ownerPublic, PeerKey.pinned(context))?.public
                ?: vault.ownerPublic
        }
        // For another member, the owner link of the epoch's chain is the key seen now. An epoch
        // whose chain has no owner entry gets no root.
        val footed = epoch.chain.firstOrNull { it.role == "owner" }?.public ?: return null
        // The seen key is compared with the pin kept under "membre-<creator>". A CHANGED decision
        // refuses the root, so a replaced key in the chain cannot validate the epoch.
        if (vault.observe("membre-$creator", footed) == KeyPinning.Decision.CHANGED) return null
        // The root returned is the stored pin, not the key read from the chain.
        return vault.pinned("membre-$creator")
    }

    /** Mes agents, rangés comme les destinataires d'une graine : kid → (nom, clé publique). */
    private fun myReaders(
        member: String,
        pinned: List<Approvals.Key>,
    ): Map<String, Pair<String, String>> {
        // Insertion order puts this phone's own key first and the other devices after it.
        val map = LinkedHashMap<String, Pair<String, String>>()
        // Entries are keyed by the kid derived from the raw public key. A later device with the
        // same kid replaces the earlier entry.
        vault.ownerPublic?.let { map[AudioEnvelope.kid(AudioEnvelope.unb64u(it))] = member to it }
        for (d in DeviceApprovals.otherDevices(
            member,
            pinned,
            vault.ownerPublic,
            PeerKey.pinned(context),
            vault.formerPublic,
        )) {
            // Other devices are labelled with their device name, while this phone is labelled with
            // the member id.
            map[AudioEnvelope.kid(AudioEnvelope.unb64u(d.public))] = d.name to d.public
        }
        return map
    }

    /**
     * Déballe les époques que je peux, crée les thèmes que je gère, et donne des
     * graines aux agents qui attendent. `Triple` : récupérées, créées, données.
     */
    private fun themeKeys(
        conclave: String,
        member: String,
        pinned: List<Approvals.Key>,
        themes: List<ThemeAccess.Theme>,
    ): Triple<Int, Int, Int> {
        // Without the private key, nothing can be opened, created or wrapped, so all three counts
        // are zero.
        val priv = vault.privateKey() ?: return Triple(0, 0, 0)
        var opened = 0
        var created = 0
        var wrapped = 0
        try {
            for (theme in themes) {
                for (epoch in theme.epochs) {
                    // An epoch whose seed is already stored, or that carries no wraps, is skipped.
                    // A sweep therefore only opens new epochs.
                    if (vault.themeSecretNames(secretName(theme.id, epoch.epoch)).isNotEmpty()) continue
                    if (epoch.wraps.isEmpty()) continue
                    // La graine n'est prise que si l'époque est signée par une racine connue.
                    val root = rootOf(epoch.createdBy, member, pinned, epoch)
                    // When the root is null, the outcome depends on signatureHolds. A failed check
                    // logs the epoch and skips it without trying its wraps.
                    if (!ThemeAccess.signatureHolds(conclave, theme.id, epoch, root)) {
                        AppLog.append("Accès par thème : signature invalide pour ${theme.id}:${epoch.epoch}, clé ignorée")
                        continue
                    }
                    // A wrap set this key cannot open, or any exception, skips the epoch without a
                    // log line.
                    val secret = runCatching {
                        ThemeKeys.openSeed(epoch.wraps, ThemeKeys.themeRef(conclave, theme.id, epoch.epoch), priv)
                    }.getOrNull() ?: continue
                    try {
                        // The opened seed is stored only if it matches the epoch's published data.
                        // A mismatch is logged and the seed is dropped.
                        if (ThemeAccess.seedMatches(secret, epoch)) {
                            vault.storeThemeSecret(secretName(theme.id, epoch.epoch), secret)
                            opened++
                        } else {
                            AppLog.append("Accès par thème : graine sans rapport avec ${theme.id}:${epoch.epoch}")
                        }
                    } finally {
                        // The seed bytes are zeroed whether or not they were stored.
                        secret.fill(0)
                    }
                }
                // Creation and wrapping happen for each theme after all its epochs are tried, so
                // wrapMissing can use a seed opened just above.
                if (theme.canCreate && create(conclave, member, pinned, theme)) created++
                wrapped += wrapMissing(conclave, member, pinned, theme)
            }
        } finally {
            // The private key is zeroed even when a step throws out of the loop.
            priv.fill(0)
        }
        return Triple(opened, created, wrapped)
    }

    /** Crée l'époque suivante d'un thème. */
    private fun create(
        conclave: String,
        member: String,
        pinned: List<Approvals.Key>,
        theme: ThemeAccess.Theme,
    ): Boolean {
        // The next epoch is the current one plus one, so a theme with no current epoch starts at
        // 1.
        val epoch = (theme.current ?: 0) + 1
        // Without a signing seed the epoch cannot be signed, so nothing is created.
        val signing = vault.signingSeed() ?: return false
        val secret = ThemeKeys.newSeed()
        val keys = ThemeKeys.theme(secret)
        try {
            val at = RecorderStore.utcNow()
            // The signature covers the conclave, theme, epoch number, both public keys and the
            // timestamp. The same data is sent in the body so the signature can be checked against
            // it.
            val signature = Approvals.sign(
                signing,
                ThemeKeys.themeMessage(conclave, theme.id, epoch, keys.publicB64, keys.pqB64, at),
            )
            val wraps = JsonObject()
            // Each of my readers gets the seed wrapped under its own key, together with the theme
            // reference. A reader whose wrap fails is left out and does not fail the epoch.
            for ((kid, reader) in myReaders(member, pinned)) {
                // La graine emballée pour chacun de mes agents.
                val list = runCatching {
                    ThemeKeys.wrapSeed(
                        secret,
                        AudioEnvelope.unb64u(reader.second),
                        ThemeKeys.themeRef(conclave, theme.id, epoch),
                        reader.first,
                    )
                }.getOrNull() ?: continue
                wraps.add(kid, JsonArray().also { a -> list.forEach(a::add) })
            }
            val body = JsonObject().apply {
                addProperty("epoch", epoch)
                addProperty("public", keys.publicB64)
                addProperty("pq", keys.pqB64)
                addProperty("sign_public", Approvals.signingPublic(signing))
                addProperty("signature", signature)
                addProperty("at", at)
                add("wraps", wraps)
            }
            // The body carries the epoch number, keys, signer key, signature, timestamp and
            // per-kid wraps in one PUT.
            val raw = api().call("PUT", "/api/conclave/theme-keys/${enc(theme.id)}", body.toString())
            if (raw.error != null) {
                // Un 409 n'est pas journalisé.
                if (raw.code != 409) AppLog.append("Accès par thème : clé de ${theme.id} refusée (${raw.code} ${raw.error})")
                // Any error returns false, and the new seed is zeroed in the finally block without
                // being stored.
                return false
            }
            // The seed is kept only after the server accepts the epoch, so a refused epoch leaves
            // no stored seed.
            vault.storeThemeSecret(secretName(theme.id, epoch), secret)
            return true
        } finally {
            keys.wipe()
            secret.fill(0)
            signing.fill(0)
        }
    }

    /** Donne les graines de l'époque courante aux agents qui attendent. */
    private fun wrapMissing(
        conclave: String,
        member: String,
        pinned: List<Approvals.Key>,
        theme: ThemeAccess.Theme,
    ): Int {
        // Only the current epoch is handed out. It is sent only when the server lists readers
        // still missing it and this phone holds that epoch's seed.
        val epoch = theme.current ?: return 0
        if (theme.missing.isEmpty()) return 0
        val secret = vault.themeSecret(secretName(theme.id, epoch)) ?: return 0
        try {
            // Seules mes clés connues, et des clés de membres qui n'ont pas changé
            // depuis leur épinglage, reçoivent une graine.
            val allowed = (DeviceApprovals.otherDevices(
                member, pinned, vault.ownerPublic, PeerKey.pinned(context), vault.formerPublic,
            ).map { it.public } + listOfNotNull(vault.ownerPublic)).toSet()
            // toWrap chooses from the missing readers using the allowed key set. The lambda also
            // drops any member whose key differs from their stored pin.
            val readers = ThemeAccess.toWrap(theme.missing, member, allowed) { reader ->
                vault.observe("membre-${reader.member}", reader.public) != KeyPinning.Decision.CHANGED
            }
            if (readers.isEmpty()) return 0
            val recipients = JsonObject()
            for (reader in readers) {
                // La clé PQ n'est prise que si elle se lit et que la clé publique en admet une.
                val pq = reader.pq
                    ?.let { runCatching { AudioEnvelope.unb64u(it) }.getOrNull() }
                    ?.takeIf { HybridKeys.pqFor(AudioEnvelope.unb64u(reader.public)) != null }
                // A device reader is labelled with its name and a member reader with the member
                // id. A failed wrap skips that reader.
                val list = runCatching {
                    ThemeKeys.wrapSeed(
                        secret,
                        AudioEnvelope.unb64u(reader.public),
                        ThemeKeys.themeRef(conclave, theme.id, epoch),
                        if (reader.device) reader.name else reader.member,
                        pq,
                    )
                }.getOrNull() ?: continue
                // Each reader's wraps are keyed by its kid, in the same layout that create uses.
                recipients.add(reader.kid, JsonArray().also { a -> list.forEach(a::add) })
            }
            val body = JsonObject().apply {
                addProperty("epoch", epoch)
                add("wraps", recipients)
            }
            val raw = api().call("POST", "/api/conclave/theme-keys/${enc(theme.id)}/wraps", body.toString())
            if (raw.error != null) {
                AppLog.append("Accès par thème : emballages de ${theme.id} refusés (${raw.code} ${raw.error})")
                return 0
            }
            // The count is the size of the server's "wrapped" array, not the number of wraps sent.
            // A missing or malformed array counts as zero.
            return json(raw)?.get("wrapped")?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0
        } finally {
            // The seed is zeroed on every path, including the early returns inside the try block.
            secret.fill(0)
        }
    }

    // MARK: -- Le balayage des cases.

    /** Les thèmes que je peux ouvrir, avec leurs clés de tag. */
    private fun held(themes: List<ThemeAccess.Theme>): List<ThemeAccess.Held> {
        // Builds one entry per theme epoch whose seed is stored. Each entry keeps only the derived
        // tag key.
        val out = mutableListOf<ThemeAccess.Held>()
        for (theme in themes) {
            for (epoch in theme.epochs) {
                val secret = vault.themeSecret(secretName(theme.id, epoch.epoch)) ?: continue
                // A seed that fails to derive keys is zeroed and skipped.
                val keys = runCatching { ThemeKeys.theme(secret) }.getOrNull()
                secret.fill(0)
                if (keys == null) continue
                // The tag key is copied before the keys are wiped. run zeroes these copies at the
                // end of the sweep.
                val tagKey = keys.tagKey!!.copyOf()
                keys.wipe()
                out.add(ThemeAccess.Held(theme.id, epoch.epoch, tagKey))
            }
        }
        return out
    }

    private fun themeKeysOf(theme: String, epoch: Int): ThemeKeys.Keys? {
        // Returns null when the seed is absent. The seed bytes are zeroed here, and the caller
        // owns the returned keys and must wipe them.
        val secret = vault.themeSecret(secretName(theme, epoch)) ?: return null
        return try {
            ThemeKeys.theme(secret)
        } finally {
            secret.fill(0)
        }
    }

    /** Parcourt les cases du conclave par pages et renvoie les concordances avec mes thèmes. */
    private fun scan(conclave: String, held: List<ThemeAccess.Held>): List<ThemeAccess.Match> {
        // Describes the set of held epochs independently of order. For example, held (b,2) and
        // (a,1) both give "a:1,b:2".
        val fingerprint = held.map { "${it.theme}:${it.epoch}" }.sorted().joinToString(",")
        // The saved cursor and match cache are reused only when the fingerprint is unchanged. Any
        // change in held epochs restarts from an empty cursor with no matches.
        val same = prefs.getString(KEY_HELD, null) == fingerprint
        // Mes thèmes ont changé : l'index repart de zéro.
        val since = if (same) prefs.getString(KEY_SINCE, "") ?: "" else ""
        val matches = if (same) loadMatches().toMutableList() else mutableListOf()
        var cursor = since
        // With nothing held, the cache is emptied and the fingerprint and an empty cursor are
        // stored.
        if (held.isEmpty()) {
            saveMatches(emptyList(), fingerprint, "")
            return emptyList()
        }
        // The loop reads at most 50 pages of 1000, which is 50,000 entries per sweep. A later
        // sweep continues from the saved cursor.
        for (i in 0 until MAX_PAGES) {
            val raw = api().call("GET", "/api/conclave/cases?since=${enc(cursor)}&limit=$LIST_LIMIT")
            // A failed or unreadable page ends the loop. The matches gathered so far are still
            // saved.
            val page = json(raw)?.let { ThemeAccess.listing(it, cursor) } ?: break
            // Les enregistrements de la page remplacent leurs anciennes concordances.
            val touched = page.recordings.map { it.first }.toSet()
            matches.removeAll { it.recording in touched }
            matches.addAll(ThemeAccess.match(page.recordings, held, conclave))
            // Stops on an empty page or when the cursor did not move, so the loop cannot request
            // the same page again and again.
            if (page.recordings.isEmpty() || page.next == cursor) break
            cursor = page.next
        }
        // The cursor saved is the last one requested, so the next sweep asks from that point.
        saveMatches(matches, fingerprint, cursor)
        // The best tag for each matched recording is handed to CaseTags.
        CaseTags.putTags(ThemeAccess.bestTags(matches))
        return matches
    }

    private fun loadMatches(): List<ThemeAccess.Match> = runCatching {
        // The cache is a vault secret holding a JSON array. A missing or malformed cache gives an
        // empty list.
        val secret = vault.themeSecret(MATCHES) ?: return emptyList()
        val array = JsonParser.parseString(String(secret, Charsets.UTF_8)).asJsonArray
        secret.fill(0)
        array.map { e ->
            val o = e.asJsonObject
            // Uses short keys: r is the recording, t the theme, e the epoch and g the tag, exactly
            // as saveMatches writes them.
            ThemeAccess.Match(
                o["r"].asString, o["t"].asString, o["e"].asInt, o["g"].asString,
            )
        }
    }.getOrDefault(emptyList())

    private fun saveMatches(matches: List<ThemeAccess.Match>, fingerprint: String, cursor: String) {
        val all = matches
        val array = JsonArray()
        all.forEach { m ->
            array.add(JsonObject().apply {
                addProperty("r", m.recording)
                addProperty("t", m.theme)
                addProperty("e", m.epoch)
                addProperty("g", m.tag)
            })
        }
        // Matches are stored in the vault, while only the fingerprint and cursor go to
        // preferences.
        vault.storeThemeSecret(MATCHES, array.toString().toByteArray(Charsets.UTF_8))
        // The fingerprint and cursor are written in one edit so that they always describe the same
        // cache.
        prefs.edit()
            .putString(KEY_HELD, fingerprint)
            .putString(KEY_SINCE, cursor)
            .apply()
    }

    // MARK: -- La portée : les thèmes suivent les enregistrements.

    /**
     * Demande au serveur les enregistrements de mes meilleurs tags, ouvre leurs
     * cases et pose leurs thèmes sur chaque enregistrement.
     */
    private fun reach(conclave: String, matches: List<ThemeAccess.Match>) {
        // bestTags pairs one tag with each recording. The pairs are sent to the server 500 at a
        // time.
        val best = ThemeAccess.bestTags(matches)
        val matchesByRecording = matches.groupBy { it.recording }
        for (chunk in best.entries.chunked(500)) {
            val tags = JsonObject().apply { chunk.forEach { (tag, recording) -> addProperty(tag, recording) } }
            val list = JsonObject().also { it.add("tags", tags) }
                .let { json(api().call("POST", "/api/conclave/recordings/by-case", it.toString())) } ?: continue
            val result = list["recordings"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject } ?: emptyList()
            for (row in result) {
                // Rows without an id are ignored.
                val rid = row.get("id")?.asString ?: continue
                val themes = mutableListOf<String>()
                for (m in matchesByRecording[rid].orEmpty()) {
                    // Each match for this recording is tried, and only themes whose case opens are
                    // attached.
                    val opened = openFor(row, m, conclave) ?: continue
                    try {
                        // La clé d'enregistrement n'est gardée qu'une fois, au premier thème ouvert.
                        if (themes.isEmpty()) {
                            val keys = ThemeKeys.recording(opened)
                            try {
                                CaseTags.holdRecordingKey(keys)
                            } finally {
                                keys.wipe()
                            }
                        }
                    } finally {
                        // The opened recording seed is zeroed after each case, whether or not its
                        // key was kept.
                        opened.fill(0)
                    }
                    themes += m.theme
                }
                // The recording's theme list is replaced even when it is empty, so a row with no
                // openable case ends up with no themes.
                CaseTags.putThemes(rid, themes)
            }
            // All rows of the chunk go to CaseTags, including rows where no case opened.
            CaseTags.putRows(result)
        }
    }

    /** Ouvre UNE case pour mon compte : le tag, puis la graine de l'enregistrement. */
    private fun openFor(row: JsonObject, match: ThemeAccess.Match, conclave: String): ByteArray? {
        // The case is found by the match's stored tag. No case, or no seed for that epoch, gives
        // null.
        val case = ThemeKeys.matching(ThemeAccess.casesOf(row), match.tag) ?: return null
        val keys = themeKeysOf(match.theme, match.epoch) ?: return null
        return try {
            // Any failure to open gives null. The caller owns the returned seed and must zero it.
            runCatching { ThemeKeys.openCase(case, keys, conclave, match.recording) }.getOrNull()
        } finally {
            keys.wipe()
        }
    }

    // MARK: -- Le réemballage vers l'époque courante.

    /** Réemballe vers l'époque courante les cases des époques plus anciennes, par lots. */
    private fun rewrap(
        conclave: String,
        themes: List<ThemeAccess.Theme>,
        matches: List<ThemeAccess.Match>,
    ): Int {
        // Chaque thème à son époque courante, seulement si j'en ai la graine.
        val current = themes.mapNotNull { tk ->
            val e = tk.current ?: return@mapNotNull null
            // Epochs whose seed this phone lacks are left out, so cases are only moved to epochs
            // it can write.
            if (vault.themeSecretNames(secretName(tk.id, e)).isEmpty()) return@mapNotNull null
            tk.id to e
        }.toMap()
        var done = 0
        // toRewrap chooses up to 20 matches per sweep, and the rest wait for later sweeps.
        for (m in ThemeAccess.toRewrap(matches, current, REWRAP_BATCH)) {
            val body = JsonObject().apply { addProperty("tag", m.tag) }
            if (ThemeAccess.alreadyCurrent(m, matches, current)) {
                // Déjà à l'époque courante : l'ancienne case est retirée.
                body.add("case", null)
            } else {
                // The row is read again to find the old case. An unreadable row or case skips this
                // match.
                val row = row(m.recording) ?: continue
                val recordingKey = openFor(row, m, conclave) ?: continue
                // When the current seed is missing, the opened recording seed is zeroed before the
                // match is skipped.
                val keys = themeKeysOf(m.theme, current.getValue(m.theme))
                if (keys == null) { recordingKey.fill(0); continue }
                try {
                    // The new case holds the same recording seed under the current epoch's keys.
                    // It is sent under the old case's tag.
                    body.add("case", ThemeKeys.makeCase(recordingKey, keys.pq, keys.tagKey!!, conclave, m.recording))
                } finally {
                    keys.wipe()
                    recordingKey.fill(0)
                }
            }
            val raw = api().call("PATCH", "/api/conclave/recordings/${enc(m.recording)}/cases", body.toString())
            // Only accepted PATCHes count. After every attempt the thread sleeps 250 ms, so a
            // batch of 20 adds about 5 seconds of blocking.
            if (raw.error == null) done++ else AppLog.append("Accès par thème : réemballage refusé (${raw.code} ${raw.error})")
            // Une pause entre deux envois.
            Thread.sleep(REWRAP_PAUSE_MS)
        }
        // Des cases ont changé : le prochain balayage relit tout.
        if (done > 0) {
            // Removing the fingerprint makes the next scan start from an empty cursor and rebuild
            // all matches.
            prefs.edit().remove(KEY_HELD).apply()
        }
        return done
    }

    // MARK: -- Ranger : la clé de chaque enregistrement, et le coffre par thème.

    private fun recSecret(recording: String) = "rec:$recording"

    /**
     * Les règles du classement automatique, par identifiant de thème : le réglage
     * « Partager automatiquement » du conclave et l'option « toujours » posée par
     * thème sur ce téléphone.
     */
    private fun rules(): Map<String, ThemeAccess.Filing.Rule> {
        val catalogue = TagsStore.cached(context)
        val tags: List<Tag> = catalogue?.tags ?: emptyList()
        // If this request fails, the conclave auto-share setting is treated as off.
        val obj = json(api().call("GET", "/api/conclave/auto-shares"))
        val setting = obj?.get("setting")?.takeIf { it.isJsonObject }
            ?.let { AutoShare.setting(it.asJsonObject) }
        val conclaveOn = setting?.effective ?: false
        // migrateAlways runs first, and its per-theme timings become the last field of each rule.
        val migrating = migrateAlways(tags)
        val theme = LinkedHashMap<String, ThemeAccess.Filing.Rule>()
        for (x in tags) {
            // A tag counts as a conclave theme when it has a base or a conclaveTheme.
            val isConclave = x.base != null || x.conclaveTheme != null
            // The fifth field is true only for personal tags of mine with no members that are not
            // conclave themes.
            theme[x.id] = ThemeAccess.Filing.Rule(
                x.id,
                isConclave,
                conclaveOn,
                ThemeAlways.isOn(context, x.id),
                !isConclave && PersonalThemes.personal(x) && x.mine && x.members.isEmpty(),
                migrating[x.id],
            )
        }
        return theme
    }

    /**
     * Le « toujours » de ce téléphone, déposé sur le conclave : les bascules
     * locales à effacer tombent d'abord, puis chaque thème à pousser est annoncé ;
     * ce qui échoue se retente au prochain balayage. Le cache des réglages suit.
     */
    private fun migrateAlways(tags: List<Tag>): MutableMap<String, String> {
        // Starts from each tag's current sharing timing, keyed by tag id.
        val sharing = tags.mapNotNull { x -> x.sharing?.let { x.id to it.timing } }.toMap().toMutableMap()
        val decisions = ThemeAccess.Filing.migration(ThemeAlways.all(context), sharing)
        // Toggles marked to clear are turned off before anything is pushed.
        decisions.clear.forEach { ThemeAlways.set(context, it, false) }
        if (decisions.push.isEmpty()) return sharing
        val api = ReglagesApi(api())
        for (theme in decisions.push) {
            // Each push sets the theme's timing to "now" on the server. A failure leaves the local
            // toggle on for the next sweep.
            val raw = api.setThemeWhen(theme, "now")
            val set = raw.value
            if (set == null) {
                AppLog.append("Accès par thème : « toujours » pas encore au Conclave (${raw.error})")
                continue
            }
            // On success the returned timing is recorded, the cached tag is updated and the local
            // toggle is turned off.
            sharing[theme] = set.timing
            TagsStore.withSharing(context, theme, set)
            ThemeAlways.set(context, theme, false)
        }
        return sharing
    }

    /**
     * Le rangement automatique de mes enregistrements : propositions reçues,
     * anciens dossiers, puis la file d'attente des thèmes à ranger plus tard.
     */
    private fun file(
        conclave: String,
        member: String,
        themes: List<ThemeAccess.Theme>,
    ): Int {
        val mine = CaseTags.authorRows()
        val queue = ThemeFiling.load(context).toMutableList()
        // One clock reading is shared by every plan and due check in this call.
        val now = System.currentTimeMillis()
        // Les règles ne se calculent qu'au besoin.
        val rules = lazy { rules() }
        var filed = 0
        for (row in mine) {
            val rid = row.get("id")?.asString ?: continue

            // 1. Une proposition : les thèmes décidés se rangent maintenant, les
            //    autres attendent dans la file. Elle est scellée pour mon agent et
            //    déchiffrée ici.
            if (row.get("proposal")?.asBoolean == true) {
                // An unreadable proposal skips the whole recording, including its legacy steps,
                // for this sweep.
                val prop = proposal(rid) ?: continue
                // plan splits the proposal's themes into those to file now and those left pending.
                // It uses the rules, the proposal's time, a one-day delay and the proposal's vault
                // themes.
                val plan = ThemeAccess.Filing.plan(
                    rid, prop.themes, rules.value, ThemeAccess.millis(prop.at, now),
                    DELAY_MS, prop.vault,
                )
                // Queue entries for themes filed now are dropped. Pending themes are added only
                // when no entry with the same recording and theme exists.
                queue.removeAll { it.recording == rid && it.theme in plan.now }
                queue.addAll(plan.pending.filter { p -> queue.none { it.recording == p.recording && it.theme == p.theme } })
                // An empty now list counts as success, so a proposal with only pending themes is
                // still removed.
                val filedOk = plan.now.isEmpty() || fileThemes(conclave, member, rid, row, plan.now, themes, false)
                // La proposition n'est retirée qu'une fois le rangement fait.
                if (filedOk) {
                    if (plan.now.isNotEmpty()) vaultByTheme(rid, row, plan.now, prop.vault)
                    api().call("DELETE", "/api/conclave/recordings/${enc(rid)}/proposal")
                    if (plan.now.isNotEmpty()) filed++
                }
            }

            // 2. Les anciens dossiers de l'enregistrement sont rangés sur leurs thèmes.
            val legacy = ThemeAccess.legacyOf(row, "legacy_projects")
            // Legacy folders are filed with migrated set to true, which counts as one filing.
            if (legacy.isNotEmpty() && fileThemes(conclave, member, rid, row, legacy, themes, true)) filed++
            // Les anciens partages membre : une case ajoutée par thème hérité.
            for (theme in ThemeAccess.legacyOf(row, "legacy_projects_member")) {
                // Each theme inherited from a member share gets its own PATCH.
                if (memberFile(conclave, rid, row, theme, themes)) filed++
            }
        }

        // La file : les délais échus d'abord, puis les propositions promues.
        val firing = ThemeAccess.Filing.due(queue, now)
        // Promotion is only computed when a PROPOSED entry exists, which avoids fetching the rules
        // otherwise.
        val awaken = if (queue.any { it.way == ThemeAccess.Filing.Way.PROPOSED }) {
            ThemeAccess.Filing.promoted(queue, rules.value)
        } else emptyList()
        for (entry in firing + awaken) {
            // La fiche déjà lue si elle est parmi les miennes, sinon relue.
            val row = mine.firstOrNull { it.get("id")?.asString == entry.recording }
                ?: row(entry.recording) ?: continue
            // Each entry is filed on its own. Success removes it from the queue, counts it, and
            // queues it for the vault when the entry asks for that.
            if (fileThemes(conclave, member, entry.recording, row, listOf(entry.theme), themes, false)) {
                queue.remove(entry)
                filed++
                if (entry.vault) vaultByTheme(entry.recording, row, listOf(entry.theme), listOf(entry.theme))
            }
        }
        // The queue is saved once after all changes, and the pending vault transfers are sent
        // afterwards.
        ThemeFiling.save(context, queue)
        flushVault()

        // La prochaine échéance de la file, annoncée au serveur quand elle change.
        ThemeAccess.Filing.nextDue(queue, now)?.let { next ->
            if (prefs.getLong(KEY_NEXT_DUE, 0) != next) {
                // The server is told only when the next due time differs from the stored one. The
                // value is stored only after a successful PUT, so a failed report is retried on
                // the next sweep.
                val body = JsonObject().apply { addProperty("at", ThemeAccess.iso(next)) }
                if (api().call("PUT", "/api/conclave/members/me/next-due", body.toString()).error == null) {
                    prefs.edit().putLong(KEY_NEXT_DUE, next).apply()
                }
            }
        }
        return filed
    }

    /**
     * Le coffre par thème : un enregistrement rangé sur un thème qui l'y envoie est
     * mis en file pour `flushVault`, une seule fois par enregistrement.
     */
    private fun vaultByTheme(
        rid: String,
        row: JsonObject,
        filed: List<String>,
        vault: Collection<String>,
    ) {
        // done holds recordings already sent, and pending holds bodies still waiting to be sent.
        val done = prefs.getStringSet(KEY_VAULT_BY_THEME_DONE, emptySet()) ?: emptySet()
        val pending = vaultTodo()
        // via returns null when nothing should be sent. It decides from the filed themes, the
        // vault themes, the row's confidential mark, whether the row already has vaulted_by_theme,
        // and whether the recording is already done or queued.
        val body = ThemeAccess.VaultByTheme.via(
            filed, vault,
            ConfidentialMark.ofRow(row),
            row.has("vaulted_by_theme"),
            rid in done || pending.containsKey(rid),
        ) ?: return
        // The queue is kept in preferences as a JSON object that maps each recording id to its
        // body.
        saveVaultTodo(pending + (rid to body))
    }

    /** Les versements au coffre qui attendent encore, par enregistrement. */
    private fun vaultTodo(): Map<String, String> = runCatching {
        // A missing or malformed stored value gives an empty map.
        JsonParser.parseString(prefs.getString(KEY_VAULT_BY_THEME_TODO, "{}"))
            .asJsonObject.entrySet().associate { it.key to it.value.asString }
    }.getOrDefault(emptyMap())

    private fun saveVaultTodo(todo: Map<String, String>) {
        prefs.edit().putString(
            KEY_VAULT_BY_THEME_TODO,
            JsonObject().also { o -> todo.forEach { (k, v) -> o.addProperty(k, v) } }.toString(),
        ).apply()
    }

    /** Envoie les versements au coffre en attente ; ceux qui n'aboutissent pas restent en file. */
    private fun flushVault() {
        val todo = vaultTodo()
        if (todo.isEmpty()) return
        val left = todo.toMutableMap()
        val done = (prefs.getStringSet(KEY_VAULT_BY_THEME_DONE, emptySet()) ?: emptySet()).toMutableSet()
        for ((rid, via) in todo) {
            // Une erreur laisse l'entrée en file, reprise au prochain balayage.
            val raw = runCatching {
                // A thrown exception leaves the entry queued for the next sweep.
                api().call(
                    "POST",
                    "/api/audio/recordings/${enc(rid)}/confidential",
                    ThemeAccess.VaultByTheme.body(via).toString(),
                )
            }.getOrNull() ?: continue
            // settled decides whether the answer is final, and answers that are not final stay
            // queued.
            if (!ThemeAccess.VaultByTheme.settled(raw.code, raw.error)) continue
            // A settled answer removes the entry and marks the recording done even when the server
            // refused it, so it is not queued again.
            left -= rid
            done += rid
            AppLog.append(
                if (raw.error == null) "Personnel : $rid mis au coffre-fort par un thème"
                else "Personnel : marque de $rid refusée (${raw.code})",
            )
        }
        // The done set is saved before the remaining queue.
        prefs.edit().putStringSet(KEY_VAULT_BY_THEME_DONE, done).apply()
        saveVaultTodo(left)
    }

    /** La proposition en clair, déchiffrée avec la clé de ce téléphone. */
    private fun proposal(recording: String): ThemeAccess.Proposal? {
        // A missing or unreadable proposal, or one without a sealed envelope, gives null.
        val env = json(api().call("GET", "/api/conclave/recordings/${enc(recording)}/proposal"))
            ?.let { ThemeAccess.sealedOf(it) } ?: return null
        val priv = vault.privateKey() ?: return null
        return try {
            runCatching {
                // Decryption uses this phone's private key. Any decoding or parsing failure gives
                // null, and the key is zeroed afterwards.
                val text = String(SealedText.plain(env, priv), Charsets.UTF_8)
                ThemeAccess.proposal(JsonParser.parseString(text).asJsonObject)
            }.getOrNull()
        } finally {
            priv.fill(0)
        }
    }

    /**
     * Range l'enregistrement sur les thèmes donnés, sans écraser ce qui était
     * déjà rangé : mes cases existantes sont gardées, une case est ajoutée par
     * thème nouveau, et le tout part avec une attestation signée.
     */
    fun fileThemes(
        conclave: String,
        member: String,
        id: String,
        row: JsonObject,
        add: List<String>,
        themes: List<ThemeAccess.Theme>,
        migrated: Boolean,
    ): Boolean {
        val themeById = themes.associateBy { it.id }
        val casesNow = ThemeAccess.casesOf(row)
        val rkeyNow = ThemeAccess.rkeyOf(row)

        // La graine de l'enregistrement : le stockage local, sinon l'une de mes
        // cases ; une graine neuve seulement pour un enregistrement sans clé.
        val seed = recordingSeed(id, casesNow, conclave) ?: when {
            // A recording that already has a key this phone cannot recover is left unchanged, and
            // no new key is made for it.
            rkeyNow != null -> {
                // L'enregistrement a déjà une clé que ce téléphone ne retrouve pas.
                AppLog.append("Accès par thème : clé de $id introuvable sur ce téléphone, rien n'est rangé")
                return false
            }
            else -> ThemeKeys.newSeed()
        }
        // The recording key pair is derived from the seed and checked against the key already
        // published.
        val rk = ThemeKeys.recording(seed)
        try {
            // Une graine qui ne redonne pas la clé publique de l'enregistrement : rien n'est rangé.
            if (rkeyNow != null && rkeyNow["public"]?.asString != rk.publicB64) {
                return false
            }

            // mine holds the theme ids that have my case. cases holds my recognised cases plus the
            // new ones, and foreign holds my authored cases that match no held epoch.
            val mine = HashSet<String>()
            val cases = mutableListOf<JsonObject>()
            val foreign = mutableListOf<JsonObject>()
            // Only authored cases are examined, and only they go into the new card.
            val authored = ThemeAccess.authorCases(casesNow)
            for (case in authored) {
                val theme = themeOfCase(case, conclave, id, themeById)
                if (theme != null) {
                    mine.add(theme)
                    cases.add(case)
                } else {
                    foreign.add(case) // thème que je ne reconnais pas : case gardée telle quelle
                }
            }
            // Snapshot used below to tell whether any theme was newly added.
            val mineBefore = mine.toSet()

            // Each requested theme that is not already mine, with a current epoch and a held seed,
            // gets a new case. Themes that fail any of these checks are skipped.
            for (theme in add.distinct()) {
                if (theme in mine) continue
                val t = themeById[theme] ?: continue
                val e = t.current ?: continue
                val keys = themeKeysOf(theme, e) ?: continue
                try {
                    cases.add(ThemeKeys.makeCase(seed, keys.pq, keys.tagKey!!, conclave, id))
                    mine.add(theme)
                } finally {
                    keys.wipe()
                }
            }
            // If padding everything fails, foreign cases are cut to fit 16. For example, with 10
            // of my cases and 9 foreign ones, only 6 foreign cases are kept. With 16 or more of
            // mine, no foreign case is kept.
            val card = runCatching { ThemeKeys.padded(cases, foreign) }.getOrNull()
                ?: runCatching { // plein : mes cases d'abord, les autres jusqu'à 16 cases au plus
                    ThemeKeys.padded(cases, foreign.take((16 - cases.size).coerceAtLeast(0)))
                }.getOrNull()
            if (card == null) {
                AppLog.append("Accès par thème : plus de place pour un thème sur $id")
                return false
            }

            // bare holds the requested themes that ended up without a case.
            val bare = ThemeAccess.keptInClear(add, mine, themeById.keys)

            // The attestation covers mine, the full set of themes that have my case after this
            // step.
            val attestation = attestation(conclave, member, id, row, rk, mine, themes)
                ?: return false // clé de signature absente : rien ne part.
            // With legacy folders, themes left without a case are logged.
            if (migrated && bare.isNotEmpty()) {
                AppLog.append("Accès par thème : ${bare.size} thème(s) sans case sur $id, gardés en clair")
                // Aucun thème nouveau sur un enregistrement qui a déjà des cases : rien n'est envoyé.
                if (mine.all { it in mineBefore } && authored.isNotEmpty()) return false
            }

            // The body carries the recording public keys, the padded card and the signed
            // attestation.
            val body = JsonObject().apply {
                add("rkey", JsonObject().apply {
                    addProperty("public", rk.publicB64)
                    addProperty("pq", rk.pqB64)
                })
                add("cases", ThemeKeys.array(card))
                add("attestation", attestation)
                if (migrated && bare.isEmpty()) addProperty("migrated", true)
            }
            // The PUT sends the whole card in one request.
            val raw = api().call("PUT", "/api/conclave/recordings/${enc(id)}/cases", body.toString())
            if (raw.error != null) {
                AppLog.append("Accès par thème : rangement de $id refusé (${raw.code} ${raw.error})")
                return false
            }
            // The seed is stored locally only after the server accepts, so later calls find it
            // first.
            vault.storeThemeSecret(recSecret(id), seed)
            CaseTags.holdRecordingKey(rk)
            CaseTags.putThemes(id, mine.toList())
            // Un enregistrement qui n'avait pas de clé : ses textes s'ouvrent à la nouvelle.
            if (rkeyNow == null) wrapForRecordingKey(id, rk)
            return true
        } finally {
            // The key pair and seed are wiped on every path, including a seed read from local
            // storage.
            rk.wipe()
            seed.fill(0)
        }
    }

    /** Le thème dont l'une de mes époques donne le verifier de cette case, ou `null`. */
    private fun themeOfCase(
        case: JsonObject,
        conclave: String,
        recording: String,
        themeById: Map<String, ThemeAccess.Theme>,
    ): String? {
        // Tries every held epoch of every theme, deriving keys each time, so the cost grows with
        // themes times epochs.
        for (t in themeById.values) {
            for (e in t.epochs) {
                val keys = themeKeysOf(t.id, e.epoch) ?: continue
                try {
                    val tag = ThemeKeys.tag(keys.tagKey!!, conclave, recording)
                    // The case's verifier is lowercased before it is compared with the verifier
                    // derived from the tag.
                    if (case["verifier"]?.asString?.lowercase() == ThemeKeys.verifier(tag)) return t.id
                } finally {
                    keys.wipe()
                }
            }
        }
        return null
    }

    /**
     * Ouvre les textes et les pièces de l'enregistrement à sa clé d'enregistrement,
     * avec la clé de ce téléphone, et envoie les emballages au serveur.
     */
    private fun wrapForRecordingKey(recording: String, rk: ThemeKeys.Keys) {
        // One client is shared by the transcript fetches and the upload.
        val api = api()
        // Without a proof body or a private key, nothing is wrapped.
        val body = api.fetchProof(recording).body ?: return
        val own = vault.privateKey() ?: return
        try {
            // Each sealed object is wrapped to the recording key. Transcripts are fetched through
            // transcriptSealed, and the call returns the wraps made and the number that failed.
            val (stored, failed) = SealedText.wrapEachObject(
                body, own, rk.public,
                "recording",
                { objectId -> transcriptSealed(api, recording, objectId) },
            )
            val documents = SealedText.wrapDocuments(
                SealedText.documentObjects(body), own, rk.public, "recording",
            )
            // Document wraps are merged into the same object and sent together with the text
            // wraps.
            for ((key, wrap) in documents.entrySet()) stored.add(key, wrap)
            // Nothing to send ends the call without a request.
            if (stored.size() == 0) return
            val raw = api.call(
                "POST", "/api/audio/recordings/${enc(recording)}/text-wraps",
                JsonObject().apply { add("wraps", stored) }.toString(),
            )
            // The call is logged when the upload fails or any object failed.
            if (raw.error != null || failed > 0) {
                AppLog.append(
                    "Accès par thème : texte de $recording ouvert à sa clé d'enregistrement, " +
                        "$failed objet(s) en échec ${raw.error ?: ""}",
                )
            }
        } finally {
            own.fill(0)
        }
    }

    /** L'enveloppe scellée d'un objet de transcription. */
    private fun transcriptSealed(
        api: ServerApi,
        recording: String,
        objectId: String,
    ): JsonObject? {
        // Returns the "sealed" object of the transcript response. A missing body or an unparsable
        // reply gives null.
        val body = api.fetchTranscriptRaw(recording, objectId).body ?: return null
        return runCatching {
            JsonParser.parseString(body).asJsonObject.getAsJsonObject("sealed")
        }.getOrNull()
    }

    /**
     * La graine d'un enregistrement : le stockage local d'abord, sinon l'une de
     * mes cases que je sais ouvrir ; `null` sinon.
     */
    private fun recordingSeed(
        recording: String,
        cases: List<JsonObject>,
        conclave: String,
    ): ByteArray? {
        // A locally stored seed is returned directly, and the caller zeroes it.
        vault.themeSecret(recSecret(recording))?.let { return it }
        // Looks only at names of the form "theme:<id>:<epoch>". A split that does not give exactly
        // three parts is skipped, as is an epoch that is not a number.
        for (name in vault.themeSecretNames("theme:")) {
            val parts = name.split(":")
            if (parts.size != 3) continue
            val theme = parts[1]
            val epoch = parts[2].toIntOrNull() ?: continue
            val keys = themeKeysOf(theme, epoch) ?: continue
            try {
                val tag = ThemeKeys.tag(keys.tagKey!!, conclave, recording)
                val case = ThemeKeys.matching(cases, tag) ?: continue
                // The first case that opens supplies the seed.
                runCatching { ThemeKeys.openCase(case, keys, conclave, recording) }.getOrNull()?.let { return it }
            } finally {
                keys.wipe()
            }
        }
        return null
    }

    /**
     * L'attestation signée d'un rangement : seq = max(seq annoncé par la fiche,
     * compteur local + 1, horloge en secondes).
     */
    private fun attestation(
        conclave: String,
        member: String,
        recording: String,
        row: JsonObject,
        rk: ThemeKeys.Keys,
        recordingTags: Collection<String>,
        themes: List<ThemeAccess.Theme>,
    ): JsonObject? {
        val metadata = row.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject
        val share = ThemeAccess.shareOf(metadata)
        // next_seq is read from the row's metadata when it is a primitive. Otherwise it is 0.
        val relevated = metadata?.get("next_seq")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        // seq is strictly increasing for each recording on this phone. Two attestations in the
        // same second T get T and then max(T, T+1) = T+1.
        val seq = maxOf(
            relevated,
            prefs.getInt(KEY_SEQ_PREFIX + recording, 0) + 1,
            (System.currentTimeMillis() / 1000).toInt(),
        )
        // by is the row's user field when present, otherwise the member.
        val by = row.get("user")?.takeIf { it.isJsonPrimitive }?.asString ?: member
        val retentions = themes.associate { it.id to it.retentionDays }
        // Takes the first of uploaded_at and start_at_utc that parses to a non-negative value. -1
        // marks a value that could not be parsed.
        val uploadedMs = listOf("uploaded_at", "start_at_utc").firstNotNullOfOrNull { key ->
            ThemeAccess.millis(
                row.get(key)?.takeIf { it.isJsonPrimitive }?.asString,
                -1,
            ).takeIf { it >= 0 }
        }
        // The deletion time comes from the retention days of the filed themes and the upload time.
        val deleteAfter = ThemeAccess.deleteAfter(recordingTags, retentions, uploadedMs)
        val at = RecorderStore.utcNow()
        // Without a signing seed this returns null, and fileThemes then sends nothing.
        val signing = vault.signingSeed() ?: return null
        try {
            val signerPublic = Approvals.signingPublic(signing)
            val rkPublic = ThemeKeys.rkey(rk)
            val message = ThemeKeys.attestationMessage(
                conclave, recording, by, signerPublic, seq,
                rkPublic, share.conclave, share.members, deleteAfter, at,
            )
            // The counter is saved before the request is sent, so a failed PUT still advances it.
            prefs.edit().putInt(KEY_SEQ_PREFIX + recording, seq).apply()
            return JsonObject().apply {
                addProperty("seq", seq)
                addProperty("at", at)
                addProperty("by", signerPublic)
                addProperty("sig", Approvals.sign(signing, message))
                addProperty("delete_after", deleteAfter)
            }
        } finally {
            signing.fill(0)
        }
    }

    /** Ajoute à l'enregistrement la case d'un thème hérité d'un ancien partage membre. */
    private fun memberFile(
        conclave: String,
        id: String,
        row: JsonObject,
        theme: String,
        themes: List<ThemeAccess.Theme>,
    ): Boolean {
        // The theme needs a current epoch and the recording seed must be recoverable. Otherwise
        // false is returned.
        val current = themes.firstOrNull { it.id == theme }?.current ?: return false
        val seed = recordingSeed(id, ThemeAccess.casesOf(row), conclave) ?: return false
        val keys = themeKeysOf(theme, current)
        // The seed is zeroed when the current epoch's keys are missing.
        if (keys == null) { seed.fill(0); return false }
        try {
            val body = JsonObject().apply {
                // A single case under the current keys is added, together with the inherited
                // theme's id.
                add("add", ThemeKeys.makeCase(seed, keys.pq, keys.tagKey!!, conclave, id))
                addProperty("migrated_theme", theme)
            }
            val raw = api().call("PATCH", "/api/conclave/recordings/${enc(id)}/cases", body.toString())
            if (raw.error != null) {
                AppLog.append("Accès par thème : thème hérité refusé (${raw.code} ${raw.error})")
            }
            return raw.error == null
        } finally {
            keys.wipe()
            seed.fill(0)
        }
    }

    companion object {
        /**
         * Name of the private preferences file that holds all non-secret state.
         */
        private const val PREFS = "theme_access"
        private const val KEY_HELD = "held"
        private const val KEY_SINCE = "since"
        private const val KEY_NEXT_DUE = "next_due"
        private const val KEY_SEQ_PREFIX = "seq_"
        private const val KEY_MEMBER = "member"
        private const val KEY_VAULT_BY_THEME_TODO = "vault_by_theme_todo"
        private const val KEY_VAULT_BY_THEME_DONE = "vault_by_theme_done"
        /**
         * Page size for the case listing.
         */
        private const val LIST_LIMIT = 1000
        /**
         * Caps each sweep at 50 listing pages.
         */
        private const val MAX_PAGES = 50
        /**
         * Name of the vault secret for the match cache. It does not begin with "theme:", so the
         * recordingSeed loop never sees it.
         */
        private const val MATCHES = "matches"

        /** La taille d'un lot de réemballage. */
        const val REWRAP_BATCH = 20
        /**
         * Pause after each rewrap PATCH.
         */
        private const val REWRAP_PAUSE_MS = 250L

        /** Un jour, en millisecondes. */
        const val DELAY_MS = 24L * 60 * 60 * 1000

        /**
         * Branche l'accès par thème : les clés d'enregistrement gardées ici ouvrent
         * les textes scellés, et la pose de thèmes sur une fiche scellée passe par
         * `setThemes`.
         */
        fun install(context: Context) {
            // Chains key lookups for sealed text.
            val text = SealedText
            // Keeps the lookup that was installed before this one.
            val gardienDeClef = text.extraKey
            // Recording keys held by CaseTags are tried first, then the earlier lookup.
            text.extraKey = { kid ->
                CaseTags.recordingKey(kid) ?: gardienDeClef?.invoke(kid)
            }
            // Uses the application context so that the lambda does not keep the caller's context.
            val bord = context.applicationContext
            // Each call builds a new sync, and no vault collection is passed, so the empty default
            // applies.
            CaseTags.sealedTagger = { id, adding, removing ->
                ThemeAccessSync(bord).setThemes(id, adding, removing)
            }
        }
    }
}
