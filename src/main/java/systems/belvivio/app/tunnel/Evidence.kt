/*
 * Turns the instance's evidence JSON into typed records, then into titled groups of display facts,
 * each fact carrying its own checks. parse reads the body into a Report and tolerates missing or
 * mistyped fields. certificate, history, journal and conclave each build one Group from those
 * records, combined with the app's own TLS trace and its kept pin history. groups assembles what
 * is shown. Formatting of dates and times is passed in as lambdas, so this code only chooses
 * wording, order and tone, mostly through t with string resources.
 */
package systems.belvivio.app.tunnel

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L.t
import systems.belvivio.app.R

/**
 * Le dossier de preuve de l'app : le certificat de l'instance, les clés que l'app a gardées,
 * le journal et le logiciel, mis en groupes de faits à afficher.
 */
object Evidence {

    /** Ce que l'instance publie de ses propres preuves. */
    const val PATH = "/api/conclave/evidence"

    /**
     * The three independent sections of a parsed report; any of them is null when the body lacks
     * that object.
     */
    data class Report(
        val journal: Journal?,
        val tls: Tls?,
        val conclave: Conclave?,
    )

    /**
     * The access journal's state as the instance reports it: chain verification, anchoring to a
     * relay, pending heads and the daily timestamp.
     */
    data class Journal(
        val verified: Boolean,
        val count: Int?,
        val anchored: Int,
        val anchoredAt: String?,
        val receipts: Int,
        val pending: Int,
        val pendingSince: String?,
        val waiting: String?,
        val waitingLabel: String?,
        val lastError: String?,
        val alert: Boolean,
        val alertReason: String?,
        val relayKey: String?,
        val proofDays: Int,
        val stamp: Stamp?,
        /** Vrai si le rapport porte un objet « archive ». */
        val archive: Boolean,
    )

    /**
     * One timestamped day; it only exists when the JSON gives a day, and authority is never null.
     */
    data class Stamp(
        val day: String,
        val authority: String,
        val qualified: Boolean,
        val at: String?,
        val url: String?,
    )

    /** Le certificat de l'instance et les empreintes qu'elle publie. */
    data class Tls(
        val host: String?,
        val notAfter: String?,
        val daysLeft: Int?,
        val primaryPin: String?,
        val backupPin: String?,
        val pinSeq: Long?,
        val pinAt: String?,
        val signKey: String?,
        val nextKeyAt: String?,
        val keyKept: Boolean,
    )

    /**
     * How the instance keeps text and audio keys, plus the installed software's version and hash.
     */
    data class Conclave(
        val textAtRest: String?,
        val keyRelease: String?,
        val audioKeys: List<String>,
        val version: String?,
        val installedAt: String?,
        val sha256: String?,
    )

