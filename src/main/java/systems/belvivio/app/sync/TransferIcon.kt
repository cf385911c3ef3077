/*
 * Maps a sync step name and transport to a notification stage, and each stage to its small-icon
 * drawable.
 */
package systems.belvivio.app.sync

import systems.belvivio.app.R

/**
 * The small icon of a progress notification, one drawable per transfer
 * stage: waiting, a slow or fast fetch, a send, and processing.
 */
object TransferIcon {

    enum class Stage { WAIT, FETCH_SLOW, FETCH_FAST, SEND, PROCESS }

    /**
     * The stage behind a sync step; a download counts as fast only over
     * the "wifi" transport.
     */
    fun stage(step: String?, transport: String?): Stage = when (step) {
        "process" -> Stage.PROCESS
        "upload" -> Stage.SEND
        "download" -> if (transport == "wifi") Stage.FETCH_FAST else Stage.FETCH_SLOW
        else -> Stage.WAIT
    }

    /**
     * The when is exhaustive over Stage, so a new stage fails compilation until it gets an icon.
     * An unknown or null step maps to WAIT, and a download with a null transport maps to
     * FETCH_SLOW.
     */
    fun icon(stage: Stage): Int = when (stage) {
        Stage.FETCH_SLOW -> R.drawable.ic_notif_fetch_slow
        Stage.FETCH_FAST -> R.drawable.ic_notif_fetch_fast
        Stage.SEND -> R.drawable.ic_notif_send
        Stage.PROCESS -> R.drawable.ic_notif_process
        Stage.WAIT -> R.drawable.ic_notification_transfer
    }
}
