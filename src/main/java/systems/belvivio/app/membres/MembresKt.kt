/*
 * Holds the lookup from invitation states to display labels, resolved through t again on every
 * read.
 */
@file:JvmName("MembresKt")

package systems.belvivio.app.membres

import systems.belvivio.app.L.t

/**
 * Accepts three spellings of each state: the translated label, the French key and the English key,
 * all mapped to the translated label, except that an opened invitation maps to the literal ouverte
 * in both forms. Example: "sent", "envoyee" and t(membres_envoyee) all give t(membres_envoyee). An
 * unknown state yields null, and if a translated label equals a plain key, the later pair in mapOf
 * wins.
 */
val INVITATION_STATES: Map<String, String> get() = mapOf(t(systems.belvivio.app.R.string.membres_envoyee) to t(systems.belvivio.app.R.string.membres_envoyee), "envoyee" to t(systems.belvivio.app.R.string.membres_envoyee), "ouverte" to "ouverte", t(systems.belvivio.app.R.string.membres_acceptee) to t(systems.belvivio.app.R.string.membres_acceptee), "acceptee" to t(systems.belvivio.app.R.string.membres_acceptee), t(systems.belvivio.app.R.string.membres_expiree) to t(systems.belvivio.app.R.string.membres_expiree), "expiree" to t(systems.belvivio.app.R.string.membres_expiree), t(systems.belvivio.app.R.string.membres_remplacee) to t(systems.belvivio.app.R.string.membres_remplacee), "remplacee" to t(systems.belvivio.app.R.string.membres_remplacee), t(systems.belvivio.app.R.string.assistants_revoquee) to t(systems.belvivio.app.R.string.assistants_revoquee), "revoquee" to t(systems.belvivio.app.R.string.assistants_revoquee), t(systems.belvivio.app.R.string.membres_declinee) to t(systems.belvivio.app.R.string.membres_declinee), "declinee" to t(systems.belvivio.app.R.string.membres_declinee), "sent" to t(systems.belvivio.app.R.string.membres_envoyee), "opened" to "ouverte", "accepted" to t(systems.belvivio.app.R.string.membres_acceptee), "expired" to t(systems.belvivio.app.R.string.membres_expiree), "replaced" to t(systems.belvivio.app.R.string.membres_remplacee), "revoked" to t(systems.belvivio.app.R.string.assistants_revoquee), "declined" to t(systems.belvivio.app.R.string.membres_declinee))
