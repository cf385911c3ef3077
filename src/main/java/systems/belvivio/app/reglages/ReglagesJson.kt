/*
 * Turns the settings JSON objects into the catalogue, tag, lexicon, pack and proposal models, and
 * writes a lexicon back out. Every read goes through private accessors whose receiver is a
 * nullable JsonObject. A missing parent block can therefore be passed straight down, and each
 * field under it takes its default. rawCatalogue builds its entries through tag and tagBase.
 * lexique calls lexicon once for each tier, whether personal, conclave, pack, base or global, and
 * calls packs for its pack list. Decoding a tag with "support" true adds that tag's id to
 * TagPalette.supportIds, so each decode writes into that shared set.
 */
package systems.belvivio.app.reglages

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.TagPalette

/** Tolerant JSON decoding of the settings payloads, one lenient item at a time.
 *  Every read goes through a typed accessor that returns null / emptyList / false on an
 *  unexpected type instead of throwing: a single off-shape field then blanks one value,
 *  or drops one entry, rather than failing the whole response. The Catalogue, one Tag
 *  and one shared Lexicon stay together in this file because they share these primitives
 *  and the personal/themed Lexicon JSON reuses [lexicon]. */
internal object ReglagesJson {

    /**
     * Reads a primitive as text, trims it, and treats an empty result as absent. Both "" and "  "
     * give null, and a number such as 5 comes back as "5".
     */
    private fun JsonObject?.str(k: String): String? =
        this?.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * Yields false for an absent or non-primitive value, so a caller cannot tell missing from
     * false. Where that difference matters, the code reads the element directly, as with
     * can_create, enabled_for_me and can_disable.
     */
    private fun JsonObject?.bool(k: String): Boolean =
        this?.get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
    /**
     * Only numeric primitives pass, so a quoted "3" gives null rather than 3.
     */
    private fun JsonObject?.int(k: String): Int? =
        this?.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
    /**
     * A value that is not an object gives null, and the other accessors accept null as their
     * receiver.
     */
    private fun JsonObject?.obj(k: String): JsonObject? = this?.get(k)?.takeIf { it.isJsonObject }?.asJsonObject
    /**
     * Keeps only primitive items, trimmed, and drops the empty ones: ["a", " ", 3, {}] gives ["a",
     * "3"]. Order and duplicates are kept.
     */
    private fun JsonObject?.list(k: String): List<String> =
        this?.get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull {
            if (it.isJsonPrimitive) it.asString.trim().takeIf { s -> s.isNotEmpty() } else null
        } ?: emptyList()
    /**
     * Items that are not objects are dropped. An absent key or a non-array value gives an empty
     * list.
     */
    private fun JsonObject?.objects(k: String): List<JsonObject> =
        this?.get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
            ?: emptyList()

    /** Raw decoding by [rawCatalogue], then sealed labels are opened with the phone key
     *  by [SensitiveThemes.openWithPhoneKey]. Keeping the two apart lets the opening step
     *  be tested on its own. */
    fun catalogue(root: JsonObject): Catalogue =
        SensitiveThemes.openWithPhoneKey(rawCatalogue(root))

