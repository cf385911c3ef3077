/*
 * Turns connection facts into what the status card shows. light picks one of four link states.
 * guarantees builds an ordered list of checks for reachability, TLS, the pinned key and the
 * WireGuard path. The remaining helpers format parts of those checks. Nothing is stored: each call
 * works only from its arguments and the day/date callbacks it is given.
 */
package systems.belvivio.app.tunnel

import java.util.Base64

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.compte.RemoteAccessState

/**
 * Statut de connexion — les contrôles montrés à l'utilisateur.
 *
 * La joignabilité reflète le DERNIER essai de la liste : on le rapporte tel
 * quel, en le datant, jamais présenté comme un instantané.
 */
object ConnectionStatus {

    enum class State {
        /** Connecté / intègre, vérifié sur l'essai courant. */
        OK,

        /** Échec / défaut bloquant. */
        FAIL,

        /** Neutre : non contrôlé, ou contrôle NON réalisé sur le dernier essai —
         *  montré pour le dire, pas pour trancher. */
        OFF
    }

    /**
     * tech is the optional technical line, such as host → address, the cipher suite or a key
     * fingerprint.
     */
    data class Check(val title: String, val detail: String?, val state: State, val tech: String? = null)

    /** État de la liaison, avec le mot qui le nomme. */
    enum class Light(private val word: Int) {
        LIVE(R.string.connection_status_connecte),
        CONNECTING(R.string.connection_status_connexion_cours),
        UNREACHABLE(R.string.connection_status_injoignable),
        OFFLINE(R.string.connection_status_deconnecte);

        /** Le mot, dans la langue de l'interface, résolu à chaque appel. */
        val spoken: String get() = L.t(word)
    }

    /** Verdict du contrôle de la clé épinglée sur la connexion courante.
     *  [VERIFIED] = clé vérifiée ; [RECORDED] = gardée à cette connexion ;
     *  [RELEARNED] = nouvelle clé gardée ; [REFUSED] = clé inattendue →
     *  connexion coupée. */
    enum class Pin { VERIFIED, RECORDED, RELEARNED, REFUSED, NONE }

    /** Voyant de la liaison : hors ligne sans réseau ; en cours pendant une
     *  maintenance ou une tentative ; vif si la dernière passe a abouti sans
     *  échec ; injoignable si elle échoue. */
    fun light(live: Boolean, online: Boolean, connecting: Boolean, failing: Boolean, maintenance: Boolean = false): Light =
        when {
            // Branch order settles ties. For example, live=true with failing=true and
            // connecting=false gives UNREACHABLE, and online=true with every other flag false
            // falls through to OFFLINE.
            !online -> Light.OFFLINE
            maintenance -> Light.CONNECTING
            live && !failing -> Light.LIVE
            connecting -> Light.CONNECTING
            failing -> Light.UNREACHABLE
            else -> Light.OFFLINE
        }