    /**
     * Absent, non-primitive or blank values become null, so callers never see empty text; numeric
     * or boolean primitives come back as their text.
     */
    private fun JsonObject.string(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    /**
     * Only numeric primitives pass, so a quoted "12" yields null rather than 12.
     */
    private fun JsonObject.int(k: String): Int? =
        get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    /**
     * Absent or non-primitive values read as false, so a missing flag never reports verification
     * or an alert.
     */
    private fun JsonObject.boolean(k: String): Boolean =
        get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * Returns null for arrays and primitives as well as for absent keys.
     */
    private fun JsonObject.obj(k: String): JsonObject? =
        get(k)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Any exception while parsing is caught by runCatching and turns the whole result into null; a
     * null body returns null before parsing starts.
     */
    fun parse(body: String?): Report? = runCatching {
        if (body == null) return null
        // asJsonObject throws when the root is an array or a primitive, which also ends in null.
        val o = JsonParser.parseString(body).asJsonObject
        // Counters default to 0 and text to null. A stamp object without a day is dropped
        // entirely, a missing authority falls back to a localized label, and archive records only
        // whether the object is present.
        Report(
            journal = o.obj("journal")?.let { j ->
                Journal(
                    verified = j.boolean("verified"),
                    count = j.int("count"),
                    anchored = j.int("anchored") ?: 0,
                    anchoredAt = j.string("anchored_at"),
                    receipts = j.int("receipts") ?: 0,
                    pending = j.int("pending") ?: 0,
                    pendingSince = j.string("pending_since"),
                    waiting = j.string("waiting"),
                    waitingLabel = j.string("waiting_label"),
                    lastError = j.string("last_error"),
                    alert = j.boolean("alert"),
                    alertReason = j.string("alert_reason"),
                    relayKey = j.string("relay_key"),
                    proofDays = j.int("proof_days") ?: 0,
                    stamp = j.obj("stamp")?.let { s ->
                        s.string("day")?.let { day ->
                            Stamp(
                                day = day,
                                authority = s.string("authority") ?: t(R.string.evidence_autorite_horodatage),
                                qualified = s.boolean("qualified"),
                                at = s.string("at"),
                                url = s.string("url"),
                            )
                        }
                    },
                    archive = j.obj("archive") != null,
                )
            },
            tls = o.obj("tls")?.let { t ->
                val pinSet = t.obj("pin_set")
                // seq, at and key are read from the nested pin_set object, while
                // next_key_created_at and key_kept_at_renewal sit directly on tls.
                Tls(
                    host = t.string("host"),
                    notAfter = t.string("not_after"),
                    daysLeft = t.int("days_left"),
                    primaryPin = t.string("primary_pin"),
                    backupPin = t.string("backup_pin"),
                    pinSeq = pinSet?.get("seq")?.takeIf { it.isJsonPrimitive }?.asLong,
                    pinAt = pinSet?.string("at"),
                    signKey = pinSet?.string("key"),
                    nextKeyAt = t.string("next_key_created_at"),
                    keyKept = t.boolean("key_kept_at_renewal"),
                )
            },
            conclave = o.obj("conclave")?.let { c ->
                Conclave(
                    textAtRest = c.string("text_at_rest"),
                    keyRelease = c.string("key_release"),
                    audioKeys = c.get("audio_keys")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }
                        ?: emptyList(),
                    version = c.obj("software")?.string("version"),
                    installedAt = c.obj("software")?.string("installed_at"),
                    sha256 = c.obj("software")?.string("sha256"),
                )
            },
        )
    }.getOrNull()

    /** La valeur d'un attribut d'un DN (« CN », « O »…), sans échappements ; null si absente ou vide. */
    fun rdn(name: String, key: String): String? =
        Regex("(?:^|,)\\s*$key=((?:\\\\.|[^,\\\\])+)").find(name)
            ?.groupValues?.get(1)?.replace("\\", "")?.trim()?.ifEmpty { null }

    /** L'émetteur lisible : O et CN du DN, sinon le DN brut. */
    fun issuer(name: String): String =
        listOfNotNull(rdn(name, "O"), rdn(name, "CN")).distinct().joinToString(" · ").ifEmpty { name }

    /** Groupe les chiffres par milliers, séparés par une espace fine insécable. */
    fun count(n: Int): String = n.toString().reversed().chunked(3).joinToString("\u202f").reversed()

