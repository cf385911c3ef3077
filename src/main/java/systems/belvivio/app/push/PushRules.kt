/*
 * Holds the Android-free decisions for push delivery: checking the Firebase settings, mapping an
 * incoming data payload to an action, stretching the poll interval while push is active, and
 * sealing the token for the relay. sentKey, resend and active work together around the last send.
 * The caller compares the stored key and send time against now to decide whether to seal and send
 * again. A send counts as active for one week after it.
 */
package systems.belvivio.app.push

import com.google.gson.JsonObject
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.audio.AudioEnvelope

/**
 * Règles de la notification push. Tout ce qui décide de ces choses vit
 * ici, sans dépendance Android.
 */
object PushRules {

    /** Référence de l'enveloppe scellée qui porte le token vers le relais. */
    const val SIGNAL_REF = "conclave-signal"

    /** Clé du relais (base64url) pour laquelle l'enveloppe est scellée. */
    const val RELAY_SIGNAL_KEY = "k38Y-4GWPr_yrzZHs3zfWHf9k8GCQc3HYFWUlGX5SkQ"

    /** Configuration d'un projet Firebase. */
    data class FirebaseConfig(
        val appId: String,
        val projectId: String,
        val apiKey: String,
        val senderId: String
    )

    /** Normalise la configuration saisie ; `null` si une valeur est vide. */
    fun config(appId: String, projectId: String, apiKey: String, senderId: String): FirebaseConfig? {
        /**
         * The blank check runs on the raw values, so a value made only of spaces is rejected
         * rather than trimmed to empty.
         */
        if (listOf(appId, projectId, apiKey, senderId).any { it.isBlank() }) return null
        return FirebaseConfig(appId.trim(), projectId.trim(), apiKey.trim(), senderId.trim())
    }

    /** Le paquet est-il celui qui a été enregistré ? */
    fun firebasePackage(packageName: String, registered: String): Boolean =
        packageName == registered

    /** Seul `t` = `sync` déclenche une synchronisation ; tout le reste est ignoré. */
    fun action(data: Map<String, String>): Action =
        if (data["t"] == "sync") Action.SYNC else Action.IGNORE

    enum class Action { SYNC, IGNORE }

    /** Avec un push actif, la cadence ne descend pas sous une heure. */
    const val PUSHED_MINUTES = 60

    /**
     * Push only lowers how often polling is needed: a setting of 15 becomes 60 while push is
     * active, while 120 stays 120; without push the setting is returned unchanged.
     */
    fun pollMinutes(setting: Int, pushActive: Boolean): Int =
        if (pushActive) maxOf(setting, PUSHED_MINUTES) else setting

    /** Scelle le token et l'hôte (en minuscules) pour le seul relais. */
    fun sealForRelay(token: String, host: String, relayKey: String = RELAY_SIGNAL_KEY): JsonObject {
        val envelope = JsonObject()
        envelope.addProperty("t", token)
        // Only the sealed host is lowercased; sentKey uses the host exactly as given.
        envelope.addProperty("h", host.lowercase())
        return AccessKeys.seal(
            envelope.toString().toByteArray(Charsets.UTF_8),
            listOf("relais" to AudioEnvelope.unb64u(relayKey)),
            SIGNAL_REF
        )
    }

    /** Clé de ce qui a été envoyé : hôte, token et début de la clé du relais. */
    fun sentKey(host: String, token: String, relayKey: String = RELAY_SIGNAL_KEY): String =
        "$host|$token|${relayKey.take(8)}"

    /**
     * Renvoyer si le token a changé, ou si le dernier envoi a plus
     * d'une semaine.
     */
    const val WEEK_MS = 7L * 24 * 3_600_000

    /**
     * A null lastSent never equals the token, so a first send always happens; otherwise the same
     * token is resent only once more than 604,800,000 ms have passed.
     */
    fun resend(token: String, lastSent: String?, sentAt: Long, now: Long): Boolean =
        token != lastSent || now - sentAt > WEEK_MS

    /** Un envoi de moins d'une semaine compte comme actif. */
    fun active(sentAt: Long, now: Long): Boolean = sentAt > 0 && now - sentAt <= WEEK_MS

    /** Garder le token seulement si configuré, appairé et en mode instantané. */
    fun keepToken(configured: Boolean, paired: Boolean, box: Boolean, instant: Boolean): Boolean =
        configured && paired && instant
}
