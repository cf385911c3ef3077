/*
 * Presentation logic for remote access with no Android dependency: it picks the screen from flags
 * about the server, names the route used to reach it, and builds the enrolment card. route wraps
 * knownRoute, which hands addresses to classify, and classify relies on isLocal and octets to spot
 * private IPv4 ranges. Every function is pure and no state is kept between calls.
 */
package systems.belvivio.app.compte

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.tunnel.KnownAddresses
import systems.belvivio.app.tunnel.PathChooser

/**
 * La logique de présentation de l'accès à distance, sans Android : l'état de
 * l'écran, la route par laquelle on joint le serveur, et la carte d'inscription.
 */
object RemoteAccessState {

    /**
     * These getters call L.t on every read, so the text always follows whatever L returns at that
     * moment.
     */
    val ADD_OTHER: String get() = L.t(R.string.remote_access_state_ajouter_autre_appareil)

    val ONE_DEVICE: String get() = L.t(R.string.remote_access_state_valable_pour_seul_appareil)

    val KEY_WARNING: String get() = L.t(R.string.remote_access_state_avertissement_cle)

    val KEY_WARNING_OK: String get() = L.t(R.string.remote_access_state_compris_obtenir_cle)

    // -- Écran ----------------------------------------------------------------

    /** Ce que l'écran affiche, selon ce qu'il sait du serveur. */
    enum class Screen { LOADING, UNAVAILABLE, UNREACHABLE, NOT_ENABLED, ENROLLING, ENROLLED }

    /**
     * The order of the branches decides the result. The server flags matter only when there is no
     * remote, and enrolled matters only once enabled is true. For example, loaded=false,
     * hasRemote=true and enabled=false gives NOT_ENABLED.
     */
    fun screen(loaded: Boolean, hasRemote: Boolean, unavailable: Boolean, enabled: Boolean, enrolled: Boolean): Screen = when {
        !hasRemote && !loaded -> Screen.LOADING
        // This branch is reached only when loading is done, so unavailable is ignored while the
        // screen is still LOADING.
        !hasRemote && unavailable -> Screen.UNAVAILABLE
        !hasRemote -> Screen.UNREACHABLE
        !enabled -> Screen.NOT_ENABLED
        enrolled -> Screen.ENROLLED
        else -> Screen.ENROLLING
    }

    // -- Route ----------------------------------------------------------------

    /**
     * Par où l'on parle au serveur.
     *
     * — [PathChooser.Path.Tunnel] ou un VPN : le réseau privé ;
     * — [PathChooser.Path.Address] : le réseau de cette adresse, ou une autre adresse ;
     * — sinon, le réseau de [lastDirect] s'il est connu.
     * Faute de mieux, le réseau du bureau.
     */
    fun route(path: PathChooser.Path, viaVpn: Boolean, known: KnownAddresses?, lastDirect: String? = known?.seen?.firstOrNull()): Route =
        knownRoute(path, viaVpn, known, lastDirect) ?: Route.OFFICE

    /** Comme [route], sans le défaut : `null` pour « on ne le sait pas encore ». */
    fun knownRoute(path: PathChooser.Path, viaVpn: Boolean, known: KnownAddresses?, lastDirect: String? = known?.seen?.firstOrNull()): Route? = when {
        // A tunnel or a VPN counts as private whatever address is involved, so these two checks
        // come before any address classification.
        path is PathChooser.Path.Tunnel -> Route.PRIVATE
        viaVpn -> Route.PRIVATE
        path is PathChooser.Path.Address -> classify(path.ip, known) ?: Route.OTHER
        // Unlike the explicit-address branch, an unclassified last direct address stays null here,
        // so route turns it into OFFICE.
        lastDirect != null -> classify(lastDirect, known)
        else -> null
    }

    /**
     * Nomme le réseau d'une adresse : le réseau privé pour l'adresse du maillage,
     * le bureau pour une adresse du LAN connu ou une adresse RFC1918, et sinon rien.
     */
    internal fun classify(ip: String, known: KnownAddresses?): Route? = when {
        // The mesh address is checked before the LAN list, so an address found in both is PRIVATE.
        // With known null, this comparison is false.
        known?.netbird == ip -> Route.PRIVATE
        known != null && ip in known.lan -> Route.OFFICE
        // Private ranges are recognised even when known is null.
        isLocal(ip) -> Route.OFFICE
        else -> null
    }

    /**
     * The return inside map exits octets itself, so any non-numeric part, such as in "10.a.0.1",
     * makes the whole result null.
     */
    private fun octets(ip: String): List<Int>? {
        val parts = ip.split('.')
        if (parts.size != 4) return null
        return parts.map { it.toIntOrNull() ?: return null }
    }

    internal fun isLocal(ip: String): Boolean {
        // Only the first two octets are read. Anything that is not four numeric parts is treated
        // as not local.
        val (a, b) = octets(ip) ?: return false
        return when (a) {
            10 -> true
            172 -> b in 16..31
            192 -> b == 168
            else -> false
        }
    }

    /** Par où le serveur est joint, en quelques mots. */
    enum class Route(val label: String, val short: String, val phrase: String) {
        /**
         * Each entry carries three texts: label, short and phrase. They are resolved through L.t
         * once, when the enum is initialised.
         */
        OFFICE(
            L.t(R.string.remote_access_state_par_reseau_bureau),
            L.t(R.string.remote_access_state_reseau_bureau),
            L.t(R.string.remote_access_state_par_reseau_bureau_2),
        ),
        PRIVATE(
            L.t(R.string.remote_access_state_par_reseau_prive),
            L.t(R.string.remote_access_state_reseau_prive_chiffre),
            L.t(R.string.remote_access_state_par_reseau_prive_chiffre),
        ),
        OTHER(
            L.t(R.string.remote_access_state_par_autre_adresse),
            L.t(R.string.remote_access_state_autre_adresse),
            L.t(R.string.remote_access_state_par_autre_adresse_conclave),
        ),
    }

    // -- Carte d'inscription --------------------------------------------------

    /** La carte d'inscription : son texte, sa pastille, et si l'on peut ajouter un autre appareil. */
    data class EnrolCard(val detail: String, val pill: String, val ok: Boolean, val addOther: Boolean)

    /**
     * enrolled takes precedence over knownEnabled. Only the enrolled card is marked ok and offers
     * adding another device.
     */
    fun enrolCard(enrolled: Boolean, knownEnabled: Boolean): EnrolCard = when {
        enrolled -> EnrolCard(
            L.t(R.string.remote_access_state_reseau_prive_actif_hors_bureau),
            L.t(R.string.remote_access_state_inscrit),
            ok = true,
            addOther = true,
        )
        /**
         * The server has remote access enabled, but this device is not enrolled yet.
         */
        knownEnabled -> EnrolCard(
            L.t(R.string.remote_access_state_inscription_que_conclave_repond_rien),
            "En cours",
            ok = false,
            addOther = false,
        )
        else -> EnrolCard(
            L.t(R.string.remote_access_state_reseau_prive_faire_brancher_par),
            L.t(R.string.hors_bureau_activity_pas_encore_branche),
            ok = false,
            addOther = false,
        )
    }
}
