/*
 * Turns failed key uploads into a verdict for the user, and remembers consecutive failures for
 * each upload kind in private shared preferences. failed and succeeded write or clear a kind's
 * entries under the keys "<id>.n", ".s", ".cause", ".at" and ".v". banner reads them back to pick
 * the verdict of the most recent kind that has failed often enough, and words turns that verdict
 * into text. Both writers compare banner before and after their write; when it changes, they post
 * a notification to the listeners registered with listen.
 */
package systems.belvivio.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.RecorderUploadException

/** Verdict sur un echec d'envoi de cles, vu de l'utilisateur. */
object KeyUploads {

    /**
     * The id prefixes every preference key of a kind, so changing an id leaves the counts stored
     * under the old one unread.
     */
    enum class Kind(val id: String) {
        MEMBER("membre"),
        TEXT("texte"),
        APPROVAL("approbation"),
        LEVEL5("niveau5");
    }

    /**
     * failed stores this id and banner matches it back; a stored id that matches no value is read
     * as RETRY.
     */
    enum class Cause(val id: String) {
        UPDATE("maj"),
        RETRY("reessayer"),
        ADMIN("admin"),
        CONCLAVE("conclave");
    }

    private const val PREFS = "cles_envois"

    /** Le conclave a proteste en termes de version, pas en termes d'etat. */
    private val CONCLAVE_TOO_OLD = listOf(
        "version plus r\u00e9cente du conclave",
        "newer version of the conclave",
        "unknown_route",
    )

    /** Version embarquee. */
    internal var version: String = "481"

    /** Le verdict sur un code renvoye par le conclave. */
    fun cause(code: Int, error: String? = null): Cause {
        // 426 is tested first, so it never reaches the 4xx branch.
        if (code == 426) return Cause.UPDATE
        // A null message becomes empty, and lowercasing makes the lowercase markers match
        // regardless of case: 403 with "Unknown_Route" gives CONCLAVE, while 403 with "forbidden"
        // gives ADMIN.
        val answer = (error ?: "").lowercase()
        return when {
            // 408 and 429 fall to RETRY, like 5xx, 0 and any other code outside 400..499.
            code in 400..499 && code != 408 && code != 429 ->
                if (code == 404 || CONCLAVE_TOO_OLD.any { it in answer }) Cause.CONCLAVE else Cause.ADMIN
            else -> Cause.RETRY
        }
    }

    /** Le code d'un echec rattache a cet envoi, 0 s'il ne repond pas. */
    fun codeOf(error: Throwable): Int =
        (error as? RecorderUploadException)?.code ?: 0

    /** Le texte a afficher pour un verdict. */
    fun words(cause: Cause): String = when (cause) {
        Cause.UPDATE -> L.t(R.string.key_uploads_update)
        Cause.RETRY -> L.t(R.string.key_uploads_retry)
        Cause.ADMIN -> L.t(R.string.key_uploads_admin)
        Cause.CONCLAVE -> L.t(R.string.key_uploads_conclave)
    }

    /** L'echec compte-t-il contre le fournisseur ? */
    fun counts(code: Int): Boolean = code != 0

    /**
     * Every method reads the same file through the application context, whatever context the
     * caller passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Echecs consecutifs de [kind]. */
    fun failures(context: Context, kind: Kind): Int =
        prefs(context).getInt("${kind.id}.n", 0)

    /**
     * Un envoi a echoue. Un echec sans code n'est pas compte, il est
     * seulement note dans le journal.
     *
     * Rien n'est compte quand le conclave est surcharge.
     */
    fun failed(context: Context, kind: Kind, code: Int, error: String? = null) {
        // While ConclaveTarget.overridden is set, nothing is recorded and no listener is notified.
        if (systems.belvivio.app.ConclaveTarget.overridden) return
        // codeOf gives code 0 for any throwable other than RecorderUploadException; such a failure
        // is only logged and leaves the count and banner untouched.
        if (!counts(code)) {
            AppLog.append("Cl\u00e9s : envoi ${kind.id} sans r\u00e9ponse, repris \u00e0 la lecture suivante")
            return
        }
        // Reading banner before the write lets listeners be notified only when the shown verdict
        // changes, not on every failure.
        val before = banner(context)
        val store = prefs(context)
        // The count starts from 0 when absent. The cause is derived now from the current error
        // text and stored with the code, time and version, so banner can later rank kinds and
        // discard stale UPDATE verdicts.
        val failures = store.getInt("${kind.id}.n", 0) + 1
        // commit writes synchronously, so the banner read just after sees the new values.
        store.edit()
            .putInt("${kind.id}.n", failures)
            .putInt("${kind.id}.s", code)
            .putString("${kind.id}.cause", cause(code, error).id)
            .putLong("${kind.id}.at", System.currentTimeMillis())
            .putString("${kind.id}.v", version)
            .commit()
        if (banner(context) != before) changed()
    }

    /** Un envoi a abouti : les echecs notes pour la famille sont effaces. */
    fun succeeded(context: Context, kind: Kind) {
        if (systems.belvivio.app.ConclaveTarget.overridden) return
        val store = prefs(context)
        // A kind with no recorded failure returns here, skipping two banner reads and a write.
        if (!store.contains("${kind.id}.n")) return
        val before = banner(context)
        store.edit()
            .remove("${kind.id}.n")
            .remove("${kind.id}.cause")
            .remove("${kind.id}.at")
            .remove("${kind.id}.v")
            .remove("${kind.id}.s")
            .commit()
        if (banner(context) != before) changed()
    }

    /** Ce qu'il faut dire, d'apres la famille en echec la plus recente, ou null. */
    fun banner(context: Context): Cause? {
        val store = prefs(context)
        // Only kinds with at least SHOWN_AFTER failures and a nonzero stored code qualify, and the
        // latest ".at" among them wins. For example, MEMBER at 2 failures and TEXT at 3, with TEXT
        // failing later, gives TEXT's cause; MEMBER alone at 1 failure gives null.
        val kind = Kind.values()
            .filter {
                store.getInt("${it.id}.n", 0) >= SHOWN_AFTER &&
                    store.getInt("${it.id}.s", 0) != 0
            }
            .maxByOrNull { store.getLong("${it.id}.at", 0L) }
            ?: return null
        val cause = Cause.values()
            .firstOrNull { it.id == store.getString("${kind.id}.cause", null) }
            ?: Cause.RETRY
        // Une mise a jour demandee sous une autre version ne vaut plus.
        return if (cause == Cause.UPDATE && store.getString("${kind.id}.v", null) != version)
            // Two 426 failures recorded under the current version show UPDATE only until version
            // changes; after that they show RETRY until a new failure rewrites ".v".
            Cause.RETRY else cause
    }

    /** Nombre d'echecs a partir duquel le bandeau s'affiche. */
    const val SHOWN_AFTER = 2

    // --- changement de bandeau, pour un ecran deja ouvert ----------------------

    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * lazy, so the Handler is created on the first notification.
     */
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Duplicates are detected by equality, so unlisten must receive the same lambda instance that
     * was registered.
     */
    fun listen(listener: () -> Unit) { listeners.addIfAbsent(listener) }
    fun unlisten(listener: () -> Unit) { listeners.remove(listener) }

    private fun changed() {
        // Listeners always run on the main thread, whatever thread called failed or succeeded. The
        // copy-on-write list lets a listener listen or unlisten during the loop.
        main.post {
            for (listener in listeners) {
                runCatching { listener() } // un ecouteur qui echoue n'empeche pas les autres
            }
        }
    }
}
