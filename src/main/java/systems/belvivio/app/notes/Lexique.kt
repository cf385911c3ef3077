package systems.belvivio.app.notes

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.reglages.ConclaveMemory

// Lexique partagé : lecture de l'état serveur, édition du texte par rubriques et
// changements locaux en attente. La forme reprend celle du coffre (ConclaveMemory.Scope).
object Lexique {

    data class State(
        val scope: ConclaveMemory.Scope,
        val base: String,
        val kind: String,
        val name: String,
        val readers: String,
        val editors: String,
        val learns: Boolean,
        val themes: List<String>,
        val canPropose: Boolean,
        val proposals: List<Proposal>,
    ) {
        val text get() = scope.text
        val canEdit: Boolean get() = scope.canEdit
    }

    // Préfixe des bases de thème (« theme:<nom> »).
    const val THEME = "theme:"

    // Une proposition : son id, sa ligne et, s'il est connu, son auteur.
    data class Proposal(val id: String, val line: String, val by: String?)

    // Décode l'état d'un lexique ; les champs absents prennent leur valeur par défaut.
    fun state(o: JsonObject): State {
        fun str(k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString
        fun bool(k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }
            ?.let { runCatching { it.asBoolean }.getOrNull() } ?: false
        return State(
            scope = ConclaveMemory.scope(o),
            base = str("base").orEmpty(),
            kind = str("kind") ?: "theme",
            name = str("name").orEmpty(),
            readers = str("readers").orEmpty(),
            editors = str("editors").orEmpty(),
            learns = bool("learns"),
            themes = o.get("themes")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { p -> p.isJsonPrimitive }?.asString } ?: emptyList(),
            canPropose = bool("can_propose"),
            proposals = o.get("proposals")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { e ->
                    val p = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    fun s(k: String) = p.get(k)?.takeIf { it.isJsonPrimitive }?.asString
                    val id = s("") ?: return@mapNotNull null
                    // Sans « line », la ligne se compose du mot et de ce qu'il veut dire.
                    val line = s("line") ?: run {
                        val word = s("")
                        val means = s("means")
                        if (!word.isNullOrBlank() && !means.isNullOrBlank()) L.t(R.string.lexique_pas, means, word)
                        else null
                    } ?: return@mapNotNull null
                    Proposal(id, line, s(""))
                } ?: emptyList(),
        )
    }

    fun parse(json: String): State = state(JsonParser.parseString(json).asJsonObject.getAsJsonObject("lexicon"))

    // Base « theme:<nom> » → nom du thème, null si ce n'en est pas un.
    fun themeOf(base: String): String? = base.removePrefix(THEME).takeIf { base.startsWith(THEME) && it.isNotBlank() }

    // L'état peut être enveloppé sous « lexicon » ou à la racine ; une base vide prend
    // celle donnée.
    fun parseSpace(json: String, base: String): State {
        val o = JsonParser.parseString(json).asJsonObject
        return state(o.getAsJsonObject("lexicon") ?: o).let { if (it.base.isEmpty()) it.copy(base = base) else it }
    }

    // Découpe le texte en rubriques: la ligne « # Titre » en tête, les puces « - » /
    // « * » en entrées; ce qui précède la première rubrique vit sous « Entrées ».
    data class Section(val title: String, val lines: List<String>)

    fun sections(text: String): List<Section> {
        val out = mutableListOf<Section>()
        var title = L.t(R.string.lexique_entrees)
        val lines = mutableListOf<String>()
        fun flush() {
            if (lines.isNotEmpty()) out += Section(title, lines.toList())
            lines.clear()
        }
        for (raw in ConclaveMemory.lines(text)) {
            if (raw.startsWith("#")) {
                flush()
                title = raw.trimStart('#').trim().ifEmpty { L.t(R.string.lexique_entrees) }
            } else lines += raw.removePrefix("- ").removePrefix("* ").removePrefix("").trim()
        }
        flush()
        return out
    }

    // Ajoute une ligne en fin de rubrique — ou crée la rubrique en fin de texte.
    fun withLine(text: String, rubrique: String, line: String): String {
        val l = line.trim().split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
        if (l.isEmpty()) return ConclaveMemory.clean(text)
        val src = ConclaveMemory.clean(text).split('\n').toMutableList()
        if (src.size == 1 && src[0].isEmpty()) src.clear()
        val head = src.indexOfFirst { it.startsWith("#") &&
            it.trimStart('#').trim().equals(rubrique, ignoreCase = true) }
        if (head < 0) {
            val add = buildList { if (src.isNotEmpty()) add(""); add("# $rubrique"); add(l) }
            return ConclaveMemory.clean((src + add).joinToString("\n"))
        }
        var end = head + 1
        while (end < src.size && !src[end].startsWith("#")) end++
        while (end > head + 1 && src[end - 1].isEmpty()) end--
        src.add(end, l)
        return ConclaveMemory.clean(src.joinToString("\n"))
    }