    /**
     * Builds the certificate group from the live connection's leaf certificate and the app's kept
     * pins; tls only feeds the comparison made in history.
     */
    fun certificate(
        trace: NetTrace?,
        history: List<ConclavePins.Seen>,
        tls: Tls?,
        date: (Long) -> String,
        moment: (Long) -> String,
        at: (String) -> String?,
    ): Group {
        // Only the first certificate of the presented chain, the leaf, is described.
        val leaf = trace?.tls?.certs?.firstOrNull()
        val facts = buildList {
            // With no trace yet, the group still appears, holding a single placeholder fact.
            if (leaf == null) {
                // Aucun certificat lu pour l'instant.
                add(Fact(t(R.string.evidence_certificat), t(R.string.evidence_lu_prochaine_connexion)))
            } else {
                // Shows the subject's CN, or the whole subject DN when it has none; the check's
                // detail is the leaf's SHA-256.
                add(
                    Fact(
                        label = t(R.string.evidence_delivre),
                        value = rdn(leaf.subject, "CN") ?: leaf.subject,
                        mono = true,
                        checks = listOf(
                            ConnectionStatus.Check(
                                t(R.string.evidence_certificat_presente_par_conclave),
                                t(R.string.evidence_verifie_par_autorites_systeme_sur),
                                ConnectionStatus.State.OK,
                                "SHA-256 " + leaf.sha256,
                            ),
                        ),
                    ),
                )
                // issuer joins O and CN with " · " and drops a duplicate, so O=Alpha and CN=Alpha
                // display as "Alpha".
                add(Fact(t(R.string.conclave_activity_emetteur), issuer(leaf.issuer)))
                // Both bounds of the validity period go through the injected date formatter.
                add(Fact(t(R.string.share_activity_validite), t(R.string.access_keys_x, date(leaf.notBefore), date(leaf.notAfter))))
            }
            // Les clés gardées par l'app, depuis la première.
            if (history.isNotEmpty()) {
                // history is read oldest first, so its first entry dates the start; three kept
                // keys give the plural string with 3 and that first moment.
                val first = moment(history.first().at)
                add(
                    Fact(
                        t(R.string.evidence_cles_gardees),
                        if (history.size == 1) t(R.string.evidence_1_cle_depuis, first)
                        else t(R.string.evidence_cles_depuis, history.size, first),
                        tone = Tone.PLAIN,
                        checks = history(history, tls, moment, at),
                    ),
                )
            }
        }
        // The title is the same as the placeholder's label, so the group keeps one heading whether
        // or not a certificate was read.
        return Group(t(R.string.evidence_certificat), facts)
    }

    /** Chaque empreinte gardée et d'où elle vient, puis la comparaison avec les clés publiées par l'instance. */
    fun history(
        history: List<ConclavePins.Seen>,
        tls: Tls?,
        moment: (Long) -> String,
        at: (String) -> String?,
    ): List<ConnectionStatus.Check> = buildList {
        var previous: String? = null
        // One check per kept pin, in list order.
        history.forEachIndexed { i, seen ->
            val origin = when {
                // An explicit QR or SIGNED source takes priority over position, so a first entry
                // set by QR is labelled QR rather than first connection.
                seen.source == ConclavePins.Source.QR -> t(R.string.evidence_cle_posee_par_qr_bureau)
                // A signed set with seq 4 appends ", n° 4"; seq 0 or below appends nothing.
                seen.source == ConclavePins.Source.SIGNED ->
                    t(R.string.evidence_cle_jeu_signe_par_conclave) + if (seen.seq > 0) ", n° ${seen.seq}" else ""
                // Without a known source, position decides: index 0 is the first connection, and
                // any later key was learned without a QR.
                i == 0 -> t(R.string.evidence_cle_gardee_premiere_connexion)
                else -> t(R.string.evidence_nouvelle_cle_apprise_sans_qr)
            }
            // Only the last, current key is OK and gets the moment suffix; earlier keys are OFF.
            // The SHA-256 detail is left out when fingerprint gives null for the pin.
            add(
                ConnectionStatus.Check(
                    origin,
                    moment(seen.at) + if (i == history.lastIndex) t(R.string.evidence_cle_moment) else "",
                    if (i == history.lastIndex) ConnectionStatus.State.OK else ConnectionStatus.State.OFF,
                    ConnectionStatus.fingerprint(seen.pin)?.let { "SHA-256 $it" },
                ),
            )
            previous = null
        }
        // La dernière clé gardée doit être la principale ou celle de secours publiées par l'instance.
        val pin = tls?.primaryPin
        // Only the most recent kept pin is compared with what the instance publishes.
        val kept = history.lastOrNull()?.pin
        // The comparison check is added only when the report has a tls section with a primary pin.
        if (tls != null && pin != null) {
            // A match with either the primary or the backup pin counts as identical.
            val same = kept != null && (kept == pin || kept == tls.backupPin)
            // The value joins two parts with " · ". The first is set number and time, such as "Jeu
            // n° 7 · <formatted time>". The second is the identical or different wording, shown
            // only when a kept pin exists.
            add(
                ConnectionStatus.Check(
                    t(R.string.evidence_cles_publiees_par_conclave),
                    listOfNotNull(
                        listOfNotNull(
                            tls.pinSeq?.let { "Jeu n° $it" },
                            tls.pinAt?.let { at(it) },
                        ).joinToString(" · ").ifEmpty { null },
                        kept?.let { if (same) t(R.string.evidence_identiques_cle_gardee) else t(R.string.evidence_differentes_cle_gardee) },
                    ).joinToString(" · ").ifEmpty { null },
                    when {
                        // No kept pin means nothing to compare, so the check is OFF rather than
                        // failed.
                        kept == null -> ConnectionStatus.State.OFF
                        same -> ConnectionStatus.State.OK
                        else -> ConnectionStatus.State.FAIL
                    },
                    listOfNotNull(
                        ConnectionStatus.fingerprint(pin)?.let { t(R.string.evidence_principale, it) },
                        ConnectionStatus.fingerprint(tls.backupPin)?.let { t(R.string.evidence_secours, it) },
                        tls.signKey?.let { t(R.string.evidence_signe_par, it.take(16)) },
                    ).joinToString("\n").ifEmpty { previous },
                ),
            )
        }
    }

