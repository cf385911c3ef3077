/*
 * Builds a template from a reading on the IO dispatcher and writes it only through the preview's
 * save callback. It then reports the outcome, or moves the saved template to the front of the
 * cached list.
 */
package systems.belvivio.app.notes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Enregistrer un document terminé comme MODÈLE : on reprend sa STRUCTURE sans jamais réécrire les valeurs
 * du PATIENT — le brouillon de clonage est donc VIDE ([CoffreTemplates.cloneDraft]). L'aperçu s'ouvre
 * pré-rempli avec ces champs vides : on y choisit le NOM et ajuste tout, puis ENREGISTRE — seul geste qui
 * l'écrit. Un refus est signalé par [fail].
 */
internal suspend fun CoffreFilesSection.saveAsTemplate(
    title: String,
    instruction: String,
    got: CoffreTemplates.Reading
) {
    val (template, error) = withContext(Dispatchers.IO) {
        try {
            var saved: CoffreTemplates.Template? = null
            val draft = uniqueTemplateName(CoffreTemplates.cloneDraft(got.reading))
            CoffreInput.showTemplatePreview(
                activity,
                L.t(R.string.coffre_input_importer_model_name, title),
                Crypter.Outcome.Ok(CoffreInput.Import(draft, instruction)),
                {},
                { kept ->
                    saved = CoffreTemplates.adoptReading(
                        got.kid,
                        got.jwe,
                        got.reading.copy(surchamp = kept.surchamp, template = kept.template)
                    )
                }
            )
            // The pair carries whatever saved holds once the preview call returns. A null there
            // ends in the generic not-saved message.
            saved to null
        } catch (e: BufferRefused) {
            Rituel.de(e)
            null to e.s(activity)
        } catch (e: NullPointerException) {
            Rituel.faute(e)
            null to null
        }
    }
    if (template == null) fail(error ?: L.t(R.string.coffre_files_section_modele_non_enregistre))
    else {
        NotesScreen.done(activity, L.t(R.string.coffre_files_section_modele_enregistre, template.name))
        // Prepends the template and drops any older entry with its id, so [A, B] saving B' gives
        // [B', A]. A null cache stays null.
        templates = templates?.copy(list = listOf(template) + (templates?.list ?: emptyList()).filter { it.id != template.id })
    }
}
