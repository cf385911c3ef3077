/*
 * Derives the tag catalogue to display while theme changes are still pending, and stores those
 * pending changes locally. A Change is applied to a Catalogue by apply, checked by shown for
 * whether the catalogue already reflects it, serialized by codec and identified by key. layer
 * hands these rules, with the SharedPreferences-backed store, to PersistedChanges. root and own
 * read the inheritance link that apply, shown and chips rely on.
 */
package systems.belvivio.app.reglages

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

/**
 * Thèmes de Conclave sur l'arbre de tags : un thème se propage aux descendants ; l'admin peut l'imposer ; un membre
 * choisit de l'avoir ou pas.
 *
 * Cet objet porte les règles pures (calculer ce qui s'affiche depuis l'état + les changements en attente), les puces et
 * la persistance locale des changements en attente.
 */
object ConclaveThemes {

    /**
     * Key of the single string holding all pending changes inside the local_changes preferences
     * file.
     */
    private const val PREF = "conclave_themes"

    /**
     * Un changement en attente : [admin] sépare la liste de l'admin (imposer / retirer le thème) de « mes thèmes »
     * (voir / masquer pour soi).
     */
    data class Change(val admin: Boolean, val id: String, val on: Boolean, val imposed: Boolean = false)

    // --- Les RÈGLES (dérivables sans effet) ---

    /** La racine du thème d'un tag : le tag dont il hérite, ou lui-même ; null s'il n'a pas de thème. */
    fun root(t: Tag): String? = t.conclaveTheme?.let { it.inheritedFrom ?: t.id }

    /** Vrai si le tag porte son propre thème (non hérité). */
    fun own(t: Tag): Boolean = t.conclaveTheme != null && t.conclaveTheme.inheritedFrom == null

    /** L'aperçu : les tags du catalogue avec le changement appliqué. */
    fun apply(cat: Catalogue, c: Change): Catalogue {
        // A change whose tag is absent from the catalogue leaves the preview unchanged.
        val tag = cat.tag(c.id) ?: return cat
        val tags = cat.tags
        if (c.admin) {
            // Cascade de l'impose / retrait sur les descendants, pour que l'aperçu montre tout de suite les tags
            // atteints par le thème.
            val descendants = ThemeTree.descendants(tags, tag.id)
            return cat.copy(tags = tags.map { t ->
                when {
                    // Turning on gives the tag its own theme with no inheritedFrom and keeps the
                    // member's enabledForMe, defaulting to true. Turning off clears the theme.
                    t.id == tag.id -> t.copy(conclaveTheme = if (c.on)
                        ConclaveTheme(c.imposed, null, t.conclaveTheme?.enabledForMe ?: true, !c.imposed) else null)
                    // Only descendants with no theme, or one inherited from this tag, follow the
                    // cascade. A descendant with its own theme, or inheriting from another root,
                    // keeps it. E.g. imposing on A with child B (no theme) and grandchild C (own
                    // theme) makes B inherit from A and leaves C untouched.
                    t.id in descendants && (t.conclaveTheme == null || t.conclaveTheme.inheritedFrom == tag.id) -> t.copy(
                        conclaveTheme = if (c.on)
                            ConclaveTheme(c.imposed, tag.id, t.conclaveTheme?.enabledForMe ?: true, !c.imposed) else null)
                    else -> t
                }
            })
        }
        // Member change: a tag without a theme has nothing to toggle.
        val treeRoot = root(tag) ?: return cat
        return cat.copy(tags = tags.map { t ->
            if (t.conclaveTheme != null && root(t) == treeRoot && !t.conclaveTheme.imposed)
                t.copy(conclaveTheme = t.conclaveTheme.copy(enabledForMe = c.on))
            else t
        })
    }

    /** Vrai si le catalogue montre déjà le changement. */
    fun shown(cat: Catalogue, c: Change): Boolean {
        val t = cat.tag(c.id)
        val ct = t?.conclaveTheme
        // A member change counts as shown when the tag has no theme, when its theme is imposed, or
        // when enabledForMe already equals the wanted value. A tag missing from the catalogue
        // therefore counts as shown for members and for admin removals.
        return if (c.admin) {
            // Admin on is shown once the tag has its own theme with the requested imposed flag.
            // Admin off is shown once it has no own theme, with an inherited theme counting as
            // removed.
            if (c.on) ct != null && ct.inheritedFrom == null && ct.imposed == c.imposed
            else ct == null || ct.inheritedFrom != null
        } else ct == null || ct.imposed || ct.enabledForMe == c.on
    }

    // --- La persistance des changements en attente ---

    val codec: PersistedChanges.Codec<Change> = object : PersistedChanges.Codec<Change> {
        override fun encode(c: Change) = JsonObject().apply {
            addProperty("admin", c.admin); addProperty("id", c.id); addProperty("on", c.on); addProperty("imposed", c.imposed)
        }.toString()
        // Malformed text or any missing field makes decode return null instead of throwing.
        override fun decode(text: String): Change? = runCatching {
            JsonParser.parseString(text).asJsonObject.let {
                Change(it["admin"].asBoolean, it["id"].asString, it["on"].asBoolean, it["imposed"].asBoolean)
            }
        }.getOrNull()
    }

    /**
     * Admin and personal changes on the same tag get distinct keys, e.g. conclave-theme:admin:42
     * and conclave-theme:me:42.
     */
    fun key(c: Change): String = "conclave-theme:" + (if (c.admin) "admin" else "me") + ":" + c.id

    /**
     * Binds the store, the codec and the pure rules shown and apply into one pending-change layer.
     */
    fun layer(store: PersistedChanges.Store) = PersistedChanges(store, codec, ::shown, ::apply)

    /** Le stockage local des changements (préférences « local_changes »). */
    fun store(ctx: Context) = object : PersistedChanges.Store {
        private val prefs = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)
        override fun read(): String? = prefs.getString(PREF, null)
        override fun write(text: String?) {
            // A null text removes the entry instead of storing an empty value. apply() commits
            // asynchronously.
            prefs.edit().apply { if (text == null) remove(PREF) else putString(PREF, text) }.apply()
        }
    }

    /**
     * Puces d'un tag dans les listes : « thème Conclave », « imposé » si le thème l'est, et « désactivé pour vous »
     * si le thème n'est pas imposé et que le membre l'a décoché.
     */
    fun chips(t: Tag): List<String> {
        // Tags without a theme get no chip. Otherwise the theme chip comes first, followed by at
        // most one of the imposed or disabled-for-you chips.
        val ct = t.conclaveTheme ?: return emptyList()
        return listOfNotNull(
            L.t(R.string.conclave_themes_theme_conclave),
            L.t(R.string.conclave_activity_impose).takeIf { ct.imposed },
            L.t(R.string.auto_share_desactive_pour_vous).takeIf { !ct.imposed && !ct.enabledForMe },
        )
    }
}
