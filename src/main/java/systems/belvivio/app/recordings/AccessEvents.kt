/*
 * Turns a JSON journal body into typed rows plus an optional chain-integrity record, then renders
 * each row for display. parse builds a Log of Event rows, with their Actor and Reader parts, and
 * an Integrity. title, detail and checks each take one Event and return its headline, a " ·
 * "-joined detail line, and a list of ConnectionStatus.Check items. Callers pass a date formatter
 * into detail and repeated, so date display is handled outside this object. checks needs the Log's
 * Integrity to grade each row's chain and anchoring checks, while integrityLine and
 * integrityChecks sum up the whole chain.
 */
package systems.belvivio.app.recordings

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.tunnel.ConnectionStatus
import systems.belvivio.app.ui.SealWords

/**
 * The access journal: parses its JSON body and renders each row as a title,
 * a detail line and a list of checks.
 */
object AccessEvents {

    /** Event kinds grouped as content events. */
    val CONTENT: Set<String> = setOf("receive", "audio_open", "seal", "unseal", "key", "revoke")

    /** Cipher, key-wrap and chain wording used in check details. */
    val CIPHER: String get() = L.t(R.string.sealed_text_aes_256_gcm_par_blocs)
    /**
     * These are computed getters, so each read calls L.t again rather than reusing a stored value.
     */
    val WRAP: String get() = L.t(R.string.access_events_cle_objet_emballee_x25519_hkdf)
    /**
     * CHAIN is the extra text on every row's journal-entry check and on the whole-chain check.
     */
    val CHAIN: String get() = L.t(R.string.access_events_sha_256_entree_precedente_dans)

    /** One event as the journal renders it. */
    data class Event(
        val at: String?,
        val kind: String,
        val action: String,
        val label: String,
        val actor: Actor,
        val device: String?,
        val seq: Int,
        val hash: String,
        val anchored: Boolean,
        // Per-kind display fields; absent on rows that don't carry them.
        val what: String? = null,
        val sealed: Boolean = false,
        val form: String? = null,
        val forms: List<String> = emptyList(),
        val to: List<String> = emptyList(),
        val conclave: Boolean = false,
        val count: Int? = null,
        val recipients: Int? = null,
        val devices: List<String> = emptyList(),
        val task: String? = null,
        val ms: Int? = null,
        val outcome: String? = null,
        val until: String? = null,
        val encrypted: Boolean? = null,
        val key: String? = null,
        val keys: List<String> = emptyList(),
        val job: String? = null,
        val released: Boolean = false,
        val readers: List<Reader> = emptyList(),
        val time: String? = null,
        /** How many times the row repeats, at least 1. */
        val repeat: Int = 1,
        val firstAt: String? = null,
        /** All `what` values the row covers. */
        val whats: List<String> = emptyList(),
    )

    /** Who acted. */
    data class Actor(
        val kind: String,
        val name: String,
        val me: Boolean,
        val forName: String? = null,
        val by: String? = null,
        val tool: String? = null,
        val rule: Boolean = false,
    )

    /** One reader a sealed text was wrapped for. */
    data class Reader(
        val name: String,
        val keyName: String?,
        val key: String?,
        val device: Boolean,
    )

    /**
     * The chain-check summary read from "integrity". verified drives OK/FAIL grading, and anchored
     * is the entry number that integrityChecks reports anchoring up to. count stays null when
     * absent, and pending and pendingSince default to zero and null.
     */
    data class Integrity(
        val verified: Boolean,
        val count: Int?,
        val anchored: Int,
        val anchoredAt: String?,
        val label: String?,
        val stampLabel: String?,
        val alert: Boolean,
        val checkedAt: String?,
        val pending: Int = 0,
        val pendingSince: String? = null,
    ) {
        /** The pending-anchor line, with the day it has waited since when
         *  known; null when nothing is pending. */
        fun waiting(): String? {
            // A zero or negative pending gives null, so callers show their own default text
            // instead.
            if (pending <= 0) return null
            // Keeps the first ten characters and splits them on "-". Only a three-part result is
            // used: the first part is dropped, and day then month are passed in that order. A
            // "YYYY-MM-DD…" value gives day DD and month MM; a null, or anything that doesn't
            // split into three, gives an empty suffix.
            val since = pendingSince?.take(10)?.split("-")
                ?.takeIf { it.size == 3 }
                ?.let { (_, m, d) -> L.t(R.string.access_events_depuis, d, m) } ?: ""
            // The suffix is appended directly, so an empty suffix leaves just the waiting text.
            return L.t(R.string.access_events_attente_relais) + since
        }
    }

