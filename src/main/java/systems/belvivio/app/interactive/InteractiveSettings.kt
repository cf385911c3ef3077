/*
 * Keeps the interactive-mode and loudspeaker switches in the preferences from SyncSettings, both
 * off by default, and explains through Unavailable why listening cannot start. unavailable asks
 * InteractiveGate for the first block, from Ask's switch, whether an index exists and the
 * indexer's progress, and attaches a fix that turns Ask on or queues indexing. With no block it
 * falls back to the availability of Ask's last model. ready combines the platform version, the
 * switch and that check.
 */
package systems.belvivio.app.interactive

import android.content.Context
import android.os.Build
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ask.AskAvailability
import systems.belvivio.app.ask.AskIndexWorker
import systems.belvivio.app.ask.AskIndexer
import systems.belvivio.app.ask.AskModel
import systems.belvivio.app.ask.AskSettings
import systems.belvivio.app.ask.AskStore
import systems.belvivio.app.ask.AskUnavailable
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.ui.Unavailable

/**
 * The switches for interactive mode, and why it cannot run.
 */
object InteractiveSettings {
    private const val ENABLED = "interactive_mode"
    private const val LOUD = "interactive_loudspeaker"

    fun enabled(ctx: Context) = SyncSettings.prefs(ctx).getBoolean(ENABLED, false)

    /**
     * apply changes the value in memory at once and writes it to disk in the background.
     */
    fun setEnabled(ctx: Context, on: Boolean) =
        SyncSettings.prefs(ctx).edit().putBoolean(ENABLED, on).apply()

    /** Whether a loudspeaker is in use; off by default. */
    fun loud(ctx: Context) = SyncSettings.prefs(ctx).getBoolean(LOUD, false)

    fun setLoud(ctx: Context, on: Boolean) =
        SyncSettings.prefs(ctx).edit().putBoolean(LOUD, on).apply()

    /**
     * Why listening cannot start, or `null` when it can.
     *
     * Ask off and a missing index come first; then Ask's model availability.
     */
    fun unavailable(ctx: Context): Unavailable? {
        // Progress is read once, so the running flag and the building percent come from the same
        // state.
        val state = AskIndexer.Progress.read(ctx)
        return when (InteractiveGate.block(
            AskSettings.enabled(ctx), AskStore.exists(ctx), state.running
        )) {
            InteractiveGate.Block.ASK_OFF -> Unavailable.device(
                L.t(R.string.interactive_need_ask),
                Unavailable.Fix(L.t(R.string.interactive_ask_turn_on)) {
                    // The fix also queues indexing, since with Ask on the gate would next report a
                    // missing index.
                    AskSettings.choose(ctx, true)
                    AskIndexWorker.enqueue(ctx, true, true)
                },
            )

            InteractiveGate.Block.INDEX_BUILDING -> Unavailable.device(
                L.t(
                    R.string.interactive_index_building,
                    InteractiveGate.percent(state.indexed, state.total),
                )
            )

            InteractiveGate.Block.INDEX_WAITING -> Unavailable.device(
                L.t(R.string.interactive_index_waiting),
                Unavailable.Fix(L.t(R.string.interactive_index_now)) {
                    AskIndexWorker.enqueue(ctx, true, true)
                },
            )
            // With no block, the last model's availability decides; a null anywhere in this chain
            // means nothing blocks.
            null -> AskModel.last(ctx)?.let(AskAvailability::of)?.let { AskUnavailable.of(ctx, it) }
        }
    }

    /** On Android 13 or later, switched on, and nothing blocking it. */
    fun ready(ctx: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            enabled(ctx) && unavailable(ctx) == null

    /**
     * Getters rather than stored values, so every read fetches the string again.
     */
    val TITLE: String get() = L.t(R.string.interactive_title)
    val DETAIL: String get() = L.t(R.string.interactive_detail)
    val LOUD_TITLE: String get() = L.t(R.string.interactive_loud_title)
    val LOUD_DETAIL: String get() = L.t(R.string.interactive_loud_detail)
}
