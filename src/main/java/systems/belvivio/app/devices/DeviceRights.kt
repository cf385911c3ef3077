/*
 * Turns a session's platform string and scope list into short French text for device rows: a
 * device kind, one sentence on what the scopes allow, and where access is kept. `kind` classifies
 * the platform, and `kindLabel` and `may` both build on it. `line` joins `kindLabel`, a lowercased
 * `may` sentence and the last-seen text into a single row. Nothing is stored between calls.
 */
package systems.belvivio.app.devices

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Reads a session's platform and scopes back as plain text, no markup:
 * callers feed it straight into a native row.
 */
object DeviceRights {

    /** What the device is, read off its platform. */
    enum class Kind(val label: String) {
        PHONE(L.t(R.string.main_activity_telephone)),
        COMPUTER(L.t(R.string.add_device_activity_ordinateur)),
        ASSISTANT("Assistant"),
        OTHER(L.t(R.string.server_api_appareil)),
    }

    /**
     * Only the first word of the lowercased platform is matched, so "iOS 17" becomes "ios" and
     * gives PHONE. A null platform becomes "" and falls to the scope check.
     */
    fun kind(platform: String?, scopes: List<String> = emptyList()): Kind {
        return when ((platform ?: "").lowercase().substringBefore(' ')) {
            "android", "ios" -> Kind.PHONE
            "windows", "macos", "linux", "desktop", "pc", "mac" -> Kind.COMPUTER
            "assistant", "mcp", "agent" -> Kind.ASSISTANT
            // An unknown platform still counts as an assistant when it holds the mcp scope.
            else -> if ("mcp" in scopes) Kind.ASSISTANT else Kind.OTHER
        }
    }

    /** What to call the device: "Mac" for any mac platform, else its kind's label. */
    fun kindLabel(platform: String?, scopes: List<String> = emptyList()): String =
        if ((platform ?: "").lowercase().startsWith("mac")) "Mac"
        else kind(platform, scopes).label

    /**
     * A null `seen` is dropped by `listOfNotNull`, so the row then has only two parts separated by
     * " · ".
     */
    fun line(platform: String?, scopes: List<String>, seen: String?): String {
        val kind = kindLabel(platform, scopes)
        // A bare account-access phrase is swapped for its shorter row form.
        val words = may(platform, scopes).replaceFirstChar { it.lowercase() }
        // The prefix test runs after the first letter is lowercased, so it catches a sentence that
        // `may` returned capitalised.
        val does = if (words.startsWith("accès")) L.t(R.string.device_rights_acces_compte_son_membre_2) else words
        return listOfNotNull(kind, does, seen).joinToString(" · ")
    }

    /**
     * One sentence on what the scopes allow: the audio verbs, then the
     * conclave right, with [whose] naming the owner of the recordings.
     */
    fun may(platform: String?, scopes: List<String>, whose: String = "ses"): String {
        // An assistant returns this fixed sentence whatever scopes it holds.
        if (kind(platform, scopes) == Kind.ASSISTANT) return L.t(R.string.device_rights_lit_transcriptions_que_son_membre)

        val canWrite = "audio:write" in scopes
        // The verbs always come in this order, whatever the scope order. For example, audio:delete
        // and audio:write give "enregistre, supprime".
        val records = listOfNotNull(
            "enregistre".takeIf { canWrite },
            "lit".takeIf { "audio:read" in scopes },
            "supprime".takeIf { "audio:delete" in scopes },
        )

        // When both scopes are present, admin wins over update.
        val subject = when {
            "conclave:admin" in scopes -> L.t(R.string.device_rights_administre_conclave)
            "conclave:update" in scopes -> L.t(R.string.device_rights_met_jour_conclave)
            else -> null
        }

        // This stays null when no audio scope is held, and `whose` fills the resource's format
        // argument.
        val records_ = records.takeIf { it.isNotEmpty() }?.let { join(it) + L.t(R.string.device_rights_enregistrements, whose) }
        val clauses = listOfNotNull(records_, subject)

        // This fallback is reached only with no audio or conclave scope.
        if (clauses.isEmpty()) {
            return L.t(R.string.device_rights_acces_compte_son_membre)
        }

        // A verb list already joined with "et" takes a comma before the second clause.
        val sentence = when {
            // For example, write, read and admin give two verbs, so the text is "enregistre et lit
            // …, <admin clause>". A single verb joins the clauses with " et ".
            clauses.size == 2 && records.size > 1 -> "${clauses[0]}, ${clauses[1]}"
            else -> clauses.joinToString(" et ")
        }
        return sentence.replaceFirstChar { it.uppercase() }
    }

    /** "a", "a et b", "a, b et c". */
    private fun join(words: List<String>): String =
        if (words.size == 1) words[0]
        else words.dropLast(1).joinToString(", ") + " et " + words.last()

    /** Where the device's access is kept. */
    fun kept(encrypted: Boolean): String = if (encrypted) L.t(R.string.device_rights_acces_garde_chiffre_sur_ce)
        else L.t(R.string.device_rights_acces_garde_dans_stockage_prive)
}