    /** A journal read: its scope, the rows and the chain check. */
    data class Log(
        val scope: String,
        val events: List<Event>,
        val integrity: Integrity?,
    )

    // ── Parsing ──────────────────────────────────────────────────────────────

    private fun JsonObject.optString(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Only numeric primitives count, so a numeric string such as "5" yields null here. optString,
     * by contrast, accepts any primitive and returns numbers in string form.
     */
    private fun JsonObject.optInt(k: String): Int? =
        get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    /**
     * Missing keys and non-primitives, including JSON null, read as false. For a string primitive,
     * Gson's asBoolean parses the text, so "true" reads as true and any other text as false.
     */
    private fun JsonObject.optBoolean(k: String): Boolean =
        get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * Non-primitive elements are skipped rather than failing the list. A missing or non-array
     * value gives an empty list, so list fields are never null.
     */
    private fun JsonObject.optStringList(k: String): List<String> =
        get(k)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { el -> el.takeIf { it.isJsonPrimitive }?.asString }
            .orEmpty()

    /**
     * parse reads the body once and fills every Event with defaults for absent fields, so
     * rendering never meets a null kind, label, actor or list.
     */
    @Suppress("ComplexMethod")
    fun parse(body: String): Log {
        // Malformed JSON or a non-object root throws here; the exception reaches the caller and no
        // partial Log is returned.
        val root = JsonParser.parseString(body).asJsonObject
        // A missing "events" key gives an empty list through orEmpty.
        val events = root.getAsJsonArray("events")?.mapNotNull {
            // Non-object entries are dropped, so positions in the list may not match positions in
            // the JSON array.
            if (!it.isJsonObject) return@mapNotNull null
            val e = it.asJsonObject
            // A missing actor becomes an empty object, so every Actor field falls to its default:
            // kind "member", the default name, and me false.
            val actor = e.get("actor")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: JsonObject()
            // The defaults keep each row renderable. Kind "other" sends title to the label, and
            // seq 0 with an empty hash still builds the journal check. repeat is clamped to at
            // least 1, so 0 or -2 reads as a single row. encrypted is read apart from optBoolean
            // so it stays null when absent or not a real boolean; title and checks treat that as
            // unknown rather than false.
            Event(
                at = e.optString("at"),
                kind = e.optString("kind") ?: "other",
                action = e.optString("action") ?: "",
                label = e.optString("label") ?: L.t(R.string.access_events_entree_journal),
                actor = Actor(
                    kind = actor.optString("kind") ?: "member",
                    name = actor.optString("name") ?: L.t(R.string.segment_comments_membre),
                    me = actor.optBoolean("me"),
                    forName = actor.optString("for"),
                    by = actor.optString("by"),
                    tool = actor.optString("tool"),
                    rule = actor.optBoolean("rule"),
                ),
                device = e.optString("device"),
                seq = e.optInt("seq") ?: 0,
                hash = e.optString("hash") ?: "",
                anchored = e.optBoolean("anchored"),
                what = e.optString("what"),
                sealed = e.optBoolean("sealed"),
                form = e.optString("form"),
                forms = e.optStringList("forms"),
                to = e.optStringList("to"),
                conclave = e.optBoolean("conclave"),
                count = e.optInt("count"),
                recipients = e.optInt("recipients"),
                devices = e.optStringList("devices"),
                task = e.optString("task"),
                ms = e.optInt("ms"),
                outcome = e.optString("outcome"),
                until = e.optString("until"),
                encrypted = (e.get("encrypted")?.takeIf { el ->
                    el.isJsonPrimitive && el.asJsonPrimitive.isBoolean
                })?.asBoolean,
                key = e.optString("key"),
                keys = e.optStringList("keys"),
                job = e.optString("job"),
                released = e.optBoolean("released"),
                readers = e.get("readers")
                    ?.takeIf(JsonElement::isJsonArray)?.asJsonArray
                    ?.mapNotNull { r ->
                        if (!r.isJsonObject) return@mapNotNull null
                        // Readers that aren't JSON objects are dropped; the rest get the same
                        // default name as the actor.
                        val rj = r.asJsonObject
                        Reader(
                            name = rj.optString("name") ?: L.t(R.string.segment_comments_membre),
                            keyName = rj.optString("key_name"),
                            key = rj.optString("key"),
                            device = rj.optBoolean("device"),
                        )
                    }.orEmpty(),
                time = e.optString("time"),
                repeat = (e.optInt("repeat") ?: 1).coerceAtLeast(1),
                firstAt = e.optString("first_at"),
                whats = e.optStringList("whats"),
            )
        }.orEmpty()
        // Integrity is null when the key is missing or not an object, and checks then grades each
        // row's chain entry OFF rather than FAIL.
        val integrity = root.get("integrity")?.takeIf(JsonElement::isJsonObject)
            ?.asJsonObject?.let { i ->
                Integrity(
                    verified = i.optBoolean("verified"),
                    count = i.optInt("count"),
                    anchored = i.optInt("anchored") ?: 0,
                    anchoredAt = i.optString("anchored_at"),
                    label = i.optString("label"),
                    stampLabel = i.optString("stamp_label"),
                    alert = i.optBoolean("alert"),
                    checkedAt = i.optString("checked_at"),
                    pending = i.optInt("pending") ?: 0,
                    pendingSince = i.optString("pending_since"),
                )
            }
        // Scope defaults to "author" when it is absent or not a primitive.
        return Log(root.optString("scope") ?: "author", events, integrity)
    }

    // ── Words ────────────────────────────────────────────────────────────────

    private fun formLabel(f: String?): String? = when (f) {
        "anonymise" -> L.t(R.string.access_events_version_anonymisee)
        "pseudonymise" -> L.t(R.string.access_events_version_pseudonymisee)
        "complete" -> L.t(R.string.access_events_version_complete)
        else -> null
    }

    /**
     * Exactly 1 uses its own text; every other value, 0 and negatives included, goes through the
     * text that takes n.
     */
    private fun people(n: Int): String =
        if (n == 1) L.t(R.string.access_events_1_personne) else L.t(R.string.access_events_personnes, n)

    /**
     * An unknown or null job falls back to the literal "transcription"; checks upper-cases its
     * first letter.
     */
    private fun jobLabel(j: String?): String = when (j) {
        "fast" -> L.t(R.string.access_events_transcription_rapide)
        "deep" -> L.t(R.string.access_events_transcription_approfondie)
        else -> "transcription"
    }

    /** The doer, alone. */
    fun who(a: Actor): String = if (a.me && a.kind == "member") "vous" else a.name

    /** The doer with whom they act for or through, capitalised otherwise. */
    fun whoLine(a: Actor): String = when (a.kind) {
        "assistant" -> if (a.forName != null)
            // With a forName, the text names both the assistant and that person; if the result is
            // null it falls back to the bare name.
            L.t(R.string.access_events_assistant_pour, a.name, a.forName) ?: a.name else a.name
        "operator" -> {
            // by and tool are both optional, and listOfNotNull drops whichever is absent, so no
            // empty slot is joined.
            val via = listOfNotNull(
                a.by?.let { L.t(R.string.access_events_pour, it) },
                a.tool,
            ).joinToString(", ")
            // With only tool T the result is "name (T)"; with both, the by text and T are joined
            // by ", " inside the parenthesis; with neither, the bare name.
            if (via.isEmpty()) a.name else "${a.name} ($via)"
        }
        "conclave" -> if (a.rule)
            // When rule is set, the name is wrapped in the organisation-rule text.
            L.t(R.string.access_events_regle_organisation, a.name) else a.name
        else -> {
            // Members and any unknown kind go through who, so the current member reads "vous" and
            // everyone else their name.
            val w = who(a)
            // Only the first character is upper-cased, which turns "vous" into "Vous".
            w.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Unknown values return null and drop out of the detail line's list of whats.
     */
    private fun whatLabel(w: String): String? = when (w) {
        "transcript" -> L.t(R.string.access_events_quoi_transcription)
        "audio" -> L.t(R.string.access_events_quoi_audio)
        "fiche" -> L.t(R.string.access_events_quoi_fiche)
        "recap" -> L.t(R.string.access_events_quoi_compte_rendu)
        "document" -> L.t(R.string.access_events_quoi_document)
        else -> null
    }

    /** The repeat count, with the first date when known; null for a single row. */
    fun repeated(e: Event, date: (String) -> String?): String? {
        // parse clamps repeat to at least 1, so only real repeats produce text.
        if (e.repeat <= 1) return null
        // The first date is used only when firstAt is present and the formatter returns non-null
        // for it. Otherwise the count alone is shown, so repeat 3 with no firstAt gives the plain
        // count form.
        return e.firstAt?.let { date(it) }?.let { L.t(R.string.access_events_fois_depuis, e.repeat, it) }
            ?: L.t(R.string.access_events_fois, e.repeat)
    }

    /** What happened; the doer is rendered separately. */
    @Suppress("CyclomaticComplexMethod")
    fun title(e: Event): String {
        // title picks text by kind and then by the row's fields. Kinds with no branch, and unknown
        // task or action values on "conclave" and "key" rows, fall back to the server-provided
        // label.
        var base: String
        when (e.kind) {
            "share" -> base = when {
                // One recipient is shown by name.
                e.to.size == 1 -> L.t(R.string.share_sheet_partage_avec, e.to[0])
                // Several recipients collapse to a count, so three entries in to give people(3).
                e.to.size > 1 -> L.t(R.string.share_sheet_partage_avec, people(e.to.size))
                // The branches are tried in order, so conclave applies only when to is empty.
                e.conclave -> L.t(R.string.access_events_partage_avec_conclave)
                // count is used only when it is positive and neither names nor conclave applied.
                e.count != null && e.count > 0 -> L.t(R.string.share_sheet_partage_avec, people(e.count))
                else -> L.t(R.string.access_events_partage_modifie)
            }
            "revoke" -> base = if (e.devices.isNotEmpty()) L.t(R.string.access_events_acces_retire, e.devices.joinToString(", "))
                else L.t(R.string.access_events_lien_externe_revoque)
            "receive" -> base = when (e.encrypted) {
                // true, false and null (absent) each get their own text; null is not treated as
                // false.
                true -> L.t(R.string.access_events_audio_recu_chiffre)
                false -> L.t(R.string.access_events_audio_recu_clair)
                null -> L.t(R.string.access_events_audio_recu)
            }
            "consent" -> base = e.time?.let {
                // When the row has a time, it is placed inside the text.
                L.t(R.string.access_events_participants_prevenus, it)
            } ?: L.t(R.string.access_events_participants_prevenus_2)
            "audio_open" -> base = L.t(R.string.access_events_audio_ouvert_pour, jobLabel(e.job))
            "prepare" -> {
                // A known form gives a label, which is capitalised to open the title.
                val f = formLabel(e.form)
                base = if (f != null)
                    // An unknown or null form uses the generic prepared text instead.
                    f.replaceFirstChar { it.uppercase() } + L.t(R.string.access_events_preparee)
                else L.t(R.string.access_events_version_reduite_preparee)
            }
            "export" -> base = L.t(R.string.access_events_compte_rendu_exporte)
            "link" -> base = L.t(R.string.access_events_lien_externe_cree)
            "seal" -> base = when {
                // Audio seal rows take precedence over any readers or devices they carry.
                e.what == "audio" -> L.t(R.string.access_events_audio_ouvert_votre_agent)
                e.readers.isNotEmpty() -> {
                    // Duplicate reader names, such as one member holding several keys, count once,
                    // so two readers with the same name give sealedFor(1).
                    val names = e.readers.map(Reader::name).distinct()
                    SealWords.sealedFor(names.size)
                }
                // Device names are listed only when there are no readers.
                e.devices.isNotEmpty() -> L.t(R.string.access_events_scelle_pour, e.devices.joinToString(", "))
                // recipients is tried last and only when positive; zero or null falls through to
                // the generic text.
                e.recipients != null && e.recipients > 0 -> SealWords.sealedFor(e.recipients)
                else -> L.t(R.string.access_events_texte_scelle_pour_ses_lecteurs)
            }
            "open" -> base = when (e.what) {
                "audio" -> L.t(R.string.access_events_audio_ecoute)
                "ciphertext" -> L.t(R.string.access_events_chiffre_telecharge_pour_verification)
                "fiche" -> L.t(R.string.access_events_fiche_ouverte)
                "recap" -> L.t(R.string.access_events_compte_rendu_ouvert)
                "document" -> L.t(R.string.access_events_document_ouvert)
                else -> L.t(R.string.access_events_transcription_ouverte)
            }
            "unseal" -> base = when (e.task) {
                "correction" -> L.t(R.string.access_events_conclave_relu_ce_texte_pour_2)
                "document" -> L.t(R.string.access_events_conclave_relu_ce_texte_pour_3)
                "title" -> L.t(R.string.access_events_conclave_relu_ce_texte_pour_4)
                "share" -> L.t(R.string.access_events_conclave_relu_ce_texte_pour)
                else -> L.t(R.string.access_events_conclave_relu_ce_texte_temps)
            }
            "conclave" -> base = when (e.task) {
                "recap" -> L.t(R.string.access_events_conclave_ecrit_compte_rendu)
                "correction" -> L.t(R.string.access_events_conclave_propose_correction)
                "title" -> L.t(R.string.access_events_conclave_ecrit_titre)
                "context" -> L.t(R.string.access_events_conclave_refait_transcription_avec_conte)
                "retouch" -> L.t(R.string.access_events_conclave_fait_finition)
                else -> e.label
            }
            "key" -> base = when (e.action) {
                "key.request" -> L.t(R.string.access_events_cle_demandee_votre_telephone)
                "key.release" -> L.t(R.string.access_events_cle_confiee_conclave_pour_tache)
                "key.decline" -> L.t(R.string.access_events_demande_cle_refusee)
                "key.expire" -> L.t(R.string.access_events_demande_cle_expiree)
                else -> e.label
            }
            else -> base = e.label
        }
        // Every branch of the when assigns base, the else included, so it is always set here.
        return base
    }

    /** The detail line: when, who, device, what, form and the row's extras,
     *  joined; missing fields drop out. */
    @Suppress("ComplexMethod")
    fun detail(e: Event, date: (String) -> String?): String {
        // The pieces are collected in a fixed order: date, actor, device, whats, form, forms,
        // request time, key release, job, repeat. Nulls are dropped at the end, so absent fields
        // leave no empty separators.
        val bits = ArrayList<String?>()
        // The formatter may return null, which drops the date.
        bits.add(e.at?.let(date))
        // No actor line when Conclave itself acted on an unseal or conclave row.
        val who = if ((e.kind == "unseal" || e.kind == "conclave") && e.actor.kind == "conclave") null
        else whoLine(e.actor)
        // The actor line is null only for unseal and conclave rows whose actor kind is "conclave";
        // all other rows include whoLine.
        bits.add(who)
        // The device is included as given and drops out when null.
        bits.add(e.device)
        // The whats list appears only when the row covers two or more. Unknown values are skipped,
        // so if none map to a label this bit is empty text rather than null.
        bits.add(if (e.whats.size <= 1) null else e.whats
            .mapNotNull(::whatLabel).joinToString(", "))
        // The single form label shows only on open and link rows; other kinds ignore their form
        // here.
        bits.add(formLabel(e.form)?.takeIf { e.kind in setOf("open", "link") })
        // The forms list shows on any kind, with unknown forms dropped.
        bits.add(e.forms.mapNotNull(::formLabel).takeIf { it.isNotEmpty() }?.joinToString(", "))
        // Request time, on unseal rows only.
        bits.add(e.ms?.takeIf { e.kind == "unseal" }?.let {
            L.t(R.string.access_events_temps_demande_ms, it)
        })
        // Only audio_open rows add a key line, with one text when released is true and another
        // otherwise.
        bits.add(e.kind.takeIf { it == "audio_open" }?.let {
            if (e.released) L.t(R.string.access_events_cle_liberee_par_telephone_auteur) else L.t(R.string.access_events_cle_audio_conclave)
        })
        // The job label appears here only on seal rows; on audio_open rows it appears in the title
        // instead.
        bits.add(if (e.kind == "seal") e.job?.let(::jobLabel) else null)
        // The repeat text always comes last.
        bits.add(repeated(e, date))
        // For example, date D, actor A and device X with nothing else give "D · A · X".
        return bits.filterNotNull().joinToString(" · ")
    }

    // ── Checks ───────────────────────────────────────────────────────────────

    /** The checks shown for one row, followed by its journal entry, its
     *  anchoring and, when known, its timestamp. */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun checks(e: Event, integrity: Integrity?): List<ConnectionStatus.Check> {
        // Kind-specific checks come first; then the journal-entry and anchoring checks are always
        // added, plus a timestamp check when integrity has a stampLabel. Kinds with no branch get
        // only those trailing checks.
        val out = ArrayList<ConnectionStatus.Check>()

        when (e.kind) {
            "receive" -> {
                // When encrypted is null, neither check is added.
                when {
                    // The detail is the device name when known, with fallback text otherwise; the
                    // cipher wording goes in the extra field.
                    e.encrypted == true -> out += ConnectionStatus.Check(L.t(R.string.access_events_audio_chiffre_sur_appareil), e.device
                        ?: L.t(R.string.access_events_avant_envoi_conclave), ConnectionStatus.State.OK, CIPHER)
                    e.encrypted == false -> out += ConnectionStatus.Check(L.t(R.string.access_events_audio_envoye_clair), L.t(R.string.access_events_protege_par_connexion_seulement), ConnectionStatus.State.OFF)
                }
                // A single key is shown as the extra of its own envelope-key check.
                e.key?.let {
                    out += ConnectionStatus.Check(L.t(R.string.access_events_cle_audio_conclave_2), L.t(R.string.access_events_destinataire_enveloppe), ConnectionStatus.State.OK, it)
                }
                // A keys list of one adds nothing; two or more are counted and listed one per
                // line.
                if (e.keys.size > 1) out += ConnectionStatus.Check(L.t(R.string.access_events_cles_enveloppe), L.t(R.string.second_factor_activity_cles, e.keys.size), ConnectionStatus.State.OK,
                    e.keys.joinToString("\n"))
            }

            "seal" -> {
                when {
                    e.readers.isNotEmpty() -> {
                        // One summary check lists the distinct reader names, then each reader gets
                        // its own check, so readers sharing a name still appear separately.
                        out += ConnectionStatus.Check(L.t(R.string.access_events_cle_emballee_pour_chaque_lecteur), e.readers
                            .map(Reader::name).distinct().joinToString(", "), ConnectionStatus.State.OK, WRAP)
                        for (r in e.readers) {
                            // The key name is added only when it differs from the reader's name,
                            // so name N with keyName N gives just "N".
                            val person = listOfNotNull(r.name, r.keyName?.takeIf { it != r.name })
                                .joinToString(" · ")
                            // The detail depends on whether the reader is a device; the reader's
                            // key, possibly null, is the extra.
                            out += ConnectionStatus.Check(person,
                                L.t(if (r.device) R.string.access_events_appareil_approuve_par_membre
                                else R.string.access_events_cle_texte_membre), ConnectionStatus.State.OK, r.key)
                        }
                    }
                    else -> {
                        // Device names come first; failing those, recipients and then count are
                        // rendered as a people phrase. With none of these, the list is empty.
                        val names = e.devices.ifEmpty {
                            listOfNotNull((e.recipients ?: e.count)?.let(::people))
                        }
                        // An empty list gives a null detail rather than empty text.
                        out += ConnectionStatus.Check(L.t(R.string.access_events_cle_emballee_pour_chaque_destinataire), names
                            .takeIf { it.isNotEmpty() }?.joinToString(", "), ConnectionStatus.State.OK, WRAP)
                    }
                }
            }

            "unseal" -> {
                // The extra joins fixed wording with the row's key, when present, one item per
                // line.
                out += ConnectionStatus.Check(L.t(R.string.access_events_texte_confie_conclave)
                    , L.t(R.string.access_events_pour_cette_demande_seulement), ConnectionStatus.State.OK,
                    listOfNotNull(L.t(R.string.access_events_scelle_pour_cle_audio_conclave), e.key,
                        L.t(R.string.access_events_sha_256_clair_compare_version)).joinToString("\n"))
                // The device check is added only when the row names a device.
                e.device?.let {
                    out += ConnectionStatus.Check(L.t(R.string.server_api_appareil), it, ConnectionStatus.State.OK)
                }
                // The result is OK when outcome is missing or "done", and OFF otherwise. Its extra
                // joins count, ms and outcome with " · ", and becomes null when all three are
                // missing.
                out += ConnectionStatus.Check(L.t(R.string.access_events_resultat_rescelle), L.t(R.string.access_events_pour_memes_lecteurs_rien_garde), if (e.outcome
                    == null || e.outcome == "done") ConnectionStatus.State.OK else ConnectionStatus.State.OFF, listOfNotNull(
                    e.count?.let { "$it objet(s)" },
                    e.ms?.let { "$it ms" },
                    e.outcome,
                ).joinToString(" · ").ifEmpty { null })
            }

            "conclave" -> out += ConnectionStatus.Check(
                L.t(R.string.access_events_texte_lu_clair_par_conclave), L.t(R.string.access_events_texte_non_scelle_bout_bout),
                ConnectionStatus.State.OFF,
            )

            "key" -> out += ConnectionStatus.Check(
                L.t(R.string.access_events_cle_telephone_auteur), L.t(R.string.access_events_pour_tache_conclave), ConnectionStatus.State.OK,
                WRAP,
            )

            "audio_open" -> {
                // Released and kept keys give different first checks; only the kept-key check
                // shows the row's key.
                out += if (e.released) ConnectionStatus.Check(
                    L.t(R.string.access_events_cle_liberee_pour_cette_tache), L.t(R.string.access_events_par_telephone_auteur), ConnectionStatus.State.OK,
                    WRAP,
                ) else ConnectionStatus.Check(L.t(R.string.access_events_cle_audio_conclave_2),
                    L.t(R.string.profile_gardee_sur_conclave), ConnectionStatus.State.OK, e.key)
                // This second check is always added, with the job label capitalised.
                out += ConnectionStatus.Check(
                    L.t(R.string.access_events_audio_clair_temps_passe),
                    jobLabel(e.job).replaceFirstChar { it.uppercase() }, ConnectionStatus.State.OK, CIPHER,
                )
            }

            "open" -> {
                when {
                    // Sealed rows take this branch whatever their what value.
                    e.sealed -> {
                        out += ConnectionStatus.Check(
                            L.t(R.string.seal_details_chiffre_bout_bout), L.t(R.string.access_events_ouvert_avec_cle_appareil), ConnectionStatus.State.OK,
                            "$CIPHER\n$WRAP",
                        )
                    }
                    // Unsealed non-audio opens get an OFF check; unsealed audio opens add none
                    // here.
                    e.what != "audio" -> out += ConnectionStatus.Check(
                        L.t(R.string.access_events_lu_clair_sur_conclave), L.t(R.string.access_events_texte_que_conclave_peut_lire)
                        , ConnectionStatus.State.OFF,
                    )
                }
                // A device check follows on any open row that names a device, sealed or not.
                e.device?.let {
                    out += ConnectionStatus.Check(L.t(R.string.server_api_appareil), it, ConnectionStatus.State.OK)
                }
            }

            "link" -> out += ConnectionStatus.Check(
                L.t(R.string.access_events_copie_chiffree_chez_relais), L.t(R.string.access_events_cle_dans_lien_seulement), ConnectionStatus.State.OK,
                L.t(R.string.access_events_aes_256_gcm_cle_dans),
            )

            "share" -> {
                // Names come from to, or else from devices.
                val names = e.to.ifEmpty { e.devices }
                // When both lists are empty, the detail falls back to recipients, then count, as a
                // people phrase, and is null when neither exists.
                out += ConnectionStatus.Check(L.t(R.string.access_events_cle_emballee_pour_chaque_destinataire), names
                    .takeIf { it.isNotEmpty() }?.joinToString(", ")
                    ?: (e.recipients ?: e.count)?.let(::people), ConnectionStatus.State.OK, WRAP)
                // This check is added only when at least one form is known.
                e.forms.mapNotNull(::formLabel).takeIf { it.isNotEmpty() }?.let {
                    // Its title is the literal "Forme", not text from L.t.
                    out += ConnectionStatus.Check("Forme", it.joinToString(", "), ConnectionStatus.State.OK)
                }
            }
        }

        // Every row gets this check, carrying its seq and hash; the wording follows verified.
        out += ConnectionStatus.Check(L.t(R.string.access_events_entree_n_journal, e.seq),
            L.t(
                if (integrity?.verified == true) R.string.access_events_chaine_verifiee else R.string.access_events_chaine_verifier
            )
            , when {
                // A verified integrity gives OK.
                integrity?.verified == true -> ConnectionStatus.State.OK
                // No integrity at all gives OFF, while a present but unverified integrity falls to
                // FAIL.
                integrity == null -> ConnectionStatus.State.OFF
                else -> ConnectionStatus.State.FAIL
            }, listOf(CHAIN, L.t(R.string.access_events_sha_256, e.hash)).joinToString("\n"))

        // Anchored rows show the integrity label or a default. Unanchored rows show waiting(), or
        // a default when nothing is pending or integrity is null.
        out += if (e.anchored) ConnectionStatus.Check(L.t(R.string.access_events_ancree_hors_conclave),
            integrity?.label ?: L.t(R.string.access_events_tete_signee_gardee_par_relais), ConnectionStatus.State.OK,
            L.t(R.string.access_events_ed25519_recu_signe_par_relais),
        ) else ConnectionStatus.Check(L.t(R.string.access_events_ancree_hors_conclave),
            integrity?.waiting() ?: L.t(R.string.access_events_prochain_ancrage_dans_quart_heure), ConnectionStatus.State.OFF,
        )

        // Added only when integrity has a stampLabel, and graded OK only for anchored rows.
        integrity?.stampLabel?.let {
            // The timestamp check carries the stampLabel as its detail and fixed wording as its
            // extra.
            out += ConnectionStatus.Check(L.t(R.string.access_events_horodatage), it,
                if (e.anchored) ConnectionStatus.State.OK else ConnectionStatus.State.OFF,
                L.t(R.string.access_events_rfc_3161_arbre_merkle_jour))
        }
        // The order of this list is the order the checks are shown in.
        return out
    }

    /** One line summing up the chain. */
    fun integrityLine(i: Integrity): String =
        i.label ?: L.t(
            if (i.verified) R.string.access_events_journal_verifie else R.string.access_events_journal_verifier
        )

    /** The whole-chain checks: chain, anchoring and timestamp. */
    fun integrityChecks(i: Integrity): List<ConnectionStatus.Check> = listOfNotNull(
        ConnectionStatus.Check(L.t(if (i.verified) R.string.access_events_chaine_verifiee else R.string.access_events_chaine_rompue), i.count?.let {
            // The count detail is null when integrity has no count. listOfNotNull removes only a
            // missing timestamp check, so the result holds two or three checks, and anchoredAt is
            // added to the anchoring extra when present.
            L.t(R.string.access_events_entrees, it)
        }, if (i.verified) ConnectionStatus.State.OK else ConnectionStatus.State.FAIL, CHAIN),
        if (i.anchored > 0) ConnectionStatus.Check(L.t(R.string.access_events_ancree_hors_conclave),
            L.t(R.string.access_events_jusqu_entree_n, i.anchored), ConnectionStatus.State.OK,
            listOfNotNull(L.t(R.string.access_events_ed25519_recu_signe_par_relais), i.anchoredAt).joinToString("\n"),
        ) else ConnectionStatus.Check(L.t(R.string.access_events_ancree_hors_conclave), i.waiting() ?: L.t(R.string.access_events_pas_encore_ancree),
            ConnectionStatus.State.OFF),
        i.stampLabel?.let {
            // Unlike the per-row timestamp, this check is always OK once a stampLabel exists,
            // whatever the anchoring.
            ConnectionStatus.Check(L.t(R.string.access_events_horodatage), it, ConnectionStatus.State.OK, L.t(R.string.access_events_rfc_3161_arbre_merkle_jour))
        },
    )
}