    /** Raw decoding, and only that: the shape of the wire, nothing more. The keys of
     *  "enforcement" are kept as sent; a value that is not a primitive is replaced by the
     *  localized "api_venir" text. */
    fun rawCatalogue(root: JsonObject): Catalogue {
        // tag returns null for an entry without an id, so such an entry is left out of the list.
        val tags = root.objects("tags").mapNotNull { tag(it) }
        // If "enforcement" is absent or not an object, the result is an empty map.
        val enforcement = root.obj("enforcement")
            ?.entrySet()
            ?.associate { (k, v) -> k to (v.takeIf { it.isJsonPrimitive }?.asString ?: L.t(R.string.reglages_api_venir)) }
            ?: mapOf()
        // Base entries without an id are dropped.
        val bases = root.objects("bases").mapNotNull { tagBase(it) }
        // "general" is read raw rather than through str, so surrounding whitespace is kept and ""
        // stays "" instead of becoming null. canCreate falls back to can_edit only when can_create
        // is absent or not a primitive. An explicit can_create false therefore wins over can_edit
        // true.
        return Catalogue(
            tags = tags, enforcement = enforcement,
            canEdit = root.bool("can_edit"), seed = root.bool("seed"),
            protected = root.list("protected").toSet(),
            colors = root.list("colors"),
            general = root["general"].let { if (it != null && it.isJsonPrimitive) it.asString else null },
            generalAt = root.str("general_updated_at"),
            autoShare = root.obj("auto_share")?.let { AutoShare.setting(it) },
            bases = bases, canCreate = root["can_create"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: root.bool("can_edit"),
        )
    }

    /**
     * The id is required. The member count defaults to 0 when missing or non-numeric.
     */
    fun tagBase(o: JsonObject): TagBase? {
        val id = o.str("id") ?: return null
        return TagBase(id, o.str("name"), o.int("members") ?: 0, o.str("kind"))
    }

    /**
     * reco, access and post may be null. A tag without a "recognition" block still decodes, with
     * prompt "", version 1 and empty lists, instead of being dropped.
     */
    fun tag(o: JsonObject): Tag? {
        val id = o.str("id") ?: return null
        val reco = o.obj("recognition"); val access = o.obj("access"); val post = o.obj("post")
        // Defaults when a field is missing: label is the id, color "gris", visibility "all", mcp
        // "full". The prompt is read raw, so its whitespace survives, unlike the label.
        return Tag(
            id = id, label = o.str("label") ?: id, color = o.str("color") ?: "gris",
            recognition = Recognition(
                prompt = reco?.get("prompt")?.takeIf { it.isJsonPrimitive }?.asString ?: "",
                keywords = reco.list("keywords"), speakers = reco.list("speakers"), devices = reco.list("devices"),
                version = reco.int("version") ?: 1, updatedAt = reco.str("updated_at"),
                // History is optional: an item that is not an object disappears,
                // not the tab or the catalogue.
                history = reco.objects("history").map { r ->
                    RecognitionVersion(
                        version = r.int("version") ?: 1,
                        prompt = r["prompt"]?.takeIf { it.isJsonPrimitive }?.asString ?: "",
                        keywords = r.list("keywords"), speakers = r.list("speakers"),
                        updatedAt = r.str("updated_at"), by = r.str("by"),
                    )
                },
            ),
            access = TagAccess(
                visibility = access.str("visibility") ?: "all",
                mcp = access.str("mcp") ?: "full",
                lock = access.bool("lock"),
            ),
            post = TagPost(
                recapFormat = post.str("recap_format"), recapConsigne = post.str("recap_consigne"),
                pseudonymise = post.bool("pseudonymise"), retentionDays = post.int("retention_days"),
                noCloud = post.bool("no_cloud"),
                notify = post.list("notify"),
            ),
            parent = o.str("parent"),
            // Path fallback: a derived theme is shown with its chain even if the server omitted
            // `path`. `depth` is clamped at 0.
            path = o.str("path") ?: o.str("label") ?: id,
            depth = (o.int("depth") ?: 0).coerceAtLeast(0),
            // `null` when the wire omitted the block.
            conclaveTheme = o.obj("conclave_theme")?.let { t ->
                ConclaveTheme(
                    imposed = t.bool("imposed"),
                    inheritedFrom = t.str("inherited_from"),
                    enabledForMe = t["enabled_for_me"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true,
                    canDisable = t["can_disable"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: !t.bool("imposed"),
                )
            },
            locked = o.bool("locked"),
            // Sealed-label data is only read for a theme flagged `sensitive`.
            sensitive = if (o.bool("sensitive")) Sensitive(
                sealedLabel = o.obj("sealed_label"),
                missing = o.list("sealed_label_missing"),
                classified = o.bool("classified"),
                rekey = o.bool("sealed_label_rekey"),
            ) else null,
            base = o.obj("base")?.let { tagBase(it) },
            scope = if (o.str("scope") == "personal") "personal" else "conclave",
            mine = o.bool("mine"), ownerName = o.str("owner_name"),
            members = o.objects("members").mapNotNull {
                // A member entry without an id is dropped.
                val id = it.str("id") ?: return@mapNotNull null
                // A member's name falls back to its id.
                ThemeMember(id, it.str("name") ?: id)
            },
            // `null` when absent.
            canEditTag = o["can_edit"]?.takeIf { it.isJsonPrimitive }?.asBoolean,
            support = o.bool("support").also { if (it) TagPalette.supportIds.add(id) },
            sharing = ThemeSpaces.sharing(o.obj("sharing")),
            confidentialDefault = o.bool("confidential_default"),
            privateTheme = o.bool("private"),
        )
    }

    /**
     * A null argument yields a Lexicon with an empty description, empty lists and always false.
     * Callers get exactly this when the nested "lexicon" block is missing.
     */
    fun lexicon(o: JsonObject?): Lexicon = Lexicon(
        description = o.str("description") ?: "",
        people = o.list("people"), orgs = o.list("orgs"), terms = o.list("terms"),
        heard = o.objects("heard").mapNotNull {
            // A heard entry is kept only when both "as" and "means" are present and non-empty.
            val heard = it.str("as") ?: return@mapNotNull null
            val means = it.str("means") ?: return@mapNotNull null
            Heard(heard, means)
        },
        // Context axes, decoded robustly: a single off-shape field blanks one list,
        // not the catalogue (see the header above). Absent: emptyList.
        domains = o.list("domains"), projects = o.list("projects"),
        // Absent: false.
        always = o.bool("always"),
    )

    /** Writes the lexicon in the server's shape. "always" is not written. */
    fun toJson(l: Lexicon): JsonObject = JsonObject().apply {
        // The description is written as stored, including an empty string.
        addProperty("description", l.description)
        // Writes each list as a JSON array of strings. An empty list becomes [] rather than being
        // omitted.
        fun arr(name: String, items: List<String>) {
            add(name, JsonArray().also { array -> items.forEach { array.add(it) } })
        }
        arr("people", l.people); arr("orgs", l.orgs); arr("terms", l.terms)
        arr("domains", l.domains); arr("projects", l.projects)
        // Heard pairs use the same "as"/"means" keys that lexicon reads, so decoding this output
        // restores them. Entries with empty text would be dropped on that read.
        add("heard", JsonArray().also { array ->
            l.heard.forEach { h ->
                array.add(JsonObject().apply {
                    // The model's from field goes to the wire key "as".
                    addProperty("as", h.from); addProperty("means", h.means)
                })
            }
        })
    }

    /** Domain packs: shape {name,title,sector,description,enabled,count,lexicon}, robust
     *  like the rest: an entry without a name is dropped, a missing field blanks. The
     *  server's order is kept. */
    fun packs(root: JsonObject): List<Pack> = root.objects("packs").mapNotNull { p ->
        val lex = lexicon(p.obj("lexicon"))
        // The name is required, and the title falls back to the name. count falls back to the
        // nested lexicon's own count. For that reason lex is decoded first, even for an entry that
        // is then dropped.
        Pack(
            name = p.str("name") ?: return@mapNotNull null,
            title = p.str("title") ?: p.str("name") ?: return@mapNotNull null,
            sector = p.str("sector"), description = p.str("description") ?: "",
            enabled = p.bool("enabled"), count = p.int("count") ?: lex.count,
            lexicon = lex,
        )
    }

    /**
     * An absent "personal" block gives an empty lexicon, never null. base and global, by contrast,
     * stay null when absent.
     */
    fun lexique(root: JsonObject): Lexique = Lexique(
        personal = lexicon(root.obj("personal")),
        conclave = root.objects("conclave").mapNotNull { c ->
            val lex = lexicon(c.obj("lexicon"))
            // A conclave entry without a name is dropped. The description and count fall back to
            // those of its nested lexicon.
            NamedLexicon(
                name = c.str("name") ?: return@mapNotNull null,
                description = c.str("description") ?: lex.description,
                count = c.int("count") ?: lex.count,
                seed = c.bool("seed"),
                always = c.bool("always"),
                lexicon = lex,
            )
        },
        packs = packs(root),
        // Absent -> [].
        // Une entrée hors-shape vide une proposition, pas la file.
        proposals = root.objects("proposals").mapNotNull { c ->
            Proposal(
                id = c.str("id") ?: return@mapNotNull null,
                heard = Heard(
                    from = c.str("as") ?: return@mapNotNull null,
                    means = c.str("means") ?: return@mapNotNull null,
                ),
                by = c.str("by"), recording = c.str("recording_id"), at = c.str("at"),
            )
        },
        // Absent = false.
        canEditConclave = root.bool("can_edit_conclave"),
        // Socle : absent = null.
        base = root.obj("base")?.let { b ->
            val lex = lexicon(b.obj("lexicon"))
            // count falls back to the base lexicon's count. A themed entry without "count" gets 0,
            // not a figure taken from its lists. learned defaults to 0.
            BaseLexique(
                lexicon = lex,
                count = b.int("count") ?: lex.count,
                themed = b.objects("themed").mapNotNull { t ->
                    ThemedLexicon(
                        name = t.str("name") ?: return@mapNotNull null,
                        description = t.str("description") ?: "",
                        count = t.int("count") ?: 0,
                        domains = t.list("domains"),
                        projects = t.list("projects"),
                    )
                },
                learned = b.int("learned") ?: 0,
            )
        },
        // Étage global du serveur. Absent = null.
        global = root.obj("global")?.let { g ->
            val lex = lexicon(g.obj("lexicon"))
            // name defaults to "global", and title falls back to the name and then to "global". An
            // empty block still yields a usable tier.
            GlobalLexique(
                name = g.str("name") ?: "global",
                title = g.str("title") ?: g.str("name") ?: "global",
                description = g.str("description") ?: lex.description,
                count = g.int("count") ?: lex.count,
                canEdit = g.bool("can_edit"),
                lexicon = lex,
            )
        },
    )
}
