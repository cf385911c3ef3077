/*
 * Keeps the server's answers about session ids (known, deleted or unknown, plus titles) as an
 * immutable State snapshot. The snapshot is held in a volatile field and mirrored to a JSON file
 * in the app's files directory. `cached` loads the file once and then serves memory. `check`
 * queries the server, merges only the asked ids over the cached snapshot, replaces the memory copy
 * and rewrites the file. `Stored` turns Long map keys into strings for Gson and tolerates fields
 * absent from older files.
 */
package systems.belvivio.app.recordings

import android.content.Context
import com.google.gson.Gson
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ServerApi
import java.io.File

/** Кэш ответов сервера о сессиях: в памяти и в файле. */
object ServerSessions {

    /** Серверная правда по спрошенным сессиям. Неизменяемый снимок. */
    data class State(
        val known: Map<Long, String> = emptyMap(),
        val deleted: Set<Long> = emptySet(),
        val unknown: Set<Long> = emptySet(),
        val titles: Map<Long, String> = emptyMap(),
        /** Сессии, для которых заголовки уже запрашивали. */
        val titled: Set<Long> = emptySet(),
    ) {
        /**
         * False for ids never asked about; any one of the three answers counts.
         */
        fun checked(sid: Long): Boolean =
            sid in known || sid in deleted || sid in unknown

        /**
         * Сессия известна серверу, но заголовка нет и его для неё ещё не
         * запрашивали.
         */
        fun needsTitle(sid: Long): Boolean =
            sid in known && sid !in titles && sid !in titled
    }

    /**
     * The first call reads the file. A missing file, bad JSON or a non-numeric key gives an empty
     * State, which is cached too, so the file is not read again.
     */
    fun cached(context: Context): State {
        cache?.let { return it }
        val state = runCatching {
            val file = File(context.filesDir, FILE).takeIf { it.isFile } ?: return@runCatching null
            Gson().fromJson(file.readText(), Stored::class.java)?.toState()
        }.getOrNull() ?: State()
        cache = state
        return state
    }

    /**
     * Спросить сервер о сессиях, смержить с кэшем, сохранить и вернуть
     * результат. Пустой список — без запроса, просто кэш.
     * Не настроено или ошибка сервера → `null`.
     */
    fun check(context: Context, ids: Collection<Long>): State? {
        // An empty request needs neither settings nor network and always returns a non-null
        // snapshot.
        if (ids.isEmpty()) return cached(context)

        val settings = AppSettings(context)
        // On null returns the cache and file stay as they were.
        if (!settings.isConfigured) return null

        val answer = ServerApi(settings.baseUrl, settings.deviceToken).knownSessions(ids.toList())
        if (answer.error != null) return null

        // Goes through `cached`, so a cold start merges over the file contents rather than over an
        // empty state.
        val merged = merge(cached(context), ids.toSet(), answer)
        cache = merged
        // A write failure is ignored; memory already holds the merged state and is served until
        // the process restarts.
        runCatching {
            val file = File(context.filesDir, FILE)
            file.writeText(Gson().toJson(Stored.of(merged)))
        }
        return merged
    }

    /** Чистая функция: заменяет ответы по спрошенным сессиям новыми. */
    fun merge(
        before: State,
        asked: Set<Long>,
        answer: systems.belvivio.app.ServerApi.SessionsAnswer,
    ): State {
        // Example: known {1:a, 2:b}, asked {2, 3}, answer known {3:c}, deleted {2} give known
        // {1:a, 3:c}, deleted {2}. Ids not asked keep their earlier answers.
        val incomingTitles = answer.titles
        return State(
            known = before.known.filterKeys { it !in asked } + answer.known,
            deleted = (before.deleted - asked) + answer.deleted,
            unknown = (before.unknown - asked) + answer.unknown,
            titles = if (incomingTitles == null) before.titles
            else before.titles.filterKeys { it !in asked } + incomingTitles,
            // Заголовки пришли — все известные сессии считаем проверенными на
            // заголовок, даже если для какой-то из них его нет.
            titled = if (incomingTitles != null) (before.titled + answer.known.keys) else before.titled,
        )
    }

    /**
     * Each update replaces the whole snapshot, so readers on other threads see either the old
     * State or the new one, never a mix.
     */
    @Volatile
    private var cache: State? = null
    private const val FILE = "server-sessions.json"

    /** Формат файла: ключи карт — строки, заголовков в старом кэше может не быть. */
    private data class Stored(
        val known: Map<String, String>?,
        val deleted: List<Long>?,
        val unknown: List<Long>?,
        val titles: Map<String, String>? = null,
        val titled: List<Long>? = null,
    ) {
        /**
         * Non-numeric keys make toLong throw; `cached` catches this and falls back to an empty
         * State.
         */
        fun toState(): State = State(
            known = (known ?: emptyMap()).mapKeys { it.key.toLong() },
            deleted = (deleted ?: emptyList()).toSet(),
            unknown = (unknown ?: emptyList()).toSet(),
            titles = (titles ?: emptyMap()).mapKeys { it.key.toLong() },
            titled = (titled ?: emptyList()).toSet(),
        )

        companion object {
            fun of(state: State): Stored = Stored(
                known = state.known.mapKeys { it.key.toString() },
                deleted = state.deleted.toList(),
                unknown = state.unknown.toList(),
                titles = state.titles.mapKeys { it.key.toString() },
                titled = state.titled.toList(),
            )
        }
    }

}
