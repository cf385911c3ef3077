/*
 * Keeps the app's sync and notification settings in one private SharedPreferences file and exposes
 * typed getters with their defaults. Getters such as uploadMode, pollMinutes and the recorder
 * toggles all open that same file through prefs. reportSync writes, and status reads, a set of
 * keys built from each device name. ensureChannels turns the static channel table into Android
 * notification groups and channels, creating groups first and deleting retired ids. UI behaviour
 * that needs the rest of the app goes through the swappable actions object, which stays NoActions
 * until something assigns it.
 */
package systems.belvivio.app.settings

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.push.ConclavePush
import systems.belvivio.app.push.PushRules
import systems.belvivio.app.sync.SyncPolicy

/**
 * Réglages de synchronisation : on décide quoi tirer du Plaud, quand, et sur quel réseau.
 */
object SyncSettings {

    /**
     * Channel ids used when posting. Each must equal the id literal of a row in channels, or the
     * notification targets a channel that ensureChannels never created. Some ids differ from their
     * constant names: CHANNEL_TRANSCRIPT_READY is "transcript_ready_quiet".
     */
    const val CHANNEL_APPROVALS = "access_requests"
    const val CHANNEL_AUDIO_EXPIRING = "audio_expiring"
    const val CHANNEL_AUTO_SHARE = "auto_share"
    const val CHANNEL_CHARGE = "charge"
    const val CHANNEL_CHARGING = "charging"
    const val CHANNEL_INVITATIONS = "invitation_answers"
    const val CHANNEL_POWER = "power"
    const val CHANNEL_RECAP = "recap_ready"
    const val CHANNEL_RECORDER_STALE = "plaud_stale"
    const val CHANNEL_SERVER_DOWN = "server_down"
    const val CHANNEL_SHARED = "shared_with_you"
    const val CHANNEL_STORAGE = "storage"
    const val CHANNEL_SYNC_RESULT = "sync_result"
    const val CHANNEL_TRANSCRIPT_LOW_QUALITY = "transcript_low_quality"
    const val CHANNEL_TRANSCRIPT_READY = "transcript_ready_quiet"
    const val CHANNEL_UNLOCK = "unlock_requests"
    const val CHANNEL_UPDATE_AVAILABLE = "update_available"
    const val CHANNEL_WAITING = "waiting"

    /**
     * Per-family toggles read through notifyEnabled, which defaults every key to true, so a key
     * never written means the family is on.
     */
    const val KEY_NOTIFY_APPROVALS = "notify_approvals"
    const val KEY_NOTIFY_AUDIO_EXPIRING = "notify_audio_expiring"
    const val KEY_NOTIFY_AUTO_SHARE = "notify_auto_share"
    const val KEY_NOTIFY_CHARGE = "notify_charge"
    const val KEY_NOTIFY_CHARGING = "notify_charging"
    const val KEY_NOTIFY_INVITATIONS = "notify_invitations"
    const val KEY_NOTIFY_LIVE_ALERTS = "notify_live_alerts"
    const val KEY_NOTIFY_POWER = "notify_power"
    const val KEY_NOTIFY_RECAP = "notify_recap"
    const val KEY_NOTIFY_RECORDER_STALE = "notify_plaud_stale"
    const val KEY_NOTIFY_SERVER_DOWN = "notify_server_down"
    const val KEY_NOTIFY_SHARED = "notify_shared"
    const val KEY_NOTIFY_STORAGE = "notify_storage"
    const val KEY_NOTIFY_SYNC_RESULT = "notify_sync_result"
    const val KEY_NOTIFY_TRANSCRIPT_LOW_QUALITY = "notify_transcript_low_quality"
    const val KEY_NOTIFY_TRANSCRIPT_READY = "notify_transcript_ready"
    const val KEY_NOTIFY_UPDATE_AVAILABLE = "notify_update_available"
    const val KEY_NOTIFY_WAITING = "notify_waiting"

    /**
     * Name of the single preferences file behind every getter and setter below. Renaming it would
     * leave all previously stored settings behind.
     */
    const val PREFS_NAME = "sync_settings"
    const val KEY_UPLOAD_MODE = "upload_mode"
    const val KEY_RECORDER_LARGE_ON_CHARGE_WIFI = "plaud_large_on_charge_wifi"
    const val KEY_RECORDER_WIFI_FAST = "plaud_wifi_fast"
    const val KEY_RECORDER_DROP_SHORT = "plaud_drop_short"
    const val KEY_RECORDER_EMPTY_CARD = "recorder_empty_card"
    const val KEY_RECORDER_ENABLED = "sync_plaud_enabled"
    const val KEY_RECORDER_FAST_NANO = "plaud_fast_nano"
    const val KEY_RECORDER_LAST_PULL_AT = "plaud_last_pull_at"
    const val KEY_RECORDER_SERIAL = "plaud_serial"
    const val KEY_CHARGING_ONLY = "sync_charging_only"
    const val KEY_POLL_ENABLED = "recordings_poll_enabled"
    const val KEY_POLL_MINUTES = "recordings_poll_minutes"
    const val KEY_CALENDAR_HINT = "calendar_hint"

