/*
 * Reads a licence catalogue from a bundled JSON asset and parses it into ordered sections of
 * components plus a shared map of licence texts. load reads the asset at most once per successful
 * parse, under a lock, and caches what the pure parse function returns; loaded only peeks at that
 * cache. Components refer to texts by key, which textOf resolves, and detail builds each
 * component's subtitle.
 */
package systems.belvivio.app.settings

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * The licence catalogue behind the licences screen, read from the bundled
 * `assets/licenses.json`. The reading order and the titles live in the DATA;
 * section titles are chosen by language with an English fallback.
 */
object Licenses {

    /** One per top-level reading-order group, in the DATA's order. */
    data class Section(
        val id: String,
        /** title BY LANGUAGE — [title] falls back to English, then id. */
        val titles: Map<String, String>,
        val components: List<Component>,
    ) {
        /**
         * The lookup tries the requested language, then "en", then the id; for example, titles
         * {"en":"Core"} asked for "de" gives "Core", and an empty map gives the id.
         */
        fun title(language: String): String =
            titles[language] ?: titles["en"] ?: id
    }

    data class Component(
        val name: String,
        val version: String,
        val license: String,
        val url: String,
        /** Key into [Catalog.texts]; empty when the component has none. */
        val text: String,
        val attribution: String,
    )

    /** The whole parsed catalogue. */
    data class Catalog(
        val sections: List<Section>,
        /** Licence texts by key, looked up through [textOf]. */
        val texts: Map<String, String>,
    ) {
        /** The text a component refers to, or null when it names none or the key is unknown. */
        fun textOf(c: Component): String? = if (c.text.isNotEmpty()) texts[c.text] else null
    }

    /** The bundled asset name. */
    const val ASSET = "licenses.json"

    /** Parsed once per process. */
    @Volatile
    private var cached: Catalog? = null

    /** Throws on unreadable/invalid assets. */
    @Throws(IOException::class, JSONException::class)
    fun load(context: Context): Catalog {
        // This fast path reads the volatile cache without taking the lock, and the second check
        // inside the lock stops two threads that both missed from each parsing the asset.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            // The use call closes the stream even when reading throws, and a failure leaves the
            // cache null, so the next call tries again.
            val doc = context.assets.open(ASSET).bufferedReader().use { it.readText() }
            // The cache is set only after parsing succeeds.
            return parse(doc).also { cached = it }
        }
    }

    /** Parsed cache WITHOUT loading — null until the first [load] has completed. */
    fun loaded(): Catalog? = cached

    /**
     * Parse the manifest text. Pure (unit-testable without a device); the order
     * is the DATA's. Throws [JSONException] on malformed input.
     */
    @Throws(JSONException::class)
    fun parse(doc: String): Catalog {
        val o = JSONObject(doc)
        // A missing "sections" array gives a length of 0 and so no sections, which means the !!
        // below runs only when the array exists.
        val secs = o.optJSONArray("sections")
        val sections = (0 until (secs?.length() ?: 0)).map { si ->
            val s = secs!!.getJSONObject(si)
            val tObj = s.optJSONObject("title")
            // Each key of the title object maps to its string value, and a missing title object
            // gives an empty map, so title() falls back to the id.
            val titles = tObj?.keys()?.asSequence()?.associateWith { k -> tObj.optString(k) }
                ?: emptyMap()
            val cs = s.optJSONArray("components")
            Section(
                id = s.optString("id"),
                titles = titles,
                components = (0 until (cs?.length() ?: 0)).map { ci ->
                    val c = cs!!.getJSONObject(ci)
                    // optString returns an empty string for an absent field, so a component
                    // without "text" gets null from textOf.
                    Component(
                        name = c.optString("name"),
                        version = c.optString("version"),
                        license = c.optString("license"),
                        url = c.optString("url"),
                        text = c.optString("text"),
                        attribution = c.optString("attribution"),
                    )
                },
            )
        }
        // A missing "texts" object gives an empty map, in which case textOf returns null for every
        // component.
        val texts = o.optJSONObject("texts")?.let { t ->
            t.keys().asSequence().associateWith { k -> t.optString(k) }
        } ?: emptyMap()
        return Catalog(sections, texts)
    }

    /**
     * The subtitle shown under a component's name: licence + version. Blank
     * parts drop out — never "MIT · ".
     */
    fun detail(c: Component): String =
        listOf(c.license, c.version).filter { it.isNotBlank() }.joinToString(" · ")
}
