/*
 * Works out, from a catalogue's tags, how each theme is marked, labelled and described, who may
 * edit or offer it, and how the tags split into two sections. Scope decides most answers: a tag
 * whose scope equals PERSONAL is personal, and its owner and member list then decide the finer
 * mark. Lookups by id or label go through the catalogue's tag method, and a null catalogue or an
 * unknown theme gives a null or false answer. The write-back methods return a changed copy of the
 * catalogue and leave the given one as it is.
 */
package systems.belvivio.app.reglages

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Derives how themes are marked, described, grouped and edited from the catalogue, telling
 * personal themes apart from the others.
 */
object PersonalThemes {

    /**
     * Written into a tag's scope by offered; only PERSONAL is compared against scope here.
     */
    const val CONCLAVE = "conclave"
    const val PERSONAL = "personal"

    /** Whether the theme's scope is personal. */
    fun personal(t: Tag): Boolean = t.scope == PERSONAL

    /** Members of a personal theme plus its owner; 0 for any other theme. */
    fun people(t: Tag): Int = if (personal(t)) t.members.size + 1 else 0

    // ── the marks ────────────────────────────────────────────────────────────────

    /** How a theme is marked, by who it reaches. */
    enum class Mark {
        /** A support theme. */
        CONCLAVE,

        /** A theme that is not personal. */
        EVERYONE,

        /** Personal, with no members besides its owner. */
        PERSON,

        /** Personal, shared with at least one member. */
        PEOPLE,
    }

    /** The mark a theme is shown with. */
    fun mark(t: Tag): Mark = when {
        // Support is checked first, so a support theme is marked CONCLAVE even when its scope is
        // personal.
        t.support -> Mark.CONCLAVE
        !personal(t) -> Mark.EVERYONE
        // people counts the owner too, so more than 1 means at least one member: two members give
        // 3 and PEOPLE, none gives 1 and PERSON.
        people(t) > 1 -> Mark.PEOPLE
        else -> Mark.PERSON
    }

    /** The label for a theme's mark. */
    fun markLabel(t: Tag): String = when (mark(t)) {
        // Support themes and themes that are not personal share one label.
        Mark.CONCLAVE, Mark.EVERYONE -> L.t(R.string.personal_themes_mark_conclave)
        Mark.PERSON -> L.t(R.string.personal_themes_mark_mine)
        // The count passed includes the owner, so a theme with one member shows 2.
        Mark.PEOPLE -> L.t(R.string.personal_themes_mark_shared, people(t))
    }

    // ── detail + disclosure ──────────────────────────────────────────────────────

    /** Describes who a theme reaches. */
    fun scopeDetail(t: Tag): String = when {
        !personal(t) -> L.t(R.string.personal_themes_scope_conclave)
        // A personal theme someone else owns; a generic name stands in when ownerName is null.
        !t.mine -> L.t(
            R.string.personal_themes_scope_invited,
            t.ownerName ?: L.t(R.string.personal_themes_someone),
        )
        // Reached only for my own personal themes, split by whether anyone else was added.
        t.members.isEmpty() -> L.t(R.string.personal_themes_scope_mine)
        else -> L.t(R.string.personal_themes_scope_shared)
    }

    /**
     * The owner line for a personal theme someone else owns; null for any other theme or when the
     * owner's name is unknown.
     */
    fun byLine(t: Tag): String? = if (personal(t) && !t.mine) {
        t.ownerName?.let { L.t(R.string.personal_themes_by, it) }
    } else {
        null
    }

    // ── capabilities ─────────────────────────────────────────────────────────────

    /**
     * Whether the theme may be edited: the tag's own flag if it has one, else ownership for a
     * personal theme, else the catalogue's right.
     */
    fun canEdit(cat: Catalogue, t: Tag): Boolean = t.canEditTag ?: if (personal(t)) t.mine else cat.canEdit

    /** Only the owner of a personal, non-support theme may set its confidential default. */
    fun canSetConfidentialDefault(t: Tag): Boolean = personal(t) && t.mine && !t.support

    /** Whether I may offer my own personal theme to the catalogue. */
    fun canOffer(cat: Catalogue, t: Tag): Boolean = cat.canEdit && personal(t) && t.mine

    // ── readings ─────────────────────────────────────────────────────────────────

