/*
 * Decides whether a typed server address points straight at a space. hostOf reduces the address to
 * a bare lowercase host, and isDirect accepts it only as a strict subdomain of one of two declared
 * domains. The object also holds fixed links and the unreachable-server message.
 */
package systems.belvivio.app

/**
 * Accès direct à un espace donné dans l'URL : seul un sous-domaine d'un
 * des domaines des espaces passe.
 */
object DirectMode {

    /** Le suffixe des espaces. */
    const val DOMAIN = "clients.vendor.example"

    /**
     * Always https, with a trailing slash after the path.
     */
    fun assistantPage(host: String) = "https://$host/assistant/"

    // Liens NetBird : serveur, installation, paquet macOS.
    const val NETBIRD_SERVER = "https://netbird.vendor.example"
    const val NETBIRD_INSTALL = "https://docs.netbird.io/get-started/install"
    const val NETBIRD_MAC = "https://pkgs.netbird.io/macos/universal"

    /** Le message quand le serveur est injoignable. */
    val UNREACHABLE: String get() = L.t(R.string.direct_mode_conclave_injoignable)

    /** Deux domaines déclarés. */
    private val DOMAINS = listOf("clients.vendor.example", "boite.vendor.example")

    /**
     * L'identifiant de l'hôte saisi, nu — sans le schéma, sans le chemin,
     * sans le port, en minuscules.
     */
    fun hostOf(baseUrl: String): String = baseUrl
        .trim()
        .lowercase()
        .substringAfter("://")
        .substringBefore('/')
        .substringBefore(':')
        .trimEnd('.')

    fun isDirect(baseUrl: String): Boolean {
        val h = hostOf(baseUrl)
        // Au moins `<code-espace>.<domaine>` : le domaine nu ne compte pas.
        return DOMAINS.any { d -> h.endsWith(".$d") && h.length > d.length + 1 }
    }
}
