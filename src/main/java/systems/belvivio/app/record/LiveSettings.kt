/*
 * Reads and writes the live-transcription preferences in the store from SyncSettings.prefs, each
 * write going through apply(). The language mode and the session's starting language come from
 * LiveLanguage, which is given the stored tag and the system locale list. Triggers are seeded once
 * from the cached account's first name when their key has never been written, and they are stored
 * as newline-joined text. Device support is judged from the SDK level and whether on-device
 * recognition is available.
 */
package systems.belvivio.app.record

import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.ui.Unavailable

/**
 * Persisted choices for live transcription. Languages are stored as language tags.
 */
object LiveSettings {
    private const val LANGUAGE = "live.languageMode"
    private const val LAST = "live.language.last"
    private const val ENABLED = "live.enabled"
    private const val PINGS = "live.pings"

    /** On by default. */
    fun enabled(ctx: Context): Boolean = SyncSettings.prefs(ctx).getBoolean(ENABLED, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        SyncSettings.prefs(ctx).edit().putBoolean(ENABLED, on).apply()
    }

    private fun locales(ctx: Context): List<String> {
        val conf = ctx.resources.configuration
        // API 24 brought the locale list. Older releases expose a single locale.
        return if (Build.VERSION.SDK_INT >= 24) {
            (0 until conf.locales.size()).map { conf.locales[it].toLanguageTag() }
        } else listOf(conf.locale.toLanguageTag())
    }

    /** Automatic language is offered from API 34. */
    val autoPossible: Boolean get() = Build.VERSION.SDK_INT >= 34

    fun language(ctx: Context): LiveLanguage = LiveLanguage.resolve(
        SyncSettings.prefs(ctx).getString(LANGUAGE, null), locales(ctx), autoPossible)

    fun setLanguage(ctx: Context, language: LiveLanguage) {
        SyncSettings.prefs(ctx).edit().putString(LANGUAGE, language.tag).apply()
    }

    /** Where a new session starts, from the language stored as the last one and the system locales. */
    fun start(ctx: Context): LiveLanguage =
        LiveLanguage.start(SyncSettings.prefs(ctx).getString(LAST, null), locales(ctx))

    fun setLast(ctx: Context, language: LiveLanguage) {
        SyncSettings.prefs(ctx).edit().putString(LAST, language.tag).apply()
    }

    /** The triggers that ring while listening, one per line in the preferences. */
    fun triggers(ctx: Context): List<String> {
        val prefs = SyncSettings.prefs(ctx)
        // Never stored yet: seeded once from the first name of the cached account.
        if (!prefs.contains(PINGS)) {
            // Any failure while reading the cached account is swallowed and treated as no name.
            val name = runCatching { AccountStore.cached(ctx).account?.user?.name }.getOrNull()
            // When Pings.initial gives a list, it is stored, so the key exists from then on. When
            // it gives null, the key stays absent and this branch runs again on the next call.
            Pings.initial(null, Pings.firstName(name))?.let { start ->
                setTriggers(ctx, start)
                return start
            }
        }
        // A missing or empty stored value splits into a single empty entry, which goes to
        // Pings.clean like any other entry.
        return Pings.clean((prefs.getString(PINGS, "") ?: "").split('\n'))
    }

    fun setTriggers(ctx: Context, list: List<String>) {
        // Entries are joined with newlines, the same separator that triggers splits on.
        SyncSettings.prefs(ctx).edit().putString(PINGS, Pings.clean(list).joinToString("\n")).apply()
    }

    /** Whether this phone will transcribe on the device. */
    @Suppress("DEPRECATION")
    fun onDevice(ctx: Context): Boolean = Build.VERSION.SDK_INT >= 31 &&
        runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx) }.getOrDefault(false)

    /**
     * This and unavailable both pass the running SDK level and the onDevice result to
     * LiveTranscript, so they work from the same inputs.
     */
    fun support(ctx: Context): LiveTranscript.Support = LiveTranscript.support(Build.VERSION.SDK_INT, onDevice(ctx))

    /** The card that names it, or null when there is nothing to name. */
    fun unavailable(ctx: Context): Unavailable? = LiveTranscript.unavailable(Build.VERSION.SDK_INT, onDevice(ctx))
}
