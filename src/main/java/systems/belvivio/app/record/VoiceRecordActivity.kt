/*
 * Turns the intent's action and "feature" extra into a VoiceCommand, logs it and acts on it, then
 * finishes, so every launch or new intent is handled exactly once with no screen left behind. A
 * stop request goes straight to RecordService.save. A start request is routed by
 * VoiceCommand.start from three checks: whether AppSettings is configured, whether a session is
 * active, and whether the microphone permission is granted. The outcome is to do nothing, open the
 * recording screen, open the main screen, or start the service.
 */
package systems.belvivio.app.record

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.MainActivity

/**
 * Handles a single voice command, hands it to [RecordService] and finishes.
 */
class VoiceRecordActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Allows the command to be handled over the lock screen.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
        }
        // The intent is handled before finish(), so it is processed even though this activity
        // never shows content.
        handle(intent)
        finish()
    }

    /**
     * When an existing instance receives another command, that command is handled and finished in
     * the same way as in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
        finish()
    }

    /**
     * A null intent passes a null action and a null feature to VoiceCommand.of.
     */
    private fun handle(intent: Intent?) {
        val ask = VoiceCommand.of(
            action = intent?.action,
            feature = intent?.getStringExtra("feature"),
        )
        AppLog.append("Voice: $ask")
        when (ask) {
            VoiceCommand.Ask.START -> start()
            VoiceCommand.Ask.STOP -> RecordService.save(this)
            VoiceCommand.Ask.NONE -> Unit
        }
    }

    private fun start() {
        val granted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        when (
            VoiceCommand.start(
                linked = AppSettings(this).isConfigured,
                recording = RecordService.session.active,
                microphone = granted,
            )
        ) {
            VoiceCommand.Start.ALREADY -> Unit
            VoiceCommand.Start.ASK_MICROPHONE -> {
                // FLAG_ACTIVITY_NEW_TASK is added because this activity finishes straight after
                // starting the other screen.
                startActivity(RecordActivity.intent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            VoiceCommand.Start.LINK_FIRST -> {
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            // A refused service start is caught and logged with its class and message, so finish()
            // still runs.
            VoiceCommand.Start.RECORD -> runCatching { RecordService.start(this) }
                .onFailure { e ->
                    AppLog.append("Voice: start refused: ${e.javaClass.simpleName}: ${e.message}")
                }
        }
    }
}
