/*
 * Holds immutable data shapes for members, their keys, access keys, previews and the account link,
 * with no shared state. AccessKey is the only type with logic: two flags it recomputes on every
 * read from its own fields.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.partage.PartageApi

/**
 * MembresApi has no members apart from these nested types, so it only groups them under one name.
 */
class MembresApi {

    /** Avatar d'un membre : initiales et couleur facultative. */
    data class Avatar(val initials: String, val color: String?)

    /** Une clé de chiffrement détenue par un membre. */
    data class Cle(
        val member: String,
        val name: String,
        val kid: String,
        val public: String,
        val fingerprint: String?,
        val texte: Boolean,
    )

    /** Une clé d'accès : ses ouvertures, son journal et les thèmes pour lesquels elle demande un contact. */
    data class AccessKey(
        val id: String,
        val nom: String,
        val public: String,
        val fingerprint: String,
        val status: String,
        val porteeScellee: JsonObject?,
        val ouvre: Map<String, Int>,
        val journal: List<String>,
        val superApp: Boolean = false,
        val politiquePerso: String? = null,
        /** Thèmes auxquels cette clé demande un contact. */
        val askThemes: List<String> = emptyList(),
        val askKnown: Boolean = false,
    ) {
        /**
         * Recomputed from askThemes on every read, so it always matches the list. With the default
         * empty list it is false.
         */
        val ask: Boolean
            get() = askThemes.isNotEmpty()
        /**
         * Case-sensitive exact match: "active" gives true, while "Active" or any other status
         * gives false.
         */
        val active: Boolean get() = status == "active"
    }

    /** Aperçu : disponibilité, version, motif éventuel, compteurs et contenu. */
    data class Apercu(
        val available: Boolean,
        val version: String,
        val reason: String?,
        val counts: PartageApi.Counts?,
        val doc: Contenu?,
    )

    /** Les clés d'accès et les politiques associées. */
    data class AccessKeys(
        val cles: List<AccessKey>,
        val politiques: List<Politique>,
    )

    /** Le lien externe du compte. */
    data class AccountLink(val url: String, val signedIn: Boolean)
}