    /** Whether the catalogue holds any personal, non-support theme. */
    fun distinguishes(cat: Catalogue?): Boolean = cat?.tags?.any { personal(it) && !it.support } ?: false

    /**
     * The mark for a theme found by id or label; null when it is not found or is personal to me
     * alone.
     */
    fun markOf(cat: Catalogue?, idOrLabel: String): Mark? {
        val t = cat?.tag(idOrLabel) ?: return null
        // A theme personal to me alone gives null, the same as a theme that is not found, so
        // callers cannot tell the two apart.
        return mark(t).takeIf { it != Mark.PERSON }
    }

    /**
     * Whether a reading under this theme is seen by others: the theme is not private, not
     * confidential by default, not sensitive, and carries a mark.
     */
    fun readByOthers(cat: Catalogue?, idOrLabel: String): Boolean {
        val t = cat?.tag(idOrLabel) ?: return false
        // The markOf test fails only for PERSON here, because the tag was already found; support
        // themes and shared personal themes still pass when the flags allow it.
        return !t.privateTheme && !t.confidentialDefault && t.sensitive == null && markOf(cat, idOrLabel) != null
    }

    /** Whether any of the given themes is read by others. */
    fun anyReadByOthers(cat: Catalogue?, ids: List<String>): Boolean = ids.any { readByOthers(cat, it) }

    // ── the tree ─────────────────────────────────────────────────────────────────

    /** Themes split into the non-personal ones and my personal ones. */
    data class Sections(val conclave: List<Tag>, val yours: List<Tag>)

    /** Splits the catalogue into non-personal and personal themes, each arranged as a tree. */
    fun sections(cat: Catalogue): Sections {
        /**
         * Each tag goes to exactly one section by scope, and each section is arranged on its own.
         */
        return Sections(
            conclave = inSection(cat.tags.filter { !personal(it) }),
            yours = inSection(cat.tags.filter { personal(it) }),
        )
    }

    /** Arranges the themes as a tree, keeping each theme with its arranged depth. */
    private fun inSection(tags: List<Tag>): List<Tag> {
        val byId = tags.associateBy { it.id }
        // getValue throws if the arranged list holds an id missing from the input, and the
        // original tag is kept with only its depth replaced.
        return ThemeTree.arranged(tags).map { byId.getValue(it.id).copy(depth = it.depth) }
    }

    /** The parents a theme may sit under, limited to the allowed ones. */
    fun parentChoices(cat: Catalogue, t: Tag): List<Tag> = ThemeTree
        .parentChoices(cat.tags, t.id)
        .filter { allowed(t, it) }

    /** The other themes this theme may be merged into. */
    fun mergeTargets(cat: Catalogue, t: Tag): List<Tag> = cat.tags.filter { it.id != t.id && allowed(t, it) }

    /** Any non-personal theme is allowed; a personal one only for a personal theme, and only if mine. */
    private fun allowed(t: Tag, other: Tag): Boolean = when {
        // A non-personal theme is always a valid parent or merge target.
        !personal(other) -> true
        // A non-personal theme may never sit under or merge into a personal one, so a shared theme
        // cannot end up inside someone's private tree.
        !personal(t) -> false
        else -> other.mine
    }

    // ── write-back ───────────────────────────────────────────────────────────────

    /** The catalogue with that theme's members replaced, deduplicated by id. */
    fun withMembers(cat: Catalogue, id: String, members: List<ThemeMember>): Catalogue = cat.copy(
        tags = cat.tags.map { t -> if (t.id == id) t.copy(members = members.distinctBy { it.id }) else t },
    )

    /** The catalogue with that theme moved to the conclave scope, without members. */
    fun offered(cat: Catalogue, id: String): Catalogue = cat.copy(
        tags = cat.tags.map { t ->
            if (t.id == id) {
                // Ownership and members are cleared, and canEditTag takes the catalogue's right so
                // that canEdit answers the same as for other non-personal themes.
                t.copy(
                    scope = CONCLAVE,
                    mine = false,
                    ownerName = null,
                    members = emptyList(),
                    canEditTag = cat.canEdit,
                )
            } else {
                // Every other tag is kept as it is; an unknown id returns an equal catalogue.
                t
            }
        },
    )
}
