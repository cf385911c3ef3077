/*
 * Holds the data shapes the app uses for server replies: a job's progress, a queue place, a raw
 * response, a recap's state, and the result of fetching recaps. Recap turns its status string and
 * flags into derived states that decide whether a recap can be shown.
 */
package systems.belvivio.app

class ServerApi {

    /** Progression d'un travail côté serveur. */
    data class Progress(
        val step: String,
        val pass: String? = null,
        val position: Int? = null,
        val total: Int? = null,
        val reason: String? = null,
    )

    /** Place dans la file. */
    data class QueuePlace(val position: Int, val total: Int, val priority: Boolean)

    /** Réponse brute d'une requête : le corps et/ou une erreur. */
    data class Raw(val body: String?, val error: String?, val code: Int, val errorBody: String? = null)

    /**
     * Only status is required; every other field defaults to null or false.
     */
    data class Recap(
        val status: String,
        val where: String? = null,
        val format: String? = null,
        val consigne: String? = null,
        val updatedAt: String? = null,
        val error: String? = null,
        val pages: Int? = null,
        val model: String? = null,
        /** Identifiant du recap. */
        val id: String? = null,
        val title: String? = null,
        val requestedAt: String? = null,
        val auto: Boolean = false,
        val updating: Boolean = false,
        val provisional: Boolean = false,
        val outdated: Boolean = false,
        val sealed: Boolean = false,
        val unread: Boolean = false,
    ) {
        /**
         * In readable, && binds tighter than ||, so an auto recap with pages shows while busy or
         * failed: status "running", auto true, pages 3 gives true.
         */
        val done get() = status == "done"
        /** Le recap existe déjà, même s'il s'actualise : on le montre. */
        val readable get() = done || auto && pages != null && (busy || status == "failed")
        val busy get() = status == "queued" || status == "running" || status == "attente_telephone"
        /**
         * A "waiting_deep" recap is neither busy nor done, so it is never readable.
         */
        val waiting get() = status == "waiting_deep"
    }

    /** Résultat d'une récupération : le recap, et si c'est un PDF, son contenu. */
    data class RecapFetch(
        val recap: Recap? = null,
        val pdf: ByteArray? = null,
        val error: String? = null,
        val recaps: List<Recap>? = null,
        val sealedText: Boolean = false,
        val notForThisPhone: Boolean = false,
    )

}
