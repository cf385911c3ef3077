/*
 * Shows the installed version, the newest known version with a check or install action, and the
 * release notes. onCreate draws the cached notes at once, then load fetches fresh notes off the
 * main thread and draws again. check asks for the newest release and moves state from Checking to
 * an outcome. Every change goes through render, which lays out the screen from page, loaded,
 * error, state and all. Coroutines run in lifecycleScope and apply nothing once the activity is
 * finishing.
 */
package systems.belvivio.app.compte

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.AppUpdates
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.UpdatePrompt
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.settings.VersionCheck
import systems.belvivio.app.ui.Notice

/** Écran des nouveautés et de la version installée. */
internal class WhatsNewActivity : ReglagesScreen() {
    /**
     * Stays null until the cache or a fetch supplies notes; a later failed fetch keeps the
     * previous page.
     */
    private var page: WhatsNew.Page? = null
    /**
     * Lets render tell "still waiting" apart from "fetched but empty"; it starts true when a
     * cached page exists.
     */
    private var loaded = false
    /**
     * Set only when no page is available, and cleared as soon as one arrives.
     */
    private var error: String? = null
    private var state: VersionCheck.State = VersionCheck.State.Idle
    /**
     * While false, only the three newest releases are listed; the "previous versions" button sets
     * it and nothing resets it.
     */
    private var all = false

    override val refreshes = true

