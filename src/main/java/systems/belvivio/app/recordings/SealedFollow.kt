package systems.belvivio.app.recordings

import android.content.Context
import java.io.UnsupportedEncodingException
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.FollowReplace
import systems.belvivio.app.recorder.RedactionFlow
import systems.belvivio.app.recorder.SealedCorrection
import systems.belvivio.app.reglages.ConclaveMemory
import systems.belvivio.app.ui.ErrorText

/**
 * La mémoire de correction scellée : les paires ouïe→graphie retenues par audio, le redit à
 * l'IA par le chemin scellé, les documents refaits, le recalage de la proposition en cours,
 * et le retrait de noms du lexique partagé.
 */
object SealedFollow {
    /** Combien de paires ouïe→graphie on garde par audio. */
    const val KEEP = 20

    /** Fichier de préférences des paires en mémoire, par audio, la plus récente en dernier. */
    private const val PAIRS = "sealed_follow_pairs"

    /** Les formats qu'on refait après une repasse. */
    val REDO_FORMATS = setOf("", "synthese", "decisions")

    /**
     * Parmi les documents périmés, ceux dont le format est dans [REDO_FORMATS], avec leur
     * format. Un document absent de [recaps] est ignoré.
     */
    fun docsToRedo(
        outdated: List<String>,
        recaps: List<ServerApi.Recap>,
    ): List<Pair<String, String>> =
        outdated.mapNotNull { id ->
            val recap = recaps.firstOrNull { it.id == id } ?: return@mapNotNull null
            val format = recap.format.orEmpty()
            (id to format).takeIf { format in REDO_FORMATS }
        }

    fun encode(pairs: List<FollowReplace.Pair>): String =
        com.google.gson.JsonArray().also { array ->
            pairs.forEach { p ->
                array.add(com.google.gson.JsonObject().apply {
                    addProperty("from", p.from); addProperty("", p.to)
                    if (p.exact) addProperty("exact", true)
                })
            }
        }.toString()

    fun decode(text: String?): List<FollowReplace.Pair> {
        if (text == null) return emptyList()
        return runCatching {
            com.google.gson.JsonParser.parseString(text).asJsonArray.map {
                val o = it.asJsonObject
                FollowReplace.Pair(
                    o["from"].asString, o[""].asString, o["exact"]?.asBoolean ?: false,
                )
            }
        }.getOrDefault(emptyList())
    }

    /** Retient les paires qu'une correction a formulées pour cet audio, bornées aux [KEEP]
     *  plus récentes. `synchronized` : deux lectures-modifications-écritures entrelacées
     *  perdraient une correction. */
    fun remember(context: Context, id: String, pairs: List<FollowReplace.Pair>) =
        synchronized(this) {
            val prefs = context.getSharedPreferences(PAIRS, Context.MODE_PRIVATE)
            val merged = (decode(prefs.getString(id, null)) + pairs).takeLast(KEEP)
            prefs.edit().putString(id, encode(merged)).apply()
        }

    /** Les paires en mémoire pour cet audio (défaut = aucune). */
    fun pairs(context: Context, id: String): List<FollowReplace.Pair> =
        decode(context.getSharedPreferences(PAIRS, Context.MODE_PRIVATE).getString(id, null))

    /** Oublie les paires de cet audio. */
    fun forget(context: Context, id: String) =
        synchronized(this) {
            context.getSharedPreferences(PAIRS, Context.MODE_PRIVATE).edit().remove(id).apply()
        }

    @Throws(UnsupportedEncodingException::class)
    private fun base(id: String) = "/api/audio/recordings/${java.net.URLEncoder.encode(id, "UTF-8").replace("+", "%20")}"

    /**
     * Redit à l'IA par le chemin scellé : d'abord le mémo (`follow`), puis chaque document à
     * refaire (voir [docsToRedo]). Retourne le message à montrer si le mémo a échoué, sinon null ;
     * un document pas refait n'est que journalisé.
     */
    @Throws(UnsupportedEncodingException::class)
    fun regenerate(
        context: Context,
        id: String,
        outdated: List<String>,
        recaps: List<ServerApi.Recap>,
    ): String? {
        val settings = AppSettings(context)
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val flow = RedactionFlow(context)
        // 1) Le mémo d'abord.
        val (memoText, memoError) = flow.handOver(id, "", null, "follow")
        if (memoText == null) return memoError
                ?: L.t(R.string.transcript_activity_texte_non_confie)
        val memo = api.call(
            "POST", "${base(id)}/follow/sealed",
            com.google.gson.JsonObject().apply {
                add("text", memoText)
                addProperty("asked", true)
            }.toString(),
        )
        if (memo.code != 202 && memo.code != 200) {
            return memo.errorBody?.let { ErrorText.server(memo.code, it) }
                ?: memo.error ?: L.t(R.string.direct_mode_conclave_injoignable)
        }
        // 2) Les documents qui valent la peine d'être refaits (voir docsToRedo).
        for ((docId, format) in docsToRedo(outdated, recaps)) {
            val (docText, docError) = flow.handOver(id, "", null, "document")
            if (docText == null) {
                systems.belvivio.app.AppLog.append(
                    "repasse scellée : document pas refait (${docError ?: "?"})",
                )
                continue
            }
            val code = api.call(
                "POST", "${base(id)}/recap/sealed",
                com.google.gson.JsonObject().apply {
                    addProperty("format", format); add("text", docText)
                    addProperty("redo", docId)
                }.toString(),
            )
            if (code.error != null) {
                systems.belvivio.app.AppLog.append(
                    "repasse scellée : document pas refait (${code.code})",
                )
            }
        }
        return null
    }

