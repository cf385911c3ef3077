/*
 * Returns a copy of a Gestion with only the non-null arguments replacing conclave fields; when
 * conclave is null the copy keeps it null and the arguments are ignored.
 */
package systems.belvivio.app.gestion

/** Modifications de paramètres : on ne remplace que les champs fournis. */
object GestionEdits {

    fun edit(
        g: GestionApi.Gestion,
        name: String? = null,
        audioDays: Int? = null,
        lang: String? = null,
    ) = g.copy(
        conclave = g.conclave?.let { conclave ->
            conclave.copy(
                name = name ?: conclave.name,
                audioDays = audioDays ?: conclave.audioDays,
                lang = lang ?: conclave.lang,
            )
        }
    )
}
