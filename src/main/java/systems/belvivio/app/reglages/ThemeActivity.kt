/*
 * One theme of the catalogue, opened from the themes tree or a space with the extra TAG_ID: its
 * path and recognition prompt, its Conclave switches (imposed on everyone, for an editor; on for
 * me, when I may turn it off), renaming and deletion. Every change goes through ReglagesApi and
 * the catalogue it answers is kept in TagsStore, then the screen is drawn again.
 */
package systems.belvivio.app.reglages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R

class ThemeActivity : ReglagesScreen() {
    private lateinit var tagId: String
    private var catalogue: Catalogue? = null
    private var error: String? = null

    override val refreshes: Boolean get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagId = intent.getStringExtra(EXTRA_TAG_ID) ?: return finish()
        catalogue = TagsStore.cached(this)
        render()
        reload { }
    }

    override fun reload(done: (String?) -> Unit) = call({ api -> api.catalogue() }) { r -> keep(r); done(r.error) }

    private fun keep(r: ReglagesApi.Result<Catalogue>) {
        r.value?.let { catalogue = it; TagsStore.keep(this, it, r.raw) }
        error = r.error
        r.error?.let { toast(it) }
        render()
    }

    private fun change(request: (ReglagesApi) -> ReglagesApi.Result<Catalogue>) = call(request, key = "theme:$tagId") { keep(it) }

    private fun render() {
        val cat = catalogue
        val tag = cat?.tag(tagId)
        header(intent.getStringExtra(ThemesActivity.EXTRA_BACK) ?: L.t(R.string.theme_screen_back), L.t(R.string.theme_screen_parent), tag?.label ?: "")
        if (cat == null || tag == null) {
            content.addView(if (error != null) ui.empty(L.t(R.string.theme_screen_unavailable), error) else waiting(L.t(R.string.theme_screen_loading)))
            return
        }
        if (tag.path != tag.label) intro(tag.path)
        section(L.t(R.string.theme_screen_recognition))
        content.addView(setting(tag.recognition.prompt.ifBlank { L.t(R.string.theme_screen_no_prompt) },
            tag.recognition.keywords.joinToString(", ").ifBlank { null },
            onClick = { describe(tag) }.takeIf { PersonalThemes.canEdit(cat, tag) && !tag.locked }))
        val conclave = tag.conclaveTheme
        if (conclave != null || cat.canEdit) section(L.t(R.string.theme_screen_conclave))
        if (cat.canEdit) {
            val on = conclave != null
            content.addView(setting(L.t(R.string.theme_screen_conclave_on), L.t(R.string.theme_screen_conclave_on_detail),
                control = switch(on) { want -> change { it.setConclaveTheme(tag.id, want, conclave?.imposed == true) } }))
            if (on) content.addView(setting(L.t(R.string.theme_screen_imposed), L.t(R.string.theme_screen_imposed_detail),
                control = switch(conclave!!.imposed) { want -> change { it.setConclaveTheme(tag.id, true, want) } }))
        }
        if (conclave != null) content.addView(setting(L.t(R.string.theme_screen_for_me),
            conclave.inheritedFrom?.let { L.t(R.string.theme_screen_inherited, it) },
            control = switch(conclave.enabledForMe, conclave.canDisable) { want ->
                call({ it.setMyTheme(tag.id, want) }, key = "theme:$tagId") { r -> if (r.error != null) keep(ReglagesApi.Result(error = r.error)) else reload { } }
            }))
        if ((tag.canEditTag ?: cat.canEdit) && !tag.locked) {
            section(L.t(R.string.theme_screen_edit))
            content.addView(setting(L.t(R.string.theme_screen_rename), action = true) { rename(tag) })
            if (PersonalThemes.canOffer(cat, tag)) content.addView(setting(L.t(R.string.theme_screen_offer), L.t(R.string.theme_screen_conclave_on_detail), action = true) {
                catalogue = PersonalThemes.offered(cat, tag.id); render(); change { it.offerToConclave(tag.id) }
            })
            content.addView(setting(L.t(R.string.theme_screen_delete), action = true) { delete(tag) })
        }
    }

    private fun rename(tag: Tag) {
        val field = EditText(this).apply { setText(tag.label) }
        AlertDialog.Builder(this).setTitle(L.t(R.string.theme_screen_rename)).setView(field)
            .setPositiveButton(L.t(R.string.theme_screen_save)) { _, _ ->
                val label = field.text.toString().trim()
                val moved = catalogue?.let { ThemeEdits.renamed(it, tag.id, label).tag(tag.id) }
                if (label.isNotEmpty() && label != tag.label && moved != null) change { api ->
                    val parent = JsonObject().apply { if (moved.parent == null) add("parent", JsonNull.INSTANCE) else addProperty("parent", moved.parent) }
                    val r = if (moved.parent != tag.parent) api.patchTag(tag.id, parent) else null
                    if (r != null && (r.error != null || moved.label == tag.label)) r else api.renameTag(tag.id, moved.label)
                }
            }
            .setNegativeButton(L.t(R.string.theme_screen_cancel), null).show()
    }

    /** The recognition description, edited; one past the limit is refused with its reason. */
    private fun describe(tag: Tag) {
        val field = EditText(this).apply { setText(tag.recognition.prompt) }
        AlertDialog.Builder(this).setTitle(L.t(R.string.theme_screen_recognition)).setView(field)
            .setPositiveButton(L.t(R.string.theme_screen_save)) { _, _ ->
                val text = field.text.toString().trim()
                if (ThemeLimits.descriptionRefused(text, tag.recognition.prompt)) toast(ThemeLimits.DESCRIPTION_REFUSED)
                else if (text != tag.recognition.prompt.trim()) change { it.patchTag(tag.id, JsonObject().apply {
                    add("recognition", JsonObject().apply { addProperty("prompt", text); add("keywords", JsonArray().apply { tag.recognition.keywords.forEach(::add) }) })
                }) }
            }
            .setNegativeButton(L.t(R.string.theme_screen_cancel), null).show()
    }

    private fun delete(tag: Tag) {
        AlertDialog.Builder(this).setTitle(L.t(R.string.theme_screen_delete_title, tag.label))
            .setPositiveButton(L.t(R.string.theme_screen_delete)) { _, _ ->
                call({ it.deleteTag(tag.id) }, key = "theme:$tagId") { r ->
                    r.value?.let { next -> TagsStore.keep(this, next, r.raw); finish() } ?: keep(r)
                }
            }
            .setNegativeButton(L.t(R.string.theme_screen_cancel), null).show()
    }

    companion object {
        const val EXTRA_TAG_ID = "systems.belvivio.app.extra.TAG_ID"

        fun intent(ctx: Context, tagId: String): Intent = Intent(ctx, ThemeActivity::class.java).putExtra(EXTRA_TAG_ID, tagId)
    }
}
