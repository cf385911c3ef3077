/*
 * Decodes the server's file-list JSON into Fichier records and turns them into display text:
 * sizes, origin labels and names tagged as restored. It also picks an upload content type from the
 * extension and checks whether bytes are text. parseListing calls parseFile for each object in
 * `files` and parseLimits for `limits`, and it drops malformed entries instead of failing.
 * deletions combines a string codec with deletionShown and withoutDeleted in a PersistedChanges
 * over the given store, so a deleted id stays hidden until the server stops listing it. ERASED and
 * KEPT are resolved once, when the object is first used, while BACKUPS is resolved on every read.
 */
package systems.belvivio.app.fichiers

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

/**
 * Fichiers : lecture des réponses du serveur, libellés d'affichage et
 * masquage local des suppressions.
 */
object Fichiers {

    const val KIND_DEPOSITED = "depose"
    const val KIND_RESTORED = "repersonnalise"

    /** Un fichier tel que le serveur le décrit. */
    data class Fichier(
        val id: String,
        val name: String,
        val bytes: Long,
        /** depose | repersonnalise. */
        val kind: String,
        val pseudonymised: Boolean,
        /** mcp (déposé par un assistant) ou autre (ajouté depuis l'application). */
        val via: String?,
        /** Libellé de l'accès ayant déposé (« clé … »), ou null. */
        val by: String?,
        val at: String?,
        /** Origine du fichier ; null si le champ est absent. */
        val source: String? = null,
    ) {
        /**
         * Only KIND_RESTORED counts as restored, so any other or unknown kind is treated like a
         * deposit here.
         */
        val restored: Boolean get() = kind == KIND_RESTORED
    }

    /** Quotas en Mo. */
    data class Limits(val maxFileMb: Int, val maxRecordingMb: Int)

    data class Listing(
        val files: List<Fichier>,
        val limits: Limits?,
        /** Ce que le serveur compte pour le quota. */
        val used: Long,
    )

    /**
     * decode returns null for blank stored text; encode stores the id unchanged.
     */
    private val codec = object : PersistedChanges.Codec<String> {
        override fun decode(text: String) = text.ifBlank { null }
        override fun encode(c: String) = c
    }

