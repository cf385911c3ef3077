/*
 * Keeps the call vault's state. A single private SharedPreferences file holds confidential and
 * explicitly unmarked call identifiers, favourites, the biometric and "lock new calls" settings,
 * and a salted PIN hash with its failure counter. The unlock deadline is held in memory only.
 * isConfidential combines three sources: the marked set, text tags, and the lock-new timestamp
 * checked against the call's start time and the unmarked set; adopt and mark keep those two sets
 * in step. setPin must run before checkPin can succeed, and checkPin only reports a result, since
 * opening the window is a separate unlock call.
 */
package systems.belvivio.app.vault

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.SessionKeys

/**
 * Vault d'appel : appels confidentiels protégés par un PIN à 4 chiffres.
 *
 * La fenêtre de déverrouillage (5 min) vit entièrement EN MÉMOIRE : `unlockedUntil` s'efface au
 * recyclage du process. Marques, favoris, hash du PIN (sel aléatoire) et réglages sont persistés dans
 * des SharedPreferences privées.
 */
object Vault {
    /**
     * Every key below lives in this one file, and prefs always goes through applicationContext, so
     * callers passing any Context read the same store.
     */
    private const val PREFS = "conclave_vault"
    private const val KEY_MARKED = "confidential" // ensemble d'identifiants marqués (adoptés)
    /**
     * With lock-new active, a call started after the date counts as confidential unless its
     * identifier is here, so removing it from the marked set alone would not unprotect it.
     */
    private const val KEY_UNMARKED = "unmarked"   // démarqués EXPLICITEMENT
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_PIN_SALT = "pin_salt"

    /** Longueur du code d'accès, en chiffres. */
    const val PIN_LENGTH = 4
    /**
     * setPin and a successful checkPin always reset the failure count and the lock deadline
     * together.
     */
    private const val KEY_FAILS = "pin_fails"
    private const val KEY_LOCKED_UNTIL = "pin_locked_until"
    private const val KEY_PIN_EXPLAINED = "pin_explained"
    private const val KEY_FAVORITES = "favorites"
    /**
     * Stored as the strings "on" or "off"; any other or missing value reads back as UNSET, which
     * biometricAllowed treats as allowed.
     */
    private const val KEY_BIO = "biometric"
    /** Moment d'activation du Vault biométrique. */
    private const val KEY_BIO_AT = "biometric_at"
    /** Depuis quand les NOUVEAUX appels sont confidentiels d'office. 0 / absent = réglage inactif.
     *  Un appel est protégé s'il est DÉMARRÉ après cette date, sauf démarquage explicite. */
    private const val KEY_LOCK_NEW = "lock_new_since"

    /** Réglage biométrique persistant. */
    enum class Biometric { UNSET, ON, OFF }

    /** Identifiants marqués confidentiels. */
    fun marked(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_MARKED, emptySet()) ?: emptySet()

    /** Identifiants explicitement DÉmarqués. */
    private fun unmarked(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_UNMARKED, emptySet()) ?: emptySet()

    /** Au moins une étiquette, nettoyée et en minuscules, figure dans [TAGS]. */
    fun tagged(tags: Collection<String>): Boolean = tags.any { label ->
        val tag = label.trim().lowercase()
        // Normalising makes " Confidentiel " match, but the whole tag must match, so "très
        // confidentiel" does not.
        tag in TAGS
    }

    /**
     * Un appel est confidentiel s'il est marqué, s'il porte une étiquette de [TAGS], ou si le réglage
     * « nouveaux appels » est actif et qu'il a démarré après son activation sans avoir été démarqué.
     */
    fun isConfidential(
        context: Context,
        key: String?,
        tags: Collection<String> = emptyList(),
        startedAt: Long? = null
    ): Boolean = (key != null && key in marked(context))
        || tagged(tags)
        || (lockNewSince(context)?.let {
            // Depuis le réglage : protégé si DÉMARRÉ après la date, SAUF démarquage explicite de cet appel.
            // Sans identifiant ou sans `startedAt`, on reste PERMISSIF.
            key != null && startedAt != null && startedAt >= it && key !in unmarked(context)
        } ?: false)

    /** Instant depuis lequel les nouveaux sont protégés, ou `null` si le réglage est inactif. */
    fun lockNewSince(context: Context): Long? =
        prefs(context).getLong(KEY_LOCK_NEW, 0L).takeIf { it > 0L }

    /** Active/désactive le réglage : actif → tout ce qui démarre à partir de [now]. */
    fun setLockNew(context: Context, on: Boolean, now: Long = System.currentTimeMillis()) {
        // Zero is the off value that lockNewSince filters out with takeIf. Turning the setting on
        // again moves the start to the new now, so calls started between the old and new dates
        // stop being covered by this rule.
        prefs(context).edit().putLong(KEY_LOCK_NEW, if (on) now else 0L).apply()
    }

