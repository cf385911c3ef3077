/*
 * Plays an optional unlock sound and reports whether unlock haptics are enabled. A single
 * SoundPool, limited to one stream, is built lazily and shared by every caller. play checks the
 * stored preference, the ringer mode and the system sound-effects setting, then loads the pool,
 * applies a 900 ms debounce, and plays only after loading has succeeded.
 */
package systems.belvivio.app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.provider.Settings

import systems.belvivio.app.R
import systems.belvivio.app.settings.SyncSettings

/**
 * Son et retour haptique de déverrouillage.
 * Opt-in, off par défaut. Le son n'est joué que si le téléphone n'est ni
 * silencieux ni en vibreur ET que le système "sons de l'interface" est actif.
 */
object SealSound {
    const val KEY_SOUND = "unlock_sound"
    const val KEY_HAPTIC = "unlock_haptic"

    /**
     * Null until load first runs; a non-null pool is never rebuilt.
     */
    private var soundPool: SoundPool? = null
    private var soundId = 0
    @Volatile
    private var ready = false
    @Volatile
    private var lastPlayed = 0L

    /** Précharge le son. Sans effet si déjà chargé. */
    fun load(context: Context) {
        if (soundPool != null) return
        val pool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // Status 0 means the sample loaded; any other status leaves ready false, so play stays
        // silent.
        pool.setOnLoadCompleteListener { _, _, status -> ready = (status == 0) }
        soundId = pool.load(context.applicationContext, R.raw.sceau, 1)
        soundPool = pool
    }

    /** Joue le son si activé, en mode sonnerie, sons de l'interface actifs,
     *  et hors de la fenêtre anti-rejeu. */
    fun play(context: Context) {
        val prefs = SyncSettings.prefs(context)
        if (!prefs.getBoolean(KEY_SOUND, false)) return
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // A missing setting defaults to 1, which counts as enabled.
        val uiSounds = Settings.System.getInt(context.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0
        if (!uiSounds) return
        load(context)
        // Anti-rejeu : ignore un second appel dans les 900 ms.
        val now = System.currentTimeMillis()
        // For example, with a sound played at 1000 ms, a call at 1800 ms is skipped (800 < 900)
        // and a call at 1900 ms goes through.
        if (now - lastPlayed < 900) return
        lastPlayed = now
        // The window is already consumed at this point, so a call made before loading finishes
        // plays nothing and still blocks the next 900 ms.
        if (ready) {
            soundPool?.play(soundId, 0.6f, 0.6f, 1, 0, 1f)
        }
    }

    /** Indique si le retour haptique est activé (actif par défaut). */
    fun haptic(context: Context): Boolean {
        val prefs = SyncSettings.prefs(context)
        // Unlike the sound, haptics default to on.
        return prefs.getBoolean(KEY_HAPTIC, true)
    }
}
