/*
 * Supplies the localized wording for taking a person's voice-recognition consent in person, and
 * hashes a string with SHA-256. text builds the full document from the admin, conclave and
 * recording count. done joins its sentences around an optional duration.
 */
package systems.belvivio.app.voix

import java.security.MessageDigest
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Les textes du recueil d’accord « sur place », sur le téléphone de
 * l’organisateur, devant la personne.
 */
object OnTheSpot {
  /** Version de l’accord « sur place ». */
  const val VERSION = "accord-voix-sur-place-v1-2026-11-25"

  /** L’essentiel de l’accord, en résumé. */
  val SUMMARY: List<String> get() = listOf(
    L.t(R.string.invites_activity_qui_demande_pour_quel_conclave_2),
    L.t(R.string.invites_activity_quoi_sert_empreinte_combien_enregistreme),
    L.t(R.string.invites_activity_que_refuser_n_aucune_consequence_2),
    L.t(R.string.invites_activity_elle_coche_elle_meme_copie),
  )

  /**
   * Like SUMMARY, these getters resolve their string on every access.
   */
  val INTRO: String get() = L.t(R.string.invites_activity_pour_que_conclave_reconnaisse_autre_2)

  val ROW: String get() = L.t(R.string.invites_activity_recueillir_accord_participant)
  val ROW_DETAIL: String get() = L.t(R.string.invites_activity_sur_votre_telephone_devant_personne)
  val SAVING_DETAIL: String get() = L.t(R.string.invites_activity_enregistrement_son_accord_cours)
  val SAVING: String get() = L.t(R.string.coffre_lexique_activity_enregistrement_cours)
  val SHEET_SUBTITLE: String get() = L.t(R.string.invites_activity_personne_lira_texte_donnera_son)

  val CONTACT_NOTE: String get() = L.t(R.string.invites_activity_votre_adresse_figure_dans_texte)

  val CAUTION_GO: String get() = L.t(R.string.invites_activity_lui_donner_telephone)
  val CONSENT_SUBTITLE: String get() = L.t(R.string.invites_activity_lire_par_personne_elle_meme)
  fun consentTitle(name: String) = L.t(R.string.invites_activity_pour, name)
  fun checkbox(name: String) = L.t(R.string.invites_activity_je_ai_lu_ce_texte, name)
  fun copySubject(name: String) = L.t(R.string.invites_activity_votre_accord_pour_reconnaissance_votre, name)

  /**
   * A null seconds adds an empty middle, so only the two name sentences are joined. Otherwise the
   * duration sentence sits between them.
   */
  fun done(name: String, seconds: Int?) =
    L.t(R.string.invites_activity_conclave_reconnaitra, name) +
      (seconds?.let { L.t(R.string.invites_activity_voix_2, it) } ?: "") +
      L.t(R.string.invites_activity_pour_retirer_cet_accord_profils, name)

  /**
   * Le texte remis à la personne : qui demande, ce qui est calculé, à quoi
   * ça sert, où c’est gardé, combien de temps, ses droits et le contact.
   */
  fun text(
    name: String,
    contact: String,
    adminName: String?,
    adminEmail: String?,
    conclave: String?,
    recordings: Int,
  ): String {
    // Gives the name only, the email only in parentheses, or both as name (email). If both are
    // null or the result is blank, it falls back to the generic administrator label.
    val who = listOfNotNull(adminName, adminEmail?.let { "($it)" }).joinToString(" ")
      .ifBlank { L.t(R.string.invites_activity_administrateur_conclave) }
    // Only values above 1 use the plural string with the number. So 3 gives the plural form, while
    // 1 and 0 both give the singular one.
    val count = if (recordings > 1) L.t(R.string.admin_activity_enregistrements, recordings)
    else L.t(R.string.invites_activity_enregistrement)
    // The conclave, when present, is quoted with a leading space and otherwise omitted. The six
    // sections are separated by blank lines.
    return listOf(
      L.t(
        R.string.invites_activity_on_vous_demande_votre_accord,
        name,
        conclave?.let { " ${L.quote(it)}" } ?: "",
      ),
      L.t(R.string.invites_activity_ce_qui_est_calcule_empreinte, count),
      L.t(R.string.invites_activity_quoi_elle_sert_mettre_votre),
      L.t(R.string.invites_activity_ou_elle_est_gardee_sur),
      L.t(R.string.invites_activity_combien_temps_jusqu_ce_que),
      L.t(R.string.invites_activity_vos_droits_refuser_n_aucune, contact, who),
    ).joinToString("\n\n")
  }

  /**
   * Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned, so the
   * result is always 64 characters.
   */
  fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
}