    /** Les contrôles de la carte de statut : joignabilité, chiffrement TLS,
     *  clé épinglée (omise en HTTP) et tunnel WireGuard. */
    fun guarantees(
        live: Boolean,
        online: Boolean,
        route: RemoteAccessState.Route?,
        since: Long,
        refreshedAt: Long?,
        https: Boolean,
        now: Long,
        pin: Pin,
        pinned: String?,
        qr: Boolean,
        trace: NetTrace?,
        tunnel: NetTrace.TunnelState?,
        cause: String?,
        day: (Long) -> String,
        date: (Long) -> String
    ): List<Check> {
        // Fraîcheur de la liste, montrée telle quelle — jamais déguisée en
        // « maintenant » tant qu'une passe n'a pas abouti.
        val freshness = refreshedAt?.takeIf { it > 0 }?.let { L.t(R.string.connection_status_liste_recue) + age(now - it).removePrefix("d'") }
        // L'hôte joint, puis l'adresse résolue si elle en diffère.
        val wire = trace?.let { t -> listOfNotNull(t.host, t.address.takeIf { it != t.host }).joinToString(" → ") }
        // 1. Joignabilité — l'API répond (ou non).
        val bureau = when {
            // freshness is null unless refreshedAt is positive. It reuses age() with the leading
            // d' removed, so 12 minutes becomes "il y a 12 min" after the received-list text.
            !online -> Check(L.t(R.string.main_activity_telephone_hors_ligne), listOfNotNull(L.t(R.string.connection_status_aucun_reseau), freshness).joinToString(" · "), State.OFF)
            // When cause and freshness are both null, the empty join becomes null, so no blank
            // detail line appears.
            !live -> Check(
                L.t(R.string.direct_mode_conclave_injoignable),
                listOfNotNull(cause, freshness).joinToString(" · ").ifEmpty { null },
                State.FAIL,
                wire
            )
            else -> {
                // since and the round-trip time appear only when positive; for example, rttMs 42
                // gives "42 ms".
                val route_ = route?.short ?: L.t(R.string.connection_status_conclave_joignable)
                val depuis = since.takeIf { it > 0 }?.let { L.t(R.string.assistants_activity_depuis, day(it)) }
                val ms = trace?.rttMs?.takeIf { it > 0 }?.let { "$it ms" }
                Check(
                    route_,
                    listOfNotNull(depuis, ms).joinToString(" · ").ifEmpty { null },
                    State.OK,
                    wire
                )
            }
        }
        // 2. Chiffrement de transport — TLS si HTTPS et l'on a la session.
        val tlsCheck = when {
            // HTTP is FAIL whether or not the link is live. Without a live link, TLS is OFF
            // because this attempt checked no session.
            !https -> Check(L.t(R.string.connection_status_sans_tls), L.t(R.string.connection_status_adresse_conclave_http), State.FAIL)
            !live -> Check(L.t(R.string.connection_status_chiffrement_tls), L.t(R.string.connection_status_verifie_prochaine_connexion), State.OFF)
            else -> {
                // tlsName turns "TLSv1.3" into "TLS 1.3". The expiry detail uses only the first
                // certificate's notAfter.
                val version = trace?.tls?.version?.let { tlsName(it) } ?: L.t(R.string.connection_status_chiffrement_tls)
                val echeance = trace?.tls?.certs?.firstOrNull()
                    ?.let { L.t(R.string.connection_status_certificat_valide_jusqu, date(it.notAfter)) }
                    ?: L.t(R.string.connection_status_certificat_verifie_sur_nom_conclave)
                // La suite de chiffrement part dans le détail technique.
                Check(version, echeance, State.OK, trace?.tls?.cipher)
            }
        }
        // 3. Clé du bureau épinglée (TOFU) — son empreinte + per-user pinned/vérifié.
        val fp = fingerprint(pinned)?.let { "SHA-256 $it" }
        val who = L.t(if (qr) R.string.connection_status_posee_par_qr_bureau else R.string.connection_status_posee_premiere_connexion)
        val pinCheck: Check? =
            when {
                // Branch order gives the precedence. A REFUSED pin is FAIL even when not live, a
                // missing pin is OFF, and only a live link can give OK. NONE lands in the last
                // branch.
                !https -> null // n/a sur HTTP en clair (pas de clé de serveur)
                pin == Pin.REFUSED -> Check(L.t(R.string.connection_status_cle_epinglee), L.t(R.string.connection_status_refusee_cle_inattendue_connexion_coupee), State.FAIL, fp)
                pinned == null -> Check(L.t(R.string.connection_status_cle_epinglee), L.t(R.string.connection_status_aucune_cle_gardee_pour_ce), State.OFF)
                !live -> Check(L.t(R.string.connection_status_cle_epinglee), L.t(R.string.connection_status_verifiee_prochaine_connexion), State.OFF, fp)
                pin == Pin.VERIFIED -> Check(L.t(R.string.connection_status_cle_epinglee), L.t(R.string.connection_status_verifiee, who), State.OK, fp)
                pin == Pin.RECORDED -> Check(L.t(R.string.connection_status_cle_epinglee), L.t(R.string.connection_status_gardee_cette_connexion), State.OK, fp)
                pin == Pin.RELEARNED -> Check(L.t(R.string.connection_status_cle_epinglee), L.t(R.string.connection_status_nouvelle_cle_sans_qr_relier), State.OK, fp)
                else -> Check(L.t(R.string.connection_status_cle_epinglee), L.t(R.string.connection_status_gardee_pas_encore_verifiee), State.OFF, fp)
            }
        // 4. Voie — tunnel WireGuard si l'on passe par l'adresse privée. On
        // montre l'état du pair (latence, relais) quand on a la télémétrie.
        val voie = if (live && route == RemoteAccessState.Route.PRIVATE) {
            // pair and latency fill the detail, with the private-network text used when both are
            // null. tech shows tunnel ip → trace address only when both exist.
            val pair = tunnel?.let { peerShort(it) }
            val ms = tunnel?.latencyMs?.let { "$it ms" }
            Check(L.t(R.string.connection_status_tunnel_wireguard), listOfNotNull(pair, ms).joinToString(" · ").ifEmpty { L.t(R.string.connection_status_sur_reseau_prive) }, State.OK, listOfNotNull(tunnel?.ip, trace?.address).takeIf { it.size == 2 }?.joinToString(" → "))
        } else if (route == RemoteAccessState.Route.OFFICE) {
            // Any other route, including PRIVATE without a live link, takes the last branch.
            Check(L.t(R.string.connection_status_tunnel_wireguard), L.t(R.string.connection_status_non_utilise_reseau_bureau), State.OFF)
        } else {
            Check(L.t(R.string.connection_status_tunnel_wireguard), L.t(R.string.connection_status_seulement_hors_bureau), State.OFF)
        }
        // Only pinCheck can be null, so HTTP yields three checks and HTTPS four, always in this
        // order.
        return listOfNotNull(bureau, tlsCheck, pinCheck, voie)
    }