    /**
     * Adopte des identifiants comme confidentiels et lève leur démarquage explicite.
     * No-op s'ils sont déjà tous marqués.
     */
    fun adopt(context: Context, keys: Set<String>) {
        val current = marked(context)
        // This also returns early for an empty keys set. If only some keys are already marked, the
        // rest are added and every key in keys is still dropped from the unmarked set.
        if (current.containsAll(keys)) return // rien à adopter : on ne touche pas aux SharedPreferences
        prefs(context).edit()
            .putStringSet(KEY_MARKED, current + keys)
            // se « marquer » explicitement vaut adoption : on lève le démarquage explicite
            .putStringSet(KEY_UNMARKED, unmarked(context) - keys)
            .apply()
    }

    /** Marque ou démarque manuellement un appel. */
    fun mark(context: Context, key: String, confidential: Boolean) {
        // Both sets change together, so an identifier is never in both. Marking moves it into
        // marked and out of unmarked, and unmarking does the reverse.
        val approved = marked(context).toMutableSet().apply { if (confidential) add(key) else remove(key) }
        // Unmarking adds the key even if it was never marked, which exempts that call from the
        // lock-new rule.
        val denied = unmarked(context).toMutableSet().apply { if (confidential) remove(key) else add(key) }
        prefs(context).edit()
            .putStringSet(KEY_MARKED, approved)
            .putStringSet(KEY_UNMARKED, denied)
            .apply()
    }

