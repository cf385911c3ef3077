/*
 * Lets a synchronous block run against a substitute target instead of the local configuration,
 * holding it in a ThreadLocal that current and overridden read. with saves the previous value and
 * restores it in finally, so nested calls unwind to the outer target and an exception never leaves
 * the substitute behind.
 */
package systems.belvivio.app

/**
 * Cible Conclave substituée à la configuration locale pour les appels faits sur le fil courant.
 * Sans substitution, la configuration locale s'applique.
 *
 * La cible vit sur le FIL d'exécution (ThreadLocal) : [with] couvre des blocs SYNCHRONES.
 */
object ConclaveTarget {

    /**
     * Destination substituée : URL de base, jeton, appareil et droits. [host] est tiré de
     * [baseUrl].
     */
    data class Target(
        val baseUrl: String,
        val token: String,
        val deviceId: String,
        val deviceName: String = "",
        val scopes: List<String> = emptyList(),
    ) {
        val host: String get() = DirectMode.hostOf(baseUrl)
    }

    /**
     * Each thread sees only what was set on it, so work moved to another thread inside with sees
     * null.
     */
    private val local = ThreadLocal<Target?>()

    /** Cible substituée sur ce fil, ou null (configuration locale). */
    fun current(): Target? = local.get()

    /** Vrai si une cible est substituée sur ce fil. */
    val overridden: Boolean get() = local.get() != null

    /** Exécute [block] avec [target] substitué, restaure au retour — y compris sur exception. */
    fun <T> with(target: Target, block: () -> T): T {
        val prev = local.get()
        local.set(target)
        try { return block() } finally {
            if (prev == null) local.remove() else local.set(prev)
        }
    }
}
