/*
 * Reads the correction log from the server, opens its sealed payload with this device's private
 * key, and writes changes back resealed for every reader the vault lists. read returns the decoded
 * document with the version it came with. update calls read, applies the caller's change, reseals
 * for the readers and PUTs with that version, retrying once on conflict. Each request builds a
 * fresh ServerApi from the current settings through api.
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.text.Charsets
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.notes.CoffreFlow

/** Full read-decrypt-change-reseal-write over the correction log. */
internal class CorrectionLogFlow(context: Context) {
    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)

    private fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    /**
     * Only a 200 reply whose body parses as a JSON object gives a value; any other status, a
     * missing body or a parse error gives null, so callers see all of them as one failed call.
     */
    private fun obj(raw: ServerApi.Raw): JsonObject? {
        if (raw.code != 200) return null
        val body = raw.body ?: return null
        return runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
    }

    data class Read(val doc: CorrectionLog.Doc, val version: String?)

    /** Null on no link or a failed read. An explicit null sealed slot is the genuine empty log. */
    fun read(): Read? {
        if (!settings.isConfigured) return null
        val json = obj(api().call("GET", PATH)) ?: return null
        /**
         * A missing or non-primitive version stays null, and update then sends it back as an
         * explicit JSON null.
         */
        val version = json.get("version")?.takeIf { it.isJsonPrimitive }?.asString
        val sealed = json.get("sealed")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return Read(CorrectionLog.Doc(), version)
        /**
         * A sealed slot labelled with any other ref is refused rather than opened.
         */
        if (sealed.getAsJsonObject("envelope")?.get("ref")?.asString != "corrections:log") return null
        val key = vault.privateKey() ?: return null
        return try {
            val plain = String(
                SealedText.plain(sealed, key), Charsets.UTF_8
            )
            Read(CorrectionLog.decode(plain), version)
        } catch (e: Throwable) {
            null
        } finally {
            // The key bytes are zeroed whether decryption succeeded or threw.
            key.fill(0)
        }
    }

    /**
     * Read, apply [change], re-seal to the audience and write back, twice at most. A stale
     * version answers 409. Another write landed meanwhile; re-read and reapply to what is there
     * now.
     */
    fun update(change: (CorrectionLog.Doc) -> CorrectionLog.Doc): CorrectionLog.Doc? {
        // At most two passes: a 409 ends the first pass and loops to re-read, while any other
        // non-200 reply or a second 409 returns null.
        repeat(2) {
            val read = read() ?: return null
            val next = change(read.doc)
            val audience = readers() ?: return null
            val bytes = CorrectionLog.encode(next).toByteArray(Charsets.UTF_8)
            // The limit applies to the UTF-8 bytes before sealing; above 122880 bytes the update
            // gives up without writing.
            if (bytes.size > MAX_BYTES) return null
            val body = JsonObject().apply {
                add("sealed", AccessKeys.seal(bytes, audience, "corrections:log"))
                read.version?.let { addProperty("version", it) } ?: add("version", JsonNull.INSTANCE)
            }
            val raw = api().call("PUT", PATH, body.toString())
            if (raw.code == 200) return next
            if (raw.code != 409) return null
        }
        return null
    }

    private fun readers(): List<Pair<String, ByteArray>>? {
        val vault = obj(api().call("GET", "/api/conclave/vault")) ?: return null
        // A vault reply without a keys array counts as a failure.
        vault.getAsJsonArray("keys") ?: return null
        return CoffreFlow(app).readers(vault)
    }

    companion object {
        /** Upper bound on the encoded log, in bytes. */
        const val MAX_BYTES = 120 * 1024
        const val PATH = "/api/conclave/vault/correction-log"
    }
}