    /**
     * Builds the journal group in a fixed order: chain integrity, anchoring, any still-pending
     * heads, the daily timestamp, then where the proof archive is.
     */
    fun journal(
        j: Journal,
        day: (String) -> String?,
        at: (String) -> String?,
    ): Group {
        // A verified chain shows "intact" plus an entry count. count groups digits in threes, so
        // 1234567 becomes "1 234 567" with thin spaces.
        val integrity = if (j.verified) {
            Fact(
                t(R.string.evidence_chaine),
                listOfNotNull(
                    t(R.string.evidence_intacte),
                    j.count?.let { if (it == 1) t(R.string.evidence_1_entree) else t(R.string.access_events_entrees, count(it)) },
                ).joinToString(" · "),
                checks = listOf(ConnectionStatus.Check(t(R.string.access_events_chaine_verifiee), t(R.string.evidence_chaque_entree_porte_empreinte_precedente), ConnectionStatus.State.OK, "SHA-256")),
            )
        } else {
            val mark = t(R.string.evidence_chaine)
            // An unverified chain shows the instance's alert reason with its first letter
            // capitalised, or a generic "broken" label when no reason is given.
            val why = j.alertReason?.let { it.replaceFirstChar { c -> c.uppercase() } }
                ?: t(R.string.evidence_rompue)
            Fact(mark, why, tone = Tone.FAIL, checks = listOf(ConnectionStatus.Check(t(R.string.access_events_chaine_rompue), j.alertReason, ConnectionStatus.State.FAIL, "SHA-256")))
        }
        val facts = buildList {
            add(integrity)
            // since stays null when day cannot format pending_since.
            val since = j.pendingSince?.let { day(it) }
            // The relay check's label depends only on whether heads are pending.
            val anchorWhere = t(if (j.pending > 0) R.string.evidence_recu_relais_attente else R.string.evidence_recu_signe_par_relais)
            // Singular for one pending head; the plural uses count, so 1500 heads show as "1 500".
            val anchorWhat = when {
                j.pending == 1 -> t(R.string.evidence_1_tete)
                j.pending > 1 -> t(R.string.evidence_tetes, count(j.pending))
                else -> null
            }
            // L'état du relais, repris par les faits d'ancrage.
            val relay = ConnectionStatus.Check(
                anchorWhere,
                when {
                    // Pending heads take priority over receipts in the value. With 3 pending and
                    // 10 receipts, the value describes the 3 heads, their start day and the
                    // waiting label.
                    j.pending > 0 -> listOfNotNull(anchorWhat, since?.let { t(R.string.shares_activity_depuis, it) }, j.waitingLabel).joinToString(" · ")
                    j.receipts > 0 -> if (j.receipts == 1) t(R.string.evidence_1_recu_garde) else t(R.string.evidence_recus_gardes, count(j.receipts))
                    else -> t(R.string.evidence_aucun_recu_pour_instant)
                },
                when {
                    // Pending with an alert fails, pending alone is OFF, and OK requires at least
                    // one anchored entry.
                    j.pending > 0 && j.alert -> ConnectionStatus.State.FAIL
                    j.pending > 0 -> ConnectionStatus.State.OFF
                    j.anchored > 0 -> ConnectionStatus.State.OK
                    else -> ConnectionStatus.State.OFF
                },
                // Le dernier refus ne compte que tant que des têtes attendent.
                listOfNotNull(
                    t(R.string.evidence_ed25519_tete_signee_gardee_hors),
                    j.relayKey?.let { t(R.string.evidence_cle_relais, it.take(16)) },
                    j.lastError?.takeIf { j.pending > 0 },
                ).joinToString("\n"),
            )
            // The same relay check is attached to every anchoring fact, so its detail reads the
            // same everywhere.
            add(
                when {
                    // An anchored entry number wins even while heads wait; the waiting heads then
                    // get their own fact just below.
                    j.anchored > 0 -> Fact(
                        t(R.string.evidence_ancrage),
                        listOfNotNull(t(R.string.evidence_entree_n, count(j.anchored)), j.anchoredAt?.let { at(it) }).joinToString(" · "),
                        checks = listOf(relay),
                    )
                    // With nothing anchored yet, pending heads make the anchoring fact itself a
                    // warning.
                    j.pending > 0 -> Fact(
                        t(R.string.evidence_ancrage),
                        t(R.string.devices_page_attente) + (since?.let { t(R.string.evidence_depuis, it) } ?: ""),
                        tone = Tone.WARN,
                        checks = listOf(relay),
                    )
                    else -> Fact(t(R.string.evidence_ancrage), t(R.string.evidence_pas_encore_ancre_relais), checks = listOf(relay))
                },
            )
            // Déjà ancré, mais des têtes attendent encore.
            if (j.pending > 0 && j.anchored > 0) {
                // Lists the waiting heads without the waiting label, which already appears in the
                // relay check.
                add(Fact(
                    t(R.string.devices_page_attente),
                    listOfNotNull(anchorWhat, since?.let { t(R.string.shares_activity_depuis, it) }).joinToString(" "),
                    tone = Tone.WARN,
                    checks = listOf(relay),
                ))
            }
            // A stamp shows its authority, marked qualified when flagged, then its certified time;
            // when at is missing or unformattable, the stamped day is shown instead.
            add(
                j.stamp?.let { s ->
                    Fact(
                        t(R.string.access_events_horodatage),
                        listOfNotNull(
                            s.authority + if (s.qualified) t(R.string.evidence_qualifie_eidas) else "",
                            s.at?.let { at(it) }?.let { t(R.string.evidence_certifie, it) } ?: day(s.day)?.let { t(R.string.evidence_journee, it) },
                        ).joinToString(" · "),
                        checks = listOf(
                            ConnectionStatus.Check(
                                t(R.string.evidence_horodatage_journee, day(s.day) ?: s.day),
                                s.at?.let { at(it) }?.let { t(R.string.evidence_certifie_par, it, s.authority) } ?: t(R.string.evidence_par, s.authority),
                                ConnectionStatus.State.OK,
                                listOfNotNull(t(R.string.access_events_rfc_3161_arbre_merkle_jour), s.url, j.proofDays.takeIf { it > 0 }?.let { t(R.string.evidence_jour_prouve, it) }).joinToString("\n"),
                            ),
                        ),
                    )
                } ?: if (j.pending > 0) {
                    // With no stamp, pending heads make the timestamp a warning with the same
                    // "since" suffix as anchoring.
                    Fact(t(R.string.access_events_horodatage), t(R.string.devices_page_attente) + (since?.let { t(R.string.evidence_depuis, it) } ?: ""), tone = Tone.WARN)
                } else {
                    Fact(t(R.string.access_events_horodatage), t(R.string.evidence_aucune_journee_horodatee_pour_instant))
                },
            )
            // The wording only tells where the auditor archive is found, depending on whether the
            // report carried an archive object.
            add(
                if (j.archive) Fact(t(R.string.evidence_preuve), t(R.string.evidence_archive_pour_auditeur_dans_panneau))
                else Fact(t(R.string.evidence_preuve), t(R.string.evidence_archive_pour_auditeur_remise_par))
            )
        }
        return Group(t(R.string.donnees_activity_journal_acces), facts)
    }

