/*
 * Keeps the applied colours in a volatile map that color reads on every lookup, filled by install
 * from the cached file and then checked again by a background thread that calls refresh with
 * download as the fetcher. Both paths pass raw bytes through verify, which yields a Bundle only
 * when every check succeeds, and apply swaps the map and serial as two separate writes. Only
 * refresh writes the cache file, and it never calls apply, so a newer download takes effect at the
 * next install rather than at once.
 */
package systems.belvivio.app.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

// Applies an Ed25519-signed colour bundle on top of the resource colours.
// The bundle is a JSON envelope holding a key id, a base64 `payload` and its
// base64 `signature`; it is verified against the keys embedded here, cached in
// filesDir and refreshed in the background at most once per [EVERY_MS].
//
// Checks, each rejecting the bundle before use:
//   * the envelope is at most [MAX_BYTES];
//   * the key id is one we hold and the signature verifies against it;
//   * the signed payload's `kind` and `version` match;
//   * its `serial` is not below the floor given to [verify];
//   * every colour parses as exactly 6 or 8 hex digits.
//
// Colours the bundle leaves out, and any failure, fall back to the resource
// colour through ContextCompat.getColor.
object SignedColors {

    // Minimum time between two refresh attempts.
    const val EVERY_MS = 6L * 3600_000

    /**
     * Shared-preferences file and key holding the time of the last refresh attempt, on the same
     * millisecond clock that install passes as now.
     */
    private const val PREFS = "signed_colors"
    private const val FETCHED_AT = "fetched_at"
    /**
     * Cache file name in filesDir; refresh writes a sibling with a .tmp suffix first and then
     * renames it over this one.
     */
    private const val FILE = "design-tokens.json"

    internal const val URL = "https://relay.tokens.example/design/tokens.json"

    // Upper bound for both the envelope and the download.
    internal const val MAX_BYTES = 64 * 1024

    /**
     * Required value of the signed payload's kind field; verify also demands version 1.
     */
    internal const val KIND = "conclave-design-tokens"

    // Key id -> raw 32-byte Ed25519 public key allowed to sign a bundle.
    internal var keys: Map<String, ByteArray> = mapOf(
        "design-2026-12" to b64("MhKs/ysnWOP2Q/WVH3z9hlwHrVYlDVbBE/TzvapCo+Y="),
    )

    /**
     * Resource id to shades for the applied bundle; apply and reset replace it as a whole and
     * never mutate it, so a reader sees either the old map or the new one.
     */
    @Volatile private var applied: Map<Int, Shades> = emptyMap()

    // Serial of the applied bundle; 0 when none is applied.
    @Volatile internal var serial: Long = 0

    // Disabled under Robolectric, where refresh is driven directly.
    internal var backgroundRefresh: Boolean = Build.FINGERPRINT != "robolectric"

    /**
     * A hash sign then exactly 6 or 8 hex digits; a 7-digit value such as #FFF0000 fails, so parse
     * can tell the two forms apart by string length alone.
     */
    private val HEX = Regex("""^#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$""")

    /**
     * Built on first download; the call timeout caps the whole request at 10 seconds.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Per-mode ARGB ints; a null mode makes color fall back to the resource colour in that mode.
     */
    data class Shades(val light: Int?, val dark: Int?)

    // A verified bundle: its signed serial and the colours by resource id.
    data class Bundle(val serial: Long, val colors: Map<Int, Shades>)

    // The bundle's colour for the current night mode, or the resource colour
    // when the bundle has none for this id or mode.
    fun color(context: Context, id: Int): Int {
        val shades = applied[id] ?: return ContextCompat.getColor(context, id)
        /**
         * Only the night bits of uiMode are compared, so both the undefined and the not-night
         * states pick the light shade.
         */
        val mode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return (if (mode == Configuration.UI_MODE_NIGHT_YES) shades.dark else shades.light)
            ?: ContextCompat.getColor(context, id)
    }