    /** Dossier d'audio local. */
    const val LOCAL_AUDIO_DIR = "audio"

    /** Intervalle par défaut de la vérification périodique, en minutes. */
    const val DEFAULT_POLL_MINUTES = "10"

    /**
     * One-shot marker for the migration in pollMinutes. Once it is true, the stored interval is
     * never rewritten by that code again.
     */
    private const val KEY_POLL_MIGRATED = "recordings_poll_minutes_10"

    /** Clés des dernières passes (un statut par appareil). */
    const val DEVICE_RECORDER = "plaud"
    /**
     * Device names feed lastSyncKey and its siblings, so DEVICE_SERVER yields keys such as
     * status_server_message.
     */
    const val DEVICE_SERVER = "server"

    /**
     * Uses the application context, so callers may pass an Activity without the returned
     * preferences keeping it alive.
     */
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Mode d'envoi courant. */
    fun uploadMode(context: Context): SyncPolicy.UploadMode {
        val stored = prefs(context).getString(KEY_UPLOAD_MODE, null)
        // A null stored value, meaning the mode was never chosen, is passed through unchanged and
        // SyncPolicy.UploadMode.of decides the result.
        return SyncPolicy.UploadMode.of(stored, false)
    }

    // -- Réseau & batterie --

    fun chargingOnly(context: Context): Boolean = prefs(context).getBoolean(KEY_CHARGING_ONLY, false)

    // -- Appareil 1 : Plaud («porte-clé») --

