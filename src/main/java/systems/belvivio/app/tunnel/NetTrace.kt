/*
 * Turns one request to the server into a readable diagnostic report, while also serving as the
 * factory for the values the report needs. The companion builds the TLS part from an OkHttp
 * Handshake, with a SHA-256 fingerprint for each X.509 certificate, and classifies where the
 * followed address came from. TunnelState.parse turns the tunnel client's JSON into the optional
 * tunnel details. format then writes the sections in a fixed order: header, name resolution, path,
 * tunnel state, TLS, and the in-tunnel protocol for the Tunnel path only.
 */
package systems.belvivio.app.tunnel

import com.google.gson.JsonParser
import okhttp3.Handshake
import systems.belvivio.app.L
import systems.belvivio.app.R
import java.security.MessageDigest
import java.security.cert.X509Certificate

/**
 * Trace d'une requête vers le serveur : résolution du nom, chemin, état du tunnel et TLS,
 * mise en texte par [format].
 */
data class NetTrace(
    val host: String,
    val path: PathChooser.Path,
    /** L'adresse à laquelle la requête a été adressée, si elle est connue. */
    val address: String?,
    /** D'où vient cette adresse. */
    val source: Source,
    /** Le port SOCKS5 local, pour une requête via le tunnel. */
    val socksPort: Int?,
    val protocol: String,
    val tls: Tls?,
    val at: Long,
    val rttMs: Long,
    /** Verdict d'épinglage de la connexion, s'il y en a un. */
    val pin: ConclavePins.Verdict? = null,
) {
    /**
     * D'où vient l'adresse qu'on a suivie.
     */
    enum class Source(val text: String) {
        /**
         * Each constant's label is computed once, when the enum class is first initialized, and
         * then stays fixed; UNKNOWN uses a literal instead.
         */
        SYSTEM_DNS(L.t(R.string.net_trace_resolveur_dns_systeme)),
        CONCLAVE(L.t(R.string.net_trace_adresse_donnee_par_conclave)),
        TYPED(L.t(R.string.net_trace_adresse_saisie_sur_ce_telephone)),
        SEEN(L.t(R.string.net_trace_adresse_vue_lors_connexion_precedente)),
        TUNNEL(L.t(R.string.net_trace_resolu_dans_tunnel_netbird)),
        UNKNOWN("inconnue"),
    }

    /**
     * The caller supplies the formatters: time renders the request timestamp at, and date renders
     * the leaf certificate's validity bounds, both in epoch milliseconds.
     */
    fun format(tunnel: TunnelState?, time: (Long) -> String, date: (Long) -> String): String {
        val sb = StringBuilder()
        sb.appendLine("Conclave        $host")
        sb.appendLine(L.t(R.string.net_trace_requete_ms, time(at), rttMs, protocol))

        sb.appendLine()
        sb.appendLine(L.t(R.string.net_trace_resolution_nom))
        sb.row(L.t(R.string.profile_adresse), address ?: "inconnue")
        sb.row(L.t(R.string.net_trace_source), source.text)

        sb.appendLine()
        sb.appendLine(L.t(R.string.net_trace_chemin))
        when (path) {
            PathChooser.Path.Tunnel -> {
                sb.row("Type", L.t(R.string.net_trace_tunnel_netbird_integre_netstack))
                // Without a known port, a generic label is printed instead of the formatted local
                // address.
                sb.row("Proxy", socksPort?.let { L.t(R.string.net_trace_socks5_local_127_0_0, it) } ?: "SOCKS5 local")
                if (address != null) sb.row(L.t(R.string.net_trace_pair_netbird), address)
            }
            PathChooser.Path.Direct -> sb.row("Type", L.t(R.string.net_trace_direct_sans_tunnel))
            is PathChooser.Path.Address ->
                sb.row("Type", L.t(R.string.net_trace_adresse_secours_nom_garde_pour, path.ip))
        }

        when {
            // The tunnel block appears on the Tunnel path even without state, as a placeholder
            // row. It also appears on any other path whenever a TunnelState was passed in.
            path == PathChooser.Path.Tunnel || tunnel != null -> {
                if (tunnel == null) {
                    sb.row("Tunnel", L.t(R.string.net_trace_etat_non_disponible))
                } else {
                    // Both plural arguments yield "s" only when peers exceeds 1: peers = 2 gives
                    // "s" and "s", while 0 or 1 gives two empty strings.
                    val state = listOf(
                        L.t(if (tunnel.running) R.string.net_trace_marche else R.string.net_trace_arrete),
                        L.t(if (tunnel.connected) R.string.net_trace_gestion_connectee else R.string.net_trace_gestion_non_connectee),
                        L.t(
                            R.string.net_trace_pair_connecte,
                            tunnel.peers,
                            if (tunnel.peers > 1) "s" else "",
                            if (tunnel.peers <= 1) "" else "s",
                        ),
                    ).joinToString(" · ")
                    sb.row("Tunnel", state)
                    tunnel.ip?.let { sb.row(L.t(R.string.net_trace_ip_locale), it) }
                    tunnel.error?.let { sb.row(L.t(R.string.net_trace_erreur), it) }
                    tunnel.signal?.let {
                        sb.row("Signal", L.t(if (it) R.string.connection_status_connecte else R.string.net_trace_non_connecte))
                    }
                    // This row is always written once state exists; peerPath decides the wording.
                    sb.row("Relais/direct", tunnel.peerPath())
                    tunnel.latencyMs?.let { sb.row("Latence pair", "$it ms") }
                    // The ICE row is shown if either side is known, and the missing side prints as
                    // "?".
                    if (tunnel.localIce != null || tunnel.remoteIce != null) {
                        sb.row(L.t(R.string.net_trace_candidats_ice), "${tunnel.localIce ?: "?"} / ${tunnel.remoteIce ?: "?"}")
                    }
                }
            }
        }

        sb.appendLine()
        sb.appendLine("TLS")
        // A null tls means the request carried no TLS, so only a status row is written.
        if (tls == null) {
            sb.row(L.t(R.string.base_settings_activity_etat), L.t(R.string.net_trace_pas_tls_sur_cette_requete))
        } else {
            sb.row(L.t(R.string.whats_new_activity_version), tls.version)
            sb.row("Suite", tls.cipher)
            sb.row("SNI", host)
            // This row's text depends only on host and is written whenever tls is present; nothing
            // in the handshake data is consulted for it.
            sb.row(L.t(R.string.main_activity_verification), L.t(R.string.net_trace_reussie_autorites_systeme_sur_nom, host))
            sb.row(L.t(R.string.net_trace_epinglage), ConclavePins.traceLine(pin))
            // The first certificate is taken as the leaf. An empty chain skips the four
            // certificate rows.
            tls.certs.firstOrNull()?.let { leaf ->
                sb.row(L.t(R.string.evidence_certificat), leaf.subject)
                sb.row(L.t(R.string.conclave_activity_emetteur), leaf.issuer)
                sb.row(L.t(R.string.net_trace_valide), L.t(R.string.access_keys_x, date(leaf.notBefore), date(leaf.notAfter)))
                sb.row("SHA-256", leaf.sha256)
            }
        }

        if (path == PathChooser.Path.Tunnel) {
            sb.appendLine()
            sb.appendLine(L.t(R.string.net_trace_dans_tunnel))
            sb.row(L.t(R.string.net_trace_protocole), "WireGuard (Noise IK, ChaCha20-Poly1305)")
        }
        // trimEnd drops the newline left by the last appendLine.
        return sb.toString().trimEnd()
    }

    /**
     * Labels are indented by two spaces and padded to 14 characters so values line up. For
     * example, "SNI" gets 11 spaces and "Relais/direct" (13 characters) gets one. A label longer
     * than 14 characters is not cut and runs straight into its value.
     */
    private fun StringBuilder.row(label: String, value: String) = appendLine("  ${label.padEnd(14)}$value")

    data class Tls(val version: String, val cipher: String, val certs: List<Cert>)

    data class Cert(
        val subject: String,
        val issuer: String,
        val notBefore: Long,
        val notAfter: Long,
        val sha256: String,
    )

    /**
     * Optional fields stay null when the JSON omits them, is JSON null, or fails parse's filters.
     */
    data class TunnelState(
        val running: Boolean,
        val connected: Boolean,
        val ip: String?,
        val peers: Int,
        val error: String?,
        /** Null quand le JSON ne les donne pas. */
        val relayed: Int? = null,
        val signal: Boolean? = null,
        val relay: String? = null,
        val latencyMs: Long? = null,
        val localIce: String? = null,
        val remoteIce: String? = null,
        val family: String? = null,
    ) {
        // The order of checks matters. A missing relayed count is reported before peers is
        // examined, and zero peers wins over any relayed value. For example, relayed = 1 with
        // relay "r1" gives the relay text followed by " (r1)", while relayed = 0 with family
        // "IPv6" gives the direct text plus " (IPv6)".
        fun peerPath(): String = when {
            relayed == null -> L.t(R.string.net_trace_non_rapporte_par_client_integre)
            peers == 0 -> L.t(R.string.net_trace_aucun_pair_connecte)
            relayed!! > 0 -> "${L.t(R.string.net_trace_par_relais_serveur_netbird)}${relay?.let { " ($it)" } ?: ""}"
            else -> "${L.t(R.string.net_trace_direct_pair_pair)}${family?.let { " ($it)" } ?: ""}"
        }

        companion object {
            /**
             * A null input returns null. Malformed JSON, or a field of the wrong type, throws
             * inside runCatching and also yields null, so one bad field discards the whole state.
             * A missing running or connected defaults to false and a missing peers to 0. Blank
             * strings become null, a latency of 0 or less becomes null, and "path" is kept as
             * family only when it is exactly IPv4 or IPv6.
             */
            fun parse(json: String?): TunnelState? = runCatching {
                if (json == null) return null
                // asJsonObject throws for any non-object root, such as an array or a number, and
                // that exception is caught above.
                val o = JsonParser.parseString(json).asJsonObject
                TunnelState(
                    running = o.get("running")?.asBoolean ?: false,
                    connected = o.get("connected")?.asBoolean ?: false,
                    ip = o.get("ip")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() },
                    peers = o.get("peers")?.asInt ?: 0,
                    error = o.get("error")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() },
                    relayed = o.get("relayed")?.takeUnless { it.isJsonNull }?.asInt,
                    signal = o.get("signal")?.takeUnless { it.isJsonNull }?.asBoolean,
                    relay = o.get("relay")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() },
                    latencyMs = o.get("latency_ms")?.takeUnless { it.isJsonNull }?.asLong?.takeIf { it > 0 },
                    localIce = o.get("local_ice")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() },
                    remoteIce = o.get("remote_ice")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() },
                    family = o.get("path")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it == "IPv4" || it == "IPv6" },
                )
            }.getOrNull()
        }
    }

    companion object {
        /** Version, suite et certificats pair d'une poignée de main TLS. */
        fun tls(h: Handshake?): Tls? = h?.let {
            // Certificates that are not X.509 are dropped. The remaining ones keep the handshake's
            // order, which format relies on by reading the first as the leaf.
            Tls(
                version = it.tlsVersion.javaName,
                cipher = it.cipherSuite.javaName,
                certs = it.peerCertificates.mapNotNull { c -> (c as? X509Certificate)?.let(Companion::cert) },
            )
        }

        /**
         * The fingerprint covers the DER encoding. Each byte becomes two uppercase hex digits
         * joined by colons, so 32 digest bytes give 95 characters. Validity bounds are stored as
         * epoch milliseconds.
         */
        fun cert(c: X509Certificate): Cert {
            val der = c.encoded
            val sha = MessageDigest.getInstance("SHA-256").digest(der)
                .joinToString(":") { "%02X".format(it) }
            return Cert(c.subjectX500Principal.name, c.issuerX500Principal.name, c.notBefore.time, c.notAfter.time, sha)
        }

        /**
         * Qui a fourni l'adresse.
         */
        fun source(path: PathChooser.Path, known: KnownAddresses?): Source = when (path) {
            // Only Address paths need inspection; Direct and Tunnel map straight to a fixed
            // source.
            PathChooser.Path.Direct -> Source.SYSTEM_DNS
            PathChooser.Path.Tunnel -> Source.TUNNEL
            is PathChooser.Path.Address -> when {
                // With no known-address record, the origin cannot be told apart.
                known == null -> Source.UNKNOWN
                // The manual list is checked first, so an IP that also appears in netbird or lan
                // is still reported as TYPED.
                path.ip in known.manual -> Source.TYPED
                // known.netbird is wrapped as a one-element set. An IP that is neither it nor in
                // lan counts as SEEN, and anything else falls through to CONCLAVE.
                path.ip !in setOf(known.netbird) && path.ip !in known.lan -> Source.SEEN
                else -> Source.CONCLAVE
            }
        }
    }
}
