/*
 * Shows open-source license data at two levels from one activity class: a list when launched
 * without extras, and a detail screen when launched with a section and item index. onCreate first
 * takes any catalog Licenses already holds and paints it at once. Otherwise it paints a waiting
 * state, loads on the IO dispatcher and paints again. render picks the detail view only when both
 * the catalog and the indexed component exist, so a missing or bad index falls back to the list.
 * Each list row starts a new instance of this activity with its indexes, so Back returns to the
 * list.
 */
package systems.belvivio.app.settings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.ReglagesScreen

/**
 * Open-source licenses, one screen per level. List: sections, then their components.
 * Detail: the component's license text. The data is [Licenses]'.
 */
class LicensesActivity : ReglagesScreen() {

    /**
     * Read from the intent on each access. A missing extra gives -1, which getOrNull turns into no
     * component, so the list shows.
     */
    private val section get() = intent.getIntExtra(EXTRA_SECTION, -1)
    private val item get() = intent.getIntExtra(EXTRA_ITEM, -1)

    /**
     * Stays null until a catalog is available. failed tells a finished, failed load apart from one
     * still running.
     */
    private var catalog: Licenses.Catalog? = null
    private var failed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already loaded: paint at once.
        catalog = Licenses.loaded()
        render()
        if (catalog == null) {
            // First open: read the catalog off the main thread.
            lifecycleScope.launch {
                val loaded = withContext(Dispatchers.IO) {
                    // Any exception from load becomes null, which is then recorded as a failure
                    // instead of crashing the coroutine.
                    runCatching { Licenses.load(applicationContext) }.getOrNull()
                }
                // Skips painting into an activity that is already closing.
                if (isFinishing) return@launch
                catalog = loaded
                failed = loaded == null
                render()
            }
        }
    }

    /** The component shown on the detail screen, when this intent points to one and it exists. */
    private fun component(c: Licenses.Catalog): Licenses.Component? =
        c.sections.getOrNull(section)?.components?.getOrNull(item)

    private fun render() {
        val c = catalog
        val comp = c?.let { component(it) }
        // Example: with section 1 and item 2, and a second section holding three components, the
        // third component's detail shows. With item 5, component() gives null and the list renders
        // instead.
        if (c != null && comp != null) {
            renderComponent(c, comp)
            return
        }

        header(
            L.t(R.string.help_activity_aide_diagnostic),
            L.t(R.string.main_activity_compte),
            L.t(R.string.licenses_title),
        )
        explain(L.t(R.string.licenses_intro))

        if (c == null) {
            // The loading state shows only while it is actually loading, not after a failed
            // load: then the screen keeps the intro line and says nothing else.
            if (!failed) content.addView(waiting(L.t(R.string.licenses_title)))
            return
        }

        val lang = L.locale().language
        // si and i are positions in the full lists, skipped empty sections included. The indexes
        // passed to open therefore match what component() looks up.
        c.sections.forEachIndexed { si, section ->
            if (section.components.isEmpty()) return@forEachIndexed

            section(section.title(lang))
            content.addView(ui.section {
                section.components.forEachIndexed { i, component ->
                    if (i > 0) addView(ui.divider())
                    addView(
                        ui.row(
                            title = component.name,
                            detail = Licenses.detail(component),
                            chevron = true,
                            onClick = { open(this@LicensesActivity, si, i) },
                        ),
                    )
                }
            })
        }

        content.addView(ui.body(L.t(R.string.licenses_footer), size = 12f).apply {
            setPadding(0, ui.dp(32), 0, 0)
        })
    }

    private fun renderComponent(c: Licenses.Catalog, comp: Licenses.Component) {
        header(L.t(R.string.licenses_title), "", comp.name)

        content.addView(ui.section {
            // Rows are collected first so that dividers go only between the rows actually present,
            // whichever facts are blank.
            buildList {
                // The component's facts, each only when known.
                if (comp.version.isNotBlank()) add(ui.row(L.t(R.string.licenses_version), comp.version))
                if (comp.license.isNotBlank()) add(ui.row(L.t(R.string.licenses_license), comp.license))
                if (comp.url.isNotBlank()) {
                    add(ui.row(L.t(R.string.licenses_source), comp.url, chevron = true) { openUrl(comp.url) })
                }
                if (comp.attribution.isNotBlank()) {
                    add(ui.row(L.t(R.string.licenses_attribution), comp.attribution))
                }
            }.forEachIndexed { i, v -> if (i > 0) addView(ui.divider()); addView(v) }
        })

        // A null text gives the notice below in place of the monospace block.
        val text = c.textOf(comp)
        if (text == null) {
            // No text for this component: say so rather than leaving a blank.
            content.addView(ui.body(L.t(R.string.licenses_no_text), size = 14f).apply {
                setPadding(0, ui.dp(16), 0, 0)
            })
            return
        }

        // The text itself: monospace keeps its shape, and it is selectable.
        content.addView(ui.body("", false, 12f).apply {
            // trimEnd drops trailing blank lines and spaces so the block ends at its last visible
            // character.
            this.text = text.trimEnd()
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(0, ui.dp(16), 0, 0)
        })
    }

    private fun openUrl(url: String) {
        // A malformed URL, or one with no app to handle it, makes startActivity throw. runCatching
        // drops the error, so the tap does nothing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    companion object {
        private const val EXTRA_SECTION = "section"
        private const val EXTRA_ITEM = "item"

        /** The component list. */
        fun open(context: Context) =
            context.startActivity(Intent(context, LicensesActivity::class.java))

        /** One component's license text. */
        fun open(context: Context, section: Int, item: Int) =
            context.startActivity(
                Intent(context, LicensesActivity::class.java)
                    .putExtra(EXTRA_SECTION, section)
                    .putExtra(EXTRA_ITEM, item),
            )
    }
}