    // L'inverse : retire la première ligne portant exactement ce texte, puce ou pas ;
    // les titres de rubrique ne sont jamais retirés.
    fun withoutLine(text: String, line: String): String {
        val l = line.trim()
        var done = false
        val kept = ConclaveMemory.clean(text).split('\n').filterNot { raw ->
            if (done || raw.startsWith("#")) return@filterNot false
            val core = raw.removePrefix("- ").removePrefix("* ").removePrefix("").trim()
            (core == l).also { if (it) done = true }
        }
        return ConclaveMemory.clean(kept.joinToString("\n"))
    }

    // La provenance du souvenir appris qui correspond à cette ligne, s'il y en a un.
    fun provenance(s: State, line: String): String? =
        s.scope.learned.find { ConclaveMemory.norm(it.name) == ConclaveMemory.norm(line) }?.provenance

    // Le souvenir appris derrière une ligne du lexique, null s'il n'y en a pas.
    fun learned(s: State, line: String): ConclaveMemory.Learned? =
        s.scope.learned.find { ConclaveMemory.norm(it.name) == ConclaveMemory.norm(line) }

    // Corps de la demande d'oubli : le nom, et la ligne si elle est donnée.
    fun forgetBody(name: String, line: String? = null): String = JsonObject().apply {
        addProperty("name", name); if (line != null) addProperty("line", line) }.toString()

    // La ligne de détail : les lecteurs (ou « lu par les transcriptions »), et
    // « enrichi par vos corrections » quand le lexique apprend.
    fun detail(s: State): String = listOf(
        s.readers.ifBlank { L.t(R.string.lexique_lu_par_transcriptions) },
        s.learns.takeIf { it }?.let { L.t(R.string.lexique_enrichi_par_vos_corrections) },
    ).filterNotNull().joinToString(", ")

    // Un changement local en attente pour une base : le texte, une proposition retirée
    // ou une ligne proposée.
    data class Sent(val base: String, val text: String?, val drop: String? = null, val propose: String? = null)

    // Une clé par changement : la base, puis la proposition retirée, la ligne proposée ou le texte.
    fun key(s: Sent): String = "lexicon:${s.base}:${s.drop?.let { "proposal:$it" }
        ?: s.propose?.let { "propose:${it.hashCode()}" } ?: "text"}"

    fun shown(server: State, s: Sent): Boolean =
        server.base != s.base ||
            ((s.text == null || ConclaveMemory.clean(server.text) == ConclaveMemory.clean(s.text)) &&
                (s.drop == null || server.proposals.none { it.id == s.drop }) &&
                (s.propose == null || server.proposals.any { it.line == s.propose }))

    // Projette un envoi en attente sur l'état serveur, seulement pour la base qu'il a
    // éditée et tant que le serveur ne le montre pas encore.
    fun applySent(server: State, s: Sent): State {
        if (server.base != s.base) return server
        if (shown(server, s)) return server
        var out = server
        if (s.text != null) out = out.copy(scope = out.scope.copy(text = ConclaveMemory.clean(s.text)))
        if (s.drop != null) out = out.copy(proposals = out.proposals.filterNot { it.id == s.drop })
        if (s.propose != null && out.proposals.none { it.line == s.propose })
            out = out.copy(proposals = out.proposals + Proposal("local", s.propose, null))
        return out
    }

    fun layer(store: PersistedChanges.Store) =
        PersistedChanges(store, codec, Lexique::shown, Lexique::applySent)

    fun store(ctx: Context): PersistedChanges.Store {
        val p = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)
        return object : PersistedChanges.Store {
            override fun read(): String? = p.getString("lexicon", null)
            override fun write(text: String?) = p.edit().apply {
                if (text == null) remove("lexicon") else putString("lexicon", text)
            }.apply()
        }
    }

    val codec = object : PersistedChanges.Codec<Sent> {
        override fun encode(v: Sent) = JsonObject().apply {
            addProperty("base", v.base); v.text?.let { addProperty("text", it) }
            v.drop?.let { addProperty("drop", it) }; v.propose?.let { addProperty("propose", it) }
        }.toString()
        override fun decode(text: String) = runCatching {
            val o = JsonParser.parseString(text).asJsonObject
            fun s(k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString
            Sent(o.get("base").asString, s("text"), s("drop"), s("propose"))
        }.getOrNull()
    }

    const val LINE_MAX = 160

    // Les rubriques par défaut.
    val RUBRIQUES = listOf(
        L.t(R.string.coffre_lexique_personnes),
        L.t(R.string.coffre_lexique_organisations),
        "Termes",
        L.t(R.string.coffre_lexique_souvent_mal_entendus),
        L.t(R.string.coffre_lexique_consignes),
    )
    val INSTRUCTIONS: String get() = L.t(R.string.coffre_lexique_consignes)

    // Libellé d'affichage uniquement : la rubrique des consignes s'affiche sous le
    // libellé de contexte, les autres telles quelles.
    fun label(rubrique: String): String = if (rubrique == INSTRUCTIONS)
        L.t(R.string.lexique_rubrique_contexte) else rubrique
}
