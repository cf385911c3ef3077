/*
 * Hosts a preference fragment for notification settings, added only on first creation. The
 * fragment binds its switches to the "sync_settings" preferences file and makes sure the channels
 * exist. It uses the cached account to decide which groups show and how the email switch starts.
 * The system row's summary is recomputed on every resume and after a permission request, since the
 * user can change the setting outside the app. The email switch accepts a change at once, writes
 * it to the server on a background thread, and rolls it back on failure.
 */
package systems.belvivio.app.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import systems.belvivio.app.AppSettings
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.compte.Profile
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.AdminOnly
import systems.belvivio.app.ui.Notice

/**
 * Notification settings: the system notifications on this device, and email alerts
 * stored with the account.
 */
class NotificationsActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.pref_notifications)
        // On recreation the fragment manager restores Choix itself, and replacing it again would
        // throw that restored state away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, Choix()).commit()
        }
    }

    class Choix : PreferenceFragmentCompat() {

        private companion object {
            const val SYSTEM = "system_notifications"

            /** Notifications shown only to admins. */
            const val ADMIN_GROUP = "notify_group_admin"

            /** Email alerts; the switch binds to the account's own flag. */
            const val EMAIL_GROUP = "notify_group_email"
            const val EMAIL_ALERTS = "email_alerts"
        }

        // Ask for the permission, then look again.
        private val notificationPermission =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before setPreferencesFromResource so the switches' stored values are read from
            // and written to this file.
            preferenceManager.sharedPreferencesName = "sync_settings"
            setPreferencesFromResource(R.xml.settings_notifications, rootKey)
            SyncSettings.ensureChannels(requireContext())

            // Admin notifications show only where the account may receive them.
            val me = AccountStore.cached(requireContext()).account
            // With no cached account, both role and admin flag are passed as null.
            findPreference<Preference>(ADMIN_GROUP)?.isVisible =
                AdminOnly.adminNotifications(me?.active?.role, me?.conclaveAdmin)

            findPreference<Preference>(SYSTEM)?.setOnPreferenceClickListener {
                openNotificationSettings()
                true
            }

            bindEmailAlerts(me?.user)
        }

        /**
         * The email alerts switch: hidden without a user, on by default, and a change is
         * sent to the server off the main thread.
         */
        private fun bindEmailAlerts(user: ServerApi.User?) {
            findPreference<Preference>(EMAIL_GROUP)?.isVisible = user != null
            val pref = findPreference<SwitchPreferenceCompat>(EMAIL_ALERTS) ?: return
            // With no user, the switch starts on.
            pref.isChecked = user?.emailAlerts ?: true
            pref.setOnPreferenceChangeListener { _, newValue ->
                val on = newValue as? Boolean ?: return@setOnPreferenceChangeListener false
                // Taken on the main thread before the thread starts, because requireContext throws
                // once the fragment is detached.
                val appContext = requireContext().applicationContext
                Thread {
                    val result = Profile(AppSettings(appContext)).setEmailAlerts(on)
                    // Refresh the cached account so others read the new value.
                    if (result.error == null) AccountStore.refresh(appContext)
                    // If the fragment has left its activity by then, activity is null and nothing
                    // runs. isAdded also guards the requireContext call inside.
                    activity?.runOnUiThread {
                        // On failure, put the switch back and say so.
                        if (result.error != null && isAdded) {
                            pref.isChecked = !on
                            Notice.failed(requireContext(), getString(R.string.notify_email_alerts_failed))
                        }
                    }
                }.start()
                // Returning true lets the switch flip immediately. The server's answer arrives
                // later and may flip it back.
                true
            }
        }

        // Pad the list for the system bars.
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            SystemBars.pad(listView, top = true, bottom = true)
        }

        override fun onResume() {
            super.onResume()
            // Picks up changes the user made in the system settings screen before returning here.
            refresh()
        }

        private fun refresh() {
            // Returns quietly when the fragment has no context, for example if a callback arrives
            // after it has been detached.
            val ctx = context ?: return
            val enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            findPreference<Preference>(SYSTEM)?.summary = getString(
                if (enabled) R.string.pref_system_notifications_on
                else R.string.pref_system_notifications_off,
            )
        }

        /**
         * On 13+ without the permission, asks for it; otherwise opens the system's
         * notification settings for this app.
         */
        private fun openNotificationSettings() {
            val ctx = requireContext()
            // Example: on API 33 without POST_NOTIFICATIONS granted, a tap asks for the
            // permission, and the result callback refreshes the summary. Once it is granted, or
            // below 33, the settings screen opens instead.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }

            val intent = if (Build.VERSION.SDK_INT >= 26) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            } else {
                // Before 26: the app's details screen.
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${ctx.packageName}"),
                )
            }
            startActivity(intent)
        }
    }
}