    /** Version TLS en lecture : « TLSv1.3 » devient « TLS 1.3 ». */
    fun tlsName(version: String): String = version.replace("TLSv", "TLS ")

    /** Le pair résumé court. */
    fun peerShort(t: NetTrace.TunnelState): String? = when {
        // A null relayed means no summary. Zero peers is tested before relayed, so an empty tunnel
        // never reads as relayed.
        t.relayed == null -> null
        t.peers == 0 -> L.t(R.string.connection_status_aucun_pair_connecte)
        t.relayed > 0 -> L.t(R.string.connection_status_par_relais_netbird)
        else -> L.t(R.string.connection_status_pair_pair)
    }

    /** Empreinte courte d'une pin TOFU `sha256/<b64>` : les 8 premiers octets
     *  en hexa. Null si la pin est absente, illisible ou trop courte. */
    fun fingerprint(pin: String?): String? {
        // Only a leading "sha256/" is stripped. For example, a digest starting 0a 1b gives
        // "0A:1B:" followed by six more pairs and an ellipsis.
        val b64 = pin?.removePrefix("sha256/") ?: return null
        val d = runCatching { Base64.getDecoder().decode(b64) }.getOrNull() ?: return null
        if (d.size < 8) return null
        return d.take(8).joinToString(":") { "%02X".format(it) } + "…"
    }

    /** « d'il y a 12 min » / « d'il y a 2 h » / « d'il y a 3 j » — fraîcheur du
     *  contrôle. */
    fun age(ms: Long): String {
        // Negative spans count as zero and minutes are truncated. For example, 90 min gives 1 h,
        // hours run up to 47, and 3000 min gives 2 j.
        val min = ms.coerceAtLeast(0) / 60000
        return when {
            min < 1 -> L.t(R.string.connection_status_il_y_moins_minute)
            min < 60 -> "d'il y a $min\u202fmin"
            min < 60 * 48 -> "d'il y a ${min / 60}\u202fh"
            else -> "d'il y a ${min / 1440} j"
        }
    }

    /** Horodatage lisible : aujourd'hui, hier, ou la date complète. */
    fun day(t: Long, now: Long, sameDay: (Long, Long) -> Boolean, date: (Long) -> String, time: (Long) -> String): String =
        when {
            sameDay(t, now) -> L.t(R.string.connection_status_aujourd_hui, time(t))
            // Yesterday is found by moving now back 24 h, so the result depends on how the
            // caller's sameDay compares days.
            sameDay(t, now - 86_400_000L) -> L.t(R.string.recorder_glance_hier, time(t))
            else -> L.t(R.string.auto_share_x, date(t), time(t))
        }
}