    /**
     * Favoris, indépendants du coffre : marquer un favori ne rend pas un appel confidentiel.
     * L'ensemble est persisté dans les mêmes SharedPreferences que le reste du coffre.
     */
    fun favorites(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()

    /** L'identifiant est-il marqué favori ? */
    fun isFavorite(context: Context, key: String): Boolean = key in favorites(context)

    /** Marque/démarque un favori et persiste le changement. */
    fun setFavorite(context: Context, key: String, on: Boolean) {
        // The copy matters because SharedPreferences does not allow the set it returns to be
        // modified in place.
        val next = favorites(context).toMutableSet().apply { if (on) add(key) else remove(key) }
        prefs(context).edit().putStringSet(KEY_FAVORITES, next).apply()
    }

    /**
     * Le pop-up pédagogique « qu'est-ce que le PIN » a-t-il déjà été montré ? Indicateur PERSISTANT,
     * `false` par défaut (jamais montré).
     */
    fun pinExplained(context: Context): Boolean = prefs(context).getBoolean(KEY_PIN_EXPLAINED, false)

    /** Marque le pop-up pédagogique comme déjà montré (persistant). */
    fun setPinExplained(context: Context) {
        prefs(context).edit().putBoolean(KEY_PIN_EXPLAINED, true).apply()
    }

    /** Réglage biométrique courant. */
    fun biometric(context: Context): Biometric = when (prefs(context).getString(KEY_BIO, null)) {
        "on" -> Biometric.ON
        "off" -> Biometric.OFF
        else -> Biometric.UNSET
    }

    /**
     * Le Vault biométrique est-il autorisé ? Vrai sauf si l'utilisateur l'a explicitement désactivé
     * (`OFF`) ; `UNSET` compte comme autorisé.
     */
    fun biometricAllowed(context: Context): Boolean = biometric(context) != Biometric.OFF

    /**
     * Fixe la préférence persistée. Quand on l'ACTIVE, mémorise [now] (`biometric_at`) ; la désactiver
     * efface cet instant.
     */
    fun setBiometric(context: Context, on: Boolean, now: Long = System.currentTimeMillis()) {
        // The flag and its timestamp go through one editor, so they are applied together; off
        // stores 0, which biometricSince maps to null.
        prefs(context).edit()
            .putString(KEY_BIO, if (on) "on" else "off")
            .putLong(KEY_BIO_AT, if (on) now else 0L)
            .apply()
    }

    /** Instant d'activation du Vault biométrique, ou `null` s'il est désactivé. */
    fun biometricSince(context: Context): Long? =
        prefs(context).getLong(KEY_BIO_AT, 0L).takeIf { it > 0L }

    /** Instant jusqu'auquel la fenêtre de 5 min est ouverte (en mémoire, donc perdu au recyclage). */
    @Volatile
    private var unlockedUntil: Long = 0L

    /** Instant jusqu'auquel le Vault reste déverrouillé. */
    fun unlockedUntil(): Long = unlockedUntil

    /** Le Vault est-il déverrouillé à l'instant [now] (dans la fenêtre de 5 min) ? */
    fun isUnlocked(now: Long = System.currentTimeMillis()): Boolean = now < unlockedUntil

    /** Ouvre une fenêtre de 5 min à compter de [now]. */
    fun unlock(now: Long = System.currentTimeMillis()) {
        // Each call restarts the window rather than extending it. For example, now = 1_000_000
        // gives 1_300_000, and isUnlocked stays true through 1_299_999.
        unlockedUntil = now + WINDOW_MS
    }

    /** Verrouillage manuel : ferme la fenêtre ET efface les clés de session. */
    fun lock() {
        // Because the field is volatile, a lock on one thread is seen by isUnlocked on another.
        unlockedUntil = 0L
        SessionKeys.clear()
    }

    /** Un code d'accès a-t-il été défini ? */
    fun hasPin(context: Context): Boolean = prefs(context).contains(KEY_PIN_HASH)

    /** Définit (ou remplace) le code d'accès : sel aléatoire de 16 octets + [Pin.hash]. Réinitialise les échecs. */
    fun setPin(context: Context, pin: String) {
        require(validPin(pin)) { L.t(R.string.vault_code_chiffres, PIN_LENGTH) }
        // A fresh salt on every setPin means the same PIN stored twice yields different stored
        // hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Salt and hash are written in one edit so they always belong to the same PIN, and
        // clearing the failures gives the new PIN no inherited delay.
        prefs(context).edit()
            .putString(KEY_PIN_SALT, salt.b64())
            .putString(KEY_PIN_HASH, Pin.hash(pin, salt).b64())
            .putInt(KEY_FAILS, 0)
            .putLong(KEY_LOCKED_UNTIL, 0L)
            .apply()
    }

    /**
     * Vérifie le code d'accès : compare le hash du PIN saisi au hash stocké en temps constant
     * (`MessageDigest.isEqual`). Remet à zéro le compteur d'échecs en cas de succès, l'incrémente
     * sinon, avec le délai donné par [Pin.backoffMs].
     */
    fun checkPin(context: Context, pin: String, now: Long = System.currentTimeMillis()): Check {
        val p = prefs(context)
        val lockedUntil = p.getLong(KEY_LOCKED_UNTIL, 0L)
        // During a lockout the PIN is not compared and the counter does not grow. For example,
        // lockedUntil 60_000 and now 45_000 return Wait(15_000).
        if (now < lockedUntil) return Check.Wait(lockedUntil - now)

        // If no salt or hash is stored, the result is Wrong(0) and the counter is not touched.
        val salt = p.getString(KEY_PIN_SALT, null)?.unb64() ?: return Check.Wrong(0)
        val stored = p.getString(KEY_PIN_HASH, null)?.unb64() ?: return Check.Wrong(0)
        // validPin is checked first, so a malformed entry is never hashed, yet it still counts as
        // a failure below.
        val good = validPin(pin) && MessageDigest.isEqual(stored, Pin.hash(pin, salt))

        return if (good) {
            p.edit().putInt(KEY_FAILS, 0).putLong(KEY_LOCKED_UNTIL, 0L).apply()
            Check.Ok
        } else {
            // Unlike unlockedUntil, the count persists across process restarts. With 2 failures
            // stored, this attempt passes 3 to backoffMs.
            val fails = p.getInt(KEY_FAILS, 0) + 1
            val backoff = Pin.backoffMs(fails)
            // A backoff of 0 or less clears the deadline, so only a positive value blocks the next
            // attempt.
            p
                .edit()
                .putInt(KEY_FAILS, fails)
                .putLong(KEY_LOCKED_UNTIL, if (backoff > 0) now + backoff else 0L)
                .apply()
            // The same delay is returned so the caller can show it without reading the preferences
            // again.
            Check.Wrong(backoff)
        }
    }

    /** Résultat d'une vérification du PIN. */
    sealed class Check {
        /** PIN correct. */
        object Ok : Check()
        /** PIN incorrect. [waitMs] > 0 ⇒ délai à attendre avant la prochaine tentative. */
        data class Wrong(val waitMs: Long) : Check()
        /** Plus de tentatives tant que le délai de [waitMs] ms n'est pas écoulé. */
        data class Wait(val waitMs: Long) : Check()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * NO_WRAP keeps the encoded value on one line, and unb64 decodes with the same flag.
     */
    private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    private fun String.unb64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    /** Durée de la fenêtre pendant laquelle le Vault reste déverrouillé après saisie du PIN (5 min). */
    const val WINDOW_MS = 5L * 60 * 1000 // 5 min

    /** Marques textuelles assimilées à « confidentiel ». */
    val TAGS = setOf("confidentiel", "confidentielle", "confidential")

    /** Le PIN est exactement [PIN_LENGTH] chiffres. */
    fun validPin(pin: String): Boolean = pin.length == PIN_LENGTH && pin.all { it in '0'..'9' }
}
