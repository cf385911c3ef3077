/*
 * Parses a server checklist response into typed items and answers the home screen's display
 * questions about it. parse keeps only items with a known id and location, sorts them by ORDER,
 * and passes any server path through safePath. The resulting Checklist is then queried for
 * visibility, per-row badges, the post-confirm Bar and the next panel deep link. All state lives
 * in the immutable data classes that parse returns.
 */
package systems.belvivio.app.home

import com.google.gson.JsonParser

/** The setup checklist surfaced on the home screen.
 *
 *  Every field of the response is read as a plain JSON value. Items
 *  with an id outside [ORDER] or an unknown `where` are dropped; a
 *  server-suggested `path` is kept only when [safePath] accepts it. */
object SetupChecklist {

    /** The item ids this build renders, in display order. */
    val ORDER: List<String> = listOf(
        "recovery_kit",
        "invite_members",
        "add_device",
        "backups",
        "second_factor",
        "name_logo",
        "sso",
    )

    /** Parses a checklist response; null unless the status is 200 and
     *  the body is a JSON object carrying an `items` array. When the
     *  server sends no `done` flag, the list counts as done once every
     *  required item is done. */
    fun parse(code: Int, body: String?): Checklist? {
        if (code != 200) return null
        // A null body makes the !! throw and a non-object makes asJsonObject throw; runCatching
        // turns both into a null result.
        val obj = runCatching { JsonParser.parseString(body!!).asJsonObject }.getOrNull() ?: return null
        val array = obj.get("items")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        val items = array.mapNotNull { element ->
            val entry = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // An id not in ORDER drops the item, but a repeated id is kept, so item() will return
            // the first occurrence after sorting.
            val id = entry.get("id")?.takeIf { it.isJsonPrimitive }?.asString
                ?.takeIf { it in ORDER } ?: return@mapNotNull null
            // A missing or unrecognised where drops the whole item rather than defaulting it.
            val where = when (entry.get("where")?.takeIf { it.isJsonPrimitive }?.asString) {
                "app" -> Where.APP
                "panel" -> Where.PANEL
                else -> return@mapNotNull null
            }
            // A rejected or absent path does not drop the item; it only leaves path null, which
            // later excludes the item from nextPanel.
            val path = entry.get("path")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { safePath(it) }
            // Any state other than the exact string "done", including an absent one, counts as not
            // done.
            val done = entry.get("state")?.takeIf { it.isJsonPrimitive }?.asString == "done"
            val optional = entry.get("optional")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
            Item(id, where, done, path, optional)
        }.sortedBy { ORDER.indexOf(it.id) }
        // A server-sent done flag wins over the computed value. An empty items list makes all()
        // true, so the list counts as done and shown stays false.
        val done = obj.get("done")?.takeIf { it.isJsonPrimitive }?.asBoolean
            ?: items.all { it.done || it.optional }
        return Checklist(items, done)
    }

    /** Accepts only a same-origin absolute path: refuses protocol-relative
     *  paths, the login route, whitespace, backslashes and anything that
     *  looks like an absolute URL. */
    fun safePath(p: String): Boolean =
        p.startsWith("/") && !p.startsWith("//") && !p.startsWith("/login") &&
            p.none { it.isWhitespace() || it == '\\' } && !p.contains("://")

    data class Item(
        val id: String,
        val where: Where,
        val done: Boolean,
        /** Validated same-origin path, or null when the server's path
         *  was rejected (or absent). */
        val path: String?,
        val optional: Boolean,
    )

    enum class Where { APP, PANEL }

    data class Checklist(
        val items: List<Item>,
        val done: Boolean,
    ) {
        /** The bar is surfaced iff it has work left AND there is
         *  something to show. */
        val shown: Boolean get() = !done && items.isNotEmpty()

        fun item(id: String): Item? = items.firstOrNull { it.id == id }

        /** The next PANEL item worth deep-linking from a completion —
         *  required ones first, optional ones as a fallback. */
        fun nextPanel(after: String): Item? {
            val candidates = items.filter {
                it.where == Where.PANEL && !it.done && it.id != after && it.path != null
            }
            // For example, with an optional "sso" and a required "backups" both pending, "backups"
            // is returned even if "sso" sorts first.
            return candidates.firstOrNull { !it.optional } ?: candidates.firstOrNull()
        }
    }

    /** The bar shown after a confirm: whether the current item is done,
     *  and the next panel item to deep-link to, if any. */
    data class Bar(val done: Boolean, val next: Item?)

    fun bar(list: Checklist?, current: String): Bar {
        /**
         * A null list or an unknown current id gives Bar(false, null), so no next link is offered
         * until the current item is done.
         */
        val itemDone = list?.item(current)?.done == true
        return Bar(done = itemDone, next = if (itemDone) list?.nextPanel(current) else null)
    }

    /** True when the kit is saved but the checklist still lists
     *  `recovery_kit` as not done. */
    fun reportKit(list: Checklist, kitSaved: Boolean): Boolean =
        kitSaved && list.item("recovery_kit")?.done == false

    /** The visual treatment of one row. */
    enum class Badge { DONE, OPTIONAL, TODO }

    /**
     * A done optional item shows DONE, because the checks run in this order.
     */
    fun badge(item: Item): Badge = when {
        item.done -> Badge.DONE
        item.optional -> Badge.OPTIONAL
        else -> Badge.TODO
    }
}
