/*
 * Builds and shows the Home checklist of setup steps the server still reports as open. `refresh`
 * fetches it from the server and, when the list calls for it, reports whether the recovery kit is
 * saved on this device, then fetches again. The raw body of the list it keeps is stored under the
 * current server's address, and `cached` parses that body back. Either result goes to `draw`,
 * which fills a slot with one row per item, and `open` sends a tapped row to an in-app screen or
 * to a web panel page.
 */
package systems.belvivio.app.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.ViewGroup
import android.widget.LinearLayout
import java.net.HttpURLConnection
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.admin.PanelRoute
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.devices.AddDeviceActivity
import systems.belvivio.app.settings.RecoveryKitActivity
import systems.belvivio.app.settings.RecoveryKitStore
import systems.belvivio.app.ui.Ui

/**
 * The unfinished-setup card on Home. It lists what the server reports as still open for this install
 * (SSO, name and logo, a second factor, invites, backups, adding a device, the recovery kit). Each row
 * shows whether the item is done, left to do, or optional, and opens the screen that handles it.
 *
 * [SetupChecklist] parses the server's `/setup` answer; the app only draws what the server reports.
 * The one thing the app reports itself is whether the recovery kit is kept on this device. The last
 * reading is kept per server so Home can show it before the network answers again.
 */
object SetupSection {
    /**
     * Target of the POST that reports the recovery-kit state; a 2xx answer from it triggers a
     * second GET of PATH.
     */
    const val KIT_PATH = "/api/conclave/setup/recovery-kit"
    const val PATH = "/api/conclave/setup"
    /**
     * Name of the preferences file; each entry's key is a normalized server address and its value
     * is a raw `/setup` body.
     */
    private const val PREFS = "conclave_setup_list"

    /** The title and one-line description the app shows for each item. */
    fun title(id: String): String = L.t(when (id) {
        "name_logo" -> R.string.admin_setup_item_name_logo
        "second_factor" -> R.string.admin_setup_item_second_factor
        "invite_members" -> R.string.admin_setup_item_invite_members
        "backups" -> R.string.admin_setup_item_backups
        "add_device" -> R.string.admin_setup_item_add_device
        "recovery_kit" -> R.string.admin_setup_item_recovery_kit
        // Everything else reads as the SSO item.
        else -> R.string.admin_setup_item_sso
    })

    /**
     * Mirrors `title`: an unknown id falls back to the SSO detail text.
     */
    fun detail(id: String): String = L.t(when (id) {
        "name_logo" -> R.string.admin_setup_item_name_logo_detail
        "second_factor" -> R.string.admin_setup_item_second_factor_detail
        "invite_members" -> R.string.admin_setup_item_invite_members_detail
        "backups" -> R.string.admin_setup_item_backups_detail
        "add_device" -> R.string.admin_setup_item_add_device_detail
        "recovery_kit" -> R.string.admin_setup_item_recovery_kit_detail
        else -> R.string.admin_setup_item_sso_detail
    })

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(c: Context) = AppSettings(c).baseUrl.trim().lowercase()

    /** The last-known list, so Home can show it before the network answers again. */
    fun cached(c: Context): SetupChecklist.Checklist? {
        val saved = prefs(c).getString(key(c), null) ?: return null
        // Only bodies that already parsed to a shown list are stored, so they are parsed again as
        // if they had just arrived with a 200 answer.
        return SetupChecklist.parse(HttpURLConnection.HTTP_OK, saved)
    }