    // Applies the cached bundle, then refreshes it on a daemon thread.
    fun install(context: Context) {
        // The application context is kept because the refresh thread may outlive the caller's
        // context.
        val app = context.applicationContext
        // A missing or unreadable cache file just leaves the resource colours.
        val cached = runCatching {
            File(app.filesDir, FILE)
                .takeIf { it.isFile }
                ?.readBytes()
                ?.let { verify(it, floor = 0) }
        }.getOrNull()
        // An invalid cache leaves any previously applied bundle in place rather than resetting it.
        cached?.let(::apply)
        if (!backgroundRefresh) return
        // Exceptions from refresh are swallowed here; as a daemon, the thread does not keep the
        // process alive.
        Thread({
            runCatching { refresh(app, System.currentTimeMillis()) { download(it) } }
        }, "signed-colors").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The map is written before the serial, so a reader between the two writes can see the new
     * colours with the old serial.
     */
    internal fun apply(bundle: Bundle) {
        applied = bundle.colors
        serial = bundle.serial
    }

    internal fun reset() {
        applied = emptyMap()
        serial = 0
    }

    // Fetches at most once per [EVERY_MS]; the attempt time is recorded before
    // the request, so a failed fetch is not retried sooner. The download is
    // written only if it verifies with a serial not below the cached one, via a
    // temp-file rename. Returns whether the cache file was replaced.
    internal fun refresh(context: Context, now: Long, fetch: (String) -> ByteArray?): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: last attempt at T and now at T plus 5 h gives an elapsed inside 0 until 6 h, so
        // nothing is fetched; a negative elapsed, from a clock set back, falls outside the range
        // and fetches.
        val elapsed = now - prefs.getLong(FETCHED_AT, 0L)
        if (elapsed in 0 until EVERY_MS) return false
        prefs.edit().putLong(FETCHED_AT, now).apply()
        val bytes = fetch(URL) ?: return false
        val dir = context.filesDir
        val current = File(dir, FILE)
        // The floor is the serial of the current cache file if it still verifies; a missing or
        // invalid file gives 0, so any valid download is accepted.
        val floor = runCatching { verify(current.readBytes(), 0)?.serial }.getOrNull() ?: 0L
        // Equal serials pass, because verify rejects only serials below the floor.
        verify(bytes, floor) ?: return false
        val tmp = File(dir, "$FILE.tmp")
        tmp.writeBytes(bytes)
        // If the rename fails this returns false and the .tmp file stays until the next write
        // overwrites it.
        return tmp.renameTo(current)
    }

    // Returns null for every way of failing: oversized or malformed input,
    // unknown key id, bad signature, wrong kind/version or a serial below
    // [floor].
    fun verify(envelope: ByteArray, floor: Long): Bundle? = runCatching {
        // This return leaves verify directly because runCatching is inline.
        if (envelope.size > MAX_BYTES) return null
        val manifest = org.json.JSONObject(String(envelope, Charsets.UTF_8))
        // A missing field throws and also ends as null; an unknown key id returns null before any
        // signature work.
        val key = keys[manifest.getString("key")] ?: return@runCatching null
        val payload = b64(manifest.getString("payload"))
        val signer = Ed25519Signer()
        // False selects verification; the public key is read from offset 0 of the stored bytes.
        signer.init(false, Ed25519PublicKeyParameters(key, 0))
        signer.update(payload, 0, payload.size)
        if (!signer.verifySignature(b64(manifest.getString("signature")))) return@runCatching null

        // Every colour field is read from the signed payload bytes, never from the envelope.
        val doc = org.json.JSONObject(payload.toString(Charsets.UTF_8))
        if (doc.getString("kind") != KIND || doc.getInt("version") != 1) return@runCatching null
        val newSerial = doc.getLong("serial")
        if (newSerial < floor) return@runCatching null // older than the floor

        val block = doc.getJSONObject("colors")
        val out = HashMap<Int, Shades>()
        // Example: a known role with light "#112233" and no dark gives Shades(0xFF112233, null);
        // an entry where both shades fail parse is dropped.
        for (name in block.keys()) {
            val id = ColorTokens.ids[name] ?: continue // unknown roles are ignored
            val obj = block.optJSONObject(name) ?: continue
            val light = parse(obj.optString("light"))
            val dark = parse(obj.optString("dark"))
            if (light == null && dark == null) continue
            out[id] = Shades(light, dark)
        }
        Bundle(newSerial, out)
    }.getOrNull()

    // "#RRGGBB" (made opaque) or "#AARRGGBB"; anything else is null.
    internal fun parse(hex: String?): Int? {
        if (hex == null || !HEX.matches(hex)) return null
        // Example: #80112233 parses as Long 0x80112233 and toInt keeps the low 32 bits as a
        // negative Int; #112233 becomes 0x112233 and gets alpha 0xFF ORed in.
        val v = hex.substring(1).toLong(16).toInt()
        return if (hex.length == 7) (0xFF shl 24) or v else v
    }

    /**
     * Malformed base64 throws IllegalArgumentException, which verify's runCatching turns into
     * null.
     */
    private fun b64(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)

    // One streamed GET; null on an HTTP error, a missing body or a body larger
    // than [MAX_BYTES].
    internal fun download(url: String): ByteArray? = runCatching {
        // use closes the response on every path, including the early returns inside it.
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.byteStream() ?: return null
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8 * 1024)
            while (true) {
                val n = body.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // Checked after each chunk, so at most one 8 KiB buffer past MAX_BYTES is read
                // before giving up.
                if (out.size() > MAX_BYTES) return null
            }
            out.toByteArray()
        }
    }.getOrNull()
}
