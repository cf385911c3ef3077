/*
 * Flattens a server version JSON into search text by walking the whole tree and keeping only
 * string values under the whitelisted keys. It also builds a fingerprint of finished versions, so
 * two fingerprints differ when any finished version's content or mode set differs.
 */
package systems.belvivio.app.recordings

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import systems.belvivio.app.ServerApi

/**
 * Плоский текст серверного JSON версии для поиска.
 *
 * Ключ может быть на любом уровне, поэтому обходим всё дерево и берём только
 * строковые значения известных ТЕКСТОВЫХ ключей. Остальные строки (например,
 * идентификаторы) в текст не попадают. Явный whitelist вместо эвристики.
 */
object SearchText {

    /** Ключи, значения которых считаются текстом для поиска. */
    private val KEYS = setOf("text", "summary", "summary_short")

    /**
     * Any parse failure yields an empty string instead of throwing; numbers or booleans under a
     * text key are skipped.
     */
    fun of(json: String): String = runCatching {
        val out = StringBuilder()
        fun walk(e: JsonElement, key: String?) {
            when {
                e.isJsonObject -> e.asJsonObject.entrySet().forEach { walk(it.value, it.key) }
                // Array elements inherit the enclosing key, so a list of strings under "text" is
                // collected, while nested objects switch to their own entry keys.
                e.isJsonArray -> e.asJsonArray.forEach { walk(it, key) }
                e.isJsonPrimitive && e.asJsonPrimitive.isString ->
                    // Whitelist: берём ТОЛЬКО значение текстового ключа, не любую строку.
                    if (key in KEYS) out.append(e.asString).append(' ')
            }
        }
        walk(JsonParser.parseString(json), null)
        out.toString().trim()
    }.getOrDefault("")

    /**
     * Отпечаток готовых версий сервера: для каждой `mode` и `plain_sha256`,
     * а если его нет — `updated_at`. Версии отсортированы по `mode`.
     */
    fun signature(versions: List<ServerApi.Version>): String {
        // Example: done versions a (no sha, updatedAt t) and b (sha x) give "a:t,b:x" whatever the
        // input order; when both are null the entry is just "a:".
        return versions.filter { it.done }.sortedBy { it.mode }
            .joinToString(",") { "${it.mode}:${it.plainSha256 ?: it.updatedAt ?: ""}" }
    }
}
