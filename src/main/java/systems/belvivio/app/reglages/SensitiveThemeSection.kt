/*
 * Shows, inside a settings screen, which of the three ThemeChoice values applies to one theme, and
 * lets the user switch it. add draws at once from a cache shared by every use of the section, then
 * fetches the setting off the main thread unless the cache is under a minute old. draw rebuilds
 * the rows each time from two boxed values: the current Setting and the choice being saved. A tap
 * sets the pending choice, redraws, saves in the background, then takes the server's result or
 * restores the earlier setting and redraws again.
 */
package systems.belvivio.app.reglages

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.SensitivePassages
import systems.belvivio.app.recorder.SensitivePassages.Setting
import systems.belvivio.app.recorder.SensitivePassages.ThemeChoice
import systems.belvivio.app.recorder.SensitivePassagesFlow
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/**
 * Settings section for choosing how sensitive passages are handled for a
 * theme: fetches the current setting, draws the three choices and saves the
 * one picked.
 */
object SensitiveThemeSection {

    /** How long the last fetched setting is trusted before a silent
     * re-check. */
    private const val FRESH_MS = 60_000L

    /**
     * Shared by every call of add, so a section opened again soon after reuses the last fetched or
     * saved setting.
     */
    @Volatile
    private var cached: Setting? = null

    /**
     * Zero until the first fetch or save, so the freshness check in add can only pass once cached
     * is filled.
     */
    @Volatile
    private var cachedAt = 0L

    fun add(activity: AppCompatActivity, ui: Ui, content: LinearLayout, theme: String) {
        val holder = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(holder)

        // Boxed so that draw, the row click handlers and both coroutines read and replace the same
        // setting for this holder.
        val setting = Ref.ObjectRef<Setting?>()
        setting.element = cached
        // Held only while a save is in flight, to mark the row being changed.
        val pending = Ref.ObjectRef<ThemeChoice?>()
        draw(holder, setting, ui, pending, theme, activity)

        // Still fresh: no fetch.
        if (setting.element != null && System.currentTimeMillis() - cachedAt < FRESH_MS) return

        activity.lifecycleScope.launch {
            val fetched = withContext(Dispatchers.IO) {
                // Any exception from the fetch becomes null and ends the coroutine, leaving
                // whatever was drawn from the cache.
                runCatching { SensitivePassagesFlow(activity).setting() }.getOrNull()
            } ?: return@launch
            cached = fetched
            cachedAt = System.currentTimeMillis()
            // Leaves the setting alone while a save runs, since the save's own result sets it when
            // it finishes.
            if (pending.element == null) setting.element = fetched
            // Skips the redraw once the activity is closing, but the cache above is still updated.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            draw(holder, setting, ui, pending, theme, activity)
        }
    }

    private fun draw(
        holder: LinearLayout,
        setting: Ref.ObjectRef<Setting?>,
        ui: Ui,
        pending: Ref.ObjectRef<ThemeChoice?>,
        theme: String,
        activity: AppCompatActivity,
    ) {
        // Each redraw starts from an empty holder, so with no setting yet the section shows
        // nothing at all.
        holder.removeAllViews()
        if (setting.element == null) return

        holder.addView(ui.heading(L.t(R.string.sensitive_passages_title)))
        // The choice being saved while a save is in flight, else the
        // theme's stored choice.
        val chosen = pending.element ?: SensitivePassages.themeChoice(setting.element!!, theme)
        holder.addView(ui.section {
            ThemeChoice.values().forEachIndexed { index, choice ->
                if (index > 0) addView(ui.divider())
                val selected = choice == chosen
                val check = ImageView(activity).apply {
                    setImageResource(R.drawable.ic_check)
                    imageTintList = ColorStateList.valueOf(ui.color(R.color.action))
                    visibility = if (selected) View.VISIBLE else View.INVISIBLE
                    contentDescription = if (selected) L.t(R.string.spaces_chosen) else null
                    layoutParams = LinearLayout.LayoutParams(ui.dp(24), ui.dp(24))
                }
                addView(ui.row(
                    title = words(choice),
                    detail = if (index == 0) {
                        L.t(R.string.sensitive_theme_detail)
                    } else null,
                    end = check,
                ) {
                    // Ignores taps on the row already checked and any tap while a save is in
                    // flight, so at most one save runs per section.
                    if (!selected && pending.element == null) {
                        val previous = setting.element
                        pending.element = choice
                        // Redraws straight away so the tapped row shows the check before the save
                        // returns.
                        draw(holder, setting, ui, pending, theme, activity)
                        activity.lifecycleScope.launch {
                            val (updated, failure) = withContext(Dispatchers.IO) {
                                SensitivePassagesFlow(activity).put(SensitivePassages.themeBody(theme, choice))
                            }
                            // Cleared before the redraw so the checked row comes from the setting
                            // again.
                            pending.element = null
                            when {
                                failure != null -> {
                                    // On failure, fall back to the setting
                                    // from before the choice.
                                    setting.element = previous
                                    Notice.failed(activity, failure)
                                }
                                // A successful save also refreshes the shared cache, so a section
                                // added within FRESH_MS shows this choice without fetching.
                                updated != null -> {
                                    setting.element = updated
                                    cached = updated
                                    cachedAt = System.currentTimeMillis()
                                }
                                else -> Unit
                            }
                            if (activity.isFinishing || activity.isDestroyed) return@launch
                            draw(holder, setting, ui, pending, theme, activity)
                        }
                    }
                })
            }
        })
    }

    /**
     * The when covers every ThemeChoice, so adding a value to the enum requires a label here.
     */
    private fun words(c: ThemeChoice): String = when (c) {
        ThemeChoice.DEFAULT -> L.t(R.string.sensitive_theme_default)
        ThemeChoice.ON -> L.t(R.string.sensitive_theme_on)
        ThemeChoice.OFF -> L.t(R.string.sensitive_theme_off)
    }
}