    /**
     * On refresh, done gets the fetch error only when a page was already shown and the refresh
     * brought none; otherwise it gets null.
     */
    override fun reload(done: (String?) -> Unit) = load(done)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = WhatsNewStore.cached(this)
        loaded = page != null
        render()
        // Runs even after a cached page was drawn, so fresh data replaces the cache when the fetch
        // succeeds.
        load()
        // Une version plus récente est déjà connue : on relance la vérification.
        if (settings.updateAvailableCode > 481) check()
    }

    private fun load(done: ((String?) -> Unit)? = null) {
        lifecycleScope.launch {
            val answer = withContext(Dispatchers.IO) { WhatsNewStore.fetch(this@WhatsNewActivity) }
            // Skips state writes and drawing once the activity is closing.
            if (isFinishing) return@launch
            // Records whether notes were on screen before this answer, because page may be
            // overwritten just below.
            val messageShown = page != null
            if (answer.page != null) {
                page = answer.page
                error = null
            } else if (page == null) {
                error = if (answer.missing) L.t(R.string.whats_new_activity_ce_conclave_ne_montre_pas) else answer.error
            }
            loaded = true
            render()
            // Example: cached notes shown, fetch returns no page with error "timeout", so done
            // gets "timeout". With no earlier page the error shows in the empty view instead, and
            // done gets null.
            val refreshFailure = answer.error.takeIf { answer.page == null && messageShown }
            done?.invoke(refreshFailure)
        }
    }

    private fun check() {
        state = VersionCheck.State.Checking
        render()
        lifecycleScope.launch {
            // Any exception from AppUpdates.latest becomes null, so a failure reaches outcome the
            // same way as an absent release.
            val release = runCatching { AppUpdates.latest(settings) }.getOrNull()
            if (isFinishing) return@launch
            if (release != null) {
                // The check time and the remembered release are stored only when a release came
                // back.
                settings.updateCheckedAt = System.currentTimeMillis()
                AppUpdates.remember(settings, release)
            }
            // outcome receives the release, the installed code 481 and the failure text, and its
            // result replaces Checking.
            state = VersionCheck.outcome(release, 481, L.t(R.string.whats_new_activity_verification_impossible))
            render()
        }
    }

    private fun render() {
        header(L.t(R.string.help_activity_aide_diagnostic), L.t(R.string.main_activity_compte), WhatsNew.TITLE)

        section(L.t(R.string.whats_new_activity_version))
        content.addView(ui.section {
            addView(ui.row(L.t(R.string.whats_new_version_2, "0.1.480"), WhatsNew.day("2026-12-11")))
            addView(ui.divider())
            addView(
                ui.row(
                    if (state is VersionCheck.State.Available) WhatsNew.UPDATE_AVAILABLE
                    else L.t(R.string.whats_new_activity_derniere),
                    latest()
                )
            )
            addView(ui.divider())
            addView(ui.row(L.t(R.string.whats_new_activity_copier_details), onClick = ::copyDetails))
        })
        // An available release swaps the check button for an install button.
        val available = state as? VersionCheck.State.Available
        content.addView(LinearLayout(this).apply {
            setPadding(0, ui.dp(12), 0, 0)
            addView(
                if (available != null) {
                    ui.primary("Installer", onClick = {
                        UpdatePrompt.downloadAndInstall(this@WhatsNewActivity, settings, available.release)
                    })
                } else {
                    // Disabled while Checking, so a second tap cannot start a parallel check.
                    ui.ghost(L.t(R.string.whats_new_activity_verifier_mise_jour), enabled = state !is VersionCheck.State.Checking) { check() }
                }
            )
        })

        // The label is TITLE cut before its first " et".
        section(WhatsNew.TITLE.substringBefore(" et"))
        val current = page
        // Without releases this shows a waiting view until the first load ends, then the empty
        // view with the error or blank text.
        if (current == null || current.releases.isEmpty()) {
            content.addView(
                if (!loaded) waiting(L.t(R.string.whats_new_activity_lecture_nouveautes))
                else ui.empty(WhatsNew.EMPTY, error.orEmpty())
            )
            return
        }
        // Runs on every render that lists releases, and only then.
        WhatsNewStore.markSeen(this, current)
        (if (all) current.releases else current.releases.take(3)).forEach { release ->
            content.addView(ui.eyebrow(WhatsNew.heading(release)).apply {
                setPadding(0, ui.dp(24), 0, 0)
            })
            if (release.title.isNotBlank()) {
                content.addView(ui.title(release.title).apply { setPadding(0, ui.dp(6), 0, 0) })
            }
            // A "Sur Android" subheading is added only when both core and platform items exist, so
            // a platform-only release shows its items without one.
            val parts = WhatsNew.parts(release)
            renderLines(parts.core)
            if (parts.platform.isNotEmpty()) {
                if (parts.core.isNotEmpty()) {
                    content.addView(ui.title(L.t(R.string.whats_new_activity_sur_android), 15f).apply {
                        setPadding(0, ui.dp(16), 0, 0)
                    })
                }
                renderLines(parts.platform)
            }
        }
        // Example: five releases with all false gives three releases plus this button. Tapping it
        // sets all and redraws all five.
        if (!all && current.releases.size > 3) {
            content.addView(LinearLayout(this).apply {
                setPadding(0, ui.dp(20), 0, 0)
                addView(ui.ghost(L.t(R.string.whats_new_activity_voir_versions_precedentes)) {
                    all = true
                    render()
                })
            })
        }
        content.addView(ui.body("Android ${Build.VERSION.RELEASE} · ${Build.MODEL}", size = 12f).apply {
            setPadding(0, ui.dp(32), 0, 0)
        })
    }

    private fun renderLines(lines: List<WhatsNew.Item>) {
        // Each category gets a heading, highlighted only for WhatsNew.NEW, followed by bulleted
        // items.
        WhatsNew.groups(lines).forEach { (category, items) ->
            content.addView(ui.eyebrow(category, highlight = category == WhatsNew.NEW).apply {
                setPadding(0, ui.dp(14), 0, ui.dp(2))
            })
            items.forEach { line ->
                content.addView(ui.body("•  ${line.text}", false, 15f).apply {
                    setPadding(0, ui.dp(4), 0, 0)
                })
            }
        }
    }

    private fun copyDetails() {
        // Uses the same version name, code, commit and build date shown on screen, plus the OS
        // release and model.
        val details = WhatsNew.details(
            version = "0.1.480",
            code = 481,
            commit = "8470969",
            day = "2026-12-11",
            android = Build.VERSION.RELEASE,
            model = Build.MODEL
        )
        getSystemService(ClipboardManager::class.java).setPrimaryClip(
            ClipData.newPlainText(WhatsNew.TITLE, details)
        )
        Notice.done(this, L.t(R.string.whats_new_activity_details_copies))
    }

    /**
     * In Idle, this falls back to the page's latestVersion, wrapped in a text when it equals the
     * installed version, or a prompt to tap check when none is known.
     */
    private fun latest(): String = when (val current = state) {
        is VersionCheck.State.Available -> current.release.versionName
        VersionCheck.State.Current -> "0.1.480" + L.t(R.string.whats_new_activity_jour)
        VersionCheck.State.Checking -> "Recherche en cours"
        is VersionCheck.State.Failed -> current.message
        VersionCheck.State.Idle -> page?.latestVersion?.let {
            if (it == "0.1.480") L.t(R.string.whats_new_activity_jour_2, it)
            else it
        } ?: L.t(R.string.whats_new_activity_touchez_verifier)
    }

    companion object {
        /**
         * Starts this screen from any context.
         */
        fun open(context: Context) {
            context.startActivity(Intent(context, WhatsNewActivity::class.java))
        }
    }
}