    fun recorderEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_RECORDER_ENABLED, true)

    /**
     * Active une seule fois la synchro du Plaud ; le marqueur `auto_fetch_on_2026_11_23`
     * empêche de la réactiver ensuite.
     */
    fun autoFetchOnce(context: Context) {
        val prefs = prefs(context)
        // When the marker is already set, the method returns without touching the toggle, so a
        // user who turns the recorder off after the first call keeps that choice.
        val done = prefs.getBoolean("auto_fetch_on_2026_11_23", false)
        if (done) return
        // Both writes share one editor so the toggle and the marker land together. If the user had
        // switched the recorder off before the first call, this turns it back on exactly once.
        prefs.edit().putBoolean(KEY_RECORDER_ENABLED, true).putBoolean("auto_fetch_on_2026_11_23", true).apply()
    }

    /** La vérification périodique des enregistrements sur l'intervalle réglé ci-dessous. */
    fun pollEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_POLL_ENABLED, true)

    /** Intervalle de la vérification périodique, en minutes. */
    fun pollMinutes(context: Context): Int {
        val prefs = prefs(context)
        // Runs once per install. A stored "30" becomes DEFAULT_POLL_MINUTES and any other stored
        // value is left alone. The marker is set either way, so a user who later picks 30 again is
        // not reset.
        if (!prefs.getBoolean(KEY_POLL_MIGRATED, false)) {
            // 30 min était le réglage antérieur : les comptes existants suivent la nouvelle valeur.
            val editor = prefs.edit().putBoolean(KEY_POLL_MIGRATED, true)
            if (prefs.getString(KEY_POLL_MINUTES, null) == "30") {
                editor.putString(KEY_POLL_MINUTES, DEFAULT_POLL_MINUTES)
            }
            editor.apply()
        }
        // A missing key yields "10". A non-integer value such as "abc" makes toIntOrNull return
        // null, and the fallback 10 applies.
        val minutes = prefs.getString(KEY_POLL_MINUTES, DEFAULT_POLL_MINUTES)?.toIntOrNull() ?: 10
        // The stored minutes are not returned directly. They go through PushRules.pollMinutes
        // together with whether ConclavePush is active, so the effective interval may differ from
        // the stored one.
        return PushRules.pollMinutes(
            minutes, ConclavePush.active(context)
        )
    }

    /** Descendre aussi les gros enregistrements en recharge sur Wi-Fi. Désactivé par défaut. */
    fun recorderLargeOnChargeWifi(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RECORDER_LARGE_ON_CHARGE_WIFI, false)

    /** Pleine vitesse sur le Wi-Fi. Activé par défaut. */
    fun recorderWifiFast(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RECORDER_WIFI_FAST, true)

    /** Écarter les enregistrements courts. Activé par défaut. */
    fun recorderDropShort(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RECORDER_DROP_SHORT, true)

    fun recorderEmptyCard(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RECORDER_EMPTY_CARD, true)

    /**
     * Unlike the other recorder toggles shown with true defaults, this one is off until set.
     */
    fun recorderFastNano(context: Context): Boolean = prefs(context).getBoolean(KEY_RECORDER_FAST_NANO, false)

    // -- Indice d'agenda --

    fun calendarHint(context: Context): Boolean = prefs(context).getBoolean(KEY_CALENDAR_HINT, false)

    /**
     * Written with apply, which updates the in-memory map at once, so a calendarHint read right
     * after already sees the new value.
     */
    fun setCalendarHint(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_CALENDAR_HINT, on).apply()

    // -- Canaux de notification --
    //
    // Un canal par famille de notification, chacun avec sa propre importance. Les commutateurs
    // ([notifyEnabled]) filtrent en amont, avant de poster la notification.

    const val GROUP_LIVE = "live"

    /** Commutateur d'une famille de notification, activé par défaut. */
    fun notifyEnabled(context: Context, key: String): Boolean = prefs(context).getBoolean(key, true)

    /** Intitulé et description d'un canal : passent par les ressources pour suivre la langue
     *  (la liste de [channels] reste une donnée, le bundle fait foi à l'affichage). */
    private data class Channel(
        val id: String,
        val name: Int,
        val description: Int,
        val quiet: Boolean,
        val group: String,
        val urgent: Boolean = false,
    )

    /** Anciens canaux, retirés par [ensureChannels]. */
    private val CHANNELS_MOVED = listOf("approvals", "shared", "invitations")

    /** Ancien identifiant du canal « transcript prêt », retiré par [ensureChannels]. */
    private const val CHANNEL_TRANSCRIPT_READY_OLD = "transcript_ready"

    /**
     * Static table that ensureChannels turns into system channels. quiet maps to low importance
     * and urgent overrides it. Each group value must be one of the ids in groups so the channel
     * lands in a created group.
     */
    private val channels = listOf(
        Channel(
            "sync_result", R.string.notify_sync_result, R.string.notify_sync_result_summary,
            quiet = true, group = "recorder",
        ),
        Channel(
            "transcript_ready_quiet", R.string.notify_transcript_ready, R.string.notify_transcript_ready_summary,
            quiet = true, group = "recordings",
        ),
        Channel(
            "transcript_low_quality", R.string.notify_transcript_low_quality, R.string.notify_transcript_low_quality_summary,
            quiet = false, group = "recordings",
        ),
        Channel(
            "audio_expiring", R.string.notify_audio_expiring, R.string.notify_audio_expiring_summary,
            quiet = false, group = "recordings",
        ),
        Channel(
            "shared_with_you", R.string.notify_shared, R.string.notify_shared_summary,
            quiet = false, group = "requests",
        ),
        Channel(
            "auto_share", R.string.notify_auto_share, R.string.notify_auto_share_summary,
            quiet = false, group = "recordings",
        ),
        Channel(
            "recap_ready", R.string.notify_recap, R.string.notify_recap_summary,
            quiet = false, group = "recordings",
        ),
        Channel(
            "update_available", R.string.notify_update_available, R.string.notify_update_available_summary,
            quiet = true, group = "app",
        ),
        Channel(
            "plaud_stale", R.string.notify_recorder_stale, R.string.notify_recorder_stale_summary,
            quiet = false, group = "recorder",
        ),
        Channel(
            "charge", R.string.notify_charge, R.string.notify_charge_summary,
            quiet = false, group = "recorder",
        ),
        Channel(
            "charging", R.string.notify_charging, R.string.notify_charging_summary,
            quiet = true, group = "recorder",
        ),
        Channel(
            "storage", R.string.notify_storage, R.string.notify_storage_summary,
            quiet = false, group = "recorder",
        ),
        Channel(
            "waiting", R.string.notify_waiting, R.string.notify_waiting_summary,
            quiet = true, group = "recorder",
        ),
        Channel(
            "server_down", R.string.notify_server_down, R.string.notify_server_down_summary,
            quiet = false, group = "admin",
        ),
        Channel(
            "power", R.string.notify_power, R.string.notify_power_summary,
            quiet = false, group = "admin",
        ),
        Channel(
            "invitation_answers", R.string.notify_invitations, R.string.notify_invitations_summary,
            quiet = false, group = "requests",
        ),
        Channel(
            "access_requests", R.string.notify_approvals, R.string.notify_approvals_summary,
            quiet = false, group = "requests",
        ),
        Channel(
            "unlock_requests", R.string.notify_unlock, R.string.notify_unlock_summary,
            quiet = false, group = "requests", urgent = true,
        ),
    )

    // -- État des appareils --
    //
    // Écrit par [reportSync], relu par [status] : un jeu de clés par appareil.

    fun lastSyncKey(device: String) = "status_${device}_last_sync_at"
    fun nextWindowKey(device: String) = "status_${device}_next_window_at"
    fun messageKey(device: String) = "status_${device}_message"

    /**
     * Snapshot of a device's last pass. Zero timestamps and an empty message mean reportSync has
     * never run for that device.
     */
    data class DeviceStatus(val lastSyncAt: Long, val nextWindowAt: Long, val message: String)

    /**
     * Every key is read with a default, so an unknown device name gives DeviceStatus(0, 0, "")
     * instead of failing. The elvis operator covers the nullable platform return of getString.
     */
    fun status(context: Context, device: String): DeviceStatus {
        val prefs = prefs(context)
        return DeviceStatus(
            prefs.getLong(lastSyncKey(device), 0L),
            prefs.getLong(nextWindowKey(device), 0L),
            prefs.getString(messageKey(device), "") ?: "",
        )
    }

    /** Enregistre le résultat de la dernière passe d'un appareil. */
    fun reportSync(context: Context, device: String, last: Long, next: Long, note: String) {
        // The three values go through one editor and one apply, so the timestamps and the message
        // for a device are updated together.
        prefs(context).edit()
            .putLong(lastSyncKey(device), last)
            .putLong(nextWindowKey(device), next)
            .putString(messageKey(device), note)
            .apply()
    }

    // -- UI --

    /** Les réglages qui ont une action derrière, branchés par l'application ;
     *  [NoActions] par défaut. */
    interface Actions {
        /**
         * Starts a sync pass on demand. With NoActions it does nothing.
         */
        fun runNow(context: Context)
        /**
         * Nullable returns let the UI omit a summary or an entry when the app has wired nothing
         * for it.
         */
        fun recorderSummary(context: Context): String?
        fun recorderIntent(context: Context): Intent?
        fun presenceSummary(context: Context, device: String): String?
        fun presencePairingIntent(context: Context, device: String): Intent?
    }

    /**
     * Default implementation used until the application assigns actions: every call does nothing
     * or returns null.
     */
    object NoActions : Actions {
        override fun runNow(context: Context) {}
        override fun recorderSummary(context: Context): String? = null
        override fun recorderIntent(context: Context): Intent? = null
        override fun presenceSummary(context: Context, device: String): String? = null
        override fun presencePairingIntent(
            context: Context, device: String,
        ): Intent? = null
    }

    /**
     * Volatile so an assignment made on one thread becomes visible to readers on other threads
     * without extra locking.
     */
    @Volatile
    var actions: Actions = NoActions

    /**
     * A getter, not a stored list: the labels are rebuilt on every access, so each ensureChannels
     * run uses freshly resolved text.
     */
    private val groups: List<Pair<String, String>>
        get() = listOf(
            "recordings" to L.t(R.string.donnees_activity_enregistrements),
            "requests" to L.t(R.string.notify_group_requests),
            "live" to L.t(R.string.notify_group_live),
            "recorder" to L.t(R.string.admin_activity_carte),
            "admin" to L.t(R.string.xml_settings_notifications_administration),
            "app" to L.t(R.string.sync_settings_lapplication_mobile),
        )

    /** Crée les groupes et canaux de notification, et retire les anciens canaux. */
    fun ensureChannels(context: Context) {
        // Notification channels and groups exist only from API 26, so on older versions there is
        // nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Groupes d'abord, pour que les canaux puissent s'y ranger.
        for ((id, label) in groups) {
            nm.createNotificationChannelGroup(NotificationChannelGroup(id, label))
        }
        // Retired ids are deleted on every run. Devices that still have them lose those entries
        // from the system settings after the next call.
        nm.deleteNotificationChannel(CHANNEL_TRANSCRIPT_READY_OLD)
        for (id in CHANNELS_MOVED) nm.deleteNotificationChannel(id)
        for (c in channels) {
            // urgent is checked before quiet, so a row marked both would get IMPORTANCE_HIGH. In
            // the table, unlock_requests is the only urgent row and therefore the only
            // high-importance channel. For example, sync_result is quiet and gets IMPORTANCE_LOW,
            // while charge gets IMPORTANCE_DEFAULT.
            val importance = when {
                c.urgent -> NotificationManager.IMPORTANCE_HIGH
                c.quiet -> NotificationManager.IMPORTANCE_LOW
                else -> NotificationManager.IMPORTANCE_DEFAULT
            }
            // Creating an id that already exists updates its name and description instead of
            // duplicating it, so calling this again after a language change relabels the existing
            // channels.
            nm.createNotificationChannel(
                NotificationChannel(c.id, context.getString(c.name), importance).apply {
                    description = context.getString(c.description)
                    // Rangement de la liste, sans changer le comportement.
                    group = c.group
                },
            )
        }
    }

}
