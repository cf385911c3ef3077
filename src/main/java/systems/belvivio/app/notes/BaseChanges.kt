/*
 * Lets a base's auto-learning toggle be kept as a pending change until the server's list of bases
 * reflects it. A Learning names a base and the wanted state, and the codec turns it into JSON text
 * and back. withLearning lays it over a list of bases, and shown tells when the list already
 * carries it. learning hands all of these to PersistedChanges over a given store.
 */
package systems.belvivio.app.notes

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import systems.belvivio.app.PersistedChanges

object BaseChanges {

    data class Learning(val base: String, val on: Boolean)

    val learningCodec: PersistedChanges.Codec<Learning> = object : PersistedChanges.Codec<Learning> {
        /**
         * Example: Learning("b1", true) encodes as {"base":"b1","on":true}.
         */
        override fun encode(c: Learning): String = JsonObject().apply {
            addProperty("base", c.base)
            addProperty("on", c.on)
        }.toString()

        /**
         * A parse failure, a missing key or a wrong type makes decode return null; text lacking
         * "on" is one example.
         */
        override fun decode(text: String): Learning? = runCatching {
            val obj = JsonParser.parseString(text).asJsonObject
            Learning(base = obj["base"].asString, on = obj["on"].asBoolean)
        }.getOrNull()
    }

    /** The bases with [c] laid over theirs. */
    fun withLearning(list: List<Notes.Base>, c: Learning): List<Notes.Base> =
        list.map { if (it.id == c.base && it.autoLearning != null) it.copy(autoLearning = c.on) else it }

    /** True once [list] carries that state. A base absent from [list], or without auto-learning, counts as shown. */
    fun shown(list: List<Notes.Base>, c: Learning): Boolean =
        list.find { it.id == c.base }?.let { it.autoLearning == null || it.autoLearning == c.on } ?: true

    /** A [PersistedChanges] over [store] for auto-learning changes. */
    fun learning(store: PersistedChanges.Store) =
        PersistedChanges(store, learningCodec, ::shown, ::withLearning)
}