    /**
     * Builds the instance group from how text and audio keys are kept and which software is
     * installed.
     */
    fun conclave(c: Conclave, at: (String) -> String?): Group {
        val facts = buildList {
            // Only "sealed" and "clear" produce a fact; any other or missing value adds nothing.
            when (c.textAtRest) {
                "sealed" -> add(Fact(t(R.string.evidence_texte_repos), t(R.string.evidence_scelle_pour_ses_lecteurs)))
                "clear" -> add(Fact(t(R.string.evidence_texte_repos), t(R.string.evidence_clair_sur_conclave), tone = Tone.WARN))
            }
            // Built once and attached to whichever audio key fact follows; each key appears on its
            // own line in the detail.
            val audioKeyChecks = if (c.audioKeys.isEmpty()) emptyList()
                else listOf(ConnectionStatus.Check(
                    t(R.string.access_events_cle_audio_conclave_2),
                    if (c.audioKeys.size == 1) t(R.string.second_factor_activity_1_cle) else t(R.string.evidence_cles_anciennes_gardees_pour_envois, c.audioKeys.size),
                    ConnectionStatus.State.OK,
                    c.audioKeys.joinToString("\n"),
                ))
            // As with text, only "per-job" and "at-rest" add a fact, so unknown modes show no
            // audio key row.
            when (c.keyRelease) {
                "per-job" -> add(Fact(t(R.string.device_enrol_activity_cle_audio), t(R.string.evidence_liberee_chaque_tache_par_telephone), checks = audioKeyChecks))
                "at-rest" -> add(Fact(t(R.string.device_enrol_activity_cle_audio), t(R.string.profile_gardee_sur_conclave), checks = audioKeyChecks))
            }
            val version = c.version
            // Without a version the hash and install time are not shown at all, only a "not
            // recorded" fact.
            if (version != null) {
                add(
                    Fact(
                        t(R.string.evidence_logiciel),
                        version,
                        mono = true,
                        checks = c.sha256?.let {
                            // The hash check exists only when sha256 is present; its value is the
                            // formatted install time, or null.
                            listOf(ConnectionStatus.Check(t(R.string.update_version_installee), c.installedAt?.let { at(it) }, ConnectionStatus.State.OK, "SHA-256 $it"))
                        } ?: emptyList(),
                    ),
                )
                // Install time also gets its own fact, but only when the at formatter returns
                // text.
                c.installedAt?.let { at(it) }?.let { add(Fact("Installation", it)) }
            } else {
                add(Fact(t(R.string.evidence_logiciel), t(R.string.evidence_version_non_enregistree_par_conclave)))
            }
        }
        // The title is a literal, not a string resource.
        return Group("Conclave", facts)
    }