    /**
     * Returns null when the key is missing or its value is an object, an array or JSON null;
     * numbers and booleans come back in their string form.
     */
    private fun JsonObject.str(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Accepts only numeric primitives, so a quoted value such as "12" yields null rather than 12.
     */
    private fun JsonObject.num(k: String): Long? =
        get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong

    /**
     * Décode UNE entrée du tableau `files`. Une entrée sans id ou sans nom
     * est ignorée plutôt que de vider toute la liste. Sans `kind`, le
     * fichier est réputé déposé.
     */
    fun parseFile(o: JsonObject): Fichier? {
        val id = o.str("id") ?: return null
        val name = o.str("name") ?: return null
        val kind = o.str("kind") ?: KIND_DEPOSITED
        // A missing size becomes 0, which size() still shows as "1 Ko".
        val bytes = o.num("bytes") ?: 0
        // Repli : sans le champ, seul un dépôt est pseudonymisé.
        val pseudo = o.get("pseudonymised")
            ?.takeIf { it.isJsonPrimitive }?.asBoolean ?: (kind == KIND_DEPOSITED)
        // The arguments are positional and must follow the constructor order: id, name, bytes,
        // kind, pseudonymised, via, by, at, source.
        return Fichier(id, name, bytes, kind, pseudo,
            o.str("via"), o.str("by"), o.str("at"), o.str("source"))
    }

    /** Null si l'objet ou l'un des deux quotas manque. */
    fun parseLimits(o: JsonObject?): Limits? {
        if (o == null) return null
        val fileMb = o.num("max_file_mb") ?: return null
        val recMb = o.num("max_recording_mb") ?: return null
        // toInt keeps only the low 32 bits of each quota.
        return Limits(fileMb.toInt(), recMb.toInt())
    }

    /**
     * Une réponse de liste, tolérante : `files` absent → liste vide,
     * `limits` absent → null, `used` absent → 0.
     */
    fun parseListing(body: String): Listing {
        // asJsonObject throws if the body is not a JSON object, and parse errors reach the caller
        // unchanged.
        val root = JsonParser.parseString(body).asJsonObject
        // A files field that is absent, null or not an array gives an empty list, and elements
        // that are not objects are skipped.
        val array = root.get("files")?.takeIf { it.isJsonArray }?.asJsonArray
        val files = array?.mapNotNull { el ->
            if (el.isJsonObject) parseFile(el.asJsonObject) else null
        } ?: emptyList()
        val limitsObject = root.get("limits")
            ?.takeIf { it.isJsonObject }?.asJsonObject
        val limits = parseLimits(limitsObject)
        val used = root.num("used") ?: 0
        return Listing(files, limits, used)
    }

    /** Taille lisible en Ko / Mo (base 1024). */
    fun size(bytes: Long): String {
        // Below 1 MiB the size is rounded to whole Ko with a floor of 1, e.g. 1536 bytes gives
        // 1.5, which rounds to "2 Ko", and 0 bytes gives "1 Ko".
        val kib = 1024.0
        val mib = kib * kib
        if (bytes < mib) {
            val ko = Math.max(1L, Math.round(bytes / kib))
            return "$ko Ko"
        }
        // 3.02 MiB is within 0.05 of 3 and shows as "3 Mo", while 1.5 MiB shows one decimal in the
        // app locale, such as "1,5 Mo".
        val mio = bytes / mib
        val rounded = Math.round(mio)
        return if (Math.abs(mio - rounded) < 0.05) "$rounded Mo"
        else String.format(L.locale(), "%.1f Mo", mio)
    }

    /**
     * D'où vient le fichier : noms remis, déposé par un assistant (via mcp),
     * ou ajouté depuis l'application mobile.
     */
    fun origin(f: Fichier): String =
        if (f.restored) L.t(R.string.fichiers_noms_remis)
        else if (f.via == "mcp") {
            // "clé A" becomes "A", a label without the prefix is kept as is, and a null `by` falls
            // back to the generic assistant text.
            val label = f.by?.removePrefix("clé ")
            if (label != null) L.t(R.string.fichiers_depose_par, label)
            else L.t(R.string.fichiers_depose_par_assistant)
        } else {
            // Reached for any via other than "mcp", including null.
            L.t(R.string.fichiers_ajoute_depuis_lapplication_mobile)
        }

    /**
     * Le nom d'un fichier aux noms remis : la mention "(noms remis)" se
     * glisse avant une extension courte, sinon à la fin.
     */
    fun restoredName(name: String): String {
        val dot = name.lastIndexOf('.')
        // "rapport.pdf" becomes "rapport (noms remis).pdf". A leading dot (".env") or a suffix
        // longer than six characters counting the dot makes the tag go at the end.
        return if (dot > 0 && name.length - dot <= 6) {
            name.substring(0, dot) + " (noms remis)" + name.substring(dot)
        } else {
            "$name (noms remis)"
        }
    }

    /** Type de contenu à l'envoi, d'après l'extension. */
    fun mime(name: String): String =
        when (name.substringAfterLast('.', "").lowercase()) {
            "md" -> "text/markdown"
            "csv" -> "text/csv"
            "json" -> "application/json"
            "pdf" -> "application/pdf"
            else -> "text/plain"
        }

    /** Vrai si le contenu est de l'UTF-8 valide sans caractère NUL. */
    fun isText(bytes: ByteArray): Boolean {
        // An empty array counts as text.
        if (bytes.isEmpty()) return true
        return try {
            // A fresh decoder reports malformed or unmappable input by throwing, and the catch
            // turns that into false.
            val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
            text.none { it == '\u0000' }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * La suppression reste affichée tant que le serveur ne liste plus
     * l'entrée ; si elle réapparaît, on cesse de la masquer.
     */
    fun deletionShown(server: List<Fichier>, id: String): Boolean =
        server.none { it.id == id }

    /** L'état sans l'entrée supprimée, sans mutation. */
    fun withoutDeleted(state: List<Fichier>, id: String): List<Fichier> =
        state.filter { it.id != id }

    /** Le masquage des suppressions, persisté dans le store donné. */
    fun deletions(store: PersistedChanges.Store): PersistedChanges<List<Fichier>, String> =
        PersistedChanges(
            store,
            codec,
            ::deletionShown,
            ::withoutDeleted,
        )

    /** Ce qui disparaît au geste « Supprimer ». */
    val ERASED: List<String> get() = listOf(
        L.t(R.string.fichiers_fichier_sur_conclave_ses_acces),
        L.t(R.string.fichiers_sa_ligne_dans_mcp_votre),
    )

    /** Ce qui reste. */
    val KEPT: List<String> get() = listOf(
        L.t(R.string.fichiers_ce_que_lassistant_deja_lu),
        L.t(R.string.fichiers_copie_enregistree_sur_appareil),
    )

    /** Texte sur les sauvegardes, relu à chaque accès. */
    val BACKUPS: String
        get() = L.t(R.string.fichiers_sauvegarde_conclave_suit_sa_propre)
}