    /**
     * Recale la proposition en cours (titre et résumé) avec les paires en mémoire pour cet
     * audio. Les paires sont oubliées si le recalage a réussi. Faux s'il n'y avait rien à
     * recaler ou si le recalage a échoué.
     */
    @Throws(UnsupportedEncodingException::class)
    fun rebase(context: Context, id: String, mode: String): Boolean {
        val flow = RedactionFlow(context)
        val proposal = flow.followProposal(id) ?: return false
        val (title, summary) = proposal
        val pairs = pairs(context, id)
        val sealed = listOfNotNull(
            FollowReplace.apply(title, pairs)?.let { SealedCorrection.title(it) },
            FollowReplace.apply(summary, pairs)?.let { SealedCorrection.summary(it) },
        )
        if (sealed.isEmpty()) return false
        val error = flow.correct(
            id, mode, if (title != null) "title" else "summary", sealed,
            rebase = true,
        )
        if (error == null) {
            forget(context, id)
        } else {
            AppLog.append("repasse scellée : proposition pas recalée ($error)")
        }
        return error == null
    }

    /**
     * Ce qu'une repasse sûre apprend : (les noms plausibles côté graphie, sans doublon à la
     * casse près ; les paires ouïe→graphie dont la forme entendue diffère du nom).
     */
    fun learnedFrom(safe: FollowReplace.Safe): Pair<List<String>, List<Pair<String, String>>> {
        val names = mutableListOf<String>()
        val learned = mutableListOf<Pair<String, String>>()
        for (p in safe.pairs) {
            val name = SealedCorrection.plausibleName(p.to) ?: continue
            if (names.none { it.equals(name, ignoreCase = true) }) names.add(name)
            // Forme entendue : le nom plausible du `from`, sinon le `from` brut (jamais pour une paire exacte).
            val heard = SealedCorrection.plausibleName(p.from)
                ?: if (p.exact) null else p.from.trim()
            if (heard != null && !heard.equals(name, ignoreCase = true)) learned.add(heard to name)
        }
        return names to learned
    }

    /** Les noms qui ne sont pas encore dans le lexique lu ([CoffreLexiqueFlow.peek]) ; si le
     *  lexique ne se lit pas, la liste telle quelle. */
    fun fresh(context: Context, names: List<String>): List<String> {
        val current = runCatching { systems.belvivio.app.notes.CoffreLexiqueFlow(context).peek() }
            .getOrNull() ?: return names  // illisible : inchangé
        return names.filterNot { lexiconHas(current, it) }
    }

    /**
     * Le nom est-il déjà une entrée du lexique ? Chaque ligne, sans puce, est ramenée à sa forme
     * par CoffreLexique.heardOf, puis comparée après normalisation.
     */
    fun lexiconHas(text: String, name: String): Boolean {
        val want = ConclaveMemory.norm(name)
        return text.split('\n').any { line ->
            val form = line.removePrefix("- ").removePrefix("* ").removePrefix("").trim()
            val forme = systems.belvivio.app.notes.CoffreLexique.heardOf(form)?.first ?: form
            ConclaveMemory.norm(forme) == want
        }
    }

    /**
     * Retire [names] du lexique partagé s'il les contient encore, par lecture-modification-
     * écriture du bloc complet, en deux essais si l'écriture tombe sur un conflit (409). Faux si
     * le lexique est illisible ou si l'écriture échoue.
     */
    fun withdraw(context: Context, names: List<String>): Boolean {
        if (names.isEmpty()) return true
        val flow = systems.belvivio.app.notes.CoffreLexiqueFlow(context)
        repeat(2) {
            val initial = flow.load()
            // État inconnu : on n'y écrit pas.
            if (initial.error != null && initial.version == null && initial.text.isEmpty()) return false
            val cleaned = without(initial.text, names)
            if (cleaned == initial.text) return true  // rien à retirer
            val result = flow.put(cleaned, initial.version)
            if (result.first == 200) return true
            if (result.first != 409) return false
        }
        return false
    }

    /**
     * Le texte diminué des lignes dont le nom est dans [names]. Les en-têtes `#`, les lignes
     * vides et tout ce qui suit un en-tête contenant « consigne » restent.
     */
    fun without(text: String, names: List<String>): String {
        val want = names.map(ConclaveMemory::norm).toSet()
        var section = ""  // dernier en-tête vu
        val kept = text.split('\n').filter { raw ->
            if (raw.startsWith("#")) {
                section = raw.trimStart(*charArrayOf()).trim().lowercase()
                true
            } else if (section.contains("consigne") || raw.isBlank()) {
                true
            } else {
                val form = raw.removePrefix("- ").removePrefix("* ").removePrefix("").trim()
                val forme = systems.belvivio.app.notes.CoffreLexique.heardOf(form)?.first ?: form
                ConclaveMemory.norm(forme) !in want
            }
        }
        return ConclaveMemory.clean(kept.joinToString("\n"))
    }
}
