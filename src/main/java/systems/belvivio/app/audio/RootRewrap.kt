/*
 * Decides on, then carries out, a rewrap of a member's recordings to the member's root key for one
 * pending reader kid. The kid is saved by pending and read back by pendingReader, which returns it
 * only for the same server base URL. plan compares it with the root that PeerKey.rootOf reports,
 * and returns a Plan only when the kid came from the right key of ours and differs from the root
 * kid. run passes that plan to TextCatchUp with the root as its only ServedAgent, lists recordings
 * for the reader and tags each post with it. It reports done only when the whole run completed.
 */
package systems.belvivio.app.audio

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.JsonObject

import java.security.GeneralSecurityException

import systems.belvivio.app.AppSettings
import systems.belvivio.audio.AudioEnvelope

/**
 * Rewraps recordings under the member's root key, for a reader recorded as
 * pending.
 */
object RootRewrap {

    /**
     * Decides whether a rewrap to the root is due, and for which kids.
     *
     * @param ownPublic our current public key, or null.
     * @param pinnedSign the pinned signing key, or null.  Must be null when the
     *        root is our own, and set when it is a peer's.
     * @param formerPublic our preceding public key, used when the root is our own.
     * @param pendingReader the kid recorded as pending, or null.
     */
    fun plan(
        member: String,
        keys: List<Approvals.Key>,
        ownPublic: String?,
        pinnedSign: String?,
        formerPublic: String?,
        pendingReader: String?,
    ): Plan? {
        // With no reader recorded as pending there is nothing to move, so no plan is made.
        if (pendingReader == null) return null
        val boundary = PeerKey.rootOf(member, keys, ownPublic, pinnedSign) ?: return null
        val ours = boundary.mine
        // Our own root needs no pin; someone else's needs one and must pass as a peer.
        if (ours && pinnedSign != null) return null
        if (!ours && (pinnedSign == null || !PeerKey.isPeer(member, keys, ownPublic, pinnedSign))) return null
        // Only from the key the reader was recorded under.
        if (kidOf(if (ours) formerPublic else ownPublic) != pendingReader) return null
        val rootKid = kidOf(boundary.public) ?: return null
        // When the reader already is the root there is nothing to rewrap.
        if (rootKid == pendingReader) return null
        return Plan(boundary.public, rootKid, pendingReader)
    }

    /**
     * Wraps every run for the root through [TextCatchUp], tagging each posted
     * recording with the reader.
     */
    @Throws(GeneralSecurityException::class)
    fun run(
        plan: Plan,
        member: String,
        openerPrivate: ByteArray,
        list: (id: String, reader: String) -> JsonObject,
        postRecording: (id: String, markers: JsonObject) -> Unit,
        postTag: (id: String, wrap: JsonObject) -> Unit,
    ): Outcome {
        // The root itself is the one agent to wrap for.
        val served = ServedAgent(member, plan.rootPublic, plan.rootKid, true)

        // Both are written by the list callback on each listing, so after the run they hold what
        // the last listing said.
        var left = 0
        var rooted = false
        val out = TextCatchUp.run(
            listOf(served), openerPrivate,
            { kid ->
                val resp = list(kid, plan.reader)
                if (resp.get("root")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) {
                    rooted = true
                    // A missing or non-primitive left counts as nothing left.
                    left = resp.get("left")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                    resp
                } else {
                    // Not served under the root: count work as left and offer no rows.
                    left = 1
                    JsonObject()
                }
            },
            { id, markers ->
                markers.addProperty("reader", plan.reader)
                postRecording(id, markers)
            },
            postTag,
        )
        // Done only once the root answered, nothing failed and nothing is left.
        return Outcome(out.wrapped, out.failed,
            done = rooted && out.failed == 0 && left <= 0)
    }

    data class Plan(val rootPublic: String, val rootKid: String, val reader: String)
    data class Outcome(val wrapped: Int, val failed: Int, val done: Boolean)

    /**
     * Any failure to decode or derive the kid yields null, so plan returns null instead of
     * throwing.
     */
    private fun kidOf(publicB64: String?): String? =
        publicB64?.let { runCatching { AudioEnvelope.kid(AudioEnvelope.unb64u(it)) }.getOrNull() }

    // ---- Persistence: the pending reader kid, scoped to the server it was recorded against.

    private const val PREFS = "reemballage_racine"
    private const val READER = "reader"
    private const val SERVER = "server"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stores the reader with the current base URL, so pendingReader ignores it once the app points
     * at another server.
     */
    fun pending(context: Context, reader: String) {
        prefs(context).edit().putString(READER, reader).putString(SERVER, AppSettings(context).baseUrl).apply()
    }

    /** The pending reader kid for THIS server, else null. */
    fun pendingReader(context: Context): String? {
        val p = prefs(context)
        val reader = p.getString(READER, null) ?: return null
        // Never act on a recording made against some other server.
        if (p.getString(SERVER, null) != AppSettings(context).baseUrl) return null
        return reader
    }

    fun clear(context: Context) {
        // Removes the reader and its server together, since the prefs file holds only these two
        // entries.
        prefs(context).edit().clear().apply()
    }
}