    /** Fetch the list from the server. Null when not configured; the cached list when the request fails. */
    fun refresh(c: Context): SetupChecklist.Checklist? {
        val settings = AppSettings(c)
        if (!settings.isConfigured) return null

        // Any Throwable, not just I/O errors, becomes null, so a failed request falls back to the
        // cache instead of propagating.
        val response = try {
            ServerApi(settings.baseUrl, settings.deviceToken).call("GET", PATH)
        } catch (e: Throwable) {
            null
        }

        if (response == null) {
            // Request failed: keep what we last saw.
            return cached(c)
        }
        if (response.code == 0) {
            // Code 0 is no real answer; never store it.
            return cached(c)
        }

        // Report the recovery kit when the list asks for it, and re-read the list once the report is accepted.
        var kept: ServerApi.Raw = response
        // If parse returns null here, nothing is reported and the else branch below deletes the
        // cached entry. A response that arrived but did not parse is treated differently from a
        // request that failed.
        var checklist = SetupChecklist.parse(kept.code, kept.body)
        // `reportKit` decides from the parsed list and the local `recoverySaved` flag whether a
        // report is due.
        if (checklist != null && SetupChecklist.reportKit(checklist, AudioKeyVault(c).recoverySaved)) {
            // One client serves both the POST and the follow-up GET, so both use the same address
            // and device token.
            val api = ServerApi(settings.baseUrl, settings.deviceToken)
            val declared = runCatching {
                api.call("POST", KIT_PATH, RecoveryKitStore.reportBody(c))
            }.getOrNull()
            // Only a 2xx answer counts as accepted; otherwise the first list and body stay in use.
            if (declared != null && declared.code in HttpURLConnection.HTTP_OK..299) {
                val reread = runCatching {
                    api.call("GET", PATH)
                }.getOrNull()
                // A failed re-read yields a null `reread`, passed on as code 0 with a null body.
                // `kept` and `checklist` change together only when the re-read parses, so the
                // stored body always matches the returned list.
                SetupChecklist.parse(reread?.code ?: 0, reread?.body)?.let {
                    kept = reread!!
                    checklist = it
                }
            }
        }
        if (checklist?.shown == true) {
            // The raw body is stored rather than the parsed object, and `cached` parses it again.
            prefs(c).edit().putString(key(c), kept.body).apply()
        } else {
            // Nothing to show: forget the stale card.
            prefs(c).edit().remove(key(c)).apply()
        }
        // The result can be non-null yet not shown; `draw` then leaves the slot empty.
        return checklist
    }

    /**
     * Draw the card into [slot]: a heading and one row per item. A missing or hidden list draws nothing -
     * the slot is left empty.
     */
    fun draw(ui: Ui, slot: ViewGroup, list: SetupChecklist.Checklist?, onOpen: (SetupChecklist.Item) -> Unit) {
        // Clearing first means a redraw replaces the old card rather than stacking a second one,
        // and a hidden list leaves the slot empty.
        slot.removeAllViews()
        val checklist = list
        if (checklist == null || !checklist.shown) return

        slot.addView(ui.heading(L.t(R.string.admin_setup_list_heading)).apply {
            setPadding(0, ui.dp(4), 0, ui.dp(2))
        })
        slot.addView(ui.section {
            checklist.items.forEachIndexed { index, item ->
                if (index > 0) addView(ui.divider())
                val badge = when (SetupChecklist.badge(item)) {
                    SetupChecklist.Badge.DONE -> ui.pill(L.t(R.string.admin_setup_mark_done), Ui.Tone.OK, filled = true)
                    SetupChecklist.Badge.OPTIONAL -> ui.pill(L.t(R.string.admin_setup_state_optional), Ui.Tone.MUTED)
                    SetupChecklist.Badge.TODO -> ui.pill(L.t(R.string.admin_setup_state_todo), Ui.Tone.WARN, filled = true)
                }
                // App-handled items are always tappable; others only when the server gave a path,
                // otherwise the row is drawn with no click handler.
                val reachable = item.where == SetupChecklist.Where.APP || item.path != null
                addView(ui.row(title(item.id), detail(item.id), badge, reachable, true,
                    onClick = if (reachable) {{ onOpen(item) }} else null))
            }
        })
        (slot as? LinearLayout)?.orientation = LinearLayout.VERTICAL
    }

    /**
     * Open the screen that handles [item]: invites, adding a device, the recovery kit and the second factor open in the app,
     * anything else opens in the web panel when a host and a path are known.
     */
    fun open(activity: Activity, item: SetupChecklist.Item, panelHost: String?, openPanel: (String) -> Unit) {
        // The in-app ids are matched before `where` or `path` is checked, so a server path
        // for them is never used.
        when (item.id) {
            "invite_members" -> {
                // Reopens Home focused on the invite card.
                activity.startActivity(Intent(activity, ConclaveActivity::class.java).putExtra("focus", "invite"))
                // `overridePendingTransition` is deprecated on newer Android versions but still
                // runs the slide-up transition here.
                @Suppress("DEPRECATION")
                activity.overridePendingTransition(R.anim.enter_up, R.anim.hold)
                return
            }
            "add_device" -> {
                AddDeviceActivity.open(activity, L.t(R.string.admin_setup_list_heading))
                return
            }
            "recovery_kit" -> {
                RecoveryKitActivity.open(activity)
                return
            }
            "second_factor" -> {
                SecondFactorActivity.open(activity)
                return
            }
        }
        // Without a panel host a web item does nothing when tapped.
        if (panelHost == null) return
        // An item without a path has nowhere to open.
        val path = item.path ?: return
        // Hands `openPanel` the page built from the host and the item's path.
        openPanel(PanelRoute.page(panelHost, path))
    }
}