    /** Les groupes affichés : le certificat, avec les clés publiées tirées du rapport, puis le
     *  journal et le Conclave quand le rapport les porte. */
    fun groups(
        trace: NetTrace?,
        history: List<ConclavePins.Seen>,
        report: Report?,
        date: (Long) -> String,
        moment: (Long) -> String,
        day: (String) -> String?,
        at: (String) -> String?,
    ): List<Group> = buildList {
        // The report's tls section feeds the certificate's published-pin comparison.
        add(certificate(trace, history, report?.tls, date, moment, at))
        report?.journal?.let { add(journal(it, day, at)) }
        report?.conclave?.let { add(conclave(it, at)) }
    }

    /**
     * Display weight of a fact: PLAIN is neutral, WARN marks waiting or clear states, FAIL marks
     * broken ones.
     */
    enum class Tone { PLAIN, WARN, FAIL }

    /**
     * One displayed row. mono asks for fixed-width text such as hostnames and versions, and checks
     * hold the detail shown beneath it.
     */
    data class Fact(
        val label: String,
        val value: String,
        val mono: Boolean = false,
        val tone: Tone = Tone.PLAIN,
        val checks: List<ConnectionStatus.Check> = emptyList(),
    )

    /**
     * A titled list of facts, shown in the order the builders added them.
     */
    data class Group(val title: String, val facts: List<Fact>)
}
